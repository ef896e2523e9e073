/*
 * Edits a bill that either points to an external service or stores a filter condition written
 * against a chosen source bill type. The filter type field decides which panels are visible. For
 * the rule type, the filter grid control is bound to the filter columns of the selected bill's
 * entity. On save, the grid's condition is serialized to JSON in a text field. After data binding,
 * that JSON is deserialized back into the grid. Changing the source bill type, or switching to the
 * rule type, rebinds the grid's columns and clears any condition already entered.
 */
package kd.fi.fgptas.formplugin.attachfilter;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class AttachFilterBillPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(AttachFilterBillPlugin.class);

	/**
	 * Reference field; the entity number used for the grid comes from the referenced object's
	 * "number" property.
	 */
	private static final String FIELD_SRC_BILL_TYPE = "srcbilltype";

	private static final String FIELD_FILTER_TYPE = "filtertype";

	/**
	 * Holds the FilterCondition as JSON. It is written only in saveFilterCondToField and read only
	 * in restoreFilterGrid.
	 */
	private static final String FIELD_FILTER_JSON_TAG = "filterjson_tag";

	private static final String CTRL_FILTER_GRID = "filtergridap";

	private static final String PANEL_EXT_SVC = "flexpanelap4";

	private static final String PANEL_FILTER_ROW1 = "flexpanelap6";

	private static final String PANEL_FILTER_ROW2 = "flexpanelap7";

	private static final String FILTER_TYPE_EXT = "1";

	private static final String FILTER_TYPE_RULE = "2";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Panels are toggled first, then the saved condition is loaded into the grid. The load
		// only happens when a condition JSON and a source bill type with a number are both
		// present.
		refreshPanelVisible();
		restoreFilterGrid();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if (FIELD_FILTER_TYPE.equals(key)) {
			refreshPanelVisible();
			// Only the first change entry is read. A null new value is treated as "" and so does
			// not trigger a rebind.
			ChangeData changeData = e.getChangeSet()[0];
			Object newVal = changeData.getNewValue();
			if (FILTER_TYPE_RULE.equals(newVal == null ? "" : newVal.toString())) {
				// Switching to the rule type gives the grid the current bill type's columns and an
				// empty condition. Switching away leaves the grid untouched, because saving will
				// clear the stored JSON anyway.
				rebindAndResetFilterGrid();
			}
		} else if (FIELD_SRC_BILL_TYPE.equals(key)) {
			// A new source bill type means new filter columns, so any previously entered condition
			// is dropped.
			rebindAndResetFilterGrid();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		if ("save".equals(formOperate.getOperateKey())) {
			// Runs before the save executes, so the JSON computed here is written together with
			// the rest of the bill.
			saveFilterCondToField();
		}
	}

	private void refreshPanelVisible() {
		Object val = getModel().getValue(FIELD_FILTER_TYPE);
		String filterType = val == null ? "" : val.toString();
		// Example: filter type "1" shows the external service panel and hides both filter rows.
		// "2", null or any other value does the opposite.
		boolean isExt = FILTER_TYPE_EXT.equals(filterType);
		getView().setVisible(isExt, new String[] { PANEL_EXT_SVC });
		getView().setVisible(!isExt, new String[] { PANEL_FILTER_ROW1, PANEL_FILTER_ROW2 });
	}

	private void restoreFilterGrid() {
		String conditionJson = (String) getModel().getValue(FIELD_FILTER_JSON_TAG);
		if (StringUtils.isBlank(conditionJson)) {
			return;
		}
		DynamicObject entityObject = (DynamicObject) getModel().getValue(FIELD_SRC_BILL_TYPE);
		if (entityObject == null) {
			return;
		}
		String entityNumber = entityObject.getString("number");
		if (StringUtils.isBlank(entityNumber)) {
			return;
		}
		try {
			// A parse or metadata failure lands in the catch block, which only logs it. The grid
			// then keeps its default state.
			FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
			if (filterCondition == null) {
				return;
			}
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
			List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
			FilterGrid filterGrid = getControl(CTRL_FILTER_GRID);
			// The entity and its filter columns are set on the grid before the saved condition is
			// applied with SetValue.
			filterGrid.setEntityNumber(entityNumber);
			filterGrid.setFilterColumns(filterColumns);
			filterGrid.SetValue(filterCondition);
			getView().updateView(CTRL_FILTER_GRID);
		} catch (Exception ex) {
			log.error("AttachFilterBillPlugin: 恢复通用过滤条件失败", ex);
		}
	}

	private void rebindAndResetFilterGrid() {
		DynamicObject entityObject = (DynamicObject) getModel().getValue(FIELD_SRC_BILL_TYPE);
		if (entityObject == null) {
			// Without a bill type, the old columns stay on the grid and only the condition is
			// cleared.
			resetFilterGrid();
			return;
		}
		String entityNumber = entityObject.getString("number");
		if (StringUtils.isBlank(entityNumber)) {
			resetFilterGrid();
			return;
		}
		try {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
			List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
			FilterGrid filterGrid = getControl(CTRL_FILTER_GRID);
			filterGrid.setEntityNumber(entityNumber);
			filterGrid.setFilterColumns(filterColumns);
			getView().updateView(CTRL_FILTER_GRID);
			// The reset comes after the grid is rebound and refreshed, so the grid shows the new
			// entity's columns with an empty condition.
			resetFilterGrid();
		} catch (Exception ex) {
			log.error("AttachFilterBillPlugin: 绑定通用过滤控件失败，entityNumber={}", entityNumber, ex);
		}
	}

	private void resetFilterGrid() {
		try {
			FilterGrid filterGrid = getControl(CTRL_FILTER_GRID);
			// An empty FilterCondition is used to clear the grid. A failure to find or set the
			// control is only logged.
			filterGrid.SetValue(new FilterCondition());
		} catch (Exception ex) {
			log.error("AttachFilterBillPlugin: 重置通用过滤控件失败", ex);
		}
	}

	private void saveFilterCondToField() {
		Object val = getModel().getValue(FIELD_FILTER_TYPE);
		String filterType = val == null ? "" : val.toString();
		// For any type other than "2", the stored JSON is set to null, so a condition entered
		// earlier is not kept once the bill uses the external service type.
		if (!FILTER_TYPE_RULE.equals(filterType)) {
			getModel().setValue(FIELD_FILTER_JSON_TAG, null);
			return;
		}
		try {
			FilterGrid filterGrid = getControl(CTRL_FILTER_GRID);
			// The condition is read from the grid control's state, not from the model, because the
			// grid's value only lives in the control until it is copied here.
			FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
			if (filterCondition == null) {
				getModel().setValue(FIELD_FILTER_JSON_TAG, null);
				return;
			}
			String conditionJson = SerializationUtils.toJsonString(filterCondition);
			getModel().setValue(FIELD_FILTER_JSON_TAG, conditionJson);
		} catch (Exception ex) {
			// The exception is only logged and the save is not cancelled, so the JSON field keeps
			// whatever value it had before.
			log.error("AttachFilterBillPlugin: 保存通用过滤条件失败", ex);
		}
	}

}
