// Stand-in for the analysis framework's system property reader.
package com.kingdee.bos.qing.util;

public class SystemPropertyUtil {

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
