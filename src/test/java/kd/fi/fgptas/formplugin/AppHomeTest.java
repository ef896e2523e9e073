/*
 * Tests the app home list. Before each test setUp resets the HostFixture store and opens the list.
 * The first test expects opening to be cancelled with a licence notice. The second fires every
 * event the privacy plug-in handles and checks that none of them shows, asks or changes anything.
 */
package kd.fi.fgptas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.EventObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.FormView;

/** The app home list: the licence check on open and the privacy plug-in. */
class AppHomeTest {

    private FormView view;

    @BeforeEach
    void setUp() {
        HostFixture.reset();
        view = FormView.openList("fgptas_apphome");
    }

    @Test
    void openWithoutLicenceIsCancelledWithNotice() {
        // The cancel message and the notice form's title must both equal this text.
        String title = "没有“智能审核助手”许可，请联系管理员。";
        PreOpenFormEventArgs args = view.getPreOpenFormEventArgs();
        assertTrue(args.isCancel());
        assertEquals(title, args.getCancelMessage());
        // The cancel form parameter is JSON text, and its customParams carry the notice's title
        // and its list of detail lines.
        JSONObject notice = JSON.parseObject(args.getCancelFormShowParameter()).getJSONObject("customParams");
        assertEquals(title, notice.getString("title"));
        assertEquals(Collections.singletonList("用户需要分配“智能审核助手”的许可。"), notice.getJSONArray("details"));
    }

    @Test
    void privacyPluginEndsItsEvents() {
        // Index 1 assumes the privacy plug-in is the second plug-in registered on the list.
        PrivacyCheckPlugin privacy = (PrivacyCheckPlugin) view.getPlugins().get(1);
        FormShowParameter tip = new FormShowParameter();
        tip.setCloseCallBack(new CloseCallBack(privacy, "pricacytipfsp"));
        // Fires, in order, the tip form's close callback with "agree", the agreement confirm and
        // afterCreateNewData. Afterwards only the tip form itself may have been shown, with no
        // notification, no message box and no dirty field.
        view.showForm(tip);
        view.closeShownForm("agree");
        view.fireConfirmCallBack("agreementConfirm", MessageBoxResult.Yes);
        privacy.afterCreateNewData(new EventObject(view));
        assertEquals(Collections.singletonList(tip), view.getShownForms());
        assertTrue(view.getNotifications().isEmpty());
        assertNull(view.getMessageBox());
        assertTrue(view.getModel().getDataEntity().getDataEntityState().GetDirtyProperties().isEmpty());
    }
}
