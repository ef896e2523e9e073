/*
 * Checks codes such as group numbers. null and the empty string both fail, because + needs at
 * least one character and matches() must cover the whole string.
 */
package kd.fi.fgptas.common.utils;

import java.util.regex.Pattern;

/**
 * 编号规范校验
 */
public class NumberCheckUtil {

    private static final Pattern ENG_LETTER = Pattern.compile("[A-Za-z0-9_]+");

    private NumberCheckUtil() {
    }

    /**
     * 是否只由英文字母、数字和下划线组成
     */
    public static boolean checkEngLetter(String number) {
        return number != null && ENG_LETTER.matcher(number).matches();
    }
}
