package com.velnorel.car.player_speaker;

/**
 * ITU-T G.711 A-law codec between 16-bit little-endian PCM and A-law bytes.
 */
public class G711 {

    /**
     * len bytes of PCM from src[offset] become len / 2 A-law bytes from dst[0].
     */
    public static void encode(byte[] src, int offset, int len, byte[] dst) {
        // Each sample takes two input bytes, so an odd len leaves its last byte unread.
        for (int i = 0; i < len / 2; i++) {
            // The low byte is masked so its sign does not spread; the cast to short gives the high
            // byte's sign to the sample.
            int pcm = (short) ((src[offset + i * 2] & 0xFF) | (src[offset + i * 2 + 1] << 8));
            dst[i] = linearToALaw(pcm);
        }
    }

    /**
     * len A-law bytes from src[offset] become len * 2 bytes of PCM from dst[0].
     */
    public static void decode(byte[] src, int offset, int len, byte[] dst) {
        for (int i = 0; i < len; i++) {
            int pcm = aLawToLinear(src[offset + i]);
            dst[i * 2] = (byte) pcm;
            dst[i * 2 + 1] = (byte) (pcm >> 8);
        }
    }

    private static byte linearToALaw(int pcm) {
        int mask = 0xD5;
        // Keeps 13 bits, so 32767 becomes 4095.
        int magnitude = pcm >> 3;
        if (magnitude < 0) {
            mask = 0x55;
            // Negatives use one's complement, so -32768 also becomes 4095.
            magnitude = -magnitude - 1;
        }
        int segment = 0;
        while (segment < 7 && magnitude >= (0x20 << segment)) {
            segment++;
        }
        // Segments 0 and 1 share one step size. 32767 gives segment 7 and step 4095 >> 7 = 31, low
        // bits 15, and 0x7F ^ 0xD5 = 0xAA.
        int step = magnitude >> (segment < 2 ? 1 : segment);
        return (byte) (((segment << 4) | (step & 0x0F)) ^ mask);
    }

    private static int aLawToLinear(byte alaw) {
        int value = (alaw ^ 0x55) & 0xFF;
        int segment = (value & 0x70) >> 4;
        // Adds half a step, so the result is the middle of the interval: 0xAA gives (0xF0 + 0x108)
        // << 6 = 32256.
        int pcm = ((value & 0x0F) << 4) + (segment == 0 ? 8 : 0x108);
        if (segment > 1)
            pcm <<= segment - 1;
        return (value & 0x80) != 0 ? pcm : -pcm;
    }
}
