/*
 * Maintains an attachment-analysis template whose audit elements are split into groups. A left
 * tree lists the groups: the header group sits under a hidden root, and every other group sits
 * under the data-entry group node. The entry grid only ever shows the rows of the focused group.
 * The rows of all groups are kept in the page cache as a map from group number to row maps.
 * cacheEntry folds the visible grid back into that map and showGroupEntry swaps the grid contents,
 * and just before save the whole map is written back into the grid. Group records are saved as
 * soon as they are created, copied or imported. A snapshot of group ids lets save and close delete
 * the groups that were dropped or never saved.
 */
package kd.fi.fgptas.formplugin.fileanalysis.attachtemplate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.common.enums.AuditElementFieldType;
import kd.fi.fgptas.common.enums.SealPageOption;
import kd.fi.fgptas.common.utils.NumberCheckUtil;

/**
 * description: 附件分析模版维护表单的插件，用于维护附件分析模版的审核要素分组及分录
 *
 */
public class AttachmentTemplateFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, BeforeF7SelectListener {

    /**
     * Written to only when the save triggered by a group edit fails and when import adds a default
     * group.
     */
    private static final Log log = LogFactory.getLog(AttachmentTemplateFormPlugin.class);
    /**
     * 左边树控件标识
     */
    private static final String TREE_VIEW = "treeviewap";
    /**
     * 子单据体字段标识
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * 左边树的添加字段
     */
    private static final String TREE_ADD = "tree_add";
    /**
     * 左边树的编辑字段
     */
    private static final String TREE_EDIT = "tree_edit";
    /**
     * 左边树的删除字段
     */
    private static final String TREE_DEL = "tree_del";

    /**
     * 树的根节点标识
     */
    private static final String TREE_NODE_ROOT = "root";
    /**
     * 数据头分组的节点标识
     */
    private static final String TREE_NODE_HEADER = "header";
    /**
     * 数据分录分组的节点标识
     */
    private static final String TREE_NODE_ENTRY = "entry";
    /**
     * 印章分录的分组标识
     */
    private static final String TREE_NODE_SEAL_ENTRY = "sealentry";
    /**
     * page cache中树节点信息的key
     */
    private static final String CACHE_TREE_INFO = "cachedTreeMap";
    /**
     * page cache中分录信息的key
     */
    private static final String CACHE_ENTRY = "cachedEntry";
    /**
     * page cache中分组信息的key
     */
    private static final String CACHE_GROUP = "cachedGroup";
    /**
     * page cache中印章分录分组信息的key
     */
    private static final String CACHE_SEAL_GROUP_ID = "cachedSealGroupId";
    /**
     * page cache中选中的节点信息的key
     */
    private static final String SELECTED_NODE = "selectedNode";
    /**
     * 新建分组的动作标识
     */
    private static final String ACTION_ID_ADD_GROUP = "addGroup";
    /**
     * 编辑分组的动作标识
     */
    private static final String ACTION_ID_EDIT_GROUP = "editGroup";
    /**
     * 删除分组的动作标识
     */
    private static final String ACTION_ID_DEL_GROUP = "delGroup";
    /**
     * 新增分录的操作标识
     */
    private static final String OP_NEW_ENTRY = "newentry";
    /**
     * 删除分录的操作标识
     */
    private static final String OP_DEL_ENTRY = "deleteentry";
    /**
     * 保存的操作标识
     */
    private static final String OP_SAVE = "save";
    /**
     * 是否印章识别字段标识
     */
    private static final String IS_SEAL_OCR = "issealocr";
    /**
     * 页码选项字段标识
     */
    private static final String PAGE_OPTIONS = "pageoptions";
    /**
     * 前多少页字段标识
     */
    private static final String PRE_PAGE = "prepage";
    /**
     * 后多少页字段标识
     */
    private static final String LAST_PAGE = "lastpage";
    /**
     * 免核查分录类型编码
     */
    private static final String NO_CHECK_GROUP_NO = "nocheck";
    /**
     * Page-cache key that afterCopyData sets to "true". afterBindData reads it to keep the number
     * editable and to skip creating default groups, because the copied groups already exist.
     */
    public static final String IS_COPY = "isCopy";
    /**
     * 分组名称字段标识
     */
    public static final String AUDITELEMENTGROUP_NAME = "auditelementgroupname";

