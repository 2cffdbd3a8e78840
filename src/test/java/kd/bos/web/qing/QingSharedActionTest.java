/*
 * Tests the shared action's static checks and start-up while the example host's services are
 * registered and user 1001 is signed in. They cover the wiring of the web dispatcher and lock
 * factory, the licence checks, the permission checks that redirect, the refusal of the anonymous
 * user, and the upload check on suffix, content type, header bytes and size. checkUpload feeds a
 * mocked FileItem to checkUploadFile and turns the outcome into null when the file is accepted or
 * the refusal message when it is not. assertRefused expects one exact exception class with one
 * error code. Every system property a test sets is cleared after that test.
 */
package kd.bos.web.qing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.kingdee.bos.qing.common.exception.AbstractQingException;
import com.kingdee.bos.qing.common.exception.QingDwLicenseException;
import com.kingdee.bos.qing.common.exception.QingGPTLicenseException;
import com.kingdee.bos.qing.common.exception.QingLicenseException;
import com.kingdee.bos.qing.common.exception.QingModelerLicenseException;
import com.kingdee.bos.qing.common.exception.QingReportLicenseException;
import com.kingdee.bos.qing.common.framework.model.QingServiceSyncDispatcherModel;
import com.kingdee.bos.qing.common.framework.web.dependency.QingWebRequestDispatcher;
import com.kingdee.bos.qing.common.lock.LockFactory;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.host.ExampleHost;
import kd.bos.mservice.qingshared.common.context.QingIntegratedContext;
import kd.bos.mservice.qingshared.common.lock.CosmicLockFactory;
import kd.bos.mservice.qingshared.common.lock.ZKLockFactory;
import kd.bos.web.qing.exception.DenyAnonymousAccessException;
import kd.bos.web.qing.exception.FileUploadFailException;
import kd.bos.web.qing.integration.service.QingSharedWebactionsInitializeService;

