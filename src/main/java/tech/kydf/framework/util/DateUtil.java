/*
 * Gives the current wall-clock time as a java.sql.Timestamp, to the millisecond.
 */
package tech.kydf.framework.util;

import java.sql.Timestamp;

public class DateUtil {

    public static Timestamp getNowTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }
}
