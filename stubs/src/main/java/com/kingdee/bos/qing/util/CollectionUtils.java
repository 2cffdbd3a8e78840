// Stand-in for the analysis framework's collection helper.
package com.kingdee.bos.qing.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
