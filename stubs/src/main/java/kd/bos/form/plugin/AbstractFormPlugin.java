/* Stand-in of the host platform's AbstractFormPlugin, written from what this project calls: the events a form fires, empty here. */
package kd.bos.form.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public class AbstractFormPlugin {

    private IFormView view;

    private final Set<String> clickKeys = new HashSet<>();

    /** The host binds the plug-in to the form it opens. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public PageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /**
     * Keys are only recorded here, for FormView.click to check, whereas the platform attaches the
     * plug-in to each named control.
     */
    public void addClickListeners(String... keys) {
        clickKeys.addAll(Arrays.asList(keys));
    }

    /**
     * Item keys join the same set as click keys, so they reach click rather than the platform's
     * separate itemClick event.
     */
    public void addItemClickListeners(String... keys) {
        clickKeys.addAll(Arrays.asList(keys));
    }

    public boolean isClickListener(String key) {
        return clickKeys.contains(key);
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void registerListener(EventObject e) {
    }

    public void createNewData(BizDataEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void click(EventObject e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }
}
