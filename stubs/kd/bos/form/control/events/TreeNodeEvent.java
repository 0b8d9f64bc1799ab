// Stand-in for the platform: a tree node clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private final Object nodeId;

    public TreeNodeEvent(Object tree, Object nodeId) {
        super(tree);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
