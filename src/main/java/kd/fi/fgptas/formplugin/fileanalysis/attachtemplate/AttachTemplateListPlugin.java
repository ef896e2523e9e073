/*
 * Runs the attachment template list page: it fills a display column with each row's audit element
 * names and gates the CVP sync, CVP test and delete actions. Each list page that is fetched goes
 * through a custom data provider, which runs one SQL query for that page's ids and writes a
 * joined, shortened name string into auditelementshow. beforeCreateListColumns reads the
 * ocr_system parameter once and stores the result in the page cache, and afterBindData reads it
 * back. Button clicks in afterDoOperation only open dialogs. The real sync, delete and test work
 * happens later in confirmCallBack and closedCallBack, matched by callback id strings. Each time
 * the list opens, template entries with an empty group name get their names filled in from the
 * group records.
 */
package kd.fi.fgptas.formplugin.fileanalysis.attachtemplate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.business.audit.cvp.CvpDocClassifyHelper;
import kd.fi.fgptas.business.audit.cvp.CvpSyncHelper;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;

/**
 * 附件模板列表页插件
 *
 */
public class AttachTemplateListPlugin extends AbstractListPlugin {

    /**
     * Shared logger for the static operation-log helper and for failures of the group name upgrade
     * in preOpenForm.
     */
    private static final Log log = LogFactory.getLog(AttachTemplateListPlugin.class);

