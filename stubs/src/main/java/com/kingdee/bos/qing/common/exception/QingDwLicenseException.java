// Stand-in for the analysis framework's data cloud licence exception.
package com.kingdee.bos.qing.common.exception;

public class QingDwLicenseException extends AbstractQingException {
    public static final QingDwLicenseException NO_LICENSE_EXCEPTION = new QingDwLicenseException("no data cloud licence", 3041001);
    public static final QingDwLicenseException NONSUPPORT_EXCEPTION = new QingDwLicenseException("data cloud licence: not supported", 3041002);

    public QingDwLicenseException(String message) {
        this(message, 3041000);
    }

    public QingDwLicenseException(String message, int errorCode) {
        super(message, errorCode);
    }
}
