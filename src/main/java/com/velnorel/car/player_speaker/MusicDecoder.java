/*
 * Decodes the audio track of an asset or file path on a new RxJava thread with MediaCodec, feeding
 * input no faster than about 1.5 s ahead of wall-clock time. Each decoded output buffer is mixed
 * down to mono when it is stereo, resampled to dstSampleRate, passed through G711.encode and
 * handed to the callback in slices of at most 320 bytes. initMediaDecode fills a shared config
 * array with source sample rate, channel count and bit rate, and the loop reads it and rewrites it
 * when the output format changes. start disposes any earlier task before launching a new one, and
 * stop disposes the current one so the loop leaves at its next disposal check and releases the
 * resampler, codec and extractor.
 */
package com.velnorel.car.player_speaker;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.asha.libresample2.Resample;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MusicDecoder {
    /**
     * Called from the decode thread, not the thread that called start.
     */
    private final PCMDataCallback callback;

    private final int dstSampleRate;

    private final String audioIn;

    private Disposable decodeMusicTask;

    private final Context context;

    /**
     * As called here, onPCMData always gets a fresh slice with size equal to its length, and
     * onError gets code -1 when no decoder could be created.
     */
    interface PCMDataCallback{
        void onPCMData(byte[] data,int size);

        void onError(int code,String msg);
    }

    /**
     * Reads the task created by start, so start must have run first; the task counts as decoding
     * until stop or a later start disposes it, or until the emitter completes on the no-decoder
     * path.
     */
    public boolean isDecoding(){
        return !decodeMusicTask.isDisposed();
    }

    public MusicDecoder(Context context,String audioIn, int dstSampleRate, PCMDataCallback callback) {
        this.context = context;
        this.audioIn = audioIn;
        this.dstSampleRate = dstSampleRate;
        this.callback = callback;
    }

    /**
     * Disposing the old task first means only one decode loop feeds the callback at a time.
     */
    public void start(){
        if(decodeMusicTask != null)
            decodeMusicTask.dispose();
        // An array is used so the anonymous subscriber can write values through a final reference;
        // initMediaDecode fills all three, and a format change later rewrites the first two.
        final int[] config = new int[3]; //srcSampleRate,channelCount,bitrate
        decodeMusicTask = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {

                MediaExtractor extractor = new MediaExtractor();
                MediaCodec mediaDecode = initMediaDecode(extractor,audioIn,config);
                // Null means an IOException or no track with an audio MIME type; the error is
                // reported, the emitter completes and the extractor is released without starting
                // any codec.
                if(mediaDecode == null){
                    Log.e(String.valueOf(Speaker.class), "mediaDecode is null");
                    callback.onError(-1, "mediaDecode is null");
                    emitter.onComplete();
                    extractor.release();
                    return;
                }

                mediaDecode.start();

                Resample resample = new Resample();

                // The resampler starts from the track's declared rate and is rebuilt below if the
                // decoder reports a different output rate.
                resample.create(config[0], dstSampleRate, 2048, 1);

                // These arrays are indexed by the indices the dequeue calls return, so the output
                // array must be refetched on INFO_OUTPUT_BUFFERS_CHANGED.
                ByteBuffer[] decodeInputBuffers = mediaDecode.getInputBuffers();
                ByteBuffer[] decodeOutputBuffers = mediaDecode.getOutputBuffers();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Baseline for pacing: the extractor position is compared with the time passed
                // since here.
                long start_ms = System.currentTimeMillis();
                // These three buffers persist across iterations and are reallocated only when a
                // larger size is needed.
                ByteBuffer finalBuffer = null;
                ByteBuffer monoBuffer = null;
                byte[] g711buffer = null;
                while(!emitter.isDisposed()){

                    boolean aheadOfTime = false;
                    // 如果音频比播放速度超前，则等待
                    long elapsed = (System.currentTimeMillis() - start_ms);
                    // Sample time is in microseconds, so dividing by 1000 gives milliseconds; with
                    // the next sample at 5,000,000 µs (5000 ms) and 3000 ms elapsed, the lead is
                    // 2000 ms, which exceeds 1500, so the thread sleeps 100 ms and feeds and
                    // drains nothing this turn.
                    long sampleTime = extractor.getSampleTime() / 1000;
                    if (sampleTime - elapsed > 1500){
                        aheadOfTime = true;
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }
                    if(!aheadOfTime) {
                        // With a 10 ms timeout a negative index just means no free input buffer
                        // this turn; output is still drained below.
                        int inputIndex = mediaDecode.dequeueInputBuffer(10000);
                        if (inputIndex >= 0) {
                            ByteBuffer inputBuffer = decodeInputBuffers[inputIndex];
                            int chunkSize = extractor.readSampleData(inputBuffer, 0);
                            if (chunkSize < 0) {
                                // End of stream -- send empty frame with EOS flag set.
                                Log.d(String.valueOf(Speaker.class), "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                                mediaDecode.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                            } else {  //分割包
                                // Presentation time is passed in microseconds, then the extractor
                                // moves on to the next sample.
                                mediaDecode.queueInputBuffer(inputIndex, 0, chunkSize, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }

                        int outputIndex = mediaDecode.dequeueOutputBuffer(info,10000);

                        // Drains every output buffer that is ready before feeding more input,
                        // stopping early if the task is disposed.
                        while (outputIndex >= 0 && !emitter.isDisposed()) {
                            ByteBuffer outputBuffer = decodeOutputBuffers[outputIndex];
                            // outdata is the buffer of decoded data
                            int remaining = outputBuffer.remaining();
                            ByteBuffer usingBuffer;
                            if (config[1] == 2){
                                // stereo, we need to mix them
                                remaining = remaining / 2;
                                if(monoBuffer == null || monoBuffer.capacity() < remaining){
                                    monoBuffer = ByteBuffer.allocateDirect(remaining);
                                    monoBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                }
                                for (int i = 0; i < remaining/2; i++) {
                                    // Sample i averages the shorts at bytes 4i and 4i+2, summed as
                                    // int so two full-scale values cannot overflow before halving;
                                    // absolute puts leave the mono buffer's position at 0.
                                    monoBuffer.putShort(i * 2, (short) ((outputBuffer.getShort(i*4) + outputBuffer.getShort(i*4+2)) / 2));
                                }
                                usingBuffer = monoBuffer;
                            }else{
                                usingBuffer = outputBuffer;
                            }

                            // Output size scaled by getFactor with 50% headroom; if getFactor
                            // returned 0.5, 2048 input bytes would give 2048 × 0.5 × 1.5 = 1536
                            // bytes.
                            int capacity = (int)(remaining * resample.getFactor() * 3.0 / 2.0);
                            if(finalBuffer == null || finalBuffer.capacity() < capacity){
                                finalBuffer = ByteBuffer.allocateDirect(capacity);
                                finalBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            }

                            // Holds a heap copy of the resampled bytes for the encoder, so it
                            // needs the same capacity as finalBuffer.
                            if(g711buffer == null || g711buffer.length < capacity){
                                g711buffer = new byte[capacity];
                            }

                            ((Buffer) finalBuffer).clear();
                            ((Buffer) usingBuffer).clear();
                            ((Buffer) usingBuffer).position(0);

                            // Only a positive count is processed; it is used as the number of
                            // resampled bytes to copy and encode.
                            int resampleReadyLength = resample.resampleEx(usingBuffer, finalBuffer, remaining);
                            if(resampleReadyLength > 0) {
                                finalBuffer.get(g711buffer, 0, resampleReadyLength);
                                // The encoded array is half the PCM byte length, one byte per
                                // 16-bit sample: 1600 resampled bytes give 800 bytes.
                                byte[] destBuffer = new byte[resampleReadyLength / 2];
                                G711.encode(g711buffer, 0, resampleReadyLength, destBuffer);
                                int sliceSize = 320; //发送大分片
                                // Ceiling division: 800 bytes give (800 + 319) / 320 = 2 full
                                // slices of 320 and a last one of 160.
                                int sliceCount = (destBuffer.length + sliceSize - 1) / sliceSize;
                                for (int i = 0; i < sliceCount; i++) {
                                    int toPos = (i + 1) * sliceSize;
                                    if (toPos > destBuffer.length)
                                        toPos = destBuffer.length;
                                    byte[] slice = Arrays.copyOfRange(destBuffer, i * sliceSize, toPos);
                                    callback.onPCMData(slice, slice.length);
                                }
                            }
                            ((Buffer) usingBuffer).clear();
                            ((Buffer) outputBuffer).clear();
                            // Returns the buffer to the codec without rendering, then checks for
                            // more output with the same 10 ms timeout.
                            mediaDecode.releaseOutputBuffer(outputIndex, false);
                            outputIndex = mediaDecode.dequeueOutputBuffer(info, 10000);
                        }

                        // When the drain loop stops on this code, the real output rate and channel
                        // count are read back and the resampler is rebuilt so later buffers are
                        // converted from the right rate.
                        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat outputFormat = mediaDecode.getOutputFormat();
                            config[0] = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            config[1] = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
//                        监测到采样率等等变化时，重新创建
                            resample.destroy();
                            resample.create(config[0], dstSampleRate, 2048, 1);
                        } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            decodeOutputBuffers = mediaDecode.getOutputBuffers();
                        }
                        // info carries the flags of the latest dequeued output buffer; once the
                        // end-of-stream flag appears, decoding ends.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d(String.valueOf(Speaker.class), "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                            break;
                        }
                    }
                }
                // Runs after the loop ends, whether by disposal or end of stream.
                resample.destroy();
                mediaDecode.stop();
                mediaDecode.release();
                extractor.release();
            }
        }).subscribeOn(Schedulers.newThread()).subscribe();
    }

    /**
     * An asset URL is opened through the AssetManager as a descriptor with offset and length, and
     * any other string goes straight to setDataSource; the first track whose MIME type starts with
     * "audio" is selected, its rate, channels and bit rate (0 when absent) go into config, and a
     * decoder for that MIME type is configured with no surface or crypto. Returns null on
     * IOException or when no audio track exists; other exceptions are not caught here.
     */
    private MediaCodec initMediaDecode(MediaExtractor extractor,String audioIn,int[] config) {
        try {
            if (audioIn.contains("file:///android_asset/")){
                AssetFileDescriptor descriptor = context.getResources()
                        .getAssets().openFd(audioIn.replace("file:///android_asset/",""));
                extractor.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }else{
                extractor.setDataSource(audioIn);
            }
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    config[0] = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    config[1] = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    config[2] = format.containsKey(MediaFormat.KEY_BIT_RATE) ? format.getInteger(MediaFormat.KEY_BIT_RATE) : 0;
                    extractor.selectTrack(i);
                    Log.d(String.valueOf(Speaker.class), "mime:" + mime + Arrays.toString(config));
                    MediaCodec mediaDecode = MediaCodec.createDecoderByType(mime);
                    mediaDecode.configure(format, null, null, 0);
                    return mediaDecode;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Log.e(String.valueOf(Speaker.class), "create mediaDecode failed");
        return null;
    }

    /**
     * Does nothing if start never ran; otherwise the loop sees the disposal at its next check and
     * then releases its resources.
     */
    public void stop(){
        if(decodeMusicTask != null)
            decodeMusicTask.dispose();
    }
}
