/*
 * Gives a random UUID as 32 hex characters, with its four dashes removed.
 */
package tech.ixriria.framework.util;

import java.util.UUID;

public class UUIDUtil {

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
