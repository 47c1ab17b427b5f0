/*
 * Checks strings against fixed patterns with String.matches, which must match the whole string;
 * null always fails.
 */
package com.syletia.jhbfh.utils;

public class ValidUtils {

    /** 11位手机号，以1开头 */
    public static boolean ISPHONE(String s) {
        // For example, "13800000000" passes, while "1380000000", with only ten digits, fails.
        return s != null && s.matches("1\\d{10}");
    }

    /** 只含字母和数字 */
    public static boolean ISSTRNUM(String s) {
        return s != null && s.matches("[A-Za-z0-9]+");
    }

    /** 18位身份证号：17位数字加一位数字或X */
    public static boolean ISIDENTITYCODE(String s) {
        return s != null && s.matches("\\d{17}[\\dXx]");
    }
}
