// Stand-in for the analysis framework's base of the integrating product's exceptions.
package com.kingdee.bos.qing.common.exception;

public abstract class AbstractQingIntegratedException extends AbstractQingException {

    protected AbstractQingIntegratedException(String message, int errorCode) {
        super(message, errorCode);
    }
}
