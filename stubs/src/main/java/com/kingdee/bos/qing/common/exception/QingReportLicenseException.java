// Stand-in for the analysis framework's report licence exception.
package com.kingdee.bos.qing.common.exception;

public class QingReportLicenseException extends AbstractQingException {
    public static final QingReportLicenseException NoLicenseException = new QingReportLicenseException("no report licence", 3010005);
    public static final QingReportLicenseException NotRegisteredUserException = new QingReportLicenseException("report licence: user not registered", 3010006);

    public QingReportLicenseException(String message) {
        this(message, 3010004);
    }

    public QingReportLicenseException(String message, int errorCode) {
        super(message, errorCode);
    }
}
