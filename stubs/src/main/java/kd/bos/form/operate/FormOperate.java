/* Stand-in of the host platform's FormOperate, written from what this project calls. */
package kd.bos.form.operate;

public class FormOperate {

    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
