/*
 * Looks up localized text in the Qing web-action resource bundles. getMLS uses the thread's
 * current QingContext; if none is set, it creates and installs a QingIntegratedContext. It then
 * resolves the key in the bundle path named by the ProjectName constant. When no context can be
 * obtained, it returns defaultInfo. The four-argument getMLS uses the context it is given.
 */
package kd.bos.web.qing.i18n;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.util.LogUtil;

import kd.bos.mservice.qingshared.common.context.QingIntegratedContext;

public class Messages {
    public enum ProjectName {
        QING_WEBACTIONS("resources/qing-webactions"),
        QING_MODELER_WEBACTIONS("resources/qing-modeler-webactions"),
        QING_SHARED_WEBACTIONS("resources/qing-webactions-shared"),
        QING_DW_WEBACTIONS("resources/qing-dw-webactions");

        /**
         * Resource path handed to the language manager as the bundle location.
         */
        public final String value;

        private ProjectName(String value){
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static String getMLS(String key, String defaultInfo, ProjectName projectName){
        QingContext qingContext = QingContext.getCurrent();
        if(qingContext == null) {
            createContext();
            qingContext = QingContext.getCurrent();
        }
        if (qingContext != null){
            return getMLS(qingContext, key, defaultInfo, projectName);
        }
        return defaultInfo;
    }

    /**
     * Resolves the key with the language of the given context.
     */
    public static String getMLS(QingContext qingContext, String key, String defaultInfo, ProjectName projectName){
        return qingContext.getIi18nContext()
                .getLanManager()
                .getLangMessage(key, projectName.getValue(), defaultInfo);
    }

    private static void createContext() {
        try {
            QingContext qingContext = new QingIntegratedContext();
            QingContext.setCurrent(qingContext);
        } catch (Exception exception) {
            // The failure is only logged; getMLS then still finds no context and returns
            // defaultInfo.
            LogUtil.warn("web create context error: " + exception.getMessage());
        }
    }
}
