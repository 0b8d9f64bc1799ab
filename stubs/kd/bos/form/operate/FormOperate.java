// Stand-in for the platform: an operation run on a form (its operation key).
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + operateKey + ")";
    }
}
