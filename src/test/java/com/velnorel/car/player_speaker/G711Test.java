/*
 * Checks G711 two ways: exact codes for silence and the two PCM extremes, and a round trip of a
 * tone that may drift by at most 8 or a 32nd of the sample's size, whichever is larger.
 */
package com.velnorel.car.player_speaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test {

    @Test
    public void encodesAndDecodesTheStandardValues() {
        byte[] alaw = new byte[3];
        // Zero gives 0xD5; 0x7FFF has magnitude 4095, segment 7 and step 15, so 0x7F XOR 0xD5
        // gives 0xAA; 0x8000 gives the same bits under mask 0x55, so 0x2A.
        G711.encode(new byte[]{0, 0, (byte) 0xFF, 0x7F, 0, (byte) 0x80}, 0, 6, alaw);
        assertArrayEquals(new byte[]{(byte) 0xD5, (byte) 0xAA, 0x2A}, alaw);

        byte[] pcm = new byte[6];
        G711.decode(new byte[]{(byte) 0xD5, 0x55, (byte) 0xAA}, 0, 3, pcm);
        // 0xAA XOR 0x55 is 0xFF, which is segment 7, so (15 << 4) + 0x108 = 504, shifted left by 6
        // to 32256, is written as 0x00 then 0x7E.
        assertArrayEquals(new byte[]{8, 0, (byte) 0xF8, (byte) 0xFF, 0x00, 0x7E}, pcm);
    }

    @Test
    public void aToneComesBackWithinTheStepSize() {
        byte[] tone = TestAudio.pcm(440, 8000, 1, 800);
        byte[] alaw = new byte[tone.length / 2];
        G711.encode(tone, 0, tone.length, alaw);
        byte[] back = TestAudio.decode(alaw);
        for (int i = 0; i < tone.length; i += 2) {
            int sample = (short) ((tone[i] & 0xFF) | (tone[i + 1] << 8));
            int decoded = (short) ((back[i] & 0xFF) | (back[i + 1] << 8));
            assertTrue(sample + " came back as " + decoded, Math.abs(decoded - sample) <= Math.max(8, Math.abs(sample) / 32));
        }
    }
}
