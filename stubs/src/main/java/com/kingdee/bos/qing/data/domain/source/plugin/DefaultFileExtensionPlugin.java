// Stand-in for the analysis framework's default upload plugin: leaves the upload as it is.
package com.kingdee.bos.qing.data.domain.source.plugin;

import com.kingdee.bos.qing.data.model.runtime.plugin.QingFileContext;

public class DefaultFileExtensionPlugin implements IQingFileExtensionPlugin {

    public void beforeUploadFile(QingFileContext context) {
    }
}
