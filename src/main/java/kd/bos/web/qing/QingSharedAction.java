/*
 * Serves as the shared web action behind the Qing analysis pages. Its entry methods build a
 * QingIntegratedContext from the current RequestContext, then either redirect the browser through
 * a SafetyURL or dispatch work to Qing services. License and permission checks call
 * QingMServiceDispatcher with an app id, service name and method name, and turn the result codes
 * into typed exceptions or into error responses via handlerError. Every redirect goes through
 * createSafetyURL, which picks a base path, builds the safetyUrl.do address in createQingURL and
 * appends language, skin, appID, CDN and size parameters. Uploads go through checkUploadFile,
 * which checks the declared content type, the file signature and size limits from system
 * properties. Static blocks run Qing initialisation at class load and fill the shared page set,
 * supported locales and allowed content types.
 */
package kd.bos.web.qing;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.exception.AbstractQingException;
import com.kingdee.bos.qing.common.exception.QingDwLicenseException;
import com.kingdee.bos.qing.common.exception.QingGPTLicenseException;
import com.kingdee.bos.qing.common.exception.QingLicenseException;
import com.kingdee.bos.qing.common.exception.QingModelerLicenseException;
import com.kingdee.bos.qing.common.exception.QingReportLicenseException;
import com.kingdee.bos.qing.common.framework.model.QingServiceSyncDispatcherModel;
import com.kingdee.bos.qing.common.framework.model.client.AbstractClientMessage;
import com.kingdee.bos.qing.common.framework.web.AbstractQingAction;
import com.kingdee.bos.qing.common.framework.web.ClientMessageHandler;
import com.kingdee.bos.qing.common.framework.web.dependency.QingWebRequestDispatcher;
import com.kingdee.bos.qing.common.framework.web.polling.ServerMessageSender4Polling;
import com.kingdee.bos.qing.common.init.QingInitializeHelper;
import com.kingdee.bos.qing.common.session.IQingSession;
import com.kingdee.bos.qing.common.session.QingSessionUtil;
import com.kingdee.bos.qing.common.strategy.license.QingLicenseCheckResult;
import com.kingdee.bos.qing.util.CloseUtil;
import com.kingdee.bos.qing.util.CollectionUtils;
import com.kingdee.bos.qing.util.IOUtil;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.StringUtils;
import com.kingdee.bos.qing.util.SystemPropertyUtil;
import com.kingdee.bos.qing.util.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.lang.Lang;
import kd.bos.mservice.qingshared.common.context.QingIntegratedContext;
import kd.bos.mservice.qingshared.common.session.QingSessionImpl;
import kd.bos.session.SessionKeys;
import kd.bos.tenant.TenantInfo;
import kd.bos.url.UrlService;
import kd.bos.web.qing.exception.DenyAnonymousAccessException;
import kd.bos.web.qing.exception.FileUploadFailException;
import kd.bos.web.qing.i18n.Messages;
import kd.bos.web.qing.impl.QingMServiceDispatcher;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;

public class QingSharedAction extends AbstractQingAction {

    /**
     * System property holding the light-app publish URL; createSafetyURL keeps a request's path
     * parameter only when it equals this value exactly.
     */
    protected static final String QING_LIGHTAPP_PUBLISHURL = "qing.lightapp.publishurl";
    /**
     * Page names that dispatcherToUrl always loads from the qing web folder, whatever appID the
     * request carries; filled once in the static block below.
     */
    protected static Set<String> SHARED_HTML_SET = new HashSet<String>();
    protected static final String QINGLICENSESERVICE = "QingLicenseService";
    protected static final String UTF_8 = "utf-8";
    protected static final String ERROR_CODE = "errorCode";
    protected static final String QING_SERVICE = "QingService";
    protected static final String DATA = "data";
    protected static final String NO_PERMISSION = "noPermission";
    protected static final String QING_MODELER_APPID = "qing_modeler";
    protected static final String CHECK_QING_MODELER_PERMISSION = "checkQingModelerPermission";
    protected static final String CHECK_QING_METRIC_LIBRARY_PERMISSION = "checkQingMetricLibraryPermission";
    protected static final String GET_MODEL_SET_PERMISSION_PRESET = "getModelSetPermissionAndPreset";
    protected static final String GET_MODEL_SET_PERMISSION_AND_IS_PRESET = "getModelSetPermissionAndIsPreset";
    protected static final String QING_MODELER_SERVICE = "QingModelerService";
    protected static final String QING_RPT_SERVICE = "QingRptService";
    protected static final String CHECK_SPACE_PERMISSION = "checkSpacePermission";
    /**
     * User id that checkAnonymousUser treats as anonymous and rejects.
     */
    private static final String ANONYMOUS_USERID = "-1";
    protected static final String QING_DW_APPID = "qing_dw";
    protected static final String QING_DW_SERVICE = "QingDwService";
    protected static final String CHECK_QING_DW_PERMISSION = "checkQingDwPermission";
	


    static {
        // Runs Qing start-up initialisation once, when the class is loaded, so it has finished
        // before any request handler on this class runs.
        QingInitializeHelper.initializeOnStart();

        SHARED_HTML_SET.add("qing-profiler.html");
        SHARED_HTML_SET.add("qing-dpp-monitor.html");
        SHARED_HTML_SET.add("remote-proxy.html");
    }

    public QingSharedAction() {
    }

