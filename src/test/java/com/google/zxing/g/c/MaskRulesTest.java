package com.google.zxing.g.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.qrcode.encoder.MaskUtilBridge;

import org.junit.Test;

import java.util.Random;

public class MaskRulesTest {

    private static com.google.zxing.qrcode.encoder.ByteMatrix random(Random rnd, int width, int height) {
        com.google.zxing.qrcode.encoder.ByteMatrix m = new com.google.zxing.qrcode.encoder.ByteMatrix(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                m.set(x, y, rnd.nextInt(4) == 0 ? 1 : rnd.nextInt(2));
            }
        }
        return m;
    }

    private static String dump(com.google.zxing.qrcode.encoder.ByteMatrix m) {
        return m.getWidth() + "x" + m.getHeight() + "\n" + m;
    }

    @Test
    public void penaltyRulesAgreeWithZxingCore() {
        Random rnd = new Random(20240601L);
        int[][] sizes = {{21, 21}, {25, 25}, {29, 29}, {33, 33}, {21, 25}, {12, 7}};
        int rule3Hits = 0;
        for (int round = 0; round < 4; round++) {
            for (int[] size : sizes) {
                com.google.zxing.qrcode.encoder.ByteMatrix core = random(rnd, size[0], size[1]);
                ByteMatrix wrapped = new ByteMatrix(core);
                assertEquals("rule 1\n" + dump(core), MaskUtilBridge.rule(1, core), d.a(wrapped));
                assertEquals("rule 2\n" + dump(core), MaskUtilBridge.rule(2, core), d.b(wrapped));
                assertEquals("rule 3\n" + dump(core), MaskUtilBridge.rule(3, core), d.c(wrapped));
                assertEquals("rule 4\n" + dump(core), MaskUtilBridge.rule(4, core), d.d(wrapped));
                rule3Hits += d.c(wrapped) > 0 ? 1 : 0;
            }
        }
        assertTrue("no matrix had a 1011101 pattern", rule3Hits > 0);
    }

    @Test
    public void maskConditionsAgreeWithZxingCore() {
        for (int pattern = 0; pattern < 8; pattern++) {
            for (int y = 0; y < 30; y++) {
                for (int x = 0; x < 30; x++) {
                    assertEquals("pattern " + pattern + " at " + x + "," + y,
                            MaskUtilBridge.dataMaskBit(pattern, x, y), d.a(pattern, x, y));
                }
            }
        }
        assertThrows(IllegalArgumentException.class, () -> d.a(8, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> MaskUtilBridge.dataMaskBit(8, 0, 0));
    }
}
