/*
 * List plugin that overrides the closed-callback, message-box confirm and after-create-new-data
 * handlers with empty bodies. Those events therefore end here without reaching the base class
 * implementations.
 */
package kd.fi.fgptas.formplugin;

import java.util.EventObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class PrivacyCheckPlugin extends AbstractListPlugin {

	private static final String CLOSEFSP = "closefsp";
	private static final String TENANT_CLOSEFSP = "tenantclosefsp";
	/**
	 * Same resource group name that IndexLicensePlugin passes to ResManager.loadKDString for its
	 * localized texts.
	 */
	private static final String RESOURCE = "fi-fgptas-formplugin";
	private static final String PRICACYTIPFSP = "pricacytipfsp";
	private static final String AGREEMENTCONFIRM = "agreementConfirm";

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
	}

	public void afterCreateNewData(EventObject e) {
	}
}
