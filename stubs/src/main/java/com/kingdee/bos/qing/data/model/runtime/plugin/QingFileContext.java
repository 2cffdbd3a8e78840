// Stand-in for the analysis framework's upload context that the upload plugins see.
package com.kingdee.bos.qing.data.model.runtime.plugin;

import java.io.InputStream;

public class QingFileContext {
    private String filename;
    private InputStream inputStream;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
