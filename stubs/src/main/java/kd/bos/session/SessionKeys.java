// Stand-in for the platform's session cookie names: PREFIX, the tenant id and the account id.
package kd.bos.session;

public class SessionKeys {
    public static final String PREFIX = "KERPSESSIONID";

    public static String getGlobalCookieSessionkey(String tenantId, String accountId) {
        return getGlobalCookieSessionkey(tenantId) + accountId;
    }

    public static String getGlobalCookieSessionkey(String tenantId) {
        return PREFIX + tenantId;
    }
}
