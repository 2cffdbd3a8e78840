// Stand-in for the analysis framework's context: the caller's user and locale, the thread's
// current context, and text lookup in resource bundles that falls back to the default text.
package com.kingdee.bos.qing.common.context;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class QingContext {
    private static final ThreadLocal<QingContext> CURRENT = new ThreadLocal<QingContext>();
    private String userId;
    private Locale locale = Locale.getDefault();

    public static QingContext getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(QingContext context) {
        CURRENT.set(context);
    }

    public String getUserId() {
        return userId;
    }

    protected void setUserId(String userId) {
        this.userId = userId;
    }

    protected void setLocale(Locale locale) {
        this.locale = locale;
    }

    public I18nContext getIi18nContext() {
        return new I18nContext();
    }

    public class I18nContext {
        public LanManager getLanManager() {
            return new LanManager();
        }
    }

    public class LanManager {
        public String getLangMessage(String key, String bundlePath, String defaultText) {
            try {
                return ResourceBundle.getBundle(bundlePath, locale).getString(key);
            } catch (MissingResourceException e) {
                return defaultText;
            }
        }
    }
}
