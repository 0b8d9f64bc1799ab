// Stand-in for the platform: base of tree list plugins.
package kd.bos.list.plugin;

public class AbstractTreeListPlugin extends AbstractListPlugin {
}
