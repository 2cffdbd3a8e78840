// Stand-in for the permission micro-services QingModelerService and QingDwService, whose permission
// data is not rebuilt: the users listed in the system property qing.permission.users (comma
// separated) hold every permission, other users none, and nobody signed in gets errorCode 3099004.
package kd.bos.mservice.qing;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kd.bos.context.RequestContext;

public class QingPermissionService {

    public byte[] checkQingModelerPermission() {
        return checkPermission();
    }

    public byte[] checkQingMetricLibraryPermission() {
        return checkPermission();
    }

    public byte[] checkQingDwPermission() {
        return checkPermission();
    }

    private static byte[] checkPermission() {
        RequestContext context = RequestContext.get();
        String userId = context == null ? null : context.getUserId();
        String json;
        if (userId == null || "-1".equals(userId)) {
            json = "{\"errorCode\":3099004}";
        } else {
            boolean permitted = Arrays.asList(System.getProperty("qing.permission.users", "").split(",")).contains(userId);
            json = "{\"data\":" + permitted + "}";
        }
        return json.getBytes(StandardCharsets.UTF_8);
    }
}
