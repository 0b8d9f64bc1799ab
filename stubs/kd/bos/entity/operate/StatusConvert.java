// Stand-in for the platform: the enable/disable operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {
    public StatusConvert(String operateKey) {
        super(operateKey);
    }
}
