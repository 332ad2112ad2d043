/*
 * Sends audio to a SpeakCommunicator from either the microphone or a decoded music file. Recording
 * captures 8 kHz mono 16-bit PCM on an io thread into a queue, G711-encoded by default; stopRecord
 * ends capture and drains the queue on a new thread, spacing sends so they span about as long as
 * the recording took. Music playback passes MusicDecoder's slices straight to sendAsync.
 * tryCloseCommunicator disconnects only when no decoder, record task or send task is active, which
 * is why every stop path calls it.
 */
package com.velnorel.car.player_speaker;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velnorel.deviceshub.base.SpeakCommunicator;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Speaker {

    final SpeakCommunicator speakCommunicator;
    private boolean useG711 = true;//默认使用G711

    private AudioRecord mAudioRecord;
    private int pcmBufferSize;
    private Disposable recordTask;
    private MusicDecoder musicDecoder;
    /**
     * Each entry pairs a byte array with its valid length; the record thread adds entries and the
     * send thread polls them, hence a concurrent queue.
     */
    private ConcurrentLinkedQueue<AbstractMap.SimpleEntry> sendList = new ConcurrentLinkedQueue<>();
    /**
     * Used by stopRecord to work out the spacing between sends.
     */
    private long startRecordTime;
    private Disposable sendTask;

    public Speaker(SpeakCommunicator speakCommunicator) {
        this.speakCommunicator = speakCommunicator;
    }

    /**
     * The minimum buffer size serves both as the recorder's buffer and as the size of each read.
     */
    public void initAudioRecord() {
        pcmBufferSize = AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,//和Echo Cancel相关，有回声消除功能
                8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, pcmBufferSize);
        mAudioRecord.startRecording();
    }

    public void audioRecordRelease() {
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    public void startRecord(OnFailCallback whenFail) {
        // Clearing the queue drops packets left from an earlier recording, and music is stopped
        // because both sources send through the same communicator.
        startRecordTime = System.currentTimeMillis();
        sendList.clear();
        if (musicDecoder != null)
            musicDecoder.stop();
        if (mAudioRecord != null) {
            stopRecord(null);
        }

        initAudioRecord();
        // The thread keeps a local reference to this recorder, so replacing or nulling the field
        // does not change what it reads.
        final AudioRecord audioRecord = mAudioRecord;

        recordTask = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                int bytes_pkg = pcmBufferSize;
                byte[] audiodata = new byte[bytes_pkg];
                AbstractMap.SimpleEntry<byte[],Integer> node;
                while (!emitter.isDisposed()) {
                    int readResult = audioRecord.read(audiodata, 0, bytes_pkg);
                    // A negative result is an error code, which ends capture.
                    if (readResult < 0)
                        break;

                    if (useG711) {
                        // Encoding halves the size: 640 bytes read become 320 encoded bytes, and
                        // the stored length is readResult / 2.
                        byte[] encodingData = new byte[bytes_pkg / 2];
                        G711.encode(audiodata, 0, readResult, encodingData);
                        node = new AbstractMap.SimpleEntry<byte[], Integer>(encodingData ,  readResult / 2);
                    } else {
                        //这里不能直接使用原数组，因为它引用副本是一个值
                        byte[] copy = audiodata.clone();
                        node = new AbstractMap.SimpleEntry<byte[], Integer>(copy ,  readResult);
                    }
                    sendList.add(node);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Capture and any earlier send task are stopped first, then the queued packets are sent on a
     * new thread.
     */
    public void stopRecord(final OnSendFinishCallback callback) {
        if (recordTask != null)
            recordTask.dispose();
        if (sendTask != null)
            sendTask.dispose();
        // Recording duration, captured now before the send thread starts.
        final long sendTime = System.currentTimeMillis() - startRecordTime;
        sendTask = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                int audioCount = sendList.size();
                if(audioCount == 0){
                    emitter.onComplete();
                    tryCloseCommunicator();
                    if (callback != null)
                        callback.onSendFinish();
                    return;
                }
                // Integer spacing: 10,000 ms over 25 packets gives 400 ms between sends; a
                // recording shorter in ms than its packet count gives 0.
                long sleep = sendTime / audioCount;

                if (!useG711){
                    // In raw PCM mode a zero-byte packet with size argument 3 is sent before the
                    // stream and again after it.
                    speakCommunicator.sendAsync(10, new byte[]{}, 3);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // stopped by a later stopRecord: the loop below ends
                    }
                }
                while (!emitter.isDisposed()) {
                    AbstractMap.SimpleEntry<byte[], Integer> poll = sendList.poll();
                    if (poll != null) {
                        speakCommunicator.sendAsync(10, poll.getKey(), poll.getValue());
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException e) {
                            // stopped by a later stopRecord: the loop ends
                        }
                    } else {
                        //send end
                        emitter.onComplete();
                        Thread.sleep(1000);

                        if (!useG711)
                            speakCommunicator.sendAsync(10, new byte[]{}, 3);

                        tryCloseCommunicator();
                        if (callback != null)
                            callback.onSendFinish();
                        break;
                    }
                }
            }
        }).subscribeOn(Schedulers.newThread()).subscribe();

        // The recorder is released on the caller's thread while the queued packets are still being
        // sent.
        audioRecordRelease();

        // While the send task is running this call does not disconnect; the send thread's own call
        // closes the link once the queue is drained.
        tryCloseCommunicator();
    }

    /**
     * Stops recording and any earlier decoder, decodes to 8000 Hz, forwards each slice unchanged,
     * then connects; decoding starts before connect is called.
     */
    public void startPlayMusic(Context context,String speakPath, OnFailCallback onPlayFailCallback) {
        if (recordTask != null)
            recordTask.dispose();
        if (musicDecoder != null)
            musicDecoder.stop();
        musicDecoder = new MusicDecoder(context,speakPath, 8000, new MusicDecoder.PCMDataCallback() {
            @Override
            public void onPCMData(byte[] data, int size) {
                speakCommunicator.sendAsync(10, data, size);
            }

            @Override
            public void onError(int code, String msg) {

            }
        });
        musicDecoder.start();

        speakCommunicator.setConnectResultCallback(new ConnectResultCallback() {
            @Override
            public void onConnectSuccess(int stateCode, String info) {

            }

            @Override
            public void onConnectFail(int stateCode, String info) {
                if (onPlayFailCallback != null)
                    onPlayFailCallback.fail();
            }
        });
        speakCommunicator.connect();
    }

    public void stopPlayMusic() {
        if (musicDecoder != null)
            musicDecoder.stop();
        tryCloseCommunicator();
    }

    private void tryCloseCommunicator() {
        // Disconnects only if no decoder is decoding, no record task and no send task is live, and
        // the communicator reports a connection.
        if ((musicDecoder == null || !musicDecoder.isDecoding()) && (recordTask == null || recordTask.isDisposed())
                && (sendTask == null || sendTask.isDisposed()))
            if (speakCommunicator != null && speakCommunicator.isConnected())
                speakCommunicator.disconnect();
    }

    /**
     * Little-endian packing: 0x1234 becomes bytes 0x34, 0x12; the byte casts keep the low 8 bits,
     * so -2 (0xFFFE) becomes 0xFE, 0xFF.
     */
    public byte[] toByteArray(short[] data) {
        byte[] buf = new byte[data.length << 1];
        for (int i = 0; i < data.length; i++) {
            buf[i * 2] = (byte) (data[i] >>> 0);
            buf[i * 2 + 1] = (byte) (data[i] >>> 8);
        }
        return buf;
    }

    public interface OnSendFinishCallback{
        void onSendFinish();
    }

    public interface OnFailCallback{
        void fail();
    }

    /**
     * Read by the record loop for each chunk and by stopRecord when deciding whether to send the
     * raw-mode packets.
     */
    public void setUseG711(boolean useG711) {
        this.useG711 = useG711;
    }
}