    /**
     * Asks the qing app's license service for an integer code. 0 passes, 3010002 and 3010003 throw
     * the shared NoLicense and NotRegisteredUser exceptions, and any other code throws a new
     * generic QingLicenseException. The dispatched result is cast to Integer and unboxed, so the
     * service must return an Integer.
     */
    protected static final void checkLicense() throws AbstractQingException {
        int checkResult = (Integer) QingMServiceDispatcher.dispatch("qing",
                QINGLICENSESERVICE, "checkLicence");
        switch (checkResult) {
            case 0:
                return;
            case 3010002:
                throw QingLicenseException.NoLicenseException;
            case 3010003:
                throw QingLicenseException.NotRegisteredUserException;
            default:
                throw new QingLicenseException("check Qing Analaysis License failed");
        }
    }

    /**
     * Same pattern as checkLicense, but dispatched to the qing_rpt app. 0 passes, 3010005 and
     * 3010006 throw the report NoLicense and NotRegisteredUser exceptions, and anything else
     * throws a new report license exception.
     */
    protected static final void checkQingReportLicense() throws AbstractQingException {
        int checkResult = (Integer) QingMServiceDispatcher.dispatch("qing_rpt",
                QINGLICENSESERVICE, "checkQingReportLicence");
        switch (checkResult) {
            case 0:
                return;
            case 3010005:
                throw QingReportLicenseException.NoLicenseException;
            case 3010006:
                throw QingReportLicenseException.NotRegisteredUserException;
            default:
                throw new QingReportLicenseException("check Qing Report License failed");
        }
    }

    /**
     * Modeler variant, dispatched to the qing_modeler app. 3010008 maps to NoLicense, 3010013 to
     * Nonsupport, and any other non-zero code to a new generic modeler license exception.
     */
    protected static final void checkQingModelerLicense() throws QingModelerLicenseException {
        int checkResult = (Integer) QingMServiceDispatcher.dispatch(QING_MODELER_APPID,
                QINGLICENSESERVICE, "checkQingModelerLicense");
        switch (checkResult) {
            case 0:
                return;
            case 3010008:
                throw QingModelerLicenseException.NoLicenseException;
            case 3010013:
                throw QingModelerLicenseException.NonsupportException;
            default:
                throw new QingModelerLicenseException("check Qing Modeler License failed");

        }
    }

    /**
     * check dw license.
     */
    protected static void checkQingDwLicense() throws QingDwLicenseException {
        // Dispatched to the qing_dw app. 3041001 and 3041002 throw the shared no-license and
        // nonsupport exceptions, 0 passes, and any other code throws a new QingDwLicenseException.
        int checkResult = (Integer) QingMServiceDispatcher.dispatch(
                QING_DW_APPID, QINGLICENSESERVICE, "checkQingDwLicense");
        switch (checkResult) {
            case 0:
                return;
            case 3041001:
                throw QingDwLicenseException.NO_LICENSE_EXCEPTION;
            case 3041002:
                throw QingDwLicenseException.NONSUPPORT_EXCEPTION;
            default:
                throw new QingDwLicenseException("check Data Cloud License failed");
        }
    }

	/**
	 * GPT license check on the qing app. 0 passes, 3010009 and 3010010 throw the GPT NoLicense and
	 * NotRegisteredUser exceptions, and other codes throw a new generic GPT license exception.
	 */
	protected static final void checkQingGPTLicense() throws AbstractQingException {
		int checkResult = (Integer) QingMServiceDispatcher.dispatch("qing",
				QINGLICENSESERVICE, "checkQingGPTLicence");
		switch (checkResult) {
		case 0:
			return;
		case 3010009:
			throw QingGPTLicenseException.NoLicenseException;
		case 3010010:
			throw QingGPTLicenseException.NotRegisteredUserException;
		default:
			throw new QingGPTLicenseException("check Qing GPT License failed");
		}
	}

    /**
     * Checks the analysis license for an embedded control, passing the form id, page id and
     * control key through to the service. The code mapping matches checkLicense; only the generic
     * failure message differs.
     */
    protected static final void checkLicenseForEmbeded(String billFormId, String pageId, String ctrlKey) throws AbstractQingException {
        int checkResult = (Integer) QingMServiceDispatcher.dispatch("qing",
                QINGLICENSESERVICE,
                "checkEmbeddedLicence", billFormId, pageId, ctrlKey);
        switch (checkResult) {
            case 0:
                return;
            case 3010002:
                throw QingLicenseException.NoLicenseException;
            case 3010003:
                throw QingLicenseException.NotRegisteredUserException;
            default:
                throw new QingLicenseException("check License failed");
        }
    }

    /**
     * Unlike the integer checks, the publish check gets a QingLicenseCheckResult from the given
     * app. parsePublishLicenseCheckResult turns that result into an exception when no license is
     * present.
     */
    protected static final void checkLicenseForPublish(String appId, String publishId) throws AbstractQingException {
        QingLicenseCheckResult qingLicenseCheckResult = (QingLicenseCheckResult) QingMServiceDispatcher.dispatch(appId,
                QINGLICENSESERVICE, "checkLicenseForPublish", publishId);
        parsePublishLicenseCheckResult(qingLicenseCheckResult);
    }

    /**
     * The push check is always dispatched to the qing app with the push target and config id. Its
     * result goes through the same parser as publish checks.
     */
    protected static final void checkLicenseForPush(String pushTarget, String configId) throws AbstractQingException {
        QingLicenseCheckResult qingLicenseCheckResult = (QingLicenseCheckResult) QingMServiceDispatcher.dispatch("qing",
                QINGLICENSESERVICE, "checkLicenseForPush", pushTarget, configId);
        parsePublishLicenseCheckResult(qingLicenseCheckResult);
    }

