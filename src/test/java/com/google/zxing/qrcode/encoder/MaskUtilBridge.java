/*
 * Forwards test calls to MaskUtil unchanged: rule picks one of the four penalty methods by its
 * number and returns that method's score, and dataMaskBit passes its three arguments in the same
 * order.
 */
package com.google.zxing.qrcode.encoder;

/** Opens zxing core's package-private mask rules to the tests of com.google.zxing.g.c.MaskUtil. */
public final class MaskUtilBridge {
    private MaskUtilBridge() {
    }

    public static int rule(int n, ByteMatrix matrix) {
        switch (n) {
            case 1: return MaskUtil.applyMaskPenaltyRule1(matrix);
            case 2: return MaskUtil.applyMaskPenaltyRule2(matrix);
            case 3: return MaskUtil.applyMaskPenaltyRule3(matrix);
            case 4: return MaskUtil.applyMaskPenaltyRule4(matrix);
            // Any number outside 1 to 4, including 0, throws here, so a caller never gets a score
            // for an unknown rule.
            default: throw new IllegalArgumentException("rule " + n);
        }
    }

    public static boolean dataMaskBit(int maskPattern, int x, int y) {
        return MaskUtil.getDataMaskBit(maskPattern, x, y);
    }
}
