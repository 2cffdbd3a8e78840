// Stand-in for the analysis framework's analysis licence exception.
package com.kingdee.bos.qing.common.exception;

public class QingLicenseException extends AbstractQingException {
    public static final QingLicenseException NoLicenseException = new QingLicenseException("no analysis licence", 3010002);
    public static final QingLicenseException NotRegisteredUserException = new QingLicenseException("analysis licence: user not registered", 3010003);

    public QingLicenseException(String message) {
        this(message, 3010001);
    }

    public QingLicenseException(String message, int errorCode) {
        super(message, errorCode);
    }
}