    /**
     * Swaps in a provider so that every page the list loads, including paging and refresh, goes
     * through setAuditElement before it is shown.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args){
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dynObjs = super.getData(start,limit);
                // The names are only filled when the page has rows and the entity type has an
                // auditelementshow property. Otherwise the page is returned exactly as the base
                // provider built it.
                if(!dynObjs.isEmpty() && dynObjs.get(0).getDataEntityType().getProperties().containsKey("auditelementshow")){
                    List<Long> ids=new ArrayList<>(dynObjs.size());
                    // Primary keys are cast to Long, so the template entity's key must be a Long.
                    dynObjs.forEach(v->ids.add((Long)v.getPkValue()));
                    if(ids.size()>0){
                        setAuditElement(dynObjs, ids);
                    }
                }
                return dynObjs;
            }
        });
    }

    /**
     * Builds a map from template id to its audit element names with one query per page, then
     * writes the joined text into each row of the given collection.
     */
    private void setAuditElement(DynamicObjectCollection collection, List<Long> ids){
        // The current user's language tag picks which localized name row the join uses.
        String langTag = RequestContext.get().getLang().getLangTag();
        SqlBuilder sqlBuilder=new SqlBuilder();
        // The inner select takes every audit element entry of the page's templates with its stored
        // name (gname). The left join then adds the name for the current locale (lname), which is
        // null when no row exists for that locale.
        sqlBuilder.append("select a.fid, a.fentryid, a.gname, b.fauditelementname as lname from (select fid, fentryid, fauditelementname as gname from t_fgptas_auditeleentry where",new Object[0]);
        // Adds an IN clause over the page's ids as bound parameters, so the query covers only the
        // rows on screen.
        sqlBuilder.appendIn("fid",ids.toArray());
        sqlBuilder.append(") a left join t_fgptas_auditeleentry_l b on a.fentryid = b.fentryid and b.flocaleid = ?",new Object[]{langTag});
        Map<Long,List<String>> auditElementDesMap=new HashMap<>();
        // try-with-resources closes the DataSet even if reading a row fails. The query runs on the
        // fi route.
        try(final DataSet dataSet = DB.queryDataSet("auditElementListQueryEntry", DBRoute.of("fi"),sqlBuilder)){
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                Long fid = row.getLong("fid");
                List<String> desc = auditElementDesMap.get(fid);
                String name = row.getString("lname");
                // A localized name wins, and the stored name is the fallback. Empty results are
                // skipped, so a template whose names are all empty gets no map entry.
                name = (name == null ? row.getString("gname"): name);
                if(StringUtils.isNotEmpty(name)){
                    if(desc==null){
                        desc = new ArrayList<>();
                    }
                    desc.add(name);
                    auditElementDesMap.put(fid, desc);
                }
            }
        }
        // Rows with no entry in the map keep whatever auditelementshow value the base provider
        // loaded.
        for (DynamicObject attachTemplate : collection) {
            Long id = attachTemplate.getLong("id");
            List<String> auditElementList = auditElementDesMap.get(id);
            if(auditElementList != null && !auditElementList.isEmpty()){
                String desc = String.join(",", auditElementList);
                // Caps the text at 50 characters. For example, a joined string of 60 characters
                // becomes its first 47 characters plus "...", while a 47-character string is kept
                // unchanged.
                desc = desc.length()>47 ? desc.substring(0, 47).concat("...") : desc;
                attachTemplate.set("auditelementshow", desc);
            }
        }
    }

    /**
     * Reads ocr_system once when the columns are built. The three CVP controls are shown only when
     * the value is exactly "CVP", and the flag is cached as "true" or "false" for later events.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        String ocrSystem = ParameterConfig.getParameterValue("ocr_system");
        boolean isEnableCvp = "CVP".equals(ocrSystem);
        getView().setVisible(isEnableCvp, "sync_cvp", "listtips", "cvp_test");
        getPageCache().put("enableCvp", String.valueOf(isEnableCvp));
    }

    @Override
    public void afterBindData(EventObject e){
        // Depends on beforeCreateListColumns having filled the cache first. A missing value counts
        // as disabled, so the isneedsync column is hidden.
        String enableCvp = getPageCache().get("enableCvp");
        if (!"true".equals(enableCvp)) {
            BillList billList = this.getControl("billlistap");
            billList.getView().setVisible(false, "isneedsync");
        }
    }

    /**
     * Dispatches on the operation key. No branch changes data directly; each one opens a form or a
     * confirm box, or shows a notification.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("synccvp".equals(operateKey)) {
            // Checks the parameter again at click time instead of using the cached flag, so a
            // change made after the page opened is respected.
            String ocrSystem = ParameterConfig.getParameterValue("ocr_system");
            if(!"CVP".equals(ocrSystem)){
                this.getView().showTipNotification(ResManager.loadKDString("【智能数据洞察-基础设置-参数配置】中的ocr_system参数为CVP时，可实现对接视觉识别服务进行同步。", "AttachTemplateListPlugin_5", "fi-fgptas-formplugin", new Object[0]));
                return;
            }
            // Sync also needs a non-empty cvp_extract_way on the fgptas_audit_init record before
            // the confirm box is offered.
            DynamicObject initInfo = QueryServiceHelper.queryOne("fgptas_audit_init", "cvp_extract_way", null);
            if(initInfo == null || StringUtils.isEmpty(initInfo.getString("cvp_extract_way"))){
                this.getView().showErrorNotification(ResManager.loadKDString("请先完成【AI附件检查配置】中的视觉识别服务配置后再操作。", "AttachTemplateListPlugin_6", "fi-fgptas-formplugin", new Object[0]));
                return;
            }
            // The confirm box carries its own captions for two buttons. Only a Yes result under
            // confirmCallBack_syncCvp starts the sync in confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("操作确认", "AttachTemplateListPlugin_1", "fi-fgptas-formplugin", new Object[0]),
                    ResManager.loadKDString("【同步至视觉识别服务】会将视觉识别服务的基础资料全部更新为当前所有启用状态的附件模板。", "AttachTemplateListPlugin_2", "fi-fgptas-formplugin", new Object[0]),
                    "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("confirmCallBack_syncCvp", this),new HashMap<Integer,String>(){
                        {
                            put(2, ResManager.loadKDString("返回继续修改", "AttachTemplateListPlugin_3", "fi-fgptas-formplugin", new Object[0]));
                            put(6, ResManager.loadKDString("确认同步", "AttachTemplateListPlugin_4", "fi-fgptas-formplugin", new Object[0]));
                        }
                    }, "");
        } else if ("cvp_test".equals(operateKey)) {
            String ocrSystem = ParameterConfig.getParameterValue("ocr_system");
            if(!"CVP".equals(ocrSystem)){
                this.getView().showTipNotification(ResManager.loadKDString("【智能数据洞察-基础设置-参数配置】的ocr_system参数为CVP时，可实现对接视觉识别服务进行附件测试。", "AttachTemplateListPlugin_12", "fi-fgptas-formplugin", new Object[0]));
                return;
            }
            // Opens a modal, single-select lookup of entity objects. The chosen row comes back in
            // closedCallBack under the action id selectEntity.
            ListShowParameter lsp = new ListShowParameter();
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setBillFormId("bos_entityobject");
            lsp.setFormId("bos_treelistf7");
            lsp.setLookUp(true);
            lsp.setMultiSelect(false);
            lsp.setCloseCallBack(new CloseCallBack(this, "selectEntity"));
            this.getView().showForm(lsp);
        } else if ("cvptest_record".equals(operateKey)) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setBillFormId("cvp_cls_history");
            // Limits the history list to test records whose classification number matches the
            // pattern IDI_%. It opens in a new main tab with no close callback.
            lsp.getListFilterParameter().setFilter(new QFilter("istest","=","1").and(new QFilter("clsinfo.number","like","IDI_%")));
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(lsp);
        } else if ("donothing_delete".equals(operateKey)) {
            // This operation only checks the selection and asks for confirmation. The rows are
            // deleted in confirmCallBack under confirmCallBack_delete.
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With nothing selected, the method stops before any dialog, so the delete callback
            // never sees an empty selection from this path.
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AttachTemplateListPlugin_20", "fi-fgptas-formplugin", new Object[0]));
                return;
            }

            String ocrSystem = ParameterConfig.getParameterValue("ocr_system");
            // In CVP mode the prompt warns that a sync is needed afterwards. Both prompts use the
            // same callback id, so the deletion path that follows is identical.
            if ("CVP".equals(ocrSystem)) {
                this.getView().showConfirm(
                        ResManager.loadKDString("操作确认", "AttachTemplateListPlugin_1", "fi-fgptas-formplugin",
                                new Object[0]),
                        ResManager.loadKDString(
                                "删除后的附件模板在已配置的检查项中将不可使用，删除成功后需要操作【同步至视觉识别服务】保证数据及时更新。是否确认删除？", "AttachTemplateListPlugin_9",
                                "fi-fgptas-formplugin", new Object[0]),
                        "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("confirmCallBack_delete", this),
                        new HashMap<Integer, String>() {
                            {
                                put(2,
                                        ResManager.loadKDString("取消", "AttachTemplateListPlugin_11",
                                                "fi-fgptas-formplugin", new Object[0]));
                                put(6, ResManager.loadKDString("确认删除",
                                        "AttachTemplateListPlugin_10", "fi-fgptas-formplugin", new Object[0]));
                            }
                        }, "");
            }

            else {
                // The selected row count fills %1$s; for example, 3 selected rows gives a prompt
                // that mentions 3 records.
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("删除选中的%1$s张单据后将无法恢复，是否确认删除？",
                                "AttachTemplateListPlugin_21", "fi-fgptas-formplugin", new Object[0]), selectedRows.size()),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmCallBack_delete", this));
            }

        }
    }

    /**
     * Handles the entity lookup opened by cvp_test. After checks on the classification, it logs
     * the test and opens the classifier test form.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Null return data, as when the lookup is closed without a choice, ends the handling
        // before the action id is compared.
        if(returnData == null){
            return;
        }
        if (actionId.equals("selectEntity")) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)returnData;
            // The lookup is single-select, so only the first row is read. Its primary key is used
            // as the entity number string.
            String entityNumber = (String) listSelectedRowCollection.get(0).getPrimaryKeyValue();
            // An empty result means no attachment template is linked to this entity, and the user
            // is told so.
            String cvpDocClassifyNumber = CvpDocClassifyHelper.getCvpDocClassifyByEntityNumber(entityNumber);
            if(StringUtils.isEmpty(cvpDocClassifyNumber)){
                this.getView().showTipNotification(ResManager.loadKDString("该单据类型未被关联到任何附件模板，无法进行AI附件审核，请先在业务发生时会使用到的附件模板中关联该单据类型后，再进行测试。", "AttachTemplateListPlugin_13", "fi-fgptas-formplugin", new Object[0]));
                return;
            }
            // Loads only id and status of the classification with that number. A null result means
            // it has not been synced.
            DynamicObject cvpClsInfo = BusinessDataServiceHelper.loadSingle("cvp_cls_info", "id,status", new QFilter[]{new QFilter("number", "=", cvpDocClassifyNumber)});
            if(cvpClsInfo == null){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("视觉识别服务中不存在编号为%1$s的文档分类，请检查附件模板是否同步至视觉识别服务。", "AttachTemplateListPlugin_14", "fi-fgptas-formplugin", new Object[0]),cvpDocClassifyNumber));
                return;
            }
            String status = cvpClsInfo.getString("status");
            // Status "D" blocks the test; any other status is let through.
            if("D".equals(status)){
                this.getView().showTipNotification(ResManager.loadKDString("视觉识别服务该文档分类已禁用，不能进行测试。", "AttachTemplateListPlugin_15", "fi-fgptas-formplugin", new Object[0]));
                return;
            }
            // The operation log entry is written before the test form opens, so it is recorded
            // even if the form is then cancelled.
            addLog4ClassifyTest(cvpDocClassifyNumber);
            IFormView view = this.getView();
            long billId = cvpClsInfo.getLong("id");
            FormShowParameter fsp = new FormShowParameter();
            // The test form opens as a fixed 1380 by 780 pixel modal. It receives the
            // classification id and a test flag as custom parameters.
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("1380px");
            styleCss.setHeight("780px");
            fsp.setFormId("cvp_classifier");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.getOpenStyle().setInlineStyleCss(styleCss);
            fsp.setCustomParam("bill_classifier_id", String.valueOf(billId));
            fsp.setCustomParam("operate_key", "operate_test");
            fsp.setCustomParam("isTest","true");
            view.showForm(fsp);
        }
    }

    /**
     * Writes a business operation log entry under app fgptas and object fgptas_attachtemplate with
     * operation cvp_test. The description is filled with the classification number through %1$s.
     */
    private static void addLog4ClassifyTest(String cvpDocClassifyNumber) {
        log.info("开始记录日志");

        MultiLangEnumBridge opName = new MultiLangEnumBridge("文档分类测试", "AttachTemplateListPlugin_16", "fi-fgptas-formplugin");
        MultiLangEnumBridge opDes = new MultiLangEnumBridge("文档分类编码%1$s发起测试", "AttachTemplateListPlugin_17", "fi-fgptas-formplugin");
        OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
        opLogAppInfo.setBizAppID("fgptas");
        opLogAppInfo.setBizObjID("fgptas_attachtemplate");
        opLogAppInfo.setOpName("cvp_test", opName);
        opLogAppInfo.setOpDesc(opDes, new String[]{cvpDocClassifyNumber});
        LogServiceHelper.addLog(opLogAppInfo);
        log.info("记录日志结束");
    }

    /**
     * Completes the actions confirmed in afterDoOperation. Any result other than Yes leaves data
     * untouched.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("confirmCallBack_syncCvp".equals(evt.getCallBackId())) {
            if (MessageBoxResult.Yes == evt.getResult()) {
                // The sync result map is read under the keys success, errorMsg and detail. The
                // success value is unboxed directly, so the helper must always put a Boolean
                // there.
                Map<String,Object> syncResult = CvpSyncHelper.syncCvp(false, null);
                boolean success = (boolean)syncResult.get("success");
                if (success) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "AttachTemplateListPlugin_18", "fi-fgptas-formplugin", new Object[0]));
                } else {
                    String errorMsg = (String)syncResult.get("errorMsg");
                    // A general error message takes priority. Otherwise each entry of the detail
                    // map becomes one "key：value" line in the operation result form, and the
                    // number of entries in the map fills the title count.
                    if(StringUtils.isNotEmpty(errorMsg)){
                        this.getView().showErrorNotification(errorMsg);
                    }else{
                        Map<String,String> detailMap = (Map<String,String>)syncResult.get("detail");
                        List<String> results = new ArrayList<>(detailMap.size());
                        for(Map.Entry<String,String> entry:detailMap.entrySet()){
                            results.add(String.format("%s：%s", entry.getKey(), entry.getValue()));
                        }
                        FormShowParameter parameters = new FormShowParameter();
                        parameters.getOpenStyle().setShowType(ShowType.Modal);
                        parameters.setFormId("bos_operationresult");
                        parameters.setShowTitle(false);
                        parameters.setCustomParam("title",String.format(ResManager.loadKDString("同步失败%1$s条。", "AttachTemplateListPlugin_19", "fi-fgptas-formplugin", new Object[0])
                                ,detailMap.size()));
                        parameters.setCustomParam("errorMsg", results);
                        this.getView().showForm(parameters);
                    }
                }
                // The view refreshes after both success and failure.
                this.getView().updateView();
            }
        } else if ("confirmCallBack_delete".equals(evt.getCallBackId())){
            if(MessageBoxResult.Yes == evt.getResult()){
                // The selection is read again at confirm time, so rows changed between the click
                // and the answer are taken as they are now.
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // A set removes duplicate primary keys before the delete operation runs.
                Set<Object> pkIdSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                if(!pkIdSet.isEmpty()){
                    // Runs the entity's own delete operation, so its validation rules apply and
                    // can reject single rows.
                    OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "fgptas_attachtemplate", pkIdSet.toArray());
                    if(operationResult.isSuccess()){
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AttachTemplateListPlugin_23", "fi-fgptas-formplugin", new Object[0]));
                    }else{
                        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                        if(allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty()){
                            // One error is shown as a notification. Several errors open the
                            // operation result form with one line per message.
                            if(allErrorOrValidateInfo.size() == 1){
                                this.getView().showErrorNotification(allErrorOrValidateInfo.get(0).getMessage());
                            }else{
                                // Counts rows, not error entries: a row may carry several errors.
                                // For example, 5 selected rows of which 3 are deleted give a title
                                // of 3 succeeded and 2 failed. A failure that carries no error
                                // entries shows no message.
                                int failedCount = pkIdSet.size() - operationResult.getSuccessPkIds().size();
                                int successCount = pkIdSet.size() - failedCount;
                                List<String> errorMsg = new ArrayList<>(failedCount);
                                for(IOperateInfo operateInfo : allErrorOrValidateInfo){
                                    errorMsg.add(operateInfo.getMessage());
                                }
                                FormShowParameter parameters = new FormShowParameter();
                                parameters.getOpenStyle().setShowType(ShowType.Modal);
                                parameters.setFormId("bos_operationresult");
                                parameters.setShowTitle(false);
                                parameters.setCustomParam("title", ResManager.loadKDString("成功数量：%1$s，失败数量：%2$s", "AttachTemplateListPlugin_22", "fi-fgptas-formplugin", new Object[]{successCount, failedCount}));
                                parameters.setCustomParam("errorMsg", errorMsg);
                                this.getView().showForm(parameters);
                            }
                        }
                    }
                    // Runs whatever the outcome, so deleted rows disappear and no selection is
                    // kept.
                    refreshBillListAp(true);
                }
            }
        }
    }

    /**
     * Reloads the list data through the list view. Passing true also clears the grid selection so
     * that no stale row ids stay selected.
     */
    private void refreshBillListAp(boolean isClearSelRows) {
        ((IListView)this.getView()).refresh();
        if(isClearSelRows) {
            BillList list = this.getControl("billlistap");
            list.clearSelection();
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        // Runs the upgrade every time the list opens. Any exception is only logged, so a failed
        // upgrade never stops the form from opening.
        super.preOpenForm(evt);
        // 将旧版的检查要素分组名称保存到数据库中
        try{
            this.upgradeAuditElementGroupName();
        }catch(Exception e){
            log.error("upgradeAuditElementGroupName: " + e.getMessage(), e);
        }
    }

    /**
     * 将旧版的检查要素分组名称保存到数据库中
     */
    private void upgradeAuditElementGroupName() {
        // Finds templates that have entries with an empty or null group name and templates that
        // have entries with a non-zero group id. These can be different entries, which is why each
        // entry is checked again below.
        QFilter emptyNameFilter = new QFilter("entryentity.auditelementgroupname", "=", "").or(
                new QFilter("entryentity.auditelementgroupname", "is null", null));
        QFilter groupIdNotNull = new QFilter("entryentity.auditelementgroupid", "!=", 0L);
        DynamicObjectCollection idCollection = QueryServiceHelper.query("fgptas_attachtemplate", "id",
                new QFilter[]{emptyNameFilter, groupIdNotNull}, null);
        if(idCollection.isEmpty()){
            return;
        }
        // A set keeps each template id once, even when several of its entries match.
        Set<Long> templateIds = idCollection.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        // 根据模板ID加载无组名称的模板
        DynamicObject[] templates = BusinessDataServiceHelper.load("fgptas_attachtemplate", "id,entryentity.auditelementgroupid,entryentity.auditelementgroupname",new QFilter[]{
                new QFilter("id", "in", templateIds)
        });
        // Returns early when none of the found ids can be loaded.
        if(templates == null || templates.length == 0){
            return;
        }
        // 批量查出所有组id对应的名称
        Set<Long> groupIds = new HashSet<>(8);
        for(DynamicObject template : templates){
            DynamicObjectCollection entries = template.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entries){
                long groupId = entry.getLong("auditelementgroupid");
                String groupName = entry.getString("auditelementgroupname");
                // Repeats the query condition per entry, so only entries that really lack a name
                // and have a group contribute a group id.
                if (groupId != 0 && StringUtils.isEmpty(groupName)) {
                    groupIds.add(groupId);
                }
            }
        }
        if(groupIds.isEmpty()){
            return;
        }
        // Loads all needed groups in one call instead of one load per entry.
        DynamicObject[] groupArray = BusinessDataServiceHelper.load("fgptas_auditelement_group", "id,name", new QFilter[]{
                new QFilter("id", "in", groupIds)
        });
        // Names are kept as Object and written back exactly as read from the group record.
        Map<Long, Object> groupIdToNameMap = new HashMap<>(8);
        for(DynamicObject group : groupArray){
            groupIdToNameMap.put(group.getLong("id"), group.get("name"));
        }
        // 填充名称并保存
        List<DynamicObject> toSave = new ArrayList<>(8);
        for(DynamicObject template : templates){
            boolean modified = false;
            DynamicObjectCollection entries = template.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entries){
                long groupId = entry.getLong("auditelementgroupid");
                String groupName = entry.getString("auditelementgroupname");
                if (groupId != 0 && StringUtils.isEmpty(groupName)) {
                    // An entry whose group no longer exists stays unnamed, so it is picked up
                    // again the next time the list opens.
                    Object name = groupIdToNameMap.get(groupId);
                    if (name != null) {
                        entry.set("auditelementgroupname", name);
                        modified = true;
                    }
                }
            }
            // Only templates with at least one filled entry are saved, which keeps the save as
            // small as possible.
            if (modified) {
                toSave.add(template);
            }
        }

        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        // Logs how many templates were loaded and how many were saved, which shows when some
        // groups could not be resolved.
        log.info("upgradeAuditElementGroupName: templates = {} , toSave = {} ", templates.length, toSave.size());
    }

}
