// Stand-in for the platform: the multilingual value of a text field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
