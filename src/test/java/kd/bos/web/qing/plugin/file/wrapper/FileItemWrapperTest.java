/*
 * Tests that FileItemWrapper applies an upload plugin found through the META-INF/services
 * registration, and that the upload passes unchanged without one. MarkingPlugin counts its calls
 * and replaces the stream with "processed " plus the file name. The first test shows the plugin
 * runs once, on the first getInputStream and not at construction, and that its result is reused on
 * the second read, while get() still returns the original bytes. The second hides the registration
 * by switching the context class loader.
 */
package kd.bos.web.qing.plugin.file.wrapper;

import static org.junit.Assert.assertEquals;

import com.kingdee.bos.qing.data.domain.source.plugin.IQingFileExtensionPlugin;
import com.kingdee.bos.qing.data.model.runtime.plugin.QingFileContext;
import com.kingdee.bos.qing.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.Test;

public class FileItemWrapperTest {

    /**
     * Registered for the tests alone in META-INF/services.
     */
    public static class MarkingPlugin implements IQingFileExtensionPlugin {
        /**
         * Static and shared by both tests, so the first test compares a count taken before and
         * after rather than an absolute value.
         */
        static final AtomicInteger CALLS = new AtomicInteger();

        public void beforeUploadFile(QingFileContext context) {
            CALLS.incrementAndGet();
            // getBytes() uses the platform charset, which gives the same bytes as UTF-8 for an
            // ASCII file name such as a.csv.
            context.setInputStream(new ByteArrayInputStream(("processed " + context.getFilename()).getBytes()));
        }
    }

    @Test
    public void registeredPluginProcessesTheUploadOnce() throws IOException {
        FileItemWrapper wrapper = new FileItemWrapper(item("a.csv", "x,y"));
        // Read after the wrapper is built, so the +1 below counts the plugin call made by the
        // reads.
        int calls = MarkingPlugin.CALLS.get();
        assertEquals("processed a.csv", read(wrapper.getInputStream()));
        assertEquals("processed a.csv", read(wrapper.getInputStream()));
        // Two reads but one plugin call: the processed stream is kept after the first read.
        assertEquals(calls + 1, MarkingPlugin.CALLS.get());
        // get() returns the uploaded bytes without the plugin's change.
        assertEquals("x,y", new String(wrapper.get(), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutPluginTheUploadPassesUnchanged() throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A loader that sees no META-INF/services entry.
        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader().getParent());
        try {
            assertEquals("x,y", read(new FileItemWrapper(item("a.csv", "x,y")).getInputStream()));
        } finally {
            // Restored in finally so later code on this thread sees the service registration
            // again.
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    private static FileItem item(String name, String content) throws IOException {
        // The item is named "file" with content type text/csv, and false marks it as a file rather
        // than a form field. DiskFileItemFactory's default threshold keeps a few bytes like these
        // in memory.
        FileItem item = new DiskFileItemFactory().createItem("file", "text/csv", false, name);
        item.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
        // Closing finishes writing, so get() and getInputStream() see the content.
        item.getOutputStream().close();
        return item;
    }

    /**
     * Reads the whole stream as UTF-8, matching the encoding item writes with.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtil.copy(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
