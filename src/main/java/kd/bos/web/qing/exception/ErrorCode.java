/*
 * Integer error codes for the integrated web layer. Each is INTEGRATED_PREFIX plus a 99xxx suffix;
 * for example, ServiceNotFound is 3000000 + 99001 = 3099001.
 */
package kd.bos.web.qing.exception;

public class ErrorCode {

    public static final int INTEGRATED_PREFIX = 3000000;

    // server api调用时，找不到服务
    public static final int ServiceNotFound = INTEGRATED_PREFIX + 99001;

    // server api调用时，远程调用失败
    public static final int RemoteCallFail = INTEGRATED_PREFIX + 99002;

    // server api调用时，上传文件失败。
    public static final int FileUploadFail = INTEGRATED_PREFIX + 99003;

    // 拒绝匿名用户访问
    public static final int DenyAnonymousAccess = INTEGRATED_PREFIX + 99004;
}
