/*
 * Splits a millisecond duration into days, hours, minutes, seconds and milliseconds, and formats
 * durations with pattern letters in the style of date patterns. The constructor computes the split
 * once. The fields are public and mutable, and changing `delta` afterwards does not update them.
 * `format` rewrites a copy of the pattern in place: `skipQuotes` handles quoted literal text, and
 * each run of `d`, `H`/`k`, `m` or `s` becomes a zero-padded number.
 */
package com.elrivia.customservice.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;

import java.util.Locale;

public class Timespan {
    /**
     * 毫秒数
     */
    public long delta;

    public int day;
    public int hour;
    public int minute;
    public int second;
    public int milliSecond;

    /**
     * These equal 60,000, 3,600,000 and 86,400,000 milliseconds.
     */
    public static final long MINITE_IN_MILISECOND = 60 * 1000;
    public static final long HOUR_IN_MILISECOND = MINITE_IN_MILISECOND * 60;
    public static final long DAY_IN_MILISECOND = HOUR_IN_MILISECOND * 24;

    public static final char QUOTE = '\'';

    public Timespan(long delta) {
        this.delta = delta;
        computeFields();
    }

    /**
     * 计算差额
     * @return 差额
     */
    public static Timespan sub(long startTime, long endTime) {
        // Uses the absolute difference, so argument order does not matter. The constructor has
        // already computed the fields, and the second call gives the same values.
        Timespan timespan = new Timespan(Math.abs(startTime - endTime));
        timespan.computeFields();
        return timespan;
    }

    /**
     * 计算各个上下位值
     */
    private void computeFields() {
        // 直接取模计算
        long restDelta = delta;
        // Example: 90,061,001 ms gives 1 day, and the remainder 3,661,001 gives 1 hour, 1 minute,
        // 1 second and 1 ms. Hours stay within 0–23, while days are unbounded. A negative delta
        // makes each field zero or negative, since Java division truncates toward zero.
        day = (int) (restDelta / DAY_IN_MILISECOND);
        hour = (int) (restDelta % DAY_IN_MILISECOND / HOUR_IN_MILISECOND);
        minute = (int) (restDelta % HOUR_IN_MILISECOND / MINITE_IN_MILISECOND);
        second = (int) (restDelta % MINITE_IN_MILISECOND / 1000);
        milliSecond = (int) (restDelta % 1000);
    }

    /**
     * 以分钟输出时间帧大小
     * @return long型分钟数，不满一分钟的舍尾
     */
    public long totalMinite() {
        // Rounds down, so 119,999 ms gives 1 minute.
        return delta / MINITE_IN_MILISECOND;
    }

    public long totalSecond() {
        return delta / 1000;
    }

    public long totalMilliSecond() {
        return delta;
    }

    public static CharSequence format(CharSequence format, Timespan timespan) {
        return format(format, timespan.delta);
    }

    /**
     * Runs of the same letter become a value zero-padded to the run length. For example,
     * "HH:mm:ss" with 3,661,000 ms gives "01:01:01", and `k` and `H` both print the 0–23 hour.
     * Other letters are copied unchanged. A Spanned pattern returns a `SpannedString` that keeps
     * its spans, and anything else returns a plain String.
     */
    public static CharSequence format(CharSequence format, long delta) {
        int count, fieldCount, end;
        String value;
        Timespan timespan = new Timespan(delta);
        SpannableStringBuilder result = new SpannableStringBuilder(format);
        int length = format.length();

        for (count = 0; count < length; count += fieldCount) {
            char c = result.charAt(count);
            if (c == QUOTE) {
                // `skipQuotes` deletes quote characters from `result` and returns how many literal
                // characters to step over. `length` is reread because the buffer has shrunk.
                fieldCount = skipQuotes(result, count, length);
                length = result.length();
                continue;
            }

            // 统计连续相同格式字符的个数
            fieldCount = 1;
            end = count + 1;
            while (end < length && result.charAt(end) == c) {
                fieldCount++;
                end = count + fieldCount;
            }

            switch (c) {
                case 'k':
                    value = formatField(timespan.hour, fieldCount);
                    break;

                case 'H':
                    value = formatField(timespan.hour, fieldCount);
                    break;
                case 'd':
                    value = formatField(timespan.day, fieldCount);
                    break;
                case 'm':
                    value = formatField(timespan.minute, fieldCount);
                    break;
                case 's':
                    value = formatField(timespan.second, fieldCount);
                    break;
                default:
                    value = null;
            }
            if (value != null) {
                result.replace(count, end, value);
                // Moves past the inserted digits so they are not read again as pattern letters,
                // and picks up the length change.
                fieldCount = value.length();
                length = result.length();
            }
        }
        return (format instanceof Spanned) ? new SpannedString(result) : result.toString();
    }

    /**
     * A doubled quote stands for one literal quote. Otherwise the opening quote is removed and
     * text is skipped up to the closing quote, which is also removed, and doubled quotes inside
     * collapse to one. For example, "'at' HH" becomes "at HH" and returns 2, and "'it''s'" becomes
     * "it's" and returns 4.
     */
    private static int skipQuotes(SpannableStringBuilder spanned, int index, int length) {
        int count = 0, next = index + 1, end;
        if ((next < length) && (spanned.charAt(next) == QUOTE)) {
            spanned.delete(index, next);
            return 1;
        }
        spanned.delete(index, next);
        // `length` is the pre-deletion size, so subtracting 1 accounts for the opening quote just
        // removed.
        end = length - 1;
        while (index < end) {
            if (spanned.charAt(index) == QUOTE) {
                next = index + 1;
                if ((next < end) && spanned.charAt(next) == QUOTE) {
                    spanned.delete(index, next);
                    end--;
                    count++;
                    index++;
                } else {
                    spanned.delete(index, next);
                    break;
                }
            } else {
                index++;
                count++;
            }
        }
        return count;
    }

    private static String formatField(final int num, final int len) {
        // Pads with zeros to width `len` but never cuts a value: 5 with `len` 3 gives "005", and
        // 123 with `len` 2 gives "123". The default locale decides which digit characters are
        // used.
        return String.format(Locale.getDefault(), "%0" + len + "d", num);
    }
}
