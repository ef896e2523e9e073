/*
 * Stand-in of the host platform's form data model, written from what this project calls. It holds the
 * form's data entity and a current row per entry; setValue fires propertyChanged when the value changes,
 * except between beginInit and endInit.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;

    private final Consumer<PropertyChangedArgs> listener;

    private final Map<String, Integer> currentRows = new HashMap<>();

    private DynamicObject dataEntity;

    private int initDepth;

    public AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** A field's value; "<field>_id" reads the primary key of a basedata field, an entry field reads the current row. */
    @Override
    public Object getValue(String key) {
        DynamicProperty property = type.findProperty(key);
        if (property == null && key.endsWith("_id")) {
            DynamicObject basedata = (DynamicObject) getValue(key.substring(0, key.length() - 3));
            return basedata == null ? null : basedata.getPkValue();
        }
        if (property != null && property.getEntry() != null) {
            int row = getEntryCurrentRowIndex(property.getEntry());
            return row < 0 ? null : getValue(key, row);
        }
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return getEntryEntity(type.findProperty(key).getEntry()).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty property = type.findProperty(key);
        setValue(key, value, property.getEntry() == null ? 0 : getEntryCurrentRowIndex(property.getEntry()));
    }

    /** A basedata field also takes a primary key, loaded from the store. */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty property = type.findProperty(key);
        DynamicObject target = property.getEntry() == null ? dataEntity : getEntryEntity(property.getEntry()).get(row);
        if ("basedata".equals(property.getKind()) && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, property.getRefEntity());
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (initDepth == 0 && !DynamicObject.isSame(old, now)) {
            listener.accept(new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(row, now)}));
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public boolean getDataChanged() {
        return !dataEntity.getDataEntityState().GetDirtyProperties().isEmpty();
    }

    public void batchCreateNewEntryRow(String entry, TableValueSetter values) {
        for (Map<String, Object> row : values.getRows()) {
            DynamicObject newRow = getEntryEntity(entry).addNew();
            row.forEach(newRow::set);
        }
    }

    /** Appends an empty row and makes it the current row. */
    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        int row = getEntryRowCount(entry) - 1;
        setEntryCurrentRowIndex(entry, row);
        return row;
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    /** The current row; the first row when none was chosen, -1 for an empty entry. */
    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        int size = getEntryRowCount(entry);
        return row != null && row < size ? row : size > 0 ? 0 : -1;
    }
}