    /**
     * Both OCR-system pickers share one F7 listener, and beforeF7Select tells them apart by
     * property name. The tree buttons arrive through click, and the search box through search.
     */
    @Override
    public void registerListener(EventObject e) {
        //注册左边树的节点点击事件
        TreeView treeView = getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        //注册树节点的添加、编辑、删除按钮点击事件
        this.addClickListeners(TREE_ADD, TREE_EDIT, TREE_DEL);
        //注册搜索栏的事件
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);
        //注册识别系统字段的下拉列表过滤事件
        BasedataEdit ocrsysEdit = this.getControl("ocrsys");
        ocrsysEdit.addBeforeF7SelectListener(this);
        BasedataEdit sealocrsysEdit = this.getControl("sealocrsys");
        sealocrsysEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 按钮点击事件，按控件标识分发处理
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        // Every registered button lands here, and the control key picks the handler. Keys other
        // than the three tree buttons are ignored.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case TREE_ADD:
                //新增分组
                addTreeNode();
                break;
            case TREE_DEL:
                //删除分组
                delTreeNode();
                break;
            case TREE_EDIT:
                //编辑分组
                editTreeNode();
                break;
            default:
                break;
        }
    }

    /**
     * 树的节点点击事件
     *
     * @param evt 树节点点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 获取树节点ID
        String clickNodeId = (String) evt.getNodeId();
        // showGroupEntry stores the grid under the group that was shown before and then loads the
        // clicked group. The clicked id only selects which cached list to load. The previous group
        // is taken from the SELECTED_NODE cache entry, not from this event.
        showGroupEntry(clickNodeId);
    }

    /**
     * The steps here run in order. First comes number editability, then the OCR-system and
     * no-check visibility. For new, non-copied templates the default groups are created. Then the
     * tree is built while the grid still holds every saved row, the grid is cut down to the header
     * group, and the group snapshot is taken.
     */
    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Holds "true" only after afterCopyData in this page. Any other value, including a missing
        // key, counts as not a copy.
        boolean isCopy = "true".equals(this.getPageCache().get(IS_COPY));
        if (OperationStatus.ADDNEW != status) {
            // 如果当前是修改和查看状态，则模版编号不能修改
            this.getView().setEnable(false, "number");
        } else if (isCopy) {
            // 复制时模版编号可以修改
            this.getView().setEnable(true, "number");
        }
        // The comparison with "CVP" is an exact, case-sensitive string match on the system
        // parameter value.
        String ocrSystem = ParameterConfig.getParameterValue("ocr_system");
        // 如果识别系统设置为cvp，隐藏文本识别系统、关键字模版配置
        boolean isCvp = "CVP".equals(ocrSystem);
        // 是否免核查分组
        DynamicObject group = (DynamicObject) this.getModel().getValue("group");
        // The template's "group" value must be set before binding. A number of "nocheck" hides all
        // recognition and page settings.
        boolean isNoCheckGroup = NO_CHECK_GROUP_NO.equals(group.getString("number"));
        // 免核查分组隐藏识别及印章识别页码配置
        this.getView().setVisible(!isNoCheckGroup, "ocrsys", "transplugin", "ispreset", "issealocr",
                "sealocrsys", "pageoptions", "prepage", "lastpage", "audit_indicator");
        // 识别系统为CVP时可以设置pdf页码范围
        this.getView().setVisible(isCvp, "pdfpagescope");
        // No-check templates stop here. No tree is built and no entry cache is set up. A stored
        // one still gets its group snapshot, so closing it keeps the groups it links.
        if (isNoCheckGroup) {
            this.getView().setVisible(false, "fs_seal", "fs_cvp");
            if (OperationStatus.ADDNEW != status) {
                this.cacheGroupInfo();
            }
            return;
        }
        // Exactly one of the two field sets is shown: the CVP set when the system parameter is
        // CVP, otherwise the seal set.
        this.getView().setVisible(!isCvp, "fs_seal");
        this.getView().setVisible(isCvp, "fs_cvp");
        if (isCvp) {
            this.getView().setVisible(false, "ocrsys", "transplugin");
        }
        // 设置数据分录分组，新增状态时，初始化分组
        if (OperationStatus.ADDNEW == status && !isCopy) {
            // Must run before initDefaultSealEntry. It stores the seal group's new id under
            // CACHE_SEAL_GROUP_ID, and the two default seal rows read that id.
            generateDefaultGroup();
            // The seal rows go only into CACHE_ENTRY, not into the grid. They appear when the seal
            // node is selected and reach the grid for real when beforeDoOperation rebuilds it on
            // save.
            initDefaultSealEntry();
        }
        // 初始化左边树
        this.getPageCache().put(SELECTED_NODE, TREE_NODE_HEADER);
        // Must run before showGroupEntry. In edit mode it reads the grid while the grid still
        // holds all saved rows, which is how it finds the groups in use.
        initLeftTree();
        // 展示头分录的分组信息
        showGroupEntry(TREE_NODE_HEADER);
        // New and copied templates get no snapshot. On close, clearNoSavedGroup then finds an
        // empty baseline and deletes every group linked so far, unless a successful save has taken
        // the snapshot in the meantime.
        if (OperationStatus.ADDNEW != status) {
            // 缓存分组信息，在保存时，删除未保存的数据
            this.cacheGroupInfo();
        }
        // Only toggles visibility here. The stored page counts are left as loaded, unlike
        // sealControlAndSetValue, which also resets them.
        sealControl();
    }

    /**
     * 印章识别控制
     */
    private void sealControl() {
        // The unboxing cast expects issealocr to hold a non-null Boolean.
        boolean isSealOcr = (boolean) this.getModel().getValue(IS_SEAL_OCR);
        if (!isSealOcr) {
            //不启用印章识别时页码、前多少页、后多少页不可见
            this.getView().setVisible(Boolean.FALSE, PAGE_OPTIONS);
            this.getView().setVisible(Boolean.FALSE, PRE_PAGE);
            this.getView().setVisible(Boolean.FALSE, LAST_PAGE);
            return;
        }
        this.getView().setVisible(Boolean.TRUE, PAGE_OPTIONS);
        // A missing page option becomes "" and is handled the same way as the ALL option.
        String pageOptions = this.getModel().getValue(PAGE_OPTIONS) == null ? "" : this.getModel().getValue(PAGE_OPTIONS).toString();
        // The branches below show the page-count fields that match the option. FIRST_AND_LAST
        // shows both, FIRST shows prepage, LAST shows lastpage, and ALL or empty shows neither. An
        // unknown code leaves the current visibility unchanged.
        if (SealPageOption.ALL.getCode().equals(pageOptions) || pageOptions.isEmpty()) {
            //页码选择全部则都隐藏前多少页和后多少页
            this.getView().setVisible(Boolean.FALSE, PRE_PAGE);
            this.getView().setVisible(Boolean.FALSE, LAST_PAGE);
        } else if (SealPageOption.FIRST_AND_LAST.getCode().equals(pageOptions)) {
            //页码选择前后两页都设置为可见
            this.getView().setVisible(Boolean.TRUE, PRE_PAGE);
            this.getView().setVisible(Boolean.TRUE, LAST_PAGE);
        } else if (SealPageOption.FIRST.getCode().equals(pageOptions)) {
            //页码选择前多少页设置前多少页可见，后多少页不可见
            this.getView().setVisible(Boolean.TRUE, PRE_PAGE);
            this.getView().setVisible(Boolean.FALSE, LAST_PAGE);
        } else if (SealPageOption.LAST.getCode().equals(pageOptions)) {
            //页码选择后多少页设置前多少页不可见，后多少页可见
            this.getView().setVisible(Boolean.FALSE, PRE_PAGE);
            this.getView().setVisible(Boolean.TRUE, LAST_PAGE);
        }
    }

    /**
     * On save, the grid holds only the focused group, so the rows of every group are rebuilt into
     * it here so that all of them get persisted. Other operations pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Save) {
            // 在保存前，缓存分录信息
            Map<String, List<Map<String, Object>>> entryData = cacheEntry();
            // An empty map means no group has any non-blank row. The grid is then left exactly as
            // the user sees it.
            if (entryData.isEmpty()) {
                return;
            }
            // beginInit and endInit wrap the rebuild so that deleting and recreating rows does not
            // fire propertyChanged for every cell.
            IDataModel model = this.getModel();
            // 将分录信息全部更新到单据体上
            model.beginInit();
            // 删除原有的数据分录信息
            model.deleteEntryData(ENTRY_ENTITY);
            // 创建要新增的单据体数据包
            TableValueSetter vs = new TableValueSetter();
            // The row index runs continuously across groups. With two header rows and two seal
            // rows, the header rows land at 0 and 1 and the seal rows at 2 and 3.
            int index = 0;
            for (Map.Entry<String, List<Map<String, Object>>> groupEntry : entryData.entrySet()) {
                String groupNo = groupEntry.getKey();
                int size = groupEntry.getValue().size();
                if (size > 0) {
                    for (Map<String, Object> map : groupEntry.getValue()) {
                        // Each row carries its earlier primary key, taken from the cached entryID,
                        // into the rebuilt row. Rows added in this session carry whatever key the
                        // grid gave them, and the two default seal rows carry none.
                        vs.set("id", map.get("entryID"), index);
                        vs.set("auditelementno", map.get("auditelementno"), index);
                        vs.set("auditelementname", map.get("auditelementname"), index);
                        // The group number comes from the map key, because the cached row maps do
                        // not store it.
                        vs.set("auditelementgroupno", groupNo, index);
                        vs.set("auditelementdesc", map.get("auditelementdesc"), index);
                        vs.set("auditelementgroupid", map.get("auditelementgroupid"), index);
                        vs.set(AUDITELEMENTGROUP_NAME, map.get(AUDITELEMENTGROUP_NAME), index);
                        vs.set("fieldtype", map.get("fieldtype"), index);
                        vs.set("output", map.get("output"), index);
                        index++;
                    }
                }
            }
            ((AbstractFormDataModel) model).batchCreateNewEntryRow(ENTRY_ENTITY, vs);
            model.endInit();
        }
    }

    /**
     * 按不同的操作标识，做不同的操作
     *
     * @param e 事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // 获取前台操作标识
        String operateKey = e.getOperateKey();
        // The platform has already appended an empty row, and here it is tagged with the focused
        // group. That row is assumed to be the first selected grid row. The focused tree node must
        // exist in CACHE_TREE_INFO.
        if (OP_NEW_ENTRY.equals(operateKey)) {
            // 新增分录时，根据当前选中节点设置新分录的分组信息
            TreeView treeView = getControl(TREE_VIEW);
            String nodeId = (String) treeView.getTreeState().getSelectedNodeId().get(0);
            // 获取缓存的树节点信息
            Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(
                    this.getPageCache().get(CACHE_TREE_INFO));
            TreeNode treeNode = treeNodeMap.get(nodeId);
            EntryGrid entryGrid = getControl(ENTRY_ENTITY);
            //获取选中的行
            int selectRow = entryGrid.getSelectRows()[0];
            // 设置分组信息
            this.getModel().setValue("auditelementgroupno", nodeId, selectRow);
            // A tree node's longNumber holds the group's primary key as text. initLeftTree and
            // closedCallBack set it, and the root and data-entry nodes have none.
            Long auditElementGroupId = Long.valueOf(treeNode.getLongNumber());
            this.getModel().setValue("auditelementgroupid", auditElementGroupId, selectRow);
            // The group name is read from the database by id, so the group record must already be
            // saved. generateDefaultGroup, copyGroupData and the group form's save all ensure this
            // before a group node exists.
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("fgptas_auditelement_group");
            DynamicObject auditElementGroup = BusinessDataServiceHelper.loadSingle(auditElementGroupId, dt);
            this.getModel().setValue(AUDITELEMENTGROUP_NAME,
                    auditElementGroup.get("name"), selectRow);
        } else if (OP_DEL_ENTRY.equals(operateKey)) {
            // Writes the remaining grid rows back over the focused group's cached list, so the
            // deleted rows do not come back on the next group switch.
            cacheEntry();
        } else if (OP_SAVE.equals(operateKey)) {
            // 保存时，清缓存
            this.getPageCache().remove(CACHE_ENTRY);
            // CACHE_ENTRY has just been removed while beforeDoOperation left every group's rows in
            // the grid. The showGroupEntry call below therefore rebuilds the whole cache from the
            // grid and then narrows the grid to the focused group.
            String nodeId = getTreeFocusNodeId();
            // 保存后，重新加载分组信息
            if (nodeId == null) {
                // With no focused node, the grid keeps showing every group's rows and the cache
                // stays empty.
                return;
            }
            showGroupEntry(nodeId);
            // 是否保存成功
            boolean isSuccess = e.getOperationResult().isSuccess();
            // The group snapshot is only changed after a successful save. Otherwise the rows just
            // deleted from groups could point at groups that no longer exist.
            if (isSuccess) {
                // 保存成功时，清理被去掉关联的分组
                clearNoSavedGroup(true);
            }
        }
    }

    /**
     * 动态表单关闭回调
     *
     * @param e 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 获取操作标识
        String actionId = e.getActionId();
        // A null return value means the group form closed without returning a group, so nothing in
        // the tree or model changes.
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) returnData;
        if (ACTION_ID_ADD_GROUP.equals(actionId)) {
            // 新增分组返回值
            String number = (String) data.get("number");
            OrmLocaleValue name = (OrmLocaleValue) data.get("name");
            // 新增树节点
            TreeNode treeNode = new TreeNode();
            // 树节点父节点id
            treeNode.setParentid(TREE_NODE_ENTRY);
            // 树节点id
            treeNode.setId(number);
            // 树节点文本
            treeNode.setText(name.getLocaleValue());
            // 树节点真实id
            treeNode.setLongNumber(String.valueOf(data.get("id")));
            // 获取左边树
            TreeView treeView = getControl(TREE_VIEW);
            // 新增子节点
            treeView.addNode(treeNode);
            // 将新增节点缓存到树节点map中
            cacheTreeNode(treeNode);
            // 更新多类型单据器/列表控件
            addOrUpdateMultiBaseData((Long) data.get("id"), number, name.getLocaleValue());
            // The new node is focused before showGroupEntry, so the next cacheEntry files the rows
            // under the right group. The new group has no cached rows, so the grid comes up empty.
            treeView.focusNode(treeNode);
            showGroupEntry(number);
            // 编辑分组返回值
        } else if (ACTION_ID_EDIT_GROUP.equals(actionId)){
            // The number can change in the group form. The node is therefore deleted under
            // oldNumber and added again under the new number instead of being renamed in place.
            String oldNumber = (String) data.get("oldNumber");
            String number = (String) data.get("number");
            OrmLocaleValue name = (OrmLocaleValue) data.get("name");
            TreeView treeView = getControl(TREE_VIEW);
            // 先删除编辑前的节点
            treeView.deleteNode(oldNumber);
            // Removing the old key keeps CACHE_TREE_INFO in step with the tree for search, the
            // name set and newentry.
            removeCachedTreeNode(oldNumber);
            // 更新树节点
            TreeNode treeNode = new TreeNode();
            treeNode.setParentid(TREE_NODE_ENTRY);
            treeNode.setId(number);
            treeNode.setText(name.getLocaleValue());
            // The group record keeps its id through an edit, so the multi-basedata entry is
            // updated in place and the rows' auditelementgroupid stays valid.
            Long groupId = (Long) data.get("id");
            treeNode.setLongNumber(String.valueOf(groupId));
            // The group is re-added as a child of the data-entry node. The header and seal groups
            // never get here, because editTreeNode refuses them.
            treeView.addNode(treeNode);
            cacheTreeNode(treeNode);
            treeView.focusNode(treeNode);
            // 更新多类型单据器/列表控件
            addOrUpdateMultiBaseData(groupId, number, name.getLocaleValue());
            // 更新分录的分组信息
            updateEntryGroup(oldNumber, number, name);
            // updateEntryGroup must run before this call. The grid rows then already carry the new
            // number, so cacheEntry removes the list under the old number, which is still
            // SELECTED_NODE, and files the rows under the new one.
            showGroupEntry(number);
            // 编辑分组后要保存
            OperateOption option = OperateOption.create();
            // The template is saved at once so that the group rename and the rows pointing at it
            // are stored together. The success message is suppressed, and a result is shown only
            // when the save fails.
            option.setVariableValue("isshowmessage", "false");
            OperationResult operationResult = this.getView().invokeOperation("save", option);
            if (!operationResult.isSuccess()) {
                log.info("closedCallBack-editGroup failure: {}", SerializationUtils.toJsonString(operationResult));
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    /**
     * 搜索事件
     *
     * @param evt 搜索事件
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // Each search field carries a list of field names and a list of values. Only the "number"
        // and "name" field names are matched here.
        List<Map<String, Object>> searchFields = evt.getSearchFields();
        if (searchFields == null || searchFields.isEmpty()) {
            return;
        }
        // A node can appear more than once, once for each search value it matches. The cached map
        // also holds the root and data-entry nodes, so they can match too.
        ArrayList<String> treeNodeIdList = new ArrayList<>();
        Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) SerializationUtils
                .deSerializeFromBase64(this.getPageCache().get(CACHE_TREE_INFO));
        for (Map<String, Object> searchField : searchFields) {
            List<String> fieldNames = (List<String>) searchField.get("fieldName");
            // Both the search values and the node texts are lowercased, so "HEAD" finds the
            // "header" node.
            List<String> values = ((List<String>) searchField.get("value")).stream()
                    .map(o -> o.toLowerCase()).collect(Collectors.toList());
            boolean isSearchNumber = fieldNames.contains("number");
            boolean isSearchName = fieldNames.contains("name");
            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
                TreeNode treeNode = entry.getValue();
                String nodeId = entry.getKey();
                for (String searchText : values) {
                    // 搜索内容已转为小写，按不区分大小写匹配
                    if (isSearchNumber && nodeId.toLowerCase().contains(searchText)) {
                        treeNodeIdList.add(nodeId);
                    } else if (isSearchName && treeNode.getText().toLowerCase().contains(searchText)) {
                        treeNodeIdList.add(nodeId);
                    }
                }
            }
        }
        if (treeNodeIdList.isEmpty()) {
            return;
        }
        TreeView treeView = this.getControl(TREE_VIEW);
        String nodeId = getTreeFocusNodeId();
        String targetNodeId = null;
        // Repeated searches cycle through the matches. With matches [a, b, c], a focused b gives c
        // and a focused c wraps back to a. A focused node that did not match gives indexOf -1, so
        // the first match is chosen.
        if (nodeId == null) {
            // 没有选中节点的时候，选中查询结果第一个
            targetNodeId = treeNodeIdList.get(0);
        } else {
            // 有选中节点的时候，选中查询结果的下一个节点，如果已经是最后一个节点，选中查询结果第一个节点
            int index = treeNodeIdList.indexOf(nodeId);
            if (index == treeNodeIdList.size() - 1) {
                targetNodeId = treeNodeIdList.get(0);
            } else {
                targetNodeId = treeNodeIdList.get(index + 1);
            }
        }
        // Focus is set before showGroupEntry so that the grid switch files the old rows under the
        // group that was shown before.
        if (StringUtils.isNotEmpty(targetNodeId)) {
            TreeNode treeNode = treeNodeMap.get(targetNodeId);
            // 聚焦树节点
            treeView.focusNode(treeNode);
            showGroupEntry(targetNodeId);
        }
    }

    /**
     * 单据关闭事件
     *
     * @param e 单据关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 设置不检查数据变化
        e.setCheckDataChange(false);
        // 清理未保存的分组
        clearNoSavedGroup(false);
    }

    /**
     * 识别系统F7过滤事件
     *
     * @param evt f7过滤事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // A null property is treated as an empty name, so the filter is skipped.
        String fieldName = evt.getProperty() == null ? "" : evt.getProperty().getName();
        if ("ocrsys".equals(fieldName) || "sealocrsys".equals(fieldName)) {
            List<QFilter> customQFilters = evt.getCustomQFilters();
            // The filter is added to the picker's custom filters, so records numbered exactly
            // "CVP" never appear in either OCR-system list.
            customQFilters.add(new QFilter("number","!=","CVP"));
        }
    }

    /**
     * 动态表单的二次确认框关闭回调
     *
     * @param e 事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // The delete only goes ahead on the delGroup confirmation when the user answered Yes.
        // delTreeNode has already checked that the focused group shows no rows.
        if (ACTION_ID_DEL_GROUP.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // 删除分组节点
            TreeView treeView = getControl(TREE_VIEW);
            // 获取树焦点节点ID
            String nodeId = getTreeFocusNodeId();
            // The node is removed from three places: the tree, the tree cache and the
            // multi-basedata. Removing it from the multi-basedata is what lets clearNoSavedGroup
            // delete the record on the next save, or on close if it was new.
            if (nodeId != null) {
                // 删除树节点
                treeView.deleteNode(nodeId);
                // 删除节点缓存
                removeCachedTreeNode(nodeId);
                // 删除多类型单据器/列表控件的数据
                delMultiBaseData(nodeId);
            }
            // 删除节点后，聚焦头节点
            Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) SerializationUtils
                    .deSerializeFromBase64(this.getPageCache().get(CACHE_TREE_INFO));
            // The header node is looked up in the tree cache so it can be refocused, because the
            // deleted node's focus is gone.
            TreeNode header = treeNodeMap.get(TREE_NODE_HEADER);
            treeView.focusNode(header);
        }
    }

    /**
     * 属性变更
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is handled. The row index and new value both come from
        // it.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (propertyName) {
            case "issealocr":
                // Turning seal OCR on keeps the stored page option, and turning it off wipes the
                // option inside sealControlAndSetValue.
                String pageOptions = this.getModel().getValue(PAGE_OPTIONS) == null ? "" : this.getModel().getValue(PAGE_OPTIONS).toString();
                sealControlAndSetValue((Boolean) newValue, pageOptions);
                break;
            case "pageoptions":
                // The unboxing cast expects issealocr to be non-null when the page option changes.
                boolean isSealOcr = (boolean) this.getModel().getValue(IS_SEAL_OCR);
                sealControlAndSetValue(isSealOcr, (String) newValue);
                break;
            case "fieldtype":
                // The row index from the change data says which row's output field to lock or
                // unlock.
                int rowIndex = changeData.getRowIndex();
                String fieldType = (String) this.getModel().getValue("fieldtype", rowIndex);
                auditElementControl(fieldType, rowIndex);
                break;
            // Refreshes the keyword template from the OCR-system configuration. The case then
            // falls into default, which does nothing more.
            case "ocrsys":
                updateTransPlugin();
            default:
                break;
        }
    }

    /**
     * 根据识别系统获取关键字字段值
     */
    private void updateTransPlugin() {
        // 获取模板编号
        String number = (String) getModel().getValue("number");
        // 获取选中的识别系统
        Long ocrSysId = (Long) getModel().getValue("ocrsys_id");
        // 根据模板编号和识别系统查询关键字模板
        DynamicObject ocrInfo = QueryServiceHelper.queryOne("fgptas_ocrsys_config", "entryentity.transplugin",
                new QFilter[]{
                        new QFilter("entryentity.attachtemplateno", "=", number),
                        new QFilter("id", "=", ocrSysId)});
        // The lookup matches a configuration whose id is the chosen OCR system and one of whose
        // entries has this template's number. With no match, the field is cleared to an empty
        // string.
        if (ocrInfo == null) {
            getModel().setValue("transplugin", "");
        } else {
            // 如果查询到数据,取关键字模板赋值
            String transPlugin = ocrInfo.getString("entryentity.transplugin");
            // Only one matching row is read, so the first matching entry's transplugin value is
            // used.
            getModel().setValue("transplugin", transPlugin);
        }
    }

    /**
     * 审核要素转码控制
     *
     * @param fieldType 字段类型
     * @param rowIndex  行索引
     */
    private void auditElementControl(String fieldType, int rowIndex) {
        // 金额
        if (AuditElementFieldType.AMOUNT.getType().equals(fieldType)) {
            // Amount, short-date, long-date and time rows get a fixed, localized output
            // description and a locked output cell. The user cannot override the conversion text
            // for these types.
            this.getModel().setValue("output", ResManager.loadKDString("如果存在货币符号需要去掉货币符号， 只提取金额数字",
                    "AttachmentTemplateFormPlugin_13", "fi-fgptas-formplugin"), rowIndex);
            // 输出类型配置不可编辑
            this.getView().setEnable(false, rowIndex, "output");
            // 短日期
        } else if (AuditElementFieldType.SHORT_DATE.getType().equals(fieldType)) {
            this.getModel().setValue("output", ResManager.loadKDString("短日期，yyyy-MM-dd",
                    "AttachmentTemplateFormPlugin_12", "fi-fgptas-formplugin"), rowIndex);
            this.getView().setEnable(false, rowIndex, "output");
            // 长日期
        } else if (AuditElementFieldType.LONG_DATE.getType().equals(fieldType)) {
            this.getModel().setValue("output", ResManager.loadKDString("长日期，yyyy-MM-dd HH:mm:ss",
                    "AttachmentTemplateFormPlugin_15", "fi-fgptas-formplugin"), rowIndex);
            this.getView().setEnable(false, rowIndex, "output");
            // 时间
        } else if (AuditElementFieldType.TIME.getType().equals(fieldType)) {
            this.getModel().setValue("output", ResManager.loadKDString("时间，HH:mm:ss",
                    "AttachmentTemplateFormPlugin_14", "fi-fgptas-formplugin"), rowIndex);
            this.getView().setEnable(false, rowIndex, "output");
            // 其它类型
        } else {
            // Any other type unlocks the cell and clears it. Switching a row from short date to
            // text therefore removes the date description.
            this.getView().setEnable(true, rowIndex, "output");
            // 输出类型
            this.getModel().setValue("output", null, rowIndex);
        }
    }

    /**
     * 印章识别控制及设置值
     *
     * @param isSealOcr   是否印章识别
     * @param pageOptions 页码选项
     */
    private void sealControlAndSetValue(boolean isSealOcr, String pageOptions) {
        // Unlike sealControl, this also resets the stored values. Hidden page counts are always
        // forced to 0, so a hidden field never keeps an old count.
        if (!isSealOcr) {
            //不启用印章识别时清空页码选项，页码、前多少页、后多少页不可见，前多少页、后多少页置为0
            this.getModel().setValue(PAGE_OPTIONS, null);
            // With seal OCR off, the page option is cleared and both counts become 0. When OCR is
            // turned on again, the option starts empty and is treated like ALL.
            this.getModel().setValue(PRE_PAGE, 0);
            this.getModel().setValue(LAST_PAGE, 0);
            this.getView().setVisible(Boolean.FALSE, PAGE_OPTIONS, PRE_PAGE, LAST_PAGE);
            return;
        }
        this.getView().setVisible(Boolean.TRUE, PAGE_OPTIONS);
        // An empty option behaves like ALL: both counts are set to 0 and hidden.
        if (SealPageOption.ALL.getCode().equals(pageOptions) || pageOptions.isEmpty()) {
            //页码选择全部则都隐藏前多少页和后多少页，前多少页、后多少页置为0
            this.getModel().setValue(PRE_PAGE, 0);
            this.getModel().setValue(LAST_PAGE, 0);
            this.getView().setVisible(Boolean.FALSE, PRE_PAGE, LAST_PAGE);
        } else if (SealPageOption.FIRST_AND_LAST.getCode().equals(pageOptions)) {
            //页码选择前后两页都设置为可见
            this.getView().setVisible(Boolean.TRUE, PRE_PAGE, LAST_PAGE);
        } else if (SealPageOption.FIRST.getCode().equals(pageOptions)) {
            // With FIRST, only lastpage is reset. A prepage of 3 entered earlier survives, while a
            // lastpage of 2 becomes 0.
            this.getModel().setValue(LAST_PAGE, 0);
            //页码选择前多少页设置前多少页可见，后多少页不可见
            this.getView().setVisible(Boolean.TRUE, PRE_PAGE);
            this.getView().setVisible(Boolean.FALSE, LAST_PAGE);
        } else if (SealPageOption.LAST.getCode().equals(pageOptions)) {
            //页码选择后多少页设置前多少页不可见，后多少页可见
            this.getModel().setValue(PRE_PAGE, 0);
            // LAST is the mirror of FIRST: prepage is zeroed and hidden, and lastpage is kept.
            this.getView().setVisible(Boolean.FALSE, PRE_PAGE);
            this.getView().setVisible(Boolean.TRUE, LAST_PAGE);
        }
    }


    /**
     * 初始化左边树形导航，缓存树节点信息
     */
    private void initLeftTree() {
        // 用于存放树的每个节点的map，key：节点的number。value：树节点对象
        // 这里后面的每个树节点的更新、查询等，都是对这个对象进行的操作
        Map<String, TreeNode> treeNodeMap = new HashMap<>();
        // Tree layout: a hidden root with text "all" has two children, the header node and the
        // data-entry node. Every other group, the seal group included, is a child of the
        // data-entry node. Node ids are group numbers.
        TreeNode root = new TreeNode();
        root.setText("all");
        root.setId(TREE_NODE_ROOT);
        // 根节点的子节点--数据分录分组
        TreeNode entry = new TreeNode();
        // The data-entry node is only a container and has no group record, so it gets no
        // longNumber.
        entry.setText(ResManager.loadKDString("数据分录分组", "AttachmentTemplateFormPlugin_0", "fi-fgptas-formplugin"));
        entry.setId(TREE_NODE_ENTRY);
        entry.setParentid(TREE_NODE_ROOT);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean isAddNew = OperationStatus.ADDNEW == status;
        // 非新建状态时，收集分录中已使用的分组
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel().getValue(ENTRY_ENTITY);
        // In edit mode, the grid still holds every saved row at this point, so their non-zero
        // group ids show which groups are actually in use.
        Set<Long> usedGroupIds = new HashSet<>();
        // A new template shows every linked group. An existing one hides linked groups that no row
        // references.
        if (!isAddNew && entryEntity != null) {
            for (DynamicObject e : entryEntity) {
                long groupId = e.getLong("auditelementgroupid");
                if (groupId > 0) {
                    usedGroupIds.add(groupId);
                }
            }
        }
        DynamicObjectCollection auditElementGroup = (DynamicObjectCollection) this.getModel().getValue("auditelementgroup");
        if (auditElementGroup != null && !auditElementGroup.isEmpty()) {
            for (DynamicObject baseData : auditElementGroup) {
                DynamicObject group = baseData.getDynamicObject("fbasedataid");
                // The multi-basedata rows wrap the group record in "fbasedataid", and its number
                // is the tree id.
                String number = group.getString("number");
                long groupId = group.getLong("id");
                // 如果是非新建单据，则只展示已使用的分组
                if (isAddNew || usedGroupIds.contains(groupId)) {
                    // 如果已有分组则跳过
                    if (treeNodeMap.containsKey(number)) {
                        // If two linked groups share a number, the first one wins and the later
                        // one gets no node.
                        continue;
                    }
                    // longNumber stores the group's primary key as text. afterDoOperation parses
                    // it back when it tags a new row.
                    TreeNode treeNode = new TreeNode();
                    // 节点的id
                    treeNode.setId(number);
                    // 节点的名字
                    treeNode.setText(((OrmLocaleValue) group.get("name")).getLocaleValue());
                    // 节点的数据库id
                    treeNode.setLongNumber(String.valueOf(groupId));
                    // 头节点作为根节点的子节点，其他分组作为数据分录分组的子节点
                    if (TREE_NODE_HEADER.equals(number)) {
                        root.addChild(treeNode);
                    } else {
                        entry.addChild(treeNode);
                    }
                    // 缓存在map中
                    treeNodeMap.put(number, treeNode);
                }
            }
        }
        // 头节点未使用时也需要展示
        if (!treeNodeMap.containsKey(TREE_NODE_HEADER) && auditElementGroup != null) {
            // The header group is added even when no row uses it, so that afterBindData always has
            // a header to focus and show.
            for (DynamicObject baseData : auditElementGroup) {
                DynamicObject group = baseData.getDynamicObject("fbasedataid");
                if (!TREE_NODE_HEADER.equals(group.getString("number"))) {
                    continue;
                }
                TreeNode treeNode = new TreeNode();
                treeNode.setId(TREE_NODE_HEADER);
                treeNode.setText(((OrmLocaleValue) group.get("name")).getLocaleValue());
                treeNode.setLongNumber(String.valueOf(group.getLong("id")));
                root.addChild(treeNode);
                treeNodeMap.put(TREE_NODE_HEADER, treeNode);
                break;
            }
        }
        // The data-entry node is added after the header node, so it is listed below the header.
        root.addChild(entry);
        // The root and data-entry nodes go into the cache too. confirmCallBack and the search code
        // read nodes back from this map.
        treeNodeMap.put(TREE_NODE_ROOT, root);
        treeNodeMap.put(TREE_NODE_ENTRY, entry);

        // 树节点序列化缓存
        this.getPageCache().put(CACHE_TREE_INFO, SerializationUtils.serializeToBase64(treeNodeMap));
        // 获取树实例
        TreeView treeView = this.getControl(TREE_VIEW);
        // 添加根节点
        treeView.addNode(root);
        // 根节点是否可见，设置为false，否则会显示all
        treeView.setRootVisible(false);
        // 展开之前定义好的子节点(第一层)
        treeView.expand(TREE_NODE_HEADER);
        // Expanding the data-entry node shows all groups at once. The header node has no children.
        treeView.expand(TREE_NODE_ENTRY);
        // 聚焦头节点
        treeView.focusNode(treeNodeMap.get(TREE_NODE_HEADER));
    }

    /**
     * 树的节点添加方法
     */
    private void addTreeNode() {
        // 获取树焦点节点ID
        String treeFocusNodeId = getTreeFocusNodeId();
        // The data-entry node must be focused, because new groups can only be created as its
        // children.
        if (treeFocusNodeId == null) {
            // 没有选中节点，提示需要选中节点
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择父节点。",
                            "AttachmentTemplateFormPlugin_1", "fi-fgptas-formplugin"));
            return;
        }
        if (!TREE_NODE_ENTRY.equals(treeFocusNodeId)) {
            // 选中节点不是数据分录分组的时候，只能在数据分录分组下新增分组
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择数据分录分组添加子节点。",
                            "AttachmentTemplateFormPlugin_2", "fi-fgptas-formplugin"));
            return;
        }
        // The group form opens modally. Its result comes back through closedCallBack under
        // ACTION_ID_ADD_GROUP.
        FormShowParameter fsp = new FormShowParameter();
        //创建动态表单标识（分组档案）
        fsp.setFormId("fgptas_auditelement_group");
        // 传递已存在的分组编码，判断重复时需要依赖此数据
        fsp.setCustomParam("nodeIdSet", getNodeIdSet());
        // 传递已存在的分组名称，判断重复时需要依赖此数据
        fsp.setCustomParam("nodeNameSet", getNodeNameSet());
        //模态打开
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        //关闭回调标识
        fsp.setCloseCallBack(new CloseCallBack(this, ACTION_ID_ADD_GROUP));
        //页面显示
        this.getView().showForm(fsp);
    }

    /**
     * 树的节点编辑方法
     */
    private void editTreeNode() {
        // Works on the tree's focused node. With nothing focused, the button does nothing.
        TreeView treeView = this.getControl(TREE_VIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null) {
            return;
        }
        String nodeId = (String) focusNode.get("id");
        // The header, data-entry and seal nodes cannot be edited, since their numbers are fixed
        // ids used throughout this class.
        if (TREE_NODE_HEADER.equals(nodeId) || TREE_NODE_ENTRY.equals(nodeId)
                || TREE_NODE_SEAL_ENTRY.equals(nodeId)) {
            // 默认分组不允许编辑
            this.getView().showTipNotification(
                    ResManager.loadKDString("默认分组不允许编辑。",
                            "AttachmentTemplateFormPlugin_3", "fi-fgptas-formplugin"));
            return;
        }
        // 是否引入预置分组或者预置要素
        boolean isPreset = (boolean) this.getModel().getValue("ispreset");
        // BaseShowParameter with a primary key opens the existing group record in edit mode.
        BaseShowParameter fsp = new BaseShowParameter();
        // The id is looked up by number in the template's multi-basedata. 0 means the group is no
        // longer linked.
        long groupId = getPkIdByNumber(nodeId);
        if (groupId <= 0) {
            // 分组可能已经被删除，这时候需要刷新页面
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前分组可能已被删除，请刷新后重试。",
                            "AttachmentTemplateFormPlugin_4", "fi-fgptas-formplugin"));
            return;
        }
        fsp.setPkId(groupId);
        //创建动态表单标识（分组档案）
        fsp.setFormId("fgptas_auditelement_group");
        // 传递已存在的分组编码，判断重复时需要依赖此数据
        fsp.setCustomParam("nodeIdSet", getNodeIdSet());
        // 传递已存在的分组名称，判断重复时需要依赖此数据
        fsp.setCustomParam("nodeNameSet", getNodeNameSet());
        // 传递节点id作为分组编码
        fsp.setCustomParam("nodeId", nodeId);
        // 传递节点名称作为分组名称
        fsp.setCustomParam("nodeName", (String) focusNode.get("text"));
        // These flags pass on whether preset elements are enabled and whether the template is
        // still unsaved.
        fsp.setCustomParam("isPresetNode", isPreset);
        fsp.setCustomParam("isNewTemplate",
                this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW);
        //模态打开
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        //关闭回调标识
        fsp.setCloseCallBack(new CloseCallBack(this, ACTION_ID_EDIT_GROUP));
        //页面显示
        this.getView().showForm(fsp);
    }

    /**
     * 树的节点删除方法
     */
    private void delTreeNode() {
        TreeView treeView = this.getControl(TREE_VIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null) {
            return;
        }
        // Only the header and data-entry nodes are blocked here, and the check compares the node
        // id.
        String nodeId = (String) focusNode.get("id");
        if (TREE_NODE_HEADER.equals(nodeId) || TREE_NODE_ENTRY.equals(nodeId)) {
            // 默认分组不允许删除
            this.getView().showTipNotification(
                    ResManager.loadKDString("默认分组不允许删除。",
                            "AttachmentTemplateFormPlugin_8", "fi-fgptas-formplugin"));
            return;
        }
        String nodeName = (String) focusNode.get("text");
        // The grid shows only the focused group's rows, so this counts the rows of the group being
        // deleted.
        int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (entryRowCount > 0) {
            // 判断分录是否存在分组数据，如果存在，不允许删除
            this.getView().showTipNotification(
                    ResManager.loadKDString("该分组下存在审核要素，不能删除。",
                            "AttachmentTemplateFormPlugin_5", "fi-fgptas-formplugin"));
            return;
        }
        // The delete itself happens in confirmCallBack under ACTION_ID_DEL_GROUP.
        this.getView().showConfirm(
                String.format(
                        ResManager.loadKDString("您确认删除分组“%1$s”？",
                                "AttachmentTemplateFormPlugin_6", "fi-fgptas-formplugin"),
                        nodeName),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(ACTION_ID_DEL_GROUP, this));
    }

    /**
     * 获取已存在的分组编码
     *
     * @return 分组编码
     */
    private Set<String> getNodeIdSet() {
        // 通过多类型单据器/列表控件获取所有分组
        DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) this.getModel().getValue("auditelementgroup");
        Set<String> idSet = new HashSet<>();
        if (auditElementGroupCollection != null && !auditElementGroupCollection.isEmpty()) {
            // Numbers are taken from the multi-basedata, not from the tree. In edit mode this
            // includes linked groups that the tree hides.
            idSet = auditElementGroupCollection.stream().map(group -> group.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
        }
        // 加上分录的节点和根节点
        idSet.add(TREE_NODE_ENTRY);
        // The two container ids are added so that a new group cannot reuse the data-entry or root
        // node id.
        idSet.add(TREE_NODE_ROOT);
        return idSet;
    }

    /**
     * 获取已存在的分组名称
     *
     * @return 获取已存在的分组名称
     */
    private Set<String> getNodeNameSet() {
        // 从树的节点缓存中获取所有分组名称信息
        Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) SerializationUtils
                .deSerializeFromBase64(this.getPageCache().get(CACHE_TREE_INFO));
        // Names come from the tree cache, including the root's "all" text and the data-entry
        // label.
        Set<String> treeNameSet = new HashSet<>();
        if (treeNodeMap == null || treeNodeMap.isEmpty()) {
            return treeNameSet;
        }
        for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
            treeNameSet.add(entry.getValue().getText());
        }
        return treeNameSet;
    }

    /**
     * 树的节点信息序列化缓存
     *
     * @param treeNode 树节点
     */
    private void cacheTreeNode(TreeNode treeNode) {
        String number = treeNode.getId();
        String treeNodeInfo = this.getPageCache().get(CACHE_TREE_INFO);
        // The cached map is deserialized, changed and serialized back. An empty cache starts a new
        // map, and adding a node with an existing number replaces the old one.
        Map<String, TreeNode> treeNodeMap = StringUtils.isEmpty(treeNodeInfo) ?
                new HashMap<>() : (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(treeNodeInfo);
        treeNodeMap.put(number, treeNode);
        this.getPageCache().put(CACHE_TREE_INFO, SerializationUtils.serializeToBase64(treeNodeMap));
    }

    /**
     * 移除缓存的树节点
     *
     * @param nodeId 节点id
     */
    private void removeCachedTreeNode(String nodeId) {
        String treeNodeInfo = this.getPageCache().get(CACHE_TREE_INFO);
        // Does nothing when the tree cache was never written, as with no-check templates.
        if (StringUtils.isNotEmpty(treeNodeInfo)) {
            Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(treeNodeInfo);
            treeNodeMap.remove(nodeId);
            this.getPageCache().put(CACHE_TREE_INFO, SerializationUtils.serializeToBase64(treeNodeMap));
        }
    }

    /**
     * 生成并保存新建模版时的默认分组
     */
    private void generateDefaultGroup() {
        // 数据库中拿2条id出来
        long[] groupIds = DBServiceHelper.genLongIds("t_fgptas_auditelegroup", 2);
        // Two ids are reserved from the group table, one for the header group and one for the seal
        // group.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("fgptas_auditelement_group");
        // 创建一个数据头分组
        DynamicObject headerGroup = new DynamicObject(dt);
        headerGroup.set("id", groupIds[0]);
        headerGroup.set("number", TREE_NODE_HEADER);
        // The localized resource text is copied item by item, one locale at a time, into the
        // record's name value.
        OrmLocaleValue name = (OrmLocaleValue) headerGroup.get("name");
        LocaleString localeString = ResManager.getLocaleString("数据头分组",
                "AttachmentTemplateFormPlugin_7", "fi-fgptas-formplugin");
        for (Map.Entry<String, String> entry : localeString.entrySet()) {
            name.setItem(entry.getKey(), entry.getValue());
        }
        headerGroup.set("name", name);
        // 创建一个印章分录分组
        DynamicObject sealEntryGroup = new DynamicObject(dt);
        sealEntryGroup.set("id", groupIds[1]);
        // The seal group id goes into the page cache so that initDefaultSealEntry can tag its two
        // rows without another lookup.
        this.getPageCache().put(CACHE_SEAL_GROUP_ID, String.valueOf(groupIds[1]));
        sealEntryGroup.set("number", TREE_NODE_SEAL_ENTRY);
        OrmLocaleValue sealName = (OrmLocaleValue) sealEntryGroup.get("name");
        LocaleString sealEntryGroupName = ResManager.getLocaleString("印章分录",
                "AttachmentTemplateFormPlugin_9", "fi-fgptas-formplugin");
        for (Map.Entry<String, String> entry : sealEntryGroupName.entrySet()) {
            sealName.setItem(entry.getKey(), entry.getValue());
        }
        sealEntryGroup.set("name", sealEntryGroupName);
        // Both groups are written to the database now, before the template is saved. If the
        // template is closed unsaved, clearNoSavedGroup(false) deletes them.
        SaveServiceHelper.save(new DynamicObject[]{headerGroup, sealEntryGroup});
        // 保存分组信息到模版的多类型单据器/列表上
        addOrUpdateMultiBaseData(headerGroup.getLong("id"), headerGroup.getString("number"),
                headerGroup.getString("name"));
        // Linking both groups in the multi-basedata lets initLeftTree find them and lets
        // clearNoSavedGroup track them.
        addOrUpdateMultiBaseData(sealEntryGroup.getLong("id"), sealEntryGroup.getString("number"),
                sealEntryGroup.getString("name"));
    }

    /**
     * 初始化印章分录默认信息
     */
    private void initDefaultSealEntry() {
        // Reads the id that generateDefaultGroup stored, so generateDefaultGroup must have run
        // first in this request.
        String sealGroupId = this.getPageCache().get(CACHE_SEAL_GROUP_ID);
        // 公司主体审核要素
        Map<String, String> company = new HashMap<>();
        // The seal group's two fixed elements are "seal" and "other", both of TEXT type.
        // checkImportData enforces the same pair for imported seal rows.
        company.put("auditelementno", "seal");
        company.put("auditelementname", ResManager.loadKDString("印章-主体",
                "AttachmentTemplateFormPlugin_10", "fi-fgptas-formplugin"));
        company.put("auditelementgroupid", sealGroupId);
        company.put(AUDITELEMENTGROUP_NAME, ResManager.loadKDString("印章分录",
                "AttachmentTemplateFormPlugin_9", "fi-fgptas-formplugin"));
        company.put("fieldtype", AuditElementFieldType.TEXT.getType());
        // 其它审核要素
        Map<String, String> other = new HashMap<>();
        other.put("auditelementno", "other");
        other.put("auditelementname", ResManager.loadKDString("印章-其它",
                "AttachmentTemplateFormPlugin_11", "fi-fgptas-formplugin"));
        other.put("auditelementgroupid", sealGroupId);
        other.put(AUDITELEMENTGROUP_NAME, ResManager.loadKDString("印章分录",
                "AttachmentTemplateFormPlugin_9", "fi-fgptas-formplugin"));
        other.put("fieldtype", AuditElementFieldType.TEXT.getType());
        // 添加默认审核要素
        List<Map<String, String>> groupAuditElementList = new ArrayList<>();
        // The rows have no entryID, so they are created as new rows when beforeDoOperation
        // rebuilds the grid on save.
        groupAuditElementList.add(company);
        groupAuditElementList.add(other);
        // 序列化
        Map<String, List<Map<String, String>>> entryFieldMap = new HashMap<>(4);
        entryFieldMap.put(TREE_NODE_SEAL_ENTRY, groupAuditElementList);
        // This replaces the whole entry cache with a map holding only the seal group. That is fine
        // in a new, non-copied template, where no rows have been cached yet.
        this.getPageCache().put(CACHE_ENTRY, SerializationUtils.serializeToBase64(entryFieldMap));
    }

    /**
     * 更新多类型单据器/列表控件，新增或编辑分组时，都调用这个方法
     *
     * @param groupId 分组id
     * @param number  分组编码
     * @param name    分组名称
     */
    private void addOrUpdateMultiBaseData(long groupId, String number, String name) {
        // Groups are matched by primary key, not by number, so an edit that changes the number
        // still updates the same entry.
        DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) this
                .getModel().getValue("auditelementgroup");
        // 通过id判断数据是否已存在，如果已经存在，则更新，不存在新建
        boolean needAdd = true;
        // With no multi-basedata collection, nothing is added or updated.
        if (auditElementGroupCollection != null) {
            for (DynamicObject baseData : auditElementGroupCollection) {
                DynamicObject group = baseData.getDynamicObject("fbasedataid");
                long id = group.getLong("id");
                // The number and name are set on the group object already linked in the model.
                if (groupId == id) {
                    needAdd = false;
                    // 更新
                    group.set("number", number);
                    group.set("name", name);
                }
            }
            if (needAdd) {
                // 新建
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("fgptas_auditelement_group");
                DynamicObject auditElementGroup = new DynamicObject(dt);
                auditElementGroup.set("id", groupId);
                auditElementGroup.set("number", number);
                auditElementGroup.set("name", name);
                // A new group object holding only id, number and name is linked as the basedata
                // value of a new multi-basedata row.
                auditElementGroupCollection.addNew().set("fbasedataid", auditElementGroup);
            }
        }
    }

    /**
     * 通过树节点编码删除多类型单据器/列表控件中对应的分组值
     *
     * @param number 分组编码
     */
    private void delMultiBaseData(String number) {
        // Every linked group with this number is removed, duplicates included.
        DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) this
                .getModel().getValue("auditelementgroup");
        if (auditElementGroupCollection != null) {
            Iterator<DynamicObject> iterator = auditElementGroupCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject group = iterator.next().getDynamicObject("fbasedataid");
                String groupNumber = group.getString("number");
                // The removal goes through the iterator, because the collection is being iterated.
                if (number.equals(groupNumber)) {
                    iterator.remove();
                }
            }
        }
        // The changed collection is written back through setValue so the model records the edit.
        this.getModel().setValue("auditelementgroup", auditElementGroupCollection);
    }

    /**
     * 通过分组编码获取id
     *
     * @param number 分组编码
     * @return id
     */
    private long getPkIdByNumber(String number) {
        // Returns the first linked group whose number matches.
        DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) this
                .getModel().getValue("auditelementgroup");
        if (auditElementGroupCollection != null && !auditElementGroupCollection.isEmpty()) {
            for (DynamicObject baseData : auditElementGroupCollection) {
                DynamicObject group = baseData.getDynamicObject("fbasedataid");
                String groupNumber = group.getString("number");
                if (number.equals(groupNumber)) {
                    return group.getLong("id");
                }
            }
        }
        // 0 means no linked group has this number, and editTreeNode treats that as a deleted
        // group.
        return 0;
    }

    /**
     * 编辑分组时，需要同步更新分录对应的分组数据
     *
     * @param oldNumber 编辑前编码
     * @param newNumber 编辑后编码
     * @param newName   编辑后名称
     */
    private void updateEntryGroup(String oldNumber, String newNumber, OrmLocaleValue newName) {
        // Touches only the rows now in the grid, which are the edited group's rows because the
        // edit started from the focused node.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject entry : entryEntity) {
                // The number is rewritten only when it changed. The name is always replaced with
                // the returned localized value.
                if (!oldNumber.equals(newNumber)) {
                    entry.set("auditelementgroupno", newNumber);
                }
                // auditelementgroupid is left alone because editing keeps the group's record id.
                entry.set(AUDITELEMENTGROUP_NAME, newName);
            }
        }
    }

    /**
     * 展示分组的分录信息
     *
     * @param groupNumber 主分组编码
     */
    private void showGroupEntry(String groupNumber) {
        // Callers must focus the node for groupNumber before calling. cacheEntry records the
        // focused node as SELECTED_NODE, and the next switch removes that group's list and refiles
        // the grid under it. A mismatch would drop one group's list and duplicate another's. When
        // the data-entry or seal node is focused, the two toolbar items "advconbaritemap" and
        // "advconbaritemap1" are disabled, and the seal group's grid is locked after loading.
        String treeFocusNodeId = getTreeFocusNodeId();
        this.getView().setEnable(!TREE_NODE_ENTRY.equals(treeFocusNodeId) && !TREE_NODE_SEAL_ENTRY.equals(treeFocusNodeId), "advconbaritemap", "advconbaritemap1");
        // 从缓存中获取所有的分录信息
        Map<String, List<Map<String, Object>>> cachedInfo = cacheEntry();
        // The grid is cleared only after cacheEntry has copied its rows into the cache. Reversing
        // these steps would lose the edits made in the group shown before.
        IDataModel model = this.getModel();
        // 将当前单据体删除
        model.deleteEntryData(ENTRY_ENTITY);
        // 获取将要展示的组的信息
        List<Map<String, Object>> groupAuditElementList = cachedInfo.get(groupNumber);
        // A group without a cached list, such as a new group or the data-entry node, leaves the
        // grid empty.
        if (groupAuditElementList != null) {
            // 创建要新增的单据体数据包
            TableValueSetter vs = new TableValueSetter();
            int entryIndex = 0;
            for (Map<String, Object> info : groupAuditElementList) {
                // 构造新的分录信息
                vs.set("id", info.get("entryID"), entryIndex);
                vs.set("auditelementno", info.get("auditelementno"), entryIndex);
                vs.set("auditelementname", info.get("auditelementname"), entryIndex);
                vs.set("auditelementgroupno", groupNumber, entryIndex);
                vs.set("auditelementgroupid", info.get("auditelementgroupid"), entryIndex);
                vs.set(AUDITELEMENTGROUP_NAME, info.get(AUDITELEMENTGROUP_NAME), entryIndex);
                vs.set("auditelementdesc", info.get("auditelementdesc"), entryIndex);
                // The output cell is editable only for field types "1" and "6". This matches the
                // rows that auditElementControl unlocks.
                String fieldType = (String) info.get("fieldtype");
                vs.set("fieldtype", fieldType, entryIndex);
                vs.set("output", info.get("output"), entryIndex);
                // 输出类型配置可编辑性
                this.getView().setEnable(AuditElementFieldType.TEXT.getType().equals(fieldType) || "6".equals(fieldType), entryIndex,
                        "output");
                entryIndex++;
            }
            // 批量创建新的单据体数据包
            ((AbstractFormDataModel) model).batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        }
        // 设置印章分录为不可编辑
        this.getView().setEnable(!TREE_NODE_SEAL_ENTRY.equals(treeFocusNodeId),
                ENTRY_ENTITY);
    }

    /**
     * 缓存分录到page cache，结构：{groupNumber:[{分录1},{分录2}...]...}
     *
     * @return 分录信息
     */
    private Map<String, List<Map<String, Object>>> cacheEntry() {
        // 缓存信息
        Map<String, List<Map<String, Object>>> cachedInfo = new HashMap<>();

        // 获取缓存信息
        String entryCache = this.getPageCache().get(CACHE_ENTRY);
        // With no cache yet, for example on first load or right after save, the map starts empty
        // and is rebuilt entirely from the grid.
        if (StringUtils.isNotEmpty(entryCache)) {
            cachedInfo = (Map<String, List<Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(entryCache);
        }
        // 获取当前看到的单据体的数据信息
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // 获取上次操作的分组
        String preSelectNode = this.getPageCache().get(SELECTED_NODE);
        // The previously shown group's list is dropped and rebuilt from the grid. That is how rows
        // edited or deleted in the grid replace the older cached copy.
        if (StringUtils.isNotEmpty(preSelectNode)) {
            // 上次操作的分组信息重新读取
            cachedInfo.remove(preSelectNode);
        }
        // 获取已配置审核要素的组编号，当新增分录时，分组值为空，则取此值
        if (entryEntity != null && !entryEntity.isEmpty()) {
            // Remembers the group of the first grid row, so that rows added without a group can be
            // filed under the same group.
            Map<String, Object> firstAddEntryGroupMap = new HashMap<>(2);
            for (DynamicObject entry : entryEntity) {
                // 分组编码
                String groupNo = entry.getString("auditelementgroupno");
                // 分组id
                Long groupId = entry.getLong("auditelementgroupid");
                // 分组名称
                Object groupName = entry.get(AUDITELEMENTGROUP_NAME);
                // The first row is captured even when its own group is empty, in which case blank
                // rows inherit empty values.
                if (firstAddEntryGroupMap.size() == 0) {
                    firstAddEntryGroupMap.put("auditelementgroupno", groupNo);
                    firstAddEntryGroupMap.put("auditelementgroupid", groupId);
                    firstAddEntryGroupMap.put(AUDITELEMENTGROUP_NAME, groupName);
                }
                if (StringUtils.isEmpty(groupNo)) {
                    // Example: the header group has id 101 and one header row, and a new row has
                    // no group. The new row gets the number "header" and id 101, and is filed with
                    // the header rows.
                    groupId = Long.valueOf(firstAddEntryGroupMap.getOrDefault("auditelementgroupid", 0L).toString());
                    groupNo = (String) firstAddEntryGroupMap.getOrDefault("auditelementgroupno", "");
                    groupName = firstAddEntryGroupMap.getOrDefault(AUDITELEMENTGROUP_NAME, null);
                }
                // 分组审核要素列表
                List<Map<String, Object>> groupAuditElementList = cachedInfo.getOrDefault(groupNo,
                        new ArrayList<>());

                // Only these three element fields, plus the field type and output below, are kept.
                // Any other row field is lost on the next group switch.
                String auditElementNo = entry.getString("auditelementno");
                String auditElementName = entry.getString("auditelementname");
                String auditElementDesc = entry.getString("auditelementdesc");

                // Rows lacking either the element number or the name count as blank and are
                // dropped from the cache. They do not survive a group switch or a save.
                if (StringUtils.isEmpty(auditElementNo) || StringUtils.isEmpty(auditElementName)
                ) {
                    // 当审核要素编码或名称为空时，表明分录为空，不缓存
                    continue;
                }

                Map<String, Object> info = new HashMap<>();
                // The row's primary key is kept as entryID so that beforeDoOperation and
                // showGroupEntry can recreate the row with the same key.
                info.put("entryID", entry.getPkValue());
                info.put("auditelementno", auditElementNo);
                info.put("auditelementname", auditElementName);
                info.put("auditelementdesc", auditElementDesc);
                info.put("auditelementgroupid", groupId);
                info.put(AUDITELEMENTGROUP_NAME, groupName);
                info.put("fieldtype", entry.getString("fieldtype"));
                info.put("output", entry.getString("output"));

                // Rows are appended in grid order, so the cached order is the displayed order.
                groupAuditElementList.add(info);
                cachedInfo.put(groupNo, groupAuditElementList);
            }
        }


        // 缓存分录信息
        this.getPageCache().put(CACHE_ENTRY, SerializationUtils.serializeToBase64(cachedInfo));
        // 缓存当前选中的节点
        String focusNode = getTreeFocusNodeId();
        // Records which group the grid shows next. With no focused node, the header is assumed.
        this.getPageCache().put(SELECTED_NODE, focusNode == null ? TREE_NODE_HEADER : focusNode);
        return cachedInfo;
    }

    /**
     * 获取左边树当前选中的节点
     *
     * @return 树选中节点
     */
    private String getTreeFocusNodeId() {
        // Returns the focused node's id, which is a group number or one of the container ids.
        TreeView treeView = this.getControl(TREE_VIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        // Null means nothing is focused. Callers then skip their work or fall back to the header.
        if (focusNode == null) {
            // 没有选中节点
            return null;
        }
        return (String) focusNode.get("id");
    }

    /**
     * 缓存已选择的分组信息
     */
    private void cacheGroupInfo() {
        // The snapshot is the set of linked group ids at load or after the last successful save.
        // clearNoSavedGroup compares against it.
        Set<Long> groupIdSet = new HashSet<>();
        DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) this
                .getModel().getValue("auditelementgroup");
        if (auditElementGroupCollection != null && !auditElementGroupCollection.isEmpty()) {
            groupIdSet = auditElementGroupCollection.stream()
                    .map(group -> group.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toSet());
        }
        // The set is stored serialized under CACHE_GROUP, and each call replaces the previous
        // snapshot.
        this.getPageCache().put(CACHE_GROUP, SerializationUtils.serializeToBase64(groupIdSet));
    }

    /**
     * 清理被去掉关联或未保存的分组
     * <p>
     * 保存时删除原先选择但已被移除的分组，关闭时删除新增但未保存的分组
     *
     * @param isSave 是否点击保存按钮
     */
    private void clearNoSavedGroup(boolean isSave) {
        // 当前单据选择的分组信息
        Set<Long> groupIdSet = new HashSet<>();
        // These are the groups linked now, compared against the snapshot below.
        DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) this
                .getModel().getValue("auditelementgroup");
        if (auditElementGroupCollection != null && !auditElementGroupCollection.isEmpty()) {
            groupIdSet = auditElementGroupCollection.stream()
                    .map(group -> group.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toSet());
        }
        // 从缓存中得到的分组信息
        Set<Long> cachedIdSet = new HashSet<>();
        // A missing snapshot, as for a new or copied template, gives an empty set.
        String cachedGroupInfo = this.getPageCache().get(CACHE_GROUP);
        if (StringUtils.isNotEmpty(cachedGroupInfo)) {
            cachedIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(cachedGroupInfo);
        }
        // Example: snapshot {1, 2} and current {2, 3}. Save deletes group 1 and makes {2, 3} the
        // new snapshot, while closing unsaved deletes group 3.
        if (isSave) {
            // 保存单据时，删除原先选择但已被移除的分组，并重新缓存分组信息
            cachedIdSet.removeAll(groupIdSet);
            // Groups unlinked since the last save are deleted only after a successful save, so an
            // unsaved unlink never removes the record.
            if (!cachedIdSet.isEmpty()) {
                DeleteServiceHelper.delete("fgptas_auditelement_group",
                        new QFilter[]{
                                new QFilter("id", "in", cachedIdSet)
                        });
            }
            // Taking the new snapshot after save means a later close does not delete groups that
            // are now saved.
            cacheGroupInfo();
        } else {
            // 关闭单据时，删除新增但未保存的分组
            groupIdSet.removeAll(cachedIdSet);
            // On close, groups linked after the last save were already written by
            // generateDefaultGroup, copyGroupData, importAuditElementGroup or the group form. They
            // are deleted here because the template that links them was never saved.
            if (!groupIdSet.isEmpty()) {
                DeleteServiceHelper.delete("fgptas_auditelement_group",
                        new QFilter[]{
                                new QFilter("id", "in", groupIdSet)
                        });
            }
        }
    }

    /**
     * Runs on the copied data before binding. afterBindData then sees the copy flag, skips default
     * groups and rebuilds the tree from the copied groups.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getPageCache().put(IS_COPY, "true");
        // Clearing the entry and group caches makes the copy start fresh. Rows are rebuilt from
        // the grid, and the empty snapshot makes a close without save delete the copied groups.
        this.getPageCache().put(CACHE_ENTRY, null);
        this.getPageCache().put(CACHE_GROUP, null);
        // The group records are duplicated so the copy never shares group records with the source
        // template.
        copyGroupData();
        // 复制时需要将树清空，然后重新初始化
        TreeView treeView = this.getControl(TREE_VIEW);
        // The tree is emptied so that initLeftTree can add fresh nodes during afterBindData.
        treeView.deleteAllNodes();
    }

    /**
     * 复制审核要素分组数据
     */
    private void copyGroupData() {
        // With no linked groups there is nothing to duplicate, and the rows keep their group ids.
        DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) this
                .getModel().getValue("auditelementgroup");
        if (auditElementGroupCollection == null || auditElementGroupCollection.isEmpty()) {
            return;
        }
        // 需要复制生成新ID并将原ID与新ID对照关系记下
        int groupCount = auditElementGroupCollection.size();
        // One new id is reserved per linked group, in collection order, so newIds[idx] pairs with
        // the idx-th group.
        long[] newIds = DBServiceHelper.genLongIds("t_fgptas_auditelegroup", groupCount);
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("fgptas_auditelement_group");
        // The map from old to new ids is used below to repoint the rows. Example: a group with old
        // id 11 and new id 51 moves every row tagged 11 to 51.
        Map<Long, Long> idMapping = new HashMap<>(groupCount);
        List<DynamicObject> newGroupList = new ArrayList<>(groupCount);
        int idx = 0;
        // Each copy keeps the source number and name but gets a new id, and all copies are saved
        // in one call.
        for (DynamicObject baseData : auditElementGroupCollection) {
            DynamicObject group = baseData.getDynamicObject("fbasedataid");
            long oldId = group.getLong("id");
            long newId = newIds[idx];
            idMapping.put(oldId, newId);
            // 新建分组数据
            DynamicObject newGroup = new DynamicObject(dt);
            newGroup.set("id", newId);
            newGroup.set("number", group.getString("number"));
            newGroup.set("name", group.get("name"));
            newGroupList.add(newGroup);
            idx++;
        }
        // 保存新分组数据
        SaveServiceHelper.save(newGroupList.toArray(new DynamicObject[0]));
        // 更新多类型 替换旧分组ID为新分组ID
        auditElementGroupCollection.clear();
        // The copied groups replace the source groups in the multi-basedata, in the same order.
        for (DynamicObject newGroup : newGroupList) {
            auditElementGroupCollection.addNew().set("fbasedataid", newGroup);
        }
        // Written back through setValue so the model records the change.
        this.getModel().setValue("auditelementgroup", auditElementGroupCollection);
        // 更新审核要素中的分组ID
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (entryEntity != null && !entryEntity.isEmpty()) {
            int rowIndex = 0;
            for (DynamicObject entry : entryEntity) {
                long oldGroupId = entry.getLong("auditelementgroupid");
                // A row whose group id was not linked keeps its old id.
                long newGroupId = idMapping.getOrDefault(oldGroupId, oldGroupId);
                this.getModel().setValue("auditelementgroupid", newGroupId, rowIndex);
                rowIndex++;
            }
        }
    }

    /**
     * Checks the group columns of each imported template before the platform accepts it. A failed
     * check cancels the import of that template.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // The source row is the imported template as JSON, with its entry rows under
        // "entryentity".
        JSONObject row = (JSONObject) e.getSourceData();
        // 审核要素分组有效性校验
        checkImportData(e, row);
    }

    /**
     * Runs after the template is imported. The group records are created here because the import
     * only carries group numbers and names on the rows.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        JSONObject row = (JSONObject) e.getSourceData();
        // 导入审核要素分组数据并创建分组单据
        importAuditElementGroup(row);
    }

    /**
     * 审核要素分组有效性校验
     *
     * @param e   导入前事件
     * @param row 导入的单据数据
     */
    private void checkImportData(BeforeImportDataEventArgs e, JSONObject row) {
        // A template with no entry rows passes the check.
        JSONArray childBillEntity = row.getJSONArray(ENTRY_ENTITY);
        if (childBillEntity == null || childBillEntity.isEmpty()) {
            return;
        }
        // Numbers and names must map one to one across the template's rows. These two maps record
        // the first pairing seen.
        Map<String, LocaleString> noToNameMap = new HashMap<>(8);
        Map<LocaleString, String> nameToNoMap = new HashMap<>(8);
        // Checking stops at the first bad row. One cancel message points to that row's index, and
        // the later rows are not checked.
        for (int i = 0; i < childBillEntity.size(); i++) {
            JSONObject entry = childBillEntity.getJSONObject(i);
            String groupNo = entry.getString("auditelementgroupno");
            // A missing group number rejects the row.
            if (StringUtils.isEmpty(groupNo)) {
                String msg = ResManager.loadKDString("审核要素分组编号为空。", "AttachmentTemplateFormPlugin_20",
                        "fi-fgptas-formplugin");
                e.setCancel(true);
                e.addCancelMessage(0, i, msg);
                return;
            }
            // 校验分组编号是否符合编号规范
            if (!NumberCheckUtil.checkEngLetter(groupNo)) {
                // Per the message, group numbers may only use English letters, digits and
                // underscores.
                String msg = ResManager.loadKDString("审核要素分组编号不符合规范，请采用英文字母、数字和下划线命名。",
                        "AttachmentTemplateFormPlugin_18", "fi-fgptas-formplugin");
                e.setCancel(true);
                e.addCancelMessage(0, i, msg);
                return;
            }
            // A null name rejects the row, while a non-null name that is not a map is replaced by
            // a name built from the group number.
            Object nameRaw = entry.get(AUDITELEMENTGROUP_NAME);
            if (nameRaw == null) {
                String msg = ResManager.loadKDString("审核要素分组名称为空。", "AttachmentTemplateFormPlugin_21",
                        "fi-fgptas-formplugin");
                e.setCancel(true);
                e.addCancelMessage(0, i, msg);
                return;
            }
            // Builds the name from the group number, and replaces it only when the column holds a
            // localized-name map.
            LocaleString groupName = new LocaleString(groupNo);
            if (nameRaw instanceof Map) {
                groupName = LocaleString.fromMap((Map) nameRaw);
            }
            // 校验编号与名称一一对应
            LocaleString existName = noToNameMap.get(groupNo);
            // Example: row 0 has (g1, A) and row 1 has (g1, B). Row 1 is rejected because number
            // g1 already maps to name A.
            if (existName != null && !existName.equals(groupName)) {
                String msg = String.format(ResManager.loadKDString("审核要素分组编号\"%1$s\"已存在，对应名称不一致。", "AttachmentTemplateFormPlugin_16",
                        "fi-fgptas-formplugin", groupNo));
                e.setCancel(true);
                e.addCancelMessage(0, i, msg);
                return;
            }
            // The reverse check: one localized name may not appear under two different numbers.
            String existNo = nameToNoMap.get(groupName);
            if (existNo != null && !existNo.equals(groupNo)) {
                String msg = String.format(ResManager.loadKDString("审核要素分组名称\"%1$s\"已存在，对应编号不一致。", "AttachmentTemplateFormPlugin_17",
                        "fi-fgptas-formplugin", groupName));
                e.setCancel(true);
                e.addCancelMessage(0, i, msg);
                return;
            }
            // 印章分录只能包含预置的审核要素seal和other
            if (TREE_NODE_SEAL_ENTRY.equals(groupNo)) {
                // Rows of the seal group may only carry the elements "seal" or "other", the same
                // pair that initDefaultSealEntry creates.
                String elementNo = entry.getString("auditelementno");
                if (!"seal".equals(elementNo) && !"other".equals(elementNo)) {
                    String msg = String.format(ResManager.loadKDString("印章分录包含非预置的冗余审核要素\"%1$s\"，系统无法识别。请删除冗余要素后重新导入。", "AttachmentTemplateFormPlugin_19",
                            "fi-fgptas-formplugin"), elementNo);
                    e.setCancel(true);
                    e.addCancelMessage(0, i, msg);
                    return;
                }
            }
            // The pairing is recorded only after the row passes every check.
            noToNameMap.put(groupNo, groupName);
            nameToNoMap.put(groupName, groupNo);
        }
    }

    /**
     * 导入审核要素分组数据并创建分组单据
     *
     * @param row 导入的单据数据
     */
    private void importAuditElementGroup(JSONObject row) {
        // 构建导入的分组数据
        JSONArray childBillEntity = row.getJSONArray(ENTRY_ENTITY);
        // The insertion order is kept, so groups get ids in the order their numbers first appear
        // in the rows.
        Map<String, LocaleString> importGroupMap = new LinkedHashMap<>(8);
        // A template without rows still goes on below, so that it can receive the default groups.
        if (childBillEntity != null) {
            for (int i = 0; i < childBillEntity.size(); i++) {
                JSONObject entry = childBillEntity.getJSONObject(i);
                String groupNo = entry.getString("auditelementgroupno");
                // 跳过已处理的分组
                if (StringUtils.isNotEmpty(groupNo) && !importGroupMap.containsKey(groupNo)) {
                    // Only the first row of each number supplies the name. Rows whose name is not
                    // a localized-name map create no group under that number.
                    Object nameRaw = entry.get(AUDITELEMENTGROUP_NAME);
                    if (nameRaw instanceof Map) {
                        LocaleString groupName = LocaleString.fromMap((Map) nameRaw);
                        // A map that yields no localized name falls back to a name built from the
                        // group number.
                        if (groupName == null) {
                            groupName = new LocaleString(groupNo);
                        }
                        importGroupMap.put(groupNo, groupName);
                    }
                }
            }
        }

        // The template's "group" object must be present in the imported data. Its number decides
        // whether default groups are added.
        boolean isNoCheckGroup = NO_CHECK_GROUP_NO.equals(row.getJSONObject("group").get("number"));
        // Templates other than no-check always end up with a header and a seal group, even when no
        // row uses them.
        if (!isNoCheckGroup) {
            // 补齐默认分组（若分录中不存在）
            if (!importGroupMap.containsKey(TREE_NODE_HEADER)) {
                LocaleString headerGroupName = ResManager.getLocaleString("数据头分组", "AttachmentTemplateFormPlugin_7",
                        "fi-fgptas-formplugin");
                importGroupMap.put(TREE_NODE_HEADER, headerGroupName);
                log.info("importAuditElementGroup add {}", TREE_NODE_HEADER);
            }
            if (!importGroupMap.containsKey(TREE_NODE_SEAL_ENTRY)) {
                LocaleString sealEntryGroupName = ResManager.getLocaleString("印章分录", "AttachmentTemplateFormPlugin_9",
                        "fi-fgptas-formplugin");
                importGroupMap.put(TREE_NODE_SEAL_ENTRY, sealEntryGroupName);
                log.info("importAuditElementGroup add {}", TREE_NODE_SEAL_ENTRY);
            }
        }
        // Only a no-check template without usable rows gets here with an empty map. It keeps its
        // existing group links.
        if (importGroupMap.isEmpty()) {
            // 空组直接跳过
            return;
        }
        // 清空模板上已有的分组，防止与导入数据产生冲突
        DynamicObjectCollection existGroupCollection = (DynamicObjectCollection) this.getModel().getValue("auditelementgroup");
        // Existing links are cleared so that the template references only the groups created
        // below.
        if (existGroupCollection != null && !existGroupCollection.isEmpty()) {
            existGroupCollection.clear();
        }
        // 创建分组实体数据
        int groupCount = importGroupMap.size();
        // One new id is reserved per distinct group number, so no existing group record is reused.
        long[] groupIds = DBServiceHelper.genLongIds("t_fgptas_auditelegroup", groupCount);
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("fgptas_auditelement_group");
        Map<String, Long> groupNoToIdMap = new HashMap<>(groupCount);
        List<DynamicObject> newGroupList = new ArrayList<>(groupCount);
        int idx = 0;
        // groupNoToIdMap keeps number-to-id pairs for retagging the rows below.
        for (Map.Entry<String, LocaleString> groupEntry : importGroupMap.entrySet()) {
            String groupNo = groupEntry.getKey();
            LocaleString groupName = groupEntry.getValue();
            DynamicObject group = new DynamicObject(dt);
            group.set("id", groupIds[idx]);
            group.set("number", groupNo);
            group.set("name", groupName);
            newGroupList.add(group);
            groupNoToIdMap.put(groupNo, groupIds[idx]);
            idx++;
        }
        // The groups are saved before the template itself, and linking them in the multi-basedata
        // ties them to the template.
        if (CollectionUtils.isNotEmpty(newGroupList)) {
            SaveServiceHelper.save(newGroupList.toArray(new DynamicObject[0]));
            // 更新多类型
            for (DynamicObject group : newGroupList) {
                addOrUpdateMultiBaseData(group.getLong("id"), group.getString("number"), group.getString("name"));
            }
        }
        // 替换审核要素中的分组id
        int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        // Every row is retagged by its group number. Rows whose number produced no group, such as
        // those with a non-map name, keep whatever group id and name they were imported with.
        for (int i = 0; i < entryRowCount; i++) {
            String groupNo = (String) this.getModel().getValue("auditelementgroupno", i);
            Long groupId = groupNoToIdMap.get(groupNo);
            LocaleString groupName = importGroupMap.get(groupNo);
            // The number is written back together with the new id and localized name, so all three
            // group columns on the row agree.
            if (groupId != null) {
                this.getModel().setValue("auditelementgroupid", groupId, i);
                this.getModel().setValue("auditelementgroupno", groupNo, i);
                this.getModel().setValue(AUDITELEMENTGROUP_NAME, groupName, i);
            }
        }
    }
}
