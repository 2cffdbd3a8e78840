// Stand-in for the licence micro-service, whose licence server is not rebuilt: it always refuses,
// whoever asks, with each check's no-licence code.
package kd.bos.mservice.qing;

import com.kingdee.bos.qing.common.strategy.license.QingLicenseCheckResult;

public class QingLicenseService {

    public int checkLicence() {
        return 3010002;
    }

    public int checkQingReportLicence() {
        return 3010005;
    }

    public int checkQingModelerLicense() {
        return 3010008;
    }

    public int checkQingDwLicense() {
        return 3041001;
    }

    public int checkQingGPTLicence() {
        return 3010009;
    }

    public int checkEmbeddedLicence(String billFormId, String pageId, String ctrlKey) {
        return checkLicence();
    }

    public QingLicenseCheckResult checkLicenseForPublish(String publishId) {
        return new QingLicenseCheckResult(false, String.valueOf(checkLicence()));
    }

    public QingLicenseCheckResult checkLicenseForPush(String pushTarget, String configId) {
        return new QingLicenseCheckResult(false, String.valueOf(checkLicence()));
    }
}
