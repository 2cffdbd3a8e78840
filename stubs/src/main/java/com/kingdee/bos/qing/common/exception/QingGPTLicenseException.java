// Stand-in for the analysis framework's GPT licence exception.
package com.kingdee.bos.qing.common.exception;

public class QingGPTLicenseException extends AbstractQingException {
    public static final QingGPTLicenseException NoLicenseException = new QingGPTLicenseException("no GPT licence", 3010009);
    public static final QingGPTLicenseException NotRegisteredUserException = new QingGPTLicenseException("GPT licence: user not registered", 3010010);

    public QingGPTLicenseException(String message) {
        this(message, 3010011);
    }

    public QingGPTLicenseException(String message, int errorCode) {
        super(message, errorCode);
    }
}
