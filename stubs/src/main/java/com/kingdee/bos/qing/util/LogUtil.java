// Stand-in for the analysis framework's logging facade: hands each line to the installed logger.
package com.kingdee.bos.qing.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUtil {

    public interface ILogger {
        void log(Level level, String message, Throwable e);
    }

    private static ILogger impl = (level, message, e) -> Logger.getLogger("qing").log(level, message, e);

    public static void setImpl(ILogger logger) {
        impl = logger;
    }

    public static void warn(String message) {
        impl.log(Level.WARNING, message, null);
    }

    public static void error(Throwable e) {
        impl.log(Level.SEVERE, e.getMessage(), e);
    }
}
