/*
 * Builds and checks MD5 signatures for `RequestParam` objects. `toParamMap` flattens the body into
 * string pairs, either by copying a Map or by reading the body's own declared non-static fields.
 * It then adds `note`, `timestamp` and, when present, `code` and `msg`. `signature` sorts the
 * keys, joins the non-empty pairs as `k=v` with `|` between them, and returns the lowercase hex
 * MD5. `signParam` first fills in a random note, so the caller's object changes. `checkSign`
 * recomputes the value from the same fields and compares it with the stored sign.
 */
package com.elrivia.customservice.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.orhanobut.logger.Logger;
import com.elrivia.customservice.datamodel.jsonmodel.RequestParam;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

/**
 * 签名工具类
 *
 */
public final class SignUtil

{

	/**
	 * An empty computed signature is always rejected, so a param with no non-empty fields never
	 * validates. The comparison ignores case, so an uppercase hex sign still matches.
	 */
	public static boolean checkSign(RequestParam<?> param) {
		String newSign = signature(toParamMap(param));
		Logger.v("====checkSign=====" + param.getSign() + "   new sign " + newSign);
		if (!"".equals(newSign) && newSign.equalsIgnoreCase(param.getSign()))
			return true;
		else
			return false;
	}

	/**
	 * The note is set on `param` itself before signing, so the object sent carries the same note
	 * that went into the digest. The signature is only returned; storing it is left to the caller.
	 */
	public static String signParam(RequestParam<?> param) {
		if (TextUtils.isEmpty(param.getNote())) {
			param.setNote(generateNote());
		}
		return signature(toParamMap(param));
	}

