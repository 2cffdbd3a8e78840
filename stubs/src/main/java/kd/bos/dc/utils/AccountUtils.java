// Stand-in for the platform's account directory.
package kd.bos.dc.utils;

import kd.bos.tenant.TenantInfo;

public class AccountUtils {

    public static TenantInfo getTenantByid(String tenantId) {
        return new TenantInfo(tenantId);
    }
}
