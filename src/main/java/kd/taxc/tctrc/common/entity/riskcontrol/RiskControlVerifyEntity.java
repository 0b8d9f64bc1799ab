package kd.taxc.tctrc.common.entity.riskcontrol;

/**
 * One clash found when a risk control is checked against the other enabled controls: the
 * clashing control and what the two share (org names, tax type names, declaration type names and
 * the draft purpose).
 */
public class RiskControlVerifyEntity {

    private Long controlId;
    private String controlName;
    private String orgNames;
    private String taxTypeNames;
    private String sbbTypeNames;
    private String draftPurpose;

    public RiskControlVerifyEntity() {
    }

    public Long getControlId() {
        return controlId;
    }

    public void setControlId(Long controlId) {
        this.controlId = controlId;
    }

    public String getControlName() {
        return controlName;
    }

    public void setControlName(String controlName) {
        this.controlName = controlName;
    }

    public String getOrgNames() {
        return orgNames;
    }

    public void setOrgNames(String orgNames) {
        this.orgNames = orgNames;
    }

    public String getTaxTypeNames() {
        return taxTypeNames;
    }

    public void setTaxTypeNames(String taxTypeNames) {
        this.taxTypeNames = taxTypeNames;
    }

    public String getSbbTypeNames() {
        return sbbTypeNames;
    }

    public void setSbbTypeNames(String sbbTypeNames) {
        this.sbbTypeNames = sbbTypeNames;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public void setDraftPurpose(String draftPurpose) {
        this.draftPurpose = draftPurpose;
    }
}