	/**
	 * 对Map内所有key作升序排序，拼接键值对后作MD5摘要
	 */
	public static String signature(Map<String, String> data) {

        // Keys sort in natural String order, by char value. Uppercase letters therefore come
        // before lowercase, e.g. "Zone" before "amount" before "note".
        Set<String> keySet = data.keySet();
        List<String> keyArray = new ArrayList<String>(keySet);
        Collections.sort(keyArray);
        // 构造签名键值对的格式
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < keyArray.size(); i++) {
            String k = keyArray.get(i);
            String v = data.get(keyArray.get(i));
            // Null or empty values are dropped along with their key. For example, {b=2, a=1, c=""}
            // becomes "a=1|b=2".
            if (TextUtils.isEmpty(v)) {
                continue;
            }
            if (sb.length() > 0) {
                // 键值对之间以|分隔，不包括最后一个|字符
                sb.append("|");
            }
            sb.append(String.format("%s=%s", k, v));
        }
        // 将签名键值对作MD5摘要
        Logger.v("signature========sorted======" + sb.toString());
        return md5Hex(sb.toString());
	}

    /**
     * 获取字符串MD5摘要
     */
    public static String md5Hex(String data) {
        // Empty input returns "" instead of the digest of an empty string, which is what
        // `checkSign` tests for.
        if (TextUtils.isEmpty(data))
            return "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The bytes come from the platform default charset, so both sides must encode the text
            // the same way for signatures to match.
            byte[] digest = md5.digest(data.getBytes());
            // The 16-byte digest becomes 32 hex characters, which are lowercased here.
            return getHexStringFromByteArray(digest).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getHexStringFromByteArray(byte[] a) {
        return getHexStringFromByteArray(a, 0, a.length);
    }

    /**
     * Returns null for a null or empty array before looking at the range. `rangeEnd` is exclusive.
     * `%02X` prints each byte as two uppercase digits, and negative bytes print unsigned, so -1
     * becomes "FF".
     */
    public static String getHexStringFromByteArray(byte[] a, int rangeStart,
                                                   int rangeEnd) {
        if (a == null || a.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (int i = rangeStart; i < rangeEnd; i++) {
            sb.append(String.format("%02X", a[i]));
        }
        return sb.toString();
    }

    /**
     * Builds a 62-character alphabet (digits, then a–z, then A–Z) and draws 8 characters from it
     * with `SecureRandom`. `nextInt(62)` yields indexes 0–61, which exactly covers the alphabet.
     */
    public static String generateNote() {
        Random random = new SecureRandom();
        StringBuffer charsBuffer = new StringBuffer(62);
        char c = '0';
        for (int i = 0; i < 10; i++) {
            // 数字
            charsBuffer.append(c);
            c++;
        }
        c = 'a';
        for (int i = 0; i < 26; i++) {
            // 小写字母
            charsBuffer.append(c);
            c++;
        }
        c = 'A';
        for (int i = 0; i < 26; i++) {
            // 大写字母
            charsBuffer.append(c);
            c++;
        }
        StringBuffer noteBuffer = new StringBuffer(8);
        for (int i = 0; i < 8; i++) {// note length
            char nc = charsBuffer.charAt(random.nextInt(62));
            noteBuffer.append(nc);
        }
        return noteBuffer.toString();
    }

    /**
     * A null param yields an empty map, whose signature is "". Failures while reading the body are
     * printed and swallowed, so signing continues with whatever pairs were already collected.
     */
    private static Map<String, String> toParamMap(RequestParam<?> param) {
        Map<String, String> paramMap = new HashMap<String, String>();

        if (param == null) {
            return paramMap;
        }

        try {
            Map<String, String> convertMap = fillMapFromBean(paramMap,param.getBody());
            if (null != convertMap)
                paramMap = convertMap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The envelope fields are written after the body, so they overwrite body entries with the
        // same name. An empty note or timestamp is still put here but is skipped later by
        // `signature`.
        paramMap.put("note", param.getNote());
        paramMap.put("timestamp", param.getTimestamp());
        if (!TextUtils.isEmpty(param.getCode())) {
            paramMap.put("code",param.getCode());
        }
        if (!TextUtils.isEmpty(param.getMsg())) {
            paramMap.put("msg",param.getMsg());
        }
        Logger.v("====beanToMap=======" + paramMap.toString());
        return paramMap;

    }

    /**
     * 获取obj对象的属性名称和属性值
     *
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> fillMapFromBean(
            Map<String, String> map, Object obj) throws IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        Logger.v("====beanToMap=======");
        if (obj == null)
            return map;
        Class<?> cls = obj.getClass();
        Logger.v("====beanToMap=======" + cls.getSimpleName());
        // get properties
        if (obj instanceof Map) {
            // For a Map body, each key becomes its `String.valueOf` form, and entries whose value
            // converts to "" are left out.
            Map<Object, Object> mapData = (Map<Object, Object>) obj;
            for (Object key : mapData.keySet()) {
                try {
                    String strVal = toStringValue(mapData.get(key));
                    Logger.v("====beanToMap=====key==" + key + "   strVal " + strVal);
                    if (!TextUtils.isEmpty(strVal)) {
                        map.put(String.valueOf(key), strVal);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // `getDeclaredFields` returns only fields declared on the body's runtime class, not
            // inherited ones. Field order does not matter because keys are sorted before signing.
            Field[] fields = cls.getDeclaredFields();
            Logger.v("====beanToMap=====fields.length==" + fields.length + " ===" + Arrays.toString(fields));
            Field field;
            int modifiers;
            for (int index = 0; index < fields.length; index++) {
                field = fields[index];
                modifiers = field.getModifiers();
                Logger.v("====beanToMap=====field.getName()==" + field.getName());
                if(!Modifier.isStatic(modifiers)) {
                    // Lets private fields be read.
                    field.setAccessible(true);
                    String strVal = toStringValue(field.get(obj));
                    Logger.v("====beanToMap=====field.getName()==" + field.getName() + "   strVal " + strVal);
                    if (!TextUtils.isEmpty(strVal)) {
                        map.put(field.getName(), strVal);
                    }
                }
            }
        }

        return map;
    }

    /**
     * 将一个Object值转换为字符串
     */
    private static String toStringValue(final Object value) {
        if (value == null)
            return "";

        String strVal = "";

        if (value instanceof Double) {
            // 注意：double型之类的数，移除精度后反序列化，不是原来的值
            strVal = String.format(Locale.ROOT, "%.2f", (Double) value);
        } else if (value instanceof BigDecimal) {
            BigDecimal v = (BigDecimal) value;
            strVal = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(v);
        } else if (value instanceof Date) {
            DateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            dbDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            strVal = dbDateFormat.format((Date) value);
        } else if (value instanceof java.util.List<?>) {
            java.util.List<?> list = (java.util.List<?>) value;
            if (list.size() > 0) {
                strVal = String.valueOf(list.size());
            }
        } else if (value instanceof java.util.Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() > 0) {
                strVal = String.valueOf(map.size());
            }
        } else {
            strVal = String.valueOf(value);
        }
        return strVal;
    }

    /**
     * Not instantiable; every member is static.
     */
    private SignUtil() {
	}

	/**
	 * 签名参数过滤
	 *
	 * @param string
	 *            注意空串是'' 用双引号引起来，免得字符串处理时会报空指针异常。
	 */
	public static String signFilter(String string) {
		if (string == null)
			return "";
		else
			return string;
	}

}
