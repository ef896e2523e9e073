/*
 * Stand-in of the host platform's LicenseServiceHelper, written from what this project calls. It
 * stands for a licence server and always refuses: no user holds a licence group here. The product
 * version is the stand-in host's own.
 */
package kd.bos.servicehelper.license;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    private static final String VERSION = "8.0";

    private LicenseServiceHelper() {
    }

    public static String getProductVersion() {
        return VERSION;
    }

    public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
        return new LicenseCheckResult(false);
    }

    /** The licence notice form, carrying the title and the detail lines. */
    public static FormShowParameter buildNoticeFormShowParameter(String title, List<String> details) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_licensenotice");
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("details", details);
        return parameter;
    }
}
