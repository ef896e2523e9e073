/* Stand-in of the host platform's BizDataEventArgs, written from what this project calls. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class BizDataEventArgs {

    private DynamicObject dataEntity;

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}
