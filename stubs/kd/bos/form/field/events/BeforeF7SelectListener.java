// Stand-in for the platform: hears a base-data field about to show its choices.
package kd.bos.form.field.events;

@FunctionalInterface
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
