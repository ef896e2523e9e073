/*
 * Stops the application home list from opening when the current user holds no license in the
 * PRO_GPTFAS license group. preOpenForm reads the current user and passes it to checkGroupLicense.
 * checkGroupLicense skips the check entirely for product versions at or below "6.0". On a failed
 * check it sets a localized cancel message, builds a license notice form from a title and one
 * detail line, and cancels the open. The texts differ between version "7.0" and version "8.0".
 */
package kd.fi.fgptas.formplugin.apphome;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.fgptas.common.enums.LicenseEnum;

/**
 * @Description 首页许可校验 ||
 * 6.0及以下版本不做许可控制
 */
public class IndexLicensePlugin extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		long currUserId = RequestContext.get().getCurrUserId();
		checkGroupLicense(currUserId, LicenseEnum.PRO_GPTFAS.getId(), e);
	}

	private void checkGroupLicense(long userId, long licenseGroupId, PreOpenFormEventArgs e) {
		String version = LicenseServiceHelper.getProductVersion();
		// This is a plain string comparison, not a numeric one: "5.0" and "6.0" return early,
		// while "7.0" compares greater and goes on to the license lookup.
		if ("6.0".compareTo(version) >= 0) {
			return;
		}
		LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(userId, licenseGroupId);
		if (licenseCheckResult.getHasLicense()) {
			return;
		}
		// These texts stay empty, and no cancel message is set, for any version other than "7.0"
		// or "8.0" that reaches this point. The open is still cancelled below.
		String title = "";
		String detail = "";
		if ("7.0".equals(version)) {
			e.setCancelMessage(
					ResManager.loadKDString("没有“AI财务助手”许可，请联系管理员。", "IndexLicensePlugin_0",
							"fi-fgptas-formplugin", new Object[0]));
			title = ResManager.loadKDString("没有“AI财务助手”许可，请联系管理员。", "IndexLicensePlugin_0",
					"fi-fgptas-formplugin", new Object[0]);
			detail = ResManager.loadKDString("用户需要分配“AI财务助手”的许可。", "IndexLicensePlugin_1",
					"fi-fgptas-formplugin", new Object[0]);
		} else if ("8.0".equals(version)) {
			e.setCancelMessage(
					ResManager.loadKDString("没有“智能审核助手”许可，请联系管理员。", "IndexLicensePlugin_2", "fi-fgptas-formplugin",
							new Object[0]));
			title = ResManager.loadKDString("没有“智能审核助手”许可，请联系管理员。", "IndexLicensePlugin_2", "fi-fgptas-formplugin",
					new Object[0]);
			detail = ResManager.loadKDString("用户需要分配“智能审核助手”的许可。", "IndexLicensePlugin_3", "fi-fgptas-formplugin",
					new Object[0]);
		}
		// The notice form takes a list of detail lines, and only one detail line is ever added
		// here.
		List<String> details = new ArrayList<>(1);
		details.add(detail);
		FormShowParameter licParameter = LicenseServiceHelper.buildNoticeFormShowParameter(title, details);
		// The serialized show parameter is handed to the event so the notice form is shown in
		// place of the cancelled form. setCancel(true) is what actually blocks the open.
		e.setCancelFormShowParameter(licParameter.toString());
		e.setCancel(true);
	}

}
