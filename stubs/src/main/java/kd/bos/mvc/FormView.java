/*
 * Part of the stand-in host: a form or list opened by its id. It binds the plug-ins its definition
 * names, fires their events in the host's order, runs the user's actions, and keeps what the form shows
 * readable: notifications, the last confirm box, the forms shown, visible and enabled state, controls.
 */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

public class FormView implements IListView {

    private static final String ENTRY = "entryentity";

    private final FormShowParameter parameter;

    private final MainEntityType type;

    private final AbstractFormDataModel model;

    private final PageCache pageCache = new PageCache();

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final Map<String, Boolean> enabled = new HashMap<>();

    private final List<String> notifications = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final PreOpenFormEventArgs preOpenFormEventArgs = new PreOpenFormEventArgs(this);

    private MessageBox messageBox;

    private ListDataProvider listDataProvider;

    private FormView(String formId, FormShowParameter parameter, boolean list) {
        this.parameter = parameter;
        parameter.setFormId(formId);
        this.type = EntityMetadataCache.getDataEntityType(formId);
        this.model = new AbstractFormDataModel(type, e -> fire(p -> p.propertyChanged(e)));
        for (String name : list ? type.getListPlugins() : type.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /** preOpenForm, then registerListener; false when a plug-in cancelled the open. */
    private boolean start() {
        fire(p -> p.preOpenForm(preOpenFormEventArgs));
        if (preOpenFormEventArgs.isCancel()) {
            return false;
        }
        fire(p -> p.registerListener(new EventObject(this)));
        return true;
    }

    private void bind() {
        model.getDataEntity().getDataEntityState().clearDirty();
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** Opens a new record; values are the initial field values the opener passes. */
    public static FormView openNew(String formId, Map<String, Object> values) {
        FormView view = new FormView(formId, new BaseShowParameter(), false);
        if (view.start()) {
            view.model.beginInit();
            values.forEach(view.model::setValue);
            view.model.endInit();
            BizDataEventArgs args = new BizDataEventArgs();
            view.fire(p -> p.createNewData(args));
            if (args.getDataEntity() != null) {
                view.model.setDataEntity(args.getDataEntity());
            }
            view.fire(p -> p.afterCreateNewData(new EventObject(view)));
            view.bind();
        }
        return view;
    }

    /** Opens a stored record in EDIT or VIEW. */
    public static FormView open(String formId, Object pk, OperationStatus status) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pk);
        parameter.setStatus(status);
        FormView view = new FormView(formId, parameter, false);
        if (view.start()) {
            view.model.setDataEntity(load(formId, pk));
            view.bind();
        }
        return view;
    }

    /** Opens a copy of a stored record: new data with its ids cleared. */
    public static FormView openCopy(String formId, Object pk) {
        FormView view = new FormView(formId, new BaseShowParameter(), false);
        if (view.start()) {
            DynamicObject data = load(formId, pk);
            data.set("id", null);
            view.type.getProperties().values().stream().filter(p -> "entry".equals(p.getKind()))
                    .forEach(p -> data.getDynamicObjectCollection(p.getName()).forEach(row -> row.set("id", null)));
            view.model.setDataEntity(data);
            view.fire(p -> p.afterCopyData(new EventObject(view)));
            view.bind();
        }
        return view;
    }

    private static DynamicObject load(String formId, Object pk) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, formId);
        if (data == null) {
            throw new KDBizException(String.format("%s: %s", formId, pk));
        }
        return data;
    }

    public static FormView openList(String formId) {
        FormView view = new FormView(formId, new ListShowParameter(), true);
        if (view.start()) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
            view.fire(p -> ((AbstractListPlugin) p).beforeCreateListColumns(new BeforeCreateListColumnsArgs(view)));
            view.fire(p -> ((AbstractListPlugin) p).beforeCreateListDataProvider(args));
            view.listDataProvider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
            view.listDataProvider.setEntityId(formId);
            view.refresh();
            view.fire(p -> p.afterBindData(new EventObject(view)));
        }
        return view;
    }

    /**
     * Imports JSON rows: each is filled into new data, then beforeImportData (a cancel skips the row and
     * keeps its messages), afterImportData and save. Gives the messages of the rows refused.
     */
    public static List<String> importData(String formId, JSONArray rows) {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            FormView view = new FormView(formId, new BaseShowParameter(), false);
            view.fill(row);
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(row);
            view.fire(p -> p.beforeImportData(before));
            if (before.isCancel()) {
                messages.addAll(before.getCancelMessages());
                continue;
            }
            view.fire(p -> p.afterImportData(new ImportDataEventArgs(row)));
            DataStore.save(view.model.getDataEntity());
        }
        return messages;
    }

    private void fill(JSONObject row) {
        model.beginInit();
        for (Map.Entry<String, Object> field : row.entrySet()) {
            DynamicProperty property = type.getProperty(field.getKey());
            if (property == null) {
                continue;
            }
            if ("entry".equals(property.getKind())) {
                for (Object entryRow : (JSONArray) field.getValue()) {
                    int index = model.createNewEntryRow(field.getKey());
                    ((JSONObject) entryRow).forEach((key, value) -> model.setValue(key, value, index));
                }
            } else if ("basedata".equals(property.getKind())) {
                model.setValue(field.getKey(), BusinessDataServiceHelper.loadSingle(property.getRefEntity(), "id",
                        new QFilter[] {new QFilter("number", "=", ((JSONObject) field.getValue()).getString("number"))}));
            } else {
                model.setValue(field.getKey(), field.getValue());
            }
        }
        model.endInit();
    }

    /** Reloads the list page through the list's data provider. */
    @Override
    public void refresh() {
        // Only the provider's first 20 rows are loaded, and this stub offers no way to page
        // further.
        BillList list = getControl("billlistap");
        list.setRows(listDataProvider.getData(0, 20));
    }

    /** The user clicks a button. */
    public void click(String key) {
        Control control = getControl(key);
        fire(p -> {
            if (p.isClickListener(key)) {
                p.click(new EventObject(control));
            }
        });
    }

    /** The user clicks a tree node, which takes the focus. */
    public void clickTreeNode(String treeKey, String nodeId) {
        TreeView tree = getControl(treeKey);
        tree.focusNode(tree.find(nodeId));
        TreeNodeEvent event = new TreeNodeEvent(tree, nodeId);
        tree.getTreeNodeClickListeners().forEach(l -> l.treeNodeClick(event));
    }

    /** The user searches a text in the number and name fields. */
    public void search(String searchKey, String text) {
        Search search = getControl(searchKey);
        Map<String, Object> field = new HashMap<>();
        field.put("fieldName", Arrays.asList("number", "name"));
        field.put("value", Collections.singletonList(text));
        SearchEnterEvent event = new SearchEnterEvent(search, Collections.singletonList(field));
        search.getEnterListeners().forEach(l -> l.search(event));
    }

    /** The user opens a basedata field's F7; gives the lookup shown, or null when a listener cancelled it. */
    public ListShowParameter openF7(String fieldKey) {
        BasedataEdit edit = getControl(fieldKey);
        DynamicProperty property = type.findProperty(fieldKey);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property);
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event));
        if (event.isCancel()) {
            return null;
        }
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setBillFormId(property.getRefEntity());
        lookup.setLookUp(true);
        lookup.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        // The lookup list is only recorded among the shown forms, not opened, and a pick comes
        // back only when closeShownForm is called with rows.
        showForm(lookup);
        return lookup;
    }

    /** The user answers the confirm box shown last. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = messageBox.listener;
        messageBox = null;
        if (listener.getPlugin() == null) {
            fireConfirmCallBack(listener.getCallBackId(), result);
        } else {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    /** The host's confirmCallBack to every plug-in, as for a confirm box whose listener names none. */
    public void fireConfirmCallBack(String callBackId, MessageBoxResult result) {
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, callBackId, result);
        fire(p -> p.confirmCallBack(event));
    }

    /** The form shown last closes with its return data. */
    public void closeShownForm(Object returnData) {
        CloseCallBack callBack = shownForms.get(shownForms.size() - 1).getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** The user closes the form. */
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (a cancel stops), the host's work for save, newentry and deleteentry, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        // Unlike the platform, no operation plug-ins or validators run here: save writes the data
        // straight through DataStore, and keys other than save, newentry and deleteentry do
        // nothing but succeed.
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs("save".equals(operateKey) ? new Save() : new FormOperate(operateKey));
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            return result;
        }
        try {
            if ("save".equals(operateKey)) {
                DataStore.save(model.getDataEntity());
                parameter.setStatus(OperationStatus.EDIT);
            } else if ("newentry".equals(operateKey)) {
                ((EntryGrid) getControl(ENTRY)).selectRows(model.createNewEntryRow(ENTRY));
            } else if ("deleteentry".equals(operateKey)) {
                EntryGrid grid = getControl(ENTRY);
                int[] rows = grid.getSelectRows().clone();
                Arrays.sort(rows);
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.getEntryEntity(ENTRY).remove(rows[i]);
                }
                grid.selectRows();
            }
            result.setSuccess(true);
        } catch (KDBizException e) {
            result.addErrorInfo(e.getMessage());
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operateKey, result)));
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        String controlType = type.getControlType(key);
        DynamicProperty property = type.findProperty(key);
        if (controlType == null && property != null) {
            controlType = property.getKind();
        }
        switch (controlType == null ? "" : controlType) {
            case "TreeView":
                return new TreeView(key, this);
            case "Search":
                return new Search(key, this);
            case "FilterGrid":
                return new FilterGrid(key, this);
            case "BillList":
                return new BillList(key, this);
            case "basedata":
                return new BasedataEdit(key, this);
            case "combo":
                return new ComboEdit(key, this);
            case "entry":
                return new EntryGrid(key, this);
            default:
                return new Control(key, this);
        }
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Whether and why a plug-in cancelled the open. */
    public PreOpenFormEventArgs getPreOpenFormEventArgs() {
        return preOpenFormEventArgs;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Arrays.stream(keys).forEach(key -> this.visible.put(key, visible));
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Arrays.stream(keys).forEach(key -> enabled.put(key, enable));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Arrays.stream(keys).forEach(key -> enabled.put(key + "#" + row, enable));
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, true);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        // A successful result adds no notification here, and each error message becomes a separate
        // error notification, whereas the platform shows a result message, including on success.
        result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).forEach(this::showErrorNotification);
    }

    /** Every notification shown, as "tip: text", "error: text" or "success: text". */
    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, null, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, String fullDetail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customParam) {
        // fullDetail, the confirm type and customParam are dropped here, and a box not yet
        // answered is replaced, so only the last one can be answered.
        messageBox = new MessageBox(message, detail, options, listener, buttonCaptions);
    }

    /** The confirm box waiting for an answer, or null. */
    public MessageBox getMessageBox() {
        return messageBox;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void updateView() {
        // what the stand-in shows is always current
    }

    @Override
    public void updateView(String key) {
        // what the stand-in shows is always current
    }

    /** A confirm box as it is shown. */
    public static class MessageBox {

        public final String message;

        public final String detail;

        public final MessageBoxOptions options;

        public final ConfirmCallBackListener listener;

        public final Map<Integer, String> buttonCaptions;

        MessageBox(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener,
                Map<Integer, String> buttonCaptions) {
            this.message = message;
            this.detail = detail;
            this.options = options;
            this.listener = listener;
            this.buttonCaptions = buttonCaptions;
        }
    }
}