    /**
     * Returns true only when the modeler permission service reports no errorCode and a data value
     * of true. If an errorCode is present, that code goes to handlerError with the same request
     * and response. If data is false, noPermission is reported the same way. Either case returns
     * false.
     */
    protected boolean checkQingModelerPermission(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> resultMap = this.handlerQingMServiceDispatcher(QING_MODELER_APPID, QING_MODELER_SERVICE, CHECK_QING_MODELER_PERMISSION);
        if (resultMap.containsKey(ERROR_CODE)) {
            this.handlerError(request, response, resultMap.get(ERROR_CODE).toString(), "");
            return false;
        }
        // DATA is cast to Boolean and unboxed, so when no errorCode is present the service must
        // supply a boolean data field.
        boolean haveAuthority = (Boolean) resultMap.get(DATA);
        if (!haveAuthority) {
            this.handlerError(request, response, NO_PERMISSION, "");
            return false;
        }

        return true;
    }

    /**
     * Same contract as checkQingModelerPermission, run against the qing_dw app's
     * checkQingDwPermission method.
     */
    protected boolean checkQingDwPermission(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> resultMap = this.handlerQingMServiceDispatcher(
                QING_DW_APPID, QING_DW_SERVICE, CHECK_QING_DW_PERMISSION);
        if (resultMap.containsKey(ERROR_CODE)) {
            this.handlerError(request, response, resultMap.get(ERROR_CODE).toString(),
                    "");
            return false;
        }
        boolean haveAuthority = (Boolean) resultMap.get(DATA);
        if (!haveAuthority) {
            this.handlerError(request, response, NO_PERMISSION, "");
            return false;
        }
        return true;
    }

    /**
     * Checks the metric library permission of the current user.
     * @param request
     * @param response
     */
    protected boolean checkQingMetricLibraryPermission(HttpServletRequest request, HttpServletResponse response) {
        // Uses the modeler service's metric-library method. An errorCode goes to handlerError and
        // false data goes out as noPermission; true is returned only when neither applies.
        Map<String, Object> resultMap = this.handlerQingMServiceDispatcher(QING_MODELER_APPID, QING_MODELER_SERVICE, CHECK_QING_METRIC_LIBRARY_PERMISSION);
        if (resultMap.containsKey(ERROR_CODE)) {
            this.handlerError(request, response, resultMap.get(ERROR_CODE).toString(), "");
            return false;
        }
        boolean haveAuthority = (Boolean) resultMap.get(DATA);
        if (!haveAuthority) {
            this.handlerError(request, response, NO_PERMISSION, "");
            return false;
        }

        return true;
    }

    /**
     * A result that has a license returns silently. Otherwise the message is matched as a numeric
     * code string: "3010002" and "3010003" give the analysis exceptions, and "3010005" and
     * "3010006" give the report exceptions. Any other non-null message becomes a
     * QingLicenseException carrying that message and code 1030001.
     */
    private static void parsePublishLicenseCheckResult(QingLicenseCheckResult qingLicenseCheckResult) throws AbstractQingException {
        if (qingLicenseCheckResult.isHasLicense()) {
            return;
        }
        String msg = qingLicenseCheckResult.getMessage();
        if (msg != null) {
            if (msg.equals(String.valueOf(3010002))) {
                throw QingLicenseException.NoLicenseException;
            } else if (msg.equals(String.valueOf(3010003))) {
                throw QingLicenseException.NotRegisteredUserException;
            } else if (msg.equals(String.valueOf(3010005))) {
                throw QingReportLicenseException.NoLicenseException;
            } else if (msg.equals(String.valueOf(3010006))) {
                throw QingReportLicenseException.NotRegisteredUserException;
            } else {
                throw new QingLicenseException(qingLicenseCheckResult.getMessage(), 1030001);
            }
        }
        // Reached only when the message is null, since every non-null branch above throws.
        throw new QingLicenseException("check License failed");
    }

    /**
     * Dispatches the call, reads the returned bytes as UTF-8 JSON and decodes them into a map. An
     * errorCode that decodes as a Double is rewritten as an integer string, so 3010002.0 becomes
     * "3010002", and callers can forward resultMap.get(ERROR_CODE).toString() without a decimal
     * part. Error codes of any other type are left as decoded.
     */
    protected static Map<String, Object> handlerQingMServiceDispatcher(String appID, String serviceName, String methodName, Object... para) {
        byte[] result = (byte[]) QingMServiceDispatcher.dispatch(appID, serviceName, methodName, para);
        String res = new String(result, Charset.forName(UTF_8));
        Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(res, Map.class);
        Object errCodeObj = resultMap.get(ERROR_CODE);
        if (errCodeObj instanceof Double) {
            String errorCode = String.valueOf(((Double) errCodeObj).intValue());
            resultMap.put(ERROR_CODE, errorCode);
        }
        return resultMap;
    }

    /**
     * Wraps the request's global session id in a QingSessionImpl and pairs it with a fresh
     * QingIntegratedContext, then hands both to the inherited polling routine.
     */
    @Override
    public void doPolling(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String sessionId = RequestContext.get().getGlobalSessionId();

        QingContext qingContext = new QingIntegratedContext();

        protectedDoPolling(request, new QingSessionImpl(sessionId), qingContext, response);
    }

