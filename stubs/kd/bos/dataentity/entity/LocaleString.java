// Stand-in for the platform: a multilingual text, here holding one value.
package kd.bos.dataentity.entity;

public class LocaleString {
    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.localeValue = value;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String value) {
        this.localeValue = value;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
