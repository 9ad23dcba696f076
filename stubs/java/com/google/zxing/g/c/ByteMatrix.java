// Stand-in for the QR encoder's byte matrix (com.google.zxing.g.c.ByteMatrix) read by the mask
// penalty rules in d: a thin wrapper around zxing core's com.google.zxing.qrcode.encoder.ByteMatrix.
package com.google.zxing.g.c;

public final class ByteMatrix {

    private final com.google.zxing.qrcode.encoder.ByteMatrix matrix;

    public ByteMatrix(com.google.zxing.qrcode.encoder.ByteMatrix matrix) {
        if (matrix == null) {
            throw new IllegalArgumentException("matrix is null");
        }
        this.matrix = matrix;
    }

    /** The height (number of rows). */
    public int a() {
        return matrix.getHeight();
    }

    /** The width (number of columns). */
    public int b() {
        return matrix.getWidth();
    }

    /** The cells, indexed [y][x]; the wrapped matrix's own array, not a copy. */
    public byte[][] c() {
        return matrix.getArray();
    }
}
