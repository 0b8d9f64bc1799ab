// Stand-in for the platform: a tree control (node click listeners).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }
}
