/*
 * Signals that an uploaded file was refused. It carries the given message and
 * ErrorCode.FileUploadFail, which is 3099003.
 */
package kd.bos.web.qing.exception;

import com.kingdee.bos.qing.common.exception.AbstractQingIntegratedException;

public class FileUploadFailException extends AbstractQingIntegratedException{

    private static final long serialVersionUID = -4520380781370215286L;

    public FileUploadFailException(String message) {
        super(message, ErrorCode.FileUploadFail);
    }
}
