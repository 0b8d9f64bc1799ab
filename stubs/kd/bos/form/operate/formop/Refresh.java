// Stand-in for the platform: the refresh operation.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Refresh extends FormOperate {
    public Refresh(String operateKey) {
        super(operateKey);
    }
}