import org.apache.commons.fileupload.FileItem;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class QingSharedActionTest {
    /**
     * The exact refusal messages of FileUploadFailException, for an unsupported type, a header
     * that does not match the suffix, and a file over the size limit; they are compared with
     * assertEquals, so any change to the action's wording breaks these tests.
     */
    private static final String NOT_SUPPORTED = "暂不支持此类型的文件。";
    private static final String INCORRECT = "上传文件的格式与文件扩展名指定的格式不一致，请检查文件。";
    private static final String TOO_BIG = "上传文件超出大小限制，请检查文件大小配置项。";
    /**
     * 1024 * 1024 = 1048576 is computed in int and fits; the size properties below are read in
     * these megabytes, as the 1 MB limit refusing 2 * MB shows.
     */
    private static final long MB = 1024 * 1024;

    /**
     * A Runnable that may throw checked exceptions, so the licence checks, which throw
     * AbstractQingException subclasses, can be passed as method references.
     */
    private interface Check {
        void run() throws Exception;
    }

    @BeforeClass
    public static void registerServices() {
        // Registered once for the whole class, before any test builds a QingSharedAction or calls
        // the static dispatcher.
        ExampleHost.registerServices();
    }

    @Before
    public void signIn() {
        // Each test starts signed in as 1001, whatever user the previous test switched to through
        // RequestContext.get().
        RequestContext.create().setUserId("1001");
    }

    @After
    public void clearProperties() {
        // Holds every property any test here sets; a test that sets a new one must add it or the
        // value leaks into later tests.
        for (String name : new String[] {"configUrl", "qing.permission.users", "qing.uploadfile.maxsize.flatfile",
                "qing.uploadfile.maxsize.txt", "qing.uploadfile.maxsize.qhf"}) {
            System.clearProperty(name);
        }
    }

    @Test
    public void startUpInstallsTheDispatcherAndPicksTheLockFactory() throws Exception {
        // Constructing the action is enough to install the dispatcher behind the static
        // QingWebRequestDispatcher, as the dispatch on the next lines shows.
        new QingSharedAction();
        QingServiceSyncDispatcherModel model = new QingServiceSyncDispatcherModel();
        model.setMethodName("loadData");
        // The example host's QingService answers with UTF-8 JSON bytes that echo the model, so the
        // method name comes back as "methodName":"loadData".
        byte[] answer = (byte[]) QingWebRequestDispatcher.syncDispatcher(new QingIntegratedContext(), "qing", model);
        assertTrue(new String(answer, StandardCharsets.UTF_8).contains("\"methodName\":\"loadData\""));
        // With no configUrl property the Cosmic lock factory is chosen.
        assertTrue(LockFactory.getImpl() instanceof CosmicLockFactory);

        // A ZooKeeper config URL switches the choice to ZKLockFactory. Because clearing it and
        // running initialize again switches back, the factory is picked anew on every initialize
        // and not once per process.
        System.setProperty("configUrl", "ZooKeeper://localhost:2181");
        new QingSharedWebactionsInitializeService().initialize();
        assertTrue(LockFactory.getImpl() instanceof ZKLockFactory);
        // Cleared here rather than left to @After, because the next initialize must already see
        // the property unset.
        System.clearProperty("configUrl");
        new QingSharedWebactionsInitializeService().initialize();
        assertTrue(LockFactory.getImpl() instanceof CosmicLockFactory);
    }

    @Test
    public void everyLicenceCheckIsRefusedWithItsOwnCode() {
        // The example host grants no licence, so each check throws the no-licence code of its own
        // exception class. For example, the general check gives QingLicenseException with 3010002.
        // The embedded, publish and push checks give that same general exception and code. The
        // class is compared exactly, so a subclass would fail.
        assertRefused(3010002, QingLicenseException.class, QingSharedAction::checkLicense);
        assertRefused(3010005, QingReportLicenseException.class, QingSharedAction::checkQingReportLicense);
        assertRefused(3010008, QingModelerLicenseException.class, QingSharedAction::checkQingModelerLicense);
        assertRefused(3041001, QingDwLicenseException.class, QingSharedAction::checkQingDwLicense);
        assertRefused(3010009, QingGPTLicenseException.class, QingSharedAction::checkQingGPTLicense);
        assertRefused(3010002, QingLicenseException.class, () -> QingSharedAction.checkLicenseForEmbeded("b", "p", "c"));
        assertRefused(3010002, QingLicenseException.class, () -> QingSharedAction.checkLicenseForPublish("qing_rpt", "p"));
        assertRefused(3010002, QingLicenseException.class, () -> QingSharedAction.checkLicenseForPush("mail", "c"));
    }

    @Test
    public void permissionChecksGrantRefuseOrPassTheErrorCode() throws Exception {
        // Only user 1001 is listed as permitted. 1002 is refused with an errorCode=noPermission
        // redirect. The anonymous user -1 is refused with 3099004, the code
        // DenyAnonymousAccessException carries, instead of noPermission.
        System.setProperty("qing.permission.users", "1001");
        QingSharedAction action = new QingSharedAction();
        HttpServletResponse response = mock(HttpServletResponse.class);
        // Granted with true. sendRedirect is not called here: the single verify at 146 would fail
        // if it had been called twice.
        assertTrue(action.checkQingModelerPermission(null, response));

        RequestContext.get().setUserId("1002");
        assertFalse(action.checkQingDwPermission(null, response));
        // contains() is used because the redirect URL carries more than the error code.
        verify(response).sendRedirect(contains("errorCode=noPermission"));

        RequestContext.get().setUserId("-1");
        assertFalse(action.checkQingMetricLibraryPermission(null, response));
        verify(response).sendRedirect(contains("errorCode=3099004"));
    }

    @Test
    public void anonymousUserIsDenied() throws Exception {
        // As user 1001 this returns normally; the same call as -1 throws.
        QingSharedAction.checkAnonymousUser();
        RequestContext.get().setUserId("-1");
        assertRefused(3099004, DenyAnonymousAccessException.class, QingSharedAction::checkAnonymousUser);
    }

    @Test
    public void uploadCheckTakesAPngWithItsHeader() throws Exception {
        // 1000 bytes with the header named in the test's title is accepted, so the helper returns
        // null.
        assertNull(checkUpload("a.png", "image/png", "89504E470D0A1A0A", 1000));
    }

    @Test
    public void uploadCheckRefusesTypesSuffixesAndWrongHeaders() throws Exception {
        // Both .exe uploads are refused as unsupported whatever content type they declare, so the
        // suffix alone decides here.
        assertEquals(NOT_SUPPORTED, checkUpload("a.exe", "application/x-msdownload", "4D5A", 10));
        assertEquals(NOT_SUPPORTED, checkUpload("a.exe", "application/octet-stream", "4D5A", 10));
        // An .xlsx name over a header that does not match that suffix gives the mismatch message,
        // not the unsupported one.
        assertEquals(INCORRECT, checkUpload("a.xlsx", "application/zip", "D0CF11E0", 10));
        // A .jpg carrying the first four bytes of the header used in the png test still passes.
        assertNull(checkUpload("a.jpg", "image/jpeg", "89504E47", 10));
        // An upper-case suffix passes, and so does an empty stream for a text file.
        assertNull(checkUpload("a.CSV", "text/csv", "", 10));
    }

    @Test
    public void uploadSizeLimitsBySuffixCategoryAndDefault() throws Exception {
        // .js falls under no property set here, and its limit is inclusive. 10 * MB = 10485760
        // bytes passes, and one byte more is refused.
        assertNull(checkUpload("a.js", "text/javascript", "", 10 * MB));
        assertEquals(TOO_BIG, checkUpload("a.js", "text/javascript", "", 10 * MB + 1));
        // The flatfile category limit of 1 MB covers .txt, so 2 MB is refused.
        System.setProperty("qing.uploadfile.maxsize.flatfile", "1");
        assertEquals(TOO_BIG, checkUpload("a.txt", "text/plain", "", 2 * MB));
        // The suffix property of 3 MB takes precedence over the category's 1 MB, so the same 2 MB
        // upload now passes.
        System.setProperty("qing.uploadfile.maxsize.txt", "3");
        assertNull(checkUpload("a.txt", "text/plain", "", 2 * MB));
        // A limit of 0 lifts the check: 500 MB of .qhf passes.
        System.setProperty("qing.uploadfile.maxsize.qhf", "0");
        assertNull(checkUpload("a.qhf", "application/zip", "504B0304", 500 * MB));
    }

    /**
     * Returns null when checkUploadFile accepts the mocked item, or the refusal message when it
     * throws FileUploadFailException.
     */
    private static String checkUpload(String name, String contentType, String hexHeader, long size) throws Exception {
        FileItem item = mock(FileItem.class);
        when(item.getName()).thenReturn(name);
        when(item.getContentType()).thenReturn(contentType);
        // The leading "1" keeps leading zero bytes and a clear sign bit; the stream then skips
        // that first byte. For example, "4D5A" becomes "14D5A", giving the bytes 01 4D 5A, and the
        // stream yields 4D 5A. An empty header gives the single byte 01 and an empty stream. The
        // hex must have an even length, or the 1 shares a byte with the first digit and data is
        // dropped.
        byte[] header = new BigInteger("1" + hexHeader, 16).toByteArray();
        when(item.getInputStream()).thenReturn(new ByteArrayInputStream(header, 1, header.length - 1));
        // The size is mocked apart from the few stream bytes, which lets the size tests claim
        // hundreds of megabytes.
        when(item.getSize()).thenReturn(size);
        try {
            new QingSharedAction().checkUploadFile(item);
            return null;
        } catch (FileUploadFailException e) {
            return e.getMessage();
        }
    }

    /**
     * fail() throws AssertionError, an Error rather than an Exception, so a check that does not
     * refuse is not swallowed by the catch below.
     */
    private static void assertRefused(int errorCode, Class<?> type, Check check) {
        try {
            check.run();
            fail("not refused");
        } catch (Exception e) {
            // The class is checked first, so a refusal of another type fails here before the cast
            // on the next line can throw.
            assertEquals(type, e.getClass());
            assertEquals(errorCode, ((AbstractQingException) e).getErrorCode());
        }
    }
}
