/* Stand-in of the host platform's OperateOption, written from what this project calls. */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }

    /** The stand-in's operations show no messages of their own, so no option changes them. */
    public void setVariableValue(String name, String value) {
    }
}
