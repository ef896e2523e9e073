/* Stand-in of the host platform's IDataModel, written from what this project calls. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void beginInit();

    void endInit();

    void deleteEntryData(String entry);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    DynamicObject getDataEntity();

    boolean getDataChanged();
}
