/* Stand-in of the host platform's OpLogAppInfo, written from what this project calls: one operation log record. */
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {

    private String bizAppID;

    private String bizObjID;

    private String opName;

    private String opDescription;

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opKey, MultiLangEnumBridge name) {
        this.opName = name.loadKDString();
    }

    public String getOpDescription() {
        return opDescription;
    }

    /** The description's text, formatted with the arguments. */
    public void setOpDesc(MultiLangEnumBridge description, String[] args) {
        this.opDescription = String.format(description.loadKDString(), (Object[]) args);
    }
}
