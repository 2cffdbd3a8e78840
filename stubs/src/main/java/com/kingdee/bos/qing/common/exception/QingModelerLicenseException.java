// Stand-in for the analysis framework's modeler licence exception.
package com.kingdee.bos.qing.common.exception;

public class QingModelerLicenseException extends AbstractQingException {
    public static final QingModelerLicenseException NoLicenseException = new QingModelerLicenseException("no modeler licence", 3010008);
    public static final QingModelerLicenseException NonsupportException = new QingModelerLicenseException("modeler licence: not supported", 3010013);

    public QingModelerLicenseException(String message) {
        this(message, 3010007);
    }

    public QingModelerLicenseException(String message, int errorCode) {
        super(message, errorCode);
    }
}
