// Stand-in for the platform: a selected row of a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private String name;
    private String number;
    private long mainOrgId;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    @Override
    public String toString() {
        return "row(" + primaryKeyValue + ")";
    }
}
