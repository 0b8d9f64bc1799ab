// Stand-in for the platform: a label control (records its text).
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
