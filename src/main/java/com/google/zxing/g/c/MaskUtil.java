/*
 * Each rule method scores a byte matrix whose cells hold 1 for dark, and higher scores are worse.
 * getDataMaskBit tells which cells each of the eight mask patterns selects. All methods are static
 * and only read the matrix, so they may be called in any order and their scores are independent of
 * each other.
 */
package com.google.zxing.g.c;

import com.google.zxing.qrcode.encoder.ByteMatrix;

/**
 * 基于特征得到掩码惩罚分数
 * 1）较大的连续同色块
 * 2）"1011101"特征
 * 3）黑白色的平衡
 */
final class MaskUtil {

  /**
   * 横向与纵向连续同色的惩罚之和
   */
  static int applyMaskPenaltyRule1(ByteMatrix matrix) {
    // One pass can't cover both directions, so the same helper runs once over rows and once over
    // columns.
    return applyMaskPenaltyRule1Internal(matrix, true) + applyMaskPenaltyRule1Internal(matrix, false);
  }

  /**
   * 2x2同色块的惩罚，每块3分
   */
  static int applyMaskPenaltyRule2(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int penalty = 0;
    // Stops one short in each direction because each block reaches to x+1 and y+1. Overlapping
    // blocks each count, so a 3x3 single-colour area holds 4 blocks and scores 12.
    for (int y = 0; y < height - 1; y++) {
      byte[] arrayY = array[y];
      for (int x = 0; x < width - 1; x++) {
        byte value = arrayY[x];
        if (value == arrayY[x + 1] && value == array[y + 1][x] && value == array[y + 1][x + 1]) {
          penalty++;
        }
      }
    }
    return 3 * penalty;
  }

  /**
   * 检测横向和纵向的1011101特征，且其一侧有4个浅色模块，每处40分
   */
  static int applyMaskPenaltyRule3(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int penalty = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        byte[] arrayY = array[y];
        // The x + 6 < width test comes first so that the seven reads stay in range; the
        // short-circuit && skips them otherwise.
        if (x + 6 < width &&
            arrayY[x] == 1 &&
            arrayY[x + 1] == 0 &&
            arrayY[x + 2] == 1 &&
            arrayY[x + 3] == 1 &&
            arrayY[x + 4] == 1 &&
            arrayY[x + 5] == 0 &&
            arrayY[x + 6] == 1 &&
            (isWhiteHorizontal(arrayY, x - 4, x) || isWhiteHorizontal(arrayY, x + 7, x + 11))) {
          penalty++;
        }
        // Same test down the column. A pattern that is light on both sides still counts only once
        // per direction, because of the ||.
        if (y + 6 < height &&
            array[y][x] == 1 &&
            array[y + 1][x] == 0 &&
            array[y + 2][x] == 1 &&
            array[y + 3][x] == 1 &&
            array[y + 4][x] == 1 &&
            array[y + 5][x] == 0 &&
            array[y + 6][x] == 1 &&
            (isWhiteVertical(array, x, y - 4, y) || isWhiteVertical(array, x, y + 7, y + 11))) {
          penalty++;
        }
      }
    }
    return penalty * 40;
  }

  /**
   * 行内[start, end)范围是否全为浅色
   */
  private static boolean isWhiteHorizontal(byte[] array, int start, int end) {
    // Clamping makes cells outside the matrix count as light. A pattern starting at x = 0 has the
    // empty range [0, 0) on its left, so it always qualifies.
    start = Math.max(start, 0);
    end = Math.min(end, array.length);
    for (int i = start; i < end; i++) {
      if (array[i] == 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * 列内[start, end)范围是否全为浅色
   */
  private static boolean isWhiteVertical(byte[][] array, int column, int start, int end) {
    start = Math.max(start, 0);
    // Clamped to the row count, so positions above the top or below the bottom count as light.
    end = Math.min(end, array.length);
    for (int i = start; i < end; i++) {
      if (array[i][column] == 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * 黑色模块比例偏离一半时的惩罚
   */
  static int applyMaskPenaltyRule4(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int blackCount = 0;
    for (int y = 0; y < height; y++) {
      byte[] arrayY = array[y];
      for (int x = 0; x < width; x++) {
        if (arrayY[x] == 1) {
          blackCount++;
        }
      }
    }
    int total = matrix.getHeight() * matrix.getWidth();
    // Counts whole 5% steps away from half, rounding down. In a 21x21 matrix with 260 dark cells,
    // |520 - 441| * 10 / 441 = 1, so the score is 10; with 220 dark cells, 1 * 10 / 441 = 0. total
    // is the divisor, so the matrix needs at least one cell.
    int fivePercentVariances = Math.abs(blackCount * 2 - total) * 10 / total;
    return fivePercentVariances * 10;
  }

  /**
   * 判断给定掩码模式在(x, y)处是否满足掩码条件
   */
  static boolean getDataMaskBit(int maskPattern, int x, int y) {
    int result;
    // Each case returns true only where its expression is 0. Because & binds looser than + and /,
    // case 0 is (y + x) & 1 and case 4 is (y / 2 + x / 3) & 1.
    switch (maskPattern) {
      case 0:
        result = y + x & 1;
        break;
      case 1:
        result = y & 1;
        break;
      case 2:
        result = x % 3;
        break;
      case 3:
        result = (y + x) % 3;
        break;
      case 4:
        result = y / 2 + x / 3 & 1;
        break;
      case 5:
        int temp = y * x;
        // Zero only when y*x is both even and a multiple of 3. For example, x = 2, y = 3 gives 6,
        // so 0 + 0 = 0 and the cell is selected.
        result = (temp & 1) + temp % 3;
        break;
      case 6:
        temp = y * x;
        result = temp % 3 + (temp & 1) & 1;
        break;
      case 7:
        temp = y * x;
        result = (temp % 3 + ((y + x) & 1)) & 1;
        break;
      default:
        throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
    }
    return result == 0;
  }

  /**
   * 每行/列中连续同色>=5个的惩罚
   */
  private static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean isHorizontal) {
    int numSameBitCells = isHorizontal ? matrix.getHeight() : matrix.getWidth();
    int rowLength = isHorizontal ? matrix.getWidth() : matrix.getHeight();
    byte[][] array = matrix.getArray();
    int penalty = 0;
    for (int i = 0; i < numSameBitCells; i++) {
      int sameCount = 0;
      // Starting at -1 means the first cell always leaves sameCount at 1, whichever branch it
      // takes.
      byte prevBit = -1;
      for (int j = 0; j < rowLength; j++) {
        byte bit = isHorizontal ? array[i][j] : array[j][i];
        if (bit == prevBit) {
          sameCount++;
        } else {
          // A run is charged when it ends: 3 for five cells plus 1 per extra cell, so a run of 7
          // costs 3 + 2 = 5.
          if (sameCount >= 5) {
            penalty += 3 + (sameCount - 5);
          }
          sameCount = 1;  // 颜色变化，新值计数为1
          prevBit = bit;
        }
      }
      // Catches a run that reaches the end of the line, where no colour change closes it.
      if (sameCount >= 5) {
        penalty += 3 + (sameCount - 5);
      }
    }
    return penalty;
  }

}
