/*
 * Signals that an anonymous user was refused. It always carries a fixed English message and
 * ErrorCode.DenyAnonymousAccess, which is 3099004.
 */
package kd.bos.web.qing.exception;

import com.kingdee.bos.qing.common.exception.AbstractQingIntegratedException;

public class DenyAnonymousAccessException extends AbstractQingIntegratedException{

    private static final long serialVersionUID = 3317889849046473896L;

    public DenyAnonymousAccessException() {
        super("Refuse anonymous user access.", ErrorCode.DenyAnonymousAccess);
    }
}
