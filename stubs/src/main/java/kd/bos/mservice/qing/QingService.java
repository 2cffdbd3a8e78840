// Stand-in for the analysis micro-service of each app; the analysis engine is not rebuilt here.
// A sync dispatch is answered with JSON naming the signed-in user and the call it got.
package kd.bos.mservice.qing;

import com.kingdee.bos.qing.common.framework.model.QingServiceSyncDispatcherModel;
import com.kingdee.bos.qing.util.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class QingService {

    public byte[] syncDispatcher(QingServiceSyncDispatcherModel model) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("userId", RequestContext.get().getUserId());
        answer.put("call", model);
        return JsonUtil.encodeToString(answer).getBytes(StandardCharsets.UTF_8);
    }
}
