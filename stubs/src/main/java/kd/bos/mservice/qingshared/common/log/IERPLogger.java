// Stand-in for the shared integration module's logger: the platform log is java.util.logging here.
package kd.bos.mservice.qingshared.common.log;

import com.kingdee.bos.qing.util.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IERPLogger implements LogUtil.ILogger {
    private static final Logger LOGGER = Logger.getLogger("kd.bos.qing");

    public void log(Level level, String message, Throwable e) {
        LOGGER.log(level, message, e);
    }
}
