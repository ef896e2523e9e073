/* Stand-in of the host platform's Save operation, written from what this project calls. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {

    public Save() {
        super("save");
    }
}
