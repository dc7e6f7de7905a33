/*
 * Validates room bind codes. The first digit selects a version, the whole code must match that
 * version's digit pattern, and six digits at a version-specific offset must pass the address range
 * check.
 */
package com.galtevik.util;

import java.security.InvalidParameterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoomBindCode {
    /**
     * Version 1 is "0" plus 11 digits (12 in all); version 2 is "1" plus 13 digits (14 in all).
     */
    public static final Pattern VERSION1_PATTERN = Pattern.compile("0[0-9]{11}");
    public static final Pattern VERSION2_PATTERN = Pattern.compile("1[0-9]{13}");

    public static final int VERSION_UNKNOW = -1;

    public static final int VERSION1 = 0;
    public static final int VERSION1_IP_OFFSET = 4;
    public static final int VERSION1_LEN = 12;

    public static final int VERSION2 = 1;
    public static final int VERSION2_IP_OFFSET = 6;
    public static final int VERSION2_LEN = 14;

    public static final int IP_LEN = 6;

    /**
     *
     * 检查绑定码是否有效
     *
     * @param roomBindCode
     * @return true:有效, false:无效
     */
    public static boolean isValid(String roomBindCode) {
        // Empty or null input returns false here, before getVersion, which would throw on it.
        if (roomBindCode == null || roomBindCode.length() == 0) {
            return false;
        }

        boolean ret = false;
        int version = getVersion(roomBindCode);
        Matcher matcher;
        if (version == VERSION1) {
            matcher = VERSION1_PATTERN.matcher(roomBindCode);
            if (matcher == null || !matcher.matches()) {
                return ret;
            }

            // Example: "012300101002" matches version 1; substring(4, 10) is "001010", split as 1
            // and 10, both in range, so it is valid.
            String ipStr = roomBindCode.substring(VERSION1_IP_OFFSET, VERSION1_IP_OFFSET + IP_LEN);
            return isIpVaild(ipStr);
        } else if (version == VERSION2) {
            matcher = VERSION2_PATTERN.matcher(roomBindCode);
            if (matcher == null || !matcher.matches()) {
                return ret;
            }

            String ipStr = roomBindCode.substring(VERSION2_IP_OFFSET, VERSION2_IP_OFFSET + IP_LEN);
            return isIpVaild(ipStr);
        } else if (version == VERSION_UNKNOW) {
            return ret;
        }

        return true;
    }

    /**
     *
     * 获取绑定码的版本（内部控制实现）
     *
     * @param roomBindCode
     * @return 版本号
     */
    public static int getVersion(String roomBindCode) {
        if (roomBindCode == null || roomBindCode.length() == 0) {
            // Callers must rule out null and empty first, as isValid does.
            throw new InvalidParameterException("roomBindCode cannot be null or empty");
        }

        int version = VERSION_UNKNOW;
        String versionStr = roomBindCode.substring(0, 1);
        if (versionStr != null) {
            try {
                // A non-digit first character throws NumberFormatException, which leaves the
                // version at VERSION_UNKNOW.
                version = Integer.valueOf(versionStr);
            } catch (NumberFormatException ex) {
            }
        }
        return version;
    }

    /**
     *
     * 地址检测
     *
     * @param ipAddress
     * @return true:合法, false:非法
     */
    private static boolean isIpVaild(String ipAddress) {
        if (ipAddress == null) {
            return false;
        } else if (ipAddress.length() != IP_LEN) {
            return false;
        }

        try {
            // The first three digits must be 0 to 254 and the last three 1 to 254, so "255001" and
            // "001000" both fail.
            int ipH = Integer.valueOf(ipAddress.substring(0, 3));
            int ipL = Integer.valueOf(ipAddress.substring(3));
            if (ipH >= 0 && ipH <= 254 && ipL >= 1 && ipL <= 254) {
                return true;
            }
        } catch (NumberFormatException ex) {
            return false;
        }

        return false;
    }
}
