// Stand-in for the platform: the client channel of a view (records client actions and control method calls).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    /** One sent action or control method call. */
    public static class Action {
        public final String name;
        public final String controlKey;
        public final List<Object> args;

        Action(String name, String controlKey, List<Object> args) {
            this.name = name;
            this.controlKey = controlKey;
            this.args = args;
        }

        @Override
        public String toString() {
            return (controlKey == null ? "" : controlKey + ".") + name + args;
        }
    }

    private final List<Action> actions = new ArrayList<>();
    private final List<Action> controlMethods = new ArrayList<>();

    @Override
    public void addAction(String action, Object param) {
        actions.add(new Action(action, null, Arrays.asList(param)));
    }

    public void invokeControlMethod(String key, String method, Object... args) {
        controlMethods.add(new Action(method, key, Arrays.asList(args)));
    }

    /** Client actions (addAction), in order. */
    public List<Action> getActions() {
        return actions;
    }

    /** Control method calls (invokeControlMethod), in order. */
    public List<Action> getControlMethods() {
        return controlMethods;
    }
}
