// Stand-in for the platform: a child form closed (action id and the data it returned).
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object view, String actionId, Object returnData) {
        super(view);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
