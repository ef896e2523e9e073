/*
 * Checks whether a user holds a licence group and turns the answer into a message. An empty string
 * means the user is licensed; any other value is the localized text to show. Both public checks
 * hand check their own group and message.
 */
package kd.fi.fgptas.common.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.fgptas.common.enums.LicenseEnum;

/**
 * 许可校验：用户持有许可分组时返回空串，否则返回提示信息
 */
public class LicenseCheckUtil {

    private static final String RESOURCE = "fi-fgptas-common";

    private LicenseCheckUtil() {
    }

    public static String checkFgptasLicense(long userId) {
        return check(userId, LicenseEnum.PRO_GPTFAS, ResManager.loadKDString("许可验证用户没有“智能审核助手”许可，请联系管理员。",
                "LicenseCheckUtil_0", RESOURCE));
    }

    public static String checkAILicense(long userId) {
        return check(userId, LicenseEnum.PRO_GAI, ResManager.loadKDString("许可验证用户没有大模型服务许可，请联系管理员。",
                "LicenseCheckUtil_1", RESOURCE));
    }

    private static String check(long userId, LicenseEnum group, String message) {
        LicenseCheckResult result = LicenseServiceHelper.checkUserInGroup(userId, group.getId());
        // The message is loaded even for a licensed user, because the caller builds it before
        // check runs.
        return result.getHasLicense() ? "" : message;
    }
}
