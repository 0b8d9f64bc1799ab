// Stand-in for the platform: a common filter column a plugin adds.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CommonFilterColumn extends FilterColumn {
    private boolean multi;
    private LocaleString caption;
    private boolean entityField = true;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setEntityField(boolean entityField) {
        this.entityField = entityField;
    }

    public boolean isEntityField() {
        return entityField;
    }
}