    public void doRemoteProxy(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Redirects to remote-proxy.html through the safety URL, which already carries language,
        // skin, appID and the other parameters added by createSafetyURL.
        ISafetyURL safetyURL = createSafetyURL(request, Messages.getMLS(new QingIntegratedContext(), "代理页面", "agentPage", Messages.ProjectName.QING_SHARED_WEBACTIONS), "remote-proxy.html");
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String parameterName = parameterNames.nextElement();
            String parameterValue = request.getParameter(parameterName);
            // path is left out here because createSafetyURL alone decides, against the publish URL
            // property, whether it is used.
            if ("path".equals(parameterName)) {
                continue;
            }
            safetyURL.appendParamToUrl(parameterName, parameterValue);
        }
        safetyURL.sendRedirect(response);
    }

    /**
     * Builds a new integrated context per call and lets the inherited safety-URL handler do the
     * work. Only IOException is routed to handlerException; other exceptions propagate.
     */
    public void doSafetyUrl(HttpServletRequest request, HttpServletResponse response) {
        try {
            QingContext qingContext = new QingIntegratedContext();
            super.protectedSafetyUrl(request, response, qingContext);
        } catch (IOException e) {
            this.handlerException(request, response, e);
        }
    }

    /**
     * Forwards error details to error.html. errorCode is copied only when it is not blank, and the
     * message fields only when they are present. Any Throwable, including decoding failures, goes
     * to handlerException instead of escaping.
     */
    public void doErrorEntrance(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The request encoding must be set before the first getParameter call; otherwise it
            // has no effect on how parameters are decoded.
            request.setCharacterEncoding("UTF-8");
            response.setContentType("text/html;charset=UTF-8");
            String errorCode = request.getParameter("errorCode");
            String errorMessage = request.getParameter("errorMessage");
            String sPromptMessage = request.getParameter("sPromptMessage");
            String sDetailMessage = request.getParameter("sDetailMessage");
            String sExhibitScene = request.getParameter("sExhibitScene");
            // Get the URL to redirect the page to
            ISafetyURL safetyURL = createSafetyURL(request, Messages.getMLS(new QingIntegratedContext(), "错误提示页面", "errorPage", Messages.ProjectName.QING_SHARED_WEBACTIONS), getQingErrorUrl());
            if (StringUtils.isNotBlank(errorCode)) {
                safetyURL.appendParamToUrl("errorCode", errorCode);
            }
            if (errorMessage != null) {
                // errorMessage arrives as Base64 wrapping URL-encoded text, so it is
                // Base64-decoded first and URL-decoded second; the reverse order would work on the
                // wrong form.
                errorMessage = StringUtils.decodeBase64ToString(errorMessage);
                errorMessage = URLDecoder.decode(errorMessage, "utf-8");
                safetyURL.appendParamToUrl("errorMessage", errorMessage);
            }
            if (sPromptMessage != null) {
                safetyURL.appendParamToUrl("sPromptMessage", sPromptMessage);
            }
            if (sDetailMessage != null) {
                safetyURL.appendParamToUrl("sDetailMessage", sDetailMessage);
            }
            if (sExhibitScene != null) {
                safetyURL.appendParamToUrl("sExhibitScene", sExhibitScene);
            }
            safetyURL.sendRedirect(response);
        } catch (Throwable e) {
            this.handlerException(request, response, e);
        }
    }

    /**
     * Redirects to the DPP monitor page. Failures go to the closable-error handler rather than the
     * plain one used by doErrorEntrance.
     */
    public void doDppMonitorEntrance(HttpServletRequest request, HttpServletResponse response) {
        try {
            ISafetyURL safetyURL = createSafetyURL(request, Messages.getMLS(new QingIntegratedContext(), "DPP集群监控器", "dppMonitor", Messages.ProjectName.QING_SHARED_WEBACTIONS), "qing-dpp-monitor.html");
            safetyURL.sendRedirect(response);
        } catch (Throwable e) {
            this.handlerExceptionForClosable(request, response, e);
        }
    }

    /**
     * Locales that getLocale passes through unchanged as the language parameter.
     */
    private static final Set<Locale> SUPPORTED = new HashSet<Locale>();

    static {
        SUPPORTED.add(Locale.SIMPLIFIED_CHINESE);
        SUPPORTED.add(Locale.TRADITIONAL_CHINESE);
        SUPPORTED.add(Locale.ENGLISH);
    }


    /**
     * Keeps the request's path parameter only when it is non-blank and equal to the
     * qing.lightapp.publishurl system property; otherwise path stays null and createQingURL falls
     * back to the domain context URL. If the property is unset nothing matches, so path is always
     * null.
     */
    protected final ISafetyURL createSafetyURL(HttpServletRequest request, String title, String targetURL) {
        String path = null;
        String oldPath = request.getParameter("path");
        if (StringUtils.isNotBlank(oldPath) && oldPath.equals(System.getProperty(QING_LIGHTAPP_PUBLISHURL))) {
            path = oldPath;
        }

        return createSafetyURL(request, title, targetURL, path);
    }

    /**
     * Chooses path by the same rule as createSafetyURL, keeping the request's path only when it
     * equals the publish URL property, and delegates to the same four-argument overload.
     */
    protected final ISafetyURL createSafetyURLWithRelativePath(HttpServletRequest request, String title, String targetURL) {
        String path = null;
        String oldPath = request.getParameter("path");
        if (StringUtils.isNotBlank(oldPath) && oldPath.equals(System.getProperty(QING_LIGHTAPP_PUBLISHURL))) {
            path = oldPath;
        }

        return createSafetyURL(request, title, targetURL, path);
    }

    /**
     * Builds a SafetyURL pointing at safetyUrl.do under the chosen path, with targetURL as the
     * page to reach. appID falls back to getAppID() when the request has none, so overriding
     * getAppID changes the default. Language, skin, appID, cdnUrl, flatFileSize (the flat-file
     * category limit property), kdcdc and dir are then appended. Values come from system
     * properties or request parameters and are passed as null when unset.
     */
    protected ISafetyURL createSafetyURL(HttpServletRequest request, String title, String targetURL, String path) {
        String cdnUrl = System.getProperty("CDNURL");
        String fileSize = System.getProperty("qing.uploadfile.maxsize.flatfile");
        String pageId = request.getParameter("pageId");
        String appID = request.getParameter("appID");
        String dir = request.getParameter("dir");
        appID = StringUtils.isEmpty(appID) ? getAppID() : appID;
        ISafetyURL safetyURL = new SafetyURL(new QingIntegratedContext(), appID, title, createQingURL(path, pageId, "/qinganalysis/safetyUrl.do"), targetURL);
        safetyURL.appendParamToUrl("language", getLocale());
        String skin = request.getParameter("skin");
        // 默认皮肤
        if (skin == null) {
            skin = "ierp";
        }
        String accountId = request.getParameter("kdcdc");
        // kdcdc wins over accountId when both are present, and the chosen value is always sent
        // under the kdcdc name.
        if (accountId == null) {
            accountId = request.getParameter("accountId");
        }
        safetyURL.appendParamToUrl("skin", skin);
        safetyURL.appendParamToUrl("appID", appID);
        safetyURL.appendParamToUrl("cdnUrl", cdnUrl);
        safetyURL.appendParamToUrl("flatFileSize", fileSize);
        safetyURL.appendParamToUrl("kdcdc", accountId);
        safetyURL.appendParamToUrl("dir", dir);
        return safetyURL;
    }

    /**
     * Maps the request language to the language parameter. Simplified Chinese, traditional Chinese
     * and English pass through as Locale strings, so zh_CN gives "zh_CN". US English is reduced to
     * "en", and any other language falls back to the Lang enum name.
     */
    private static String getLocale() {
        RequestContext context = RequestContext.get();
        Lang lang = context.getLang();
        Locale langLocale = lang.getLocale();
        if (SUPPORTED.contains(langLocale)) { // 简体、繁体或英文
            return langLocale.toString();
        } else if (Locale.US.equals(langLocale)) {
            return Locale.ENGLISH.toString();
        } else {
            return context.getLang().name();
        }
    }

    protected String getAppID() {
        return "qing";
    }

    /**
     * With a blank path, the domain context URL is used with one trailing slash removed, so "ctx/"
     * becomes "ctx" and joining "/qinganalysis/safetyUrl.do" gives no double slash. The same path
     * is also sent as the path parameter, along with pageId and the session cookie name.
     */
    private static String createQingURL(String path, String pageId, String baseURL) {
        if (StringUtils.isBlank(path)) {
            path = UrlService.getDomainContextUrl();
            if (path.endsWith("/")) {
                path = path.substring(0, path.lastIndexOf('/'));
            }
        }
        String sURL = path + baseURL;
        sURL = URLUtil.appendParamToUrl(sURL, "path", path);
        sURL = URLUtil.appendParamToUrl(sURL, "pageId", pageId);
        sURL = URLUtil.appendParamToUrl(sURL, "cookieName", getCookieName());
        return sURL;
    }

    /**
     * Content types checkUploadFile accepts before any signature check, tested against the type
     * declared with the uploaded item. Groups are by kind of file; pdf, doc and markdown fall into
     * the flat-file size category.
     */
    private static final Set<String> ALLOW_FILE_CONTENT_TYPES = new HashSet<>(24);
    static {
        // imgs
        ALLOW_FILE_CONTENT_TYPES.add("image/jpeg");
        ALLOW_FILE_CONTENT_TYPES.add("image/png");
        ALLOW_FILE_CONTENT_TYPES.add("image/bmp");
        ALLOW_FILE_CONTENT_TYPES.add("image/gif");
        // flat files
        ALLOW_FILE_CONTENT_TYPES.add("text/csv");
        ALLOW_FILE_CONTENT_TYPES.add("text/plain");
        ALLOW_FILE_CONTENT_TYPES.add("application/vnd.ms-excel");
        ALLOW_FILE_CONTENT_TYPES.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        ALLOW_FILE_CONTENT_TYPES.add("application/xml");
        ALLOW_FILE_CONTENT_TYPES.add("text/xml");

        // db files
        ALLOW_FILE_CONTENT_TYPES.add("application/msaccess");
        ALLOW_FILE_CONTENT_TYPES.add("application/vnd.ms-access");
        ALLOW_FILE_CONTENT_TYPES.add("application/vnd.sqlite3");
        ALLOW_FILE_CONTENT_TYPES.add("application/x-sqlite3");

        // import files
        ALLOW_FILE_CONTENT_TYPES.add("application/octet-stream");
        ALLOW_FILE_CONTENT_TYPES.add("application/zip");

        // other
        ALLOW_FILE_CONTENT_TYPES.add("application/pdf");
        ALLOW_FILE_CONTENT_TYPES.add("application/msword");
        ALLOW_FILE_CONTENT_TYPES.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        ALLOW_FILE_CONTENT_TYPES.add("text/markdown");
        ALLOW_FILE_CONTENT_TYPES.add("text/x-markdown");

        // font files.
        ALLOW_FILE_CONTENT_TYPES.add("application/font-woff");
        ALLOW_FILE_CONTENT_TYPES.add("application/font-woff2");
        ALLOW_FILE_CONTENT_TYPES.add("application/x-font-ttf");
        ALLOW_FILE_CONTENT_TYPES.add("application/x-font-otf");
        ALLOW_FILE_CONTENT_TYPES.add("application/x-font-ttc");
        ALLOW_FILE_CONTENT_TYPES.add("font/collection");
        ALLOW_FILE_CONTENT_TYPES.add("font/otf");
        ALLOW_FILE_CONTENT_TYPES.add("font/ttf");
        ALLOW_FILE_CONTENT_TYPES.add("font/woff");
        ALLOW_FILE_CONTENT_TYPES.add("font/woff2");

        // code file
        ALLOW_FILE_CONTENT_TYPES.add("text/javascript");
        ALLOW_FILE_CONTENT_TYPES.add("text/ecmascript");
        ALLOW_FILE_CONTENT_TYPES.add("text/x-javascript");
        ALLOW_FILE_CONTENT_TYPES.add("application/javascript");
        ALLOW_FILE_CONTENT_TYPES.add("application/ecmascript");
        ALLOW_FILE_CONTENT_TYPES.add("application/x-javascript");
    }
    /**
     * Validates an upload in stages and throws FileUploadFailException at the first failure. The
     * declared content type must be allowed, the lower-cased suffix must be a known format whose
     * signature matches the file's opening bytes, and the size must fit the limit chosen by
     * checkFileSize. qhf files skip only the size stage.
     */
    public void checkUploadFile(FileItem fileItem) throws FileUploadException, IOException, FileUploadFailException {
        String fileContentType = fileItem.getContentType();
        if (!ALLOW_FILE_CONTENT_TYPES.contains(fileContentType)) {
            LogUtil.warn("checkUploadFile notSupportFileType contentType:" + fileContentType);
            throw new FileUploadFailException(Messages.getMLS(new QingIntegratedContext(), "notSupportFileType", "暂不支持此类型的文件。", Messages.ProjectName.QING_SHARED_WEBACTIONS));
        }
        // Maps each accepted suffix to the hex text expected in the file's opening bytes. A suffix
        // whose entry is empty is accepted without a signature comparison, in the isEmpty branch
        // below.
        Map<String, String> fileFormat = new HashMap<>(64);
        String BASE_ZIP_HEAD = "504B0304";
        fileFormat.put("png", "89504E47");
        fileFormat.put("jpg", "FFD8FF");
        fileFormat.put("jpeg", "FFD8FF");
        fileFormat.put("bmp", "424D");
        fileFormat.put("gif", "47494638");
        fileFormat.put("csv", "");
        fileFormat.put("txt", "");
        fileFormat.put("xls", "D0CF11");
        fileFormat.put("xlsx", "504B0304");
        fileFormat.put("xml", "");
        fileFormat.put("accdb", "");
        fileFormat.put("mdb", "");
        fileFormat.put("db", "");
        fileFormat.put("qing-pkg", BASE_ZIP_HEAD);
        fileFormat.put("qing-theme-pkg", BASE_ZIP_HEAD);
        fileFormat.put("qing-macro", BASE_ZIP_HEAD);
        fileFormat.put("qhf", BASE_ZIP_HEAD);
        fileFormat.put("qing-map", BASE_ZIP_HEAD);
        fileFormat.put("qing-pic", BASE_ZIP_HEAD);
        fileFormat.put("qing-font", BASE_ZIP_HEAD);
        fileFormat.put("qing-js", BASE_ZIP_HEAD);
        fileFormat.put("qing-rpt", BASE_ZIP_HEAD);
        fileFormat.put("qing-label", BASE_ZIP_HEAD);
        fileFormat.put("qing-space", BASE_ZIP_HEAD);
        fileFormat.put("kds", "236B6473");
        fileFormat.put("kdsql", "");
        fileFormat.put("qing-md", BASE_ZIP_HEAD);
        fileFormat.put("qing-mds", BASE_ZIP_HEAD);
        fileFormat.put("pdf", "25504446");
        fileFormat.put("doc", "D0CF11");
        fileFormat.put("docx", "504B0304");
        fileFormat.put("md", "");
        fileFormat.put("dc-ws", BASE_ZIP_HEAD);
        fileFormat.put("dc-task", BASE_ZIP_HEAD);
        fileFormat.put("qing-dws", BASE_ZIP_HEAD);
        fileFormat.put("ttf", "00100000");
        fileFormat.put("ttc", "74746366");
        fileFormat.put("otf", "4F54544F");
        fileFormat.put("woff", "774F4646");
        fileFormat.put("woff2", "774F4632");
        fileFormat.put("js", "");

        // Suffix groups that pick the size category passed to checkFileSize; qhf belongs to none
        // of them and is exempt from size checks.
        Set<String> imgSet = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "gif"));
        Set<String> flatFileSet = new HashSet<>(Arrays.asList("csv", "txt", "xls", "xlsx", "xml", "pdf", "doc", "docx", "md"));
        Set<String> dbFileSet = new HashSet<>(Arrays.asList("accdb", "mdb", "db"));
        Set<String> importSet = new HashSet<>(Arrays.asList("qing-pkg", "qing-pic", "qing-theme-pkg", "qing-macro",
                "qing-map", "qing-rpt", "kds", "kdsql", "qing-md", "qing-mds", "qing-font",
                "qing-label", "qing-space", "qing-js", "qing-dws", "dc-ws", "dc-task"));
        Set<String> fontSet = new HashSet<>(Arrays.asList("ttf", "otf", "ttc", "woff", "woff2"));
        Set<String> codeSet = new HashSet<>(Collections.singletonList("js"));
        Set<String> ignoreSizeLimit = new HashSet<>(Collections.singletonList("qhf"));
        boolean accepted = false;
        // The suffix is the text after the last dot, lower-cased, so "Sales.XLSX" gives "xlsx". A
        // name with no dot yields the whole name, which is rejected unless it equals a known
        // suffix.
        String suffix = fileItem.getName().substring(fileItem.getName().lastIndexOf(".") + 1);
        suffix = suffix.toLowerCase();
        if (fileFormat.containsKey(suffix)) {
            InputStream inputStream = fileItem.getInputStream();
            // Only the first 8 bytes are read, which gives at most 16 hex characters to match. The
            // stream is closed in finally even if the read fails.
            byte[] b = new byte[8];
            try {
                inputStream.read(b, 0, b.length);
            } finally {
                CloseUtil.close(inputStream);
            }
            String hexString = bytesToHexString(b);
            if (hexString != null) {
                String fileStart = hexString.toUpperCase();
                // For an image suffix, any of the image signatures is accepted, so a file named
                // .png passes if it starts like a jpg. Matching is a substring test on the
                // upper-cased hex text.
                if (imgSet.contains(suffix)) {
                    for (String imgType : imgSet) {
                        if (fileStart.contains(fileFormat.get(imgType))) {
                            accepted = true;
                            break;
                        }
                    }
                } else {
                    String fileHeader = fileFormat.get(suffix);
                    if (!fileHeader.isEmpty()) {
                        if (fileStart.contains(fileHeader)) {
                            accepted = true;
                        }
                    } else {
                        accepted = true;
                    }
                }
            }
            if (!accepted) {
                throw new FileUploadFailException(Messages.getMLS(new QingIntegratedContext(),
                        "incorrectFile", "上传文件的格式与文件扩展名指定的格式不一致，请检查文件。",
                        Messages.ProjectName.QING_SHARED_WEBACTIONS));
            }

            // limit validation
            if (ignoreSizeLimit.contains(suffix)) {
                return;
            }
            // The category name must match the keys of checkFileSize's defaults and the
            // qing.uploadfile.maxsize.<category> properties. Every suffix in fileFormat except qhf
            // falls into one of the six sets, so the category is never empty when checkFileSize is
            // reached.
            String generalCategory = "";
            if (imgSet.contains(suffix)) {
                generalCategory = "img";
            } else if (flatFileSet.contains(suffix)) {
                generalCategory = "flatfile";
            } else if (dbFileSet.contains(suffix)) {
                generalCategory = "dbfile";
            } else if (importSet.contains(suffix)) {
                generalCategory = "import";
            } else if (fontSet.contains(suffix)) {
                generalCategory = "fontfile";
            } else if (codeSet.contains(suffix)) {
                generalCategory = "codefile";
            }
            accepted = checkFileSize(suffix, fileItem.getSize(), generalCategory);
            if (!accepted) {
                throw new FileUploadFailException(Messages.getMLS(new QingIntegratedContext(),
                        "exceedMaxFileSize", "上传文件超出大小限制，请检查文件大小配置项。",
                        Messages.ProjectName.QING_SHARED_WEBACTIONS));
            }
        } else {
            throw new FileUploadFailException(Messages.getMLS(new QingIntegratedContext(),
                    "notSupportFileType", "暂不支持此类型的文件。", Messages.ProjectName.QING_SHARED_WEBACTIONS));
        }
    }

    /**
     * Streams a bundled page from the classpath at /web/<appID>/<targetUrl> to the response as
     * UTF-8 HTML. Pages in SHARED_HTML_SET always come from the qing folder; otherwise the
     * request's appID picks the folder and must pass isSingleFolderName. Both streams are closed
     * after copying, even on failure.
     */
    protected final void dispatcherToUrl(HttpServletRequest request, HttpServletResponse response, String targetUrl) throws IOException {
        response.setContentType("text/html;charset=UTF-8");

        String appID = request.getParameter("appID");
        if (SHARED_HTML_SET.contains(targetUrl)) {
            appID = "qing";
        }
        if (!isSingleFolderName(appID)) {
            throw new IOException("invalid appID: " + appID);
        }

        InputStream inputStream = QingSharedAction.class.getResourceAsStream("/web/" + appID + "/" + targetUrl);
        OutputStream outputStream = response.getOutputStream();
        try {
            IOUtil.copy(inputStream, outputStream);
        } finally {
            CloseUtil.close(inputStream, outputStream);
        }
    }

    /**
     * Refuses names containing "..", a forward slash or a backslash, so an appID names one folder
     * directly under /web/.
     */
    private static boolean isSingleFolderName(String name) {
        if (name == null) {
            return true;
        }
        return !name.contains("..") && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    protected final String getQingClosableErrorUrl() {
        return "closeable-error.html";
    }

    protected final String getQingErrorUrl() {
        return "error.html";
    }

    protected final IQingSession getQingSession(HttpServletRequest request) {
        return null;
    }

    /**
     * Builds the global session cookie key from the tenant id and account id. If that throws, the
     * error is logged and a tenant-only key is used instead.
     */
    private static String getCookieName() {
        RequestContext rc = RequestContext.get();
        TenantInfo tenantInfo = AccountUtils.getTenantByid(rc.getTenantId());
        try {
            return SessionKeys.getGlobalCookieSessionkey(tenantInfo.getId(), rc.getAccountId());
        } catch (Throwable e) {
            LogUtil.error(e);
            return SessionKeys.getGlobalCookieSessionkey(tenantInfo.getId());
        }
    }

    /**
     * Resolves the limit in megabytes in priority order: qing.uploadfile.maxsize.<suffix>, then
     * qing.uploadfile.maxsize.<category>, then the built-in default (20 for img, 10 for codefile,
     * 100 otherwise). The test is bytes / 1048576 <= limit: with a 20 MB limit, 20,971,520 bytes
     * gives exactly 20.0 and passes, while 21,000,000 bytes gives about 20.03 and fails. Property
     * values must be integers or parseInt throws NumberFormatException.
     */
    private boolean checkFileSize(String suffix, float sizeByte, String generalCategory) {
        boolean isLegalSize = false;
        String prefix = "qing.uploadfile.maxsize.";
        String prefixByCategory = "qing.uploadfile.defaultmaxsize";
        Map<String, String> defaultSizeLimitMap = new HashMap<>();
        defaultSizeLimitMap.put(prefixByCategory + "img", "20");
        defaultSizeLimitMap.put(prefixByCategory + "flatfile", "100");
        defaultSizeLimitMap.put(prefixByCategory + "dbfile", "100");
        defaultSizeLimitMap.put(prefixByCategory + "import", "100");
        defaultSizeLimitMap.put(prefixByCategory + "fontfile", "100");
        defaultSizeLimitMap.put(prefixByCategory + "codefile", "10");
        String fileSizeLimit = System.getProperty(prefix + suffix);
        String fileSizeLimitByCategory = System.getProperty(prefix + generalCategory);
        // A suffix property wins even when a category property is also set.
        if (fileSizeLimit != null) {
            int sizeLimit = Integer.parseInt(fileSizeLimit);
            if (sizeByte / (1024 * 1024) <= sizeLimit) {
                isLegalSize = true;
            }
        } else {
            if (fileSizeLimitByCategory != null) {
                int sizeLimit = Integer.parseInt(fileSizeLimitByCategory);
                if (sizeByte / (1024 * 1024) <= sizeLimit) {
                    isLegalSize = true;
                }
            } else {
                String defaultSizeLimit = defaultSizeLimitMap.get(prefixByCategory + generalCategory);
                int sizeLimit = Integer.parseInt(defaultSizeLimit);
                if (sizeByte / (1024 * 1024) <= sizeLimit) {
                    isLegalSize = true;
                }
            }
        }

        return isLegalSize;
    }

    /**
     * Turns each byte into two lowercase hex digits. Masking with 0xFF maps negative bytes to
     * 128–255, and single digits get a leading zero, so byte -1 gives "ff" and byte 10 gives "0a".
     * Returns null for a null or empty array; the caller upper-cases the result before matching.
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    //only used for api test
    public void doApiTest(HttpServletRequest request, HttpServletResponse response) throws IOException, AbstractQingException {
        // Refused with UnsupportedOperationException unless the qing.api.test.enable system
        // property is true; that property defaults to false.
        if (!SystemPropertyUtil.getBoolean("qing.api.test.enable", false)) {
            throw new UnsupportedOperationException();
        }

        // The body is a JSON object. Missing params, appID, orderID, clientID and callID fall back
        // to an empty list, getAppID(), 0 and empty strings; serviceType and methodName have no
        // default.
        Map<String, Object> message = (Map<String, Object>) JsonUtil.decodeFromString(getRequestBody(request), HashMap.class);
        List<Object> params = (List<Object>) message.getOrDefault("params", new ArrayList<>());
        String appID = (String) message.getOrDefault("appID", getAppID());
        // orderID is parsed through its string form, so 12 and 12.0 both become 12 and a quoted
        // "12" also works.
        long orderID = (long) Double.parseDouble(message.getOrDefault("orderID", 0).toString());
        String clientID = (String) message.getOrDefault("clientID", "");
        String callID = (String) message.getOrDefault("callID", "");
        String serviceType = (String) message.get("serviceType");
        String methodName = (String) message.get("methodName");

        // When methodName is absent, the first parameter must be a map. Its remoteMethod value
        // becomes the method name, and the resolved appID is written into that map.
        if (methodName == null && CollectionUtils.isNotEmpty(params)) {
            Map<String, Object> paramMap = (Map<String, Object>) params.get(0);
            methodName = (String) paramMap.get("remoteMethod");
            paramMap.put("appID", appID);
        }

        QingServiceSyncDispatcherModel model = new QingServiceSyncDispatcherModel();
        model.setServiceType(serviceType);
        model.setMethodName(methodName);
        model.setParameters(params.toArray());
        model.setAppID(appID);
        model.setOrderID(orderID);
        model.setClientID(clientID);
        model.setCallID(callID);

        // Dispatches synchronously and writes the returned bytes back as the success JSON
        // response.
        byte[] result = (byte[]) QingWebRequestDispatcher.syncDispatcher(new QingIntegratedContext(), appID, model);
        writeSuccessJsonResponse(result, response, true);
    }

    /**
     * Test-only polling entry, behind the same system property gate as doApiTest.
     */
    public void doApiTestPolling(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!SystemPropertyUtil.getBoolean("qing.api.test.enable", false)) {
            throw new UnsupportedOperationException();
        }

        String sessionId = RequestContext.get().getGlobalSessionId();
        QingContext qingContext = new QingIntegratedContext();

        String jsonContent = getRequestBody(request);
        // The body is a JSON array. Each element is re-encoded to JSON, Base64-encoded and parsed
        // into an AbstractClientMessage.
        List<Object> list = (List<Object>) JsonUtil.decodeFromString(jsonContent, List.class);
        List<AbstractClientMessage> clientMessages = new ArrayList<>(10);

        for (Object obj : list) {
            clientMessages.add(AbstractClientMessage.edcode(StringUtils
                    .encodeToBase64String(JsonUtil.encodeToString(obj))));
        }

        // An empty array returns without writing any response body.
        if (clientMessages.isEmpty()) {
            return;
        }

        //注意这里手动设置Session
        QingSessionUtil.setQingSessionImpl(new QingSessionImpl(sessionId));
        // The polling sender collects server messages produced while the client messages are
        // handled; packMessages then serialises them into the reply bytes.
        ServerMessageSender4Polling messageListener = new ServerMessageSender4Polling(qingContext);
        ClientMessageHandler.handle(qingContext, messageListener, clientMessages);
        byte[] result = messageListener.packMessages();
        writeSuccessJsonResponse(result, response, true);
    }
    
    /**
     * Throws DenyAnonymousAccessException when the integrated context reports the anonymous user
     * id "-1"; any other user id passes.
     */
    protected static final void checkAnonymousUser() throws AbstractQingException {
        QingIntegratedContext context = new QingIntegratedContext();
        if (ANONYMOUS_USERID.equals(context.getUserId())) {
            throw new DenyAnonymousAccessException();
        }
    }
    
    
}
