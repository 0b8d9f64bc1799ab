// Stand-in for the platform: an operation with no platform work of its own.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey) {
        super(operateKey);
    }
}
