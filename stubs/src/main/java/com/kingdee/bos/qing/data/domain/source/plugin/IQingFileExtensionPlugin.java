// Stand-in for the analysis framework's upload extension point: may read or replace the stream.
package com.kingdee.bos.qing.data.domain.source.plugin;

import com.kingdee.bos.qing.data.model.runtime.plugin.QingFileContext;

public interface IQingFileExtensionPlugin {

    void beforeUploadFile(QingFileContext context);
}
