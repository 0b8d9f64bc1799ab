// Stand-in for the platform: the channel for client actions.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
}
