/*
 * Pins down SignUtil's signing rules by comparing its output with an MD5 computed here from the
 * expected string. Signing gathers request fields and body entries, drops empty values, sorts the
 * keys, joins them as key=value with vertical bars, and hashes the result as lowercase hex.
 * checkSign recomputes the signature over the same fields and compares it with the stored sign.
 */
package com.elrivia.customservice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignUtilTest {

    /**
     * A body bean for signing. The static field must be ignored and the empty string skipped,
     * while the other fields join the signature.
     */
    static class Bean {
        static String ignored = "static";
        String plate = "A12345";
        Double fee = 12.5;
        int count = 2;
        String blank = "";
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // A positive BigInteger keeps the digest unsigned, and %032x restores leading zeros so the
        // hex is always 32 characters long.
        return String.format("%032x", new BigInteger(1, d));
    }

    /**
     * Builds a map from alternating keys and values. An odd count throws on the missing value.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void signatureSortsJoinsAndSkipsEmptyValues() throws Exception {
        // Keys sort by plain string order, so uppercase B comes before lowercase a. Empty values
        // vanish along with their key, and an empty map signs to the empty string rather than to
        // the hash of nothing.
        assertEquals(md5("B=x|a=1|b=2"), SignUtil.signature(map("b", "2", "a", "1", "B", "x")));
        assertEquals(md5("a=1|z=3"), SignUtil.signature(map("z", "3", "m", "", "a", "1")));
        assertEquals(md5("a=1|b=2"), SignUtil.signature(map("a", "1", "b", "2", "c", "")));
        assertEquals("", SignUtil.signature(new HashMap<>()));
    }

    @Test
    public void signParamCoversNoteTimestampBodyMapEntries() throws Exception {
        RequestParam<Map<String, Object>> param = new RequestParam<>();
        param.setTimestamp("1700000000000");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", "n");
        body.put("price", 3.14159);
        body.put("ids", Arrays.asList("x", "y", "z"));
        body.put("extra", map("k1", "v1", "k2", "v2"));
        body.put("empty", "");
        param.setBody(body);
        // When there is no note, signParam generates one of eight letters and digits and stores it
        // back in the param. The test reads it from there to rebuild the expected string.
        String sign = SignUtil.signParam(param);
        String note = param.getNote();
        assertTrue(note, note.matches("[0-9a-zA-Z]{8}"));
        // Lists and maps sign as their size (ids=3, extra=2), the double is formatted to two
        // decimals (3.14159 becomes 3.14), and the empty entry is dropped.
        assertEquals(md5("extra=2|ids=3|name=n|note=" + note + "|price=3.14|timestamp=1700000000000"), sign);
    }

    @Test
    public void signParamCoversBeanFieldsAndCheckSignDetectsTampering() throws Exception {
        RequestParam<Bean> param = new RequestParam<>();
        param.setTimestamp("1");
        param.setNote("abcdEFGH");
        param.setCode("1000");
        param.setBody(new Bean());
        // An existing note is kept, the code joins the signed fields, and bean fields are read
        // just like map entries, so fee 12.5 becomes 12.50. The sign is not part of what it
        // covers, which is why checkSign can match after it is set.
        param.setSign(SignUtil.signParam(param));
        assertEquals("abcdEFGH", param.getNote());
        assertEquals(md5("code=1000|count=2|fee=12.50|note=abcdEFGH|plate=A12345|timestamp=1"), param.getSign());
        assertTrue(SignUtil.checkSign(param));
        // Changing any signed field makes the stored sign stale, and a missing sign never passes
        // the check.
        param.getBody().count = 3;
        assertFalse(SignUtil.checkSign(param));
        param.getBody().count = 2;
        param.setSign(null);
        assertFalse(SignUtil.checkSign(param));
    }

    @Test
    public void numbersAndDatesSignAlikeInEveryLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Switching the default locale would change any locale-sensitive number or date text being
        // hashed. The finally block restores the locale so other tests are unaffected.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            RequestParam<Map<String, Object>> param = new RequestParam<>();
            param.setTimestamp("1");
            param.setNote("n");
            Map<String, Object> body = new HashMap<>();
            body.put("fee", 12.5);
            body.put("total", new BigDecimal("3"));
            body.put("time", new Date(0));
            param.setBody(body);
            // BigDecimal 3 also gets two decimals. Date(0) is written as yyyy-MM-dd HH:mm:ss at
            // 08:00, so the expected text fixes the time zone as well as the layout.
            assertEquals(md5("fee=12.50|note=n|time=1970-01-01 08:00:00|timestamp=1|total=3.00"), SignUtil.signParam(param));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void md5HexGenerateNoteAndSignFilter() throws Exception {
        // md5Hex gives the empty string for empty input instead of that input's digest.
        assertEquals("", SignUtil.md5Hex(""));
        assertEquals(md5("abc"), SignUtil.md5Hex("abc"));
        String note = SignUtil.generateNote();
        assertTrue(note, note.matches("[0-9a-zA-Z]{8}"));
        // Fails only if three notes in a row are equal, which tolerates one chance collision.
        assertFalse(note.equals(SignUtil.generateNote()) && note.equals(SignUtil.generateNote()));
        // signFilter turns null into an empty string and leaves other text unchanged.
        assertEquals("", SignUtil.signFilter(null));
        assertEquals("x", SignUtil.signFilter("x"));
    }
}
