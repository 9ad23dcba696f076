/*
 * Checks the QR mask helpers in this package against the zxing core encoder, reached through
 * MaskUtilBridge, on the same inputs. The four penalty rules are compared on seeded random
 * matrices. The eight mask conditions are compared cell by cell, including the rejection of an
 * out-of-range pattern.
 */
package com.google.zxing.g.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.MaskUtilBridge;

import org.junit.Test;

import java.util.Random;

public class MaskRulesTest {

    private static ByteMatrix random(Random rnd, int width, int height) {
        ByteMatrix m = new ByteMatrix(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // One draw in four forces a dark cell and the rest are split evenly, so about five
                // cells in eight are dark. This gives runs and blocks that the rules can score.
                m.set(x, y, rnd.nextInt(4) == 0 ? 1 : rnd.nextInt(2));
            }
        }
        return m;
    }

    private static String dump(ByteMatrix m) {
        // Width, height and cells go into each failure message so that a mismatch can be
        // reproduced.
        return m.getWidth() + "x" + m.getHeight() + "\n" + m;
    }

    @Test
    public void penaltyRulesAgreeWithZxingCore() {
        // A fixed seed keeps every run on the same matrices.
        Random rnd = new Random(20240601L);
        // Square sizes plus 21x25 and 12x7, so that any mix-up of width and height shows up as a
        // mismatch.
        int[][] sizes = {{21, 21}, {25, 25}, {29, 29}, {33, 33}, {21, 25}, {12, 7}};
        int rule3Hits = 0;
        for (int round = 0; round < 4; round++) {
            for (int[] size : sizes) {
                ByteMatrix core = random(rnd, size[0], size[1]);
                assertEquals("rule 1\n" + dump(core), MaskUtilBridge.rule(1, core), MaskUtil.applyMaskPenaltyRule1(core));
                assertEquals("rule 2\n" + dump(core), MaskUtilBridge.rule(2, core), MaskUtil.applyMaskPenaltyRule2(core));
                assertEquals("rule 3\n" + dump(core), MaskUtilBridge.rule(3, core), MaskUtil.applyMaskPenaltyRule3(core));
                assertEquals("rule 4\n" + dump(core), MaskUtilBridge.rule(4, core), MaskUtil.applyMaskPenaltyRule4(core));
                rule3Hits += MaskUtil.applyMaskPenaltyRule3(core) > 0 ? 1 : 0;
            }
        }
        // Guards against a vacuous rule-3 check: at least one matrix must have scored under that
        // rule.
        assertTrue("no matrix had a 1011101 pattern", rule3Hits > 0);
    }

    @Test
    public void maskConditionsAgreeWithZxingCore() {
        for (int pattern = 0; pattern < 8; pattern++) {
            for (int y = 0; y < 30; y++) {
                for (int x = 0; x < 30; x++) {
                    assertEquals("pattern " + pattern + " at " + x + "," + y,
                            MaskUtilBridge.dataMaskBit(pattern, x, y), MaskUtil.getDataMaskBit(pattern, x, y));
                }
            }
        }
        // Pattern 8 is outside the range 0 to 7 and must throw IllegalArgumentException in both
        // implementations.
        assertThrows(IllegalArgumentException.class, () -> MaskUtil.getDataMaskBit(8, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> MaskUtilBridge.dataMaskBit(8, 0, 0));
    }
}
