/*
 * Wraps an uploaded FileItem so that its content passes once through a file-extension plugin
 * before it is read. The plugin is chosen at construction. The first getInputStream call lets the
 * plugin inspect or replace the stream and buffers the result in memory. Every later call returns
 * a new stream over the same bytes. All other FileItem methods delegate to the wrapped item, so
 * get, getString, getSize and write still see the original, unprocessed content.
 */
package kd.bos.web.qing.plugin.file.wrapper;

import com.kingdee.bos.qing.data.domain.source.plugin.DefaultFileExtensionPlugin;
import com.kingdee.bos.qing.data.domain.source.plugin.IQingFileExtensionPlugin;
import com.kingdee.bos.qing.data.model.runtime.plugin.QingFileContext;
import com.kingdee.bos.qing.util.CloseUtil;
import com.kingdee.bos.qing.util.CollectionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import kd.bos.extplugin.PluginProxy;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;

/**
 * 上传文件时，对文件进行预处理的包装类.
 */
public class FileItemWrapper implements FileItem {
    private final FileItem fileItem;
    /**
     * Chosen once per wrapper; it is never null, because the lookup falls back to the default
     * plugin.
     */
    private final IQingFileExtensionPlugin fileExtensionPlugin;
    /**
     * Processed upload bytes; null until getInputStream first runs, then reused for every later
     * stream.
     */
    private byte[] cachedContent;
    private QingFileContext qingFileContext;

    public FileItemWrapper(FileItem fileItem) {
        this.fileItem = fileItem;
        this.fileExtensionPlugin = getFileExtensionPlugin();
    }

    /**
     * Takes the first plugin registered for the beforeUploadFile extension point, or a new
     * DefaultFileExtensionPlugin when the proxy lists none.
     */
    private IQingFileExtensionPlugin getFileExtensionPlugin() {
        DefaultFileExtensionPlugin defaultPlugin = new DefaultFileExtensionPlugin();
        PluginProxy<IQingFileExtensionPlugin> pluginProxy =
                PluginProxy.create(defaultPlugin, IQingFileExtensionPlugin.class,
                        "com.kingdee.bos.qing.data.domain.source.plugin.IQingFileExtensionPlugin.beforeUploadFile");
        List<IQingFileExtensionPlugin> plugins = pluginProxy.getPlugins();
        return CollectionUtils.isNotEmpty(plugins) ?
                plugins.get(0) : new DefaultFileExtensionPlugin();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Only the first call runs the plugin; later calls skip it and serve the cached bytes.
        if (cachedContent == null) {
            InputStream originInputStream = fileItem.getInputStream();
            qingFileContext = new QingFileContext();
            qingFileContext.setFilename(fileItem.getName());
            qingFileContext.setInputStream(originInputStream);
            // The plugin may swap the stream held in the context. If it sets the stream to null,
            // the original stream is read instead.
            InputStream afterProcessStream = null;
            try {
                fileExtensionPlugin.beforeUploadFile(qingFileContext);
                afterProcessStream = qingFileContext.getInputStream();
                cachedContent = getBytes(afterProcessStream == null ? originInputStream : afterProcessStream);
            } finally {
                CloseUtil.close(afterProcessStream, originInputStream);
            }
        }
        return new ByteArrayInputStream(cachedContent);
    }

    /**
     * Returns null until getInputStream has been called, because the context is created there.
     */
    public QingFileContext getQingFileContext() {
        return qingFileContext;
    }

    /**
     * Copies the whole stream into memory in 8 KB chunks until read returns -1. The caller closes
     * the stream, and the full upload is held on the heap.
     */
    private byte[] getBytes(InputStream origin) throws IOException {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = origin.read(buffer)) != -1) {
            target.write(buffer, 0, len);
        }
        return target.toByteArray();
    }

    @Override
    public String getContentType() {
        return fileItem.getContentType();
    }

    @Override
    public String getName() {
        return fileItem.getName();
    }

    @Override
    public boolean isInMemory() {
        return fileItem.isInMemory();
    }

    @Override
    public long getSize() {
        return fileItem.getSize();
    }

    @Override
    public byte[] get() {
        return fileItem.get();
    }

    @Override
    public String getString(String charset) throws UnsupportedEncodingException {
        return fileItem.getString(charset);
    }

    @Override
    public String getString() {
        return fileItem.getString();
    }

    @Override
    public void write(File file) throws Exception {
        fileItem.write(file);
    }

    @Override
    public void delete() {
        fileItem.delete();
    }

    @Override
    public String getFieldName() {
        return fileItem.getFieldName();
    }

    @Override
    public void setFieldName(String fieldName) {
        fileItem.setFieldName(fieldName);
    }

    @Override
    public boolean isFormField() {
        return fileItem.isFormField();
    }

    @Override
    public void setFormField(boolean formField) {
        fileItem.setFormField(formField);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return fileItem.getOutputStream();
    }


    @Override
    public FileItemHeaders getHeaders() {
        return fileItem.getHeaders();
    }

    @Override
    public void setHeaders(FileItemHeaders fileItemHeaders) {
        fileItem.setHeaders(fileItemHeaders);
    }

}
