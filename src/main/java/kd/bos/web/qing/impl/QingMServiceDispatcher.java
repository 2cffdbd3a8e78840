/*
 * Forwards service calls to the BOS dispatch helper. The static block registers the Qing app ids
 * as system apps when the class loads, before any dispatch. A KDException is logged and rethrown
 * unchanged; other exceptions pass through unlogged.
 */
package kd.bos.web.qing.impl;

import com.kingdee.bos.qing.util.LogUtil;

import kd.bos.exception.KDException;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DispatchServiceHelper;

public class QingMServiceDispatcher {

    static {
        ServiceLookup.addSystemAppId(new String[] { "qing", "qing_rpt",
                "qing_modeler", "qing_dw" });
    }

    public static Object dispatch(String appID, String serviceName, String methodName, Object... paras) {
        try {
            return DispatchServiceHelper.invokeBOSService(appID, serviceName, methodName,
                    paras);
        } catch (KDException e) {
            LogUtil.warn("QingMservice dispatch error " + e.getMessage());
            throw e;
        }
    }
}
