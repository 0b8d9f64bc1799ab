// Stand-in for the platform: localized texts; returns the given text, formatted MessageFormat-style when args are given.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
