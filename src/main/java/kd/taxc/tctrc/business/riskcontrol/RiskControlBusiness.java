package kd.taxc.tctrc.business.riskcontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.tctrc.common.entity.riskcontrol.RiskControlVerifyEntity;

/**
 * Risk controls (tctrc_risk_control) and their clash rule: two controls clash when they cover the
 * same tax org (either one covers all orgs, or their orgs meet), share a tax type and share a
 * declaration type; for a version-3 (MODEL3) declaration type the draft purposes must be the same
 * too. Only one of clashing controls may be enabled.
 */
public class RiskControlBusiness {
    private static final String ENTITY_RISK_CONTROL = "tctrc_risk_control";
    private static final String ENABLE = "1";
    private static final String DISABLE = "0";

    /**
     * The loaded controls with these ids; only the enabled ones when onlyEnable is true.
     */
    public static DynamicObject[] getDataByIds(List<Long> ids, boolean onlyEnable, String fields) {
        QFilter filter = new QFilter("id", "in", ids);
        if (onlyEnable) {
            filter.and(new QFilter("enable", "=", ENABLE));
        }
        return load(fields, filter);
    }

    /**
     * The disabled controls among these ids, loaded.
     */
    public static Collection<DynamicObject> getDisableDataByIds(List<Long> ids, String fields) {
        QFilter filter = new QFilter("id", "in", ids).and(new QFilter("enable", "=", DISABLE));
        return Arrays.asList(load(fields, filter));
    }

    /**
     * The enabled controls, other than the given ones, that share a tax type and a declaration
     * type with any of them, loaded. getRiskControlVerifyResult decides which of them clash.
     */
    public static Collection<DynamicObject> getEnableDataByDataOrgTaxTypeSbbType(List<DynamicObject> riskControls, String fields) {
        Set<Long> ids = riskControls.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
        List<Long> taxTypeIds = riskControls.stream().flatMap(p -> p.getDynamicObjectCollection("taxtype").stream())
                .map(p -> p.getLong("fbasedataid.id")).distinct().collect(Collectors.toList());
        List<Long> sbbTypeIds = riskControls.stream().flatMap(p -> p.getDynamicObjectCollection("sbbtype").stream())
                .map(p -> p.getLong("fbasedataid.id")).distinct().collect(Collectors.toList());
        if (taxTypeIds.isEmpty() || sbbTypeIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("enable", "=", ENABLE)
                .and(new QFilter("taxtype.fbasedataid", "in", taxTypeIds))
                .and(new QFilter("sbbtype.fbasedataid", "in", sbbTypeIds));
        return Arrays.stream(load(fields, filter)).filter(p -> !ids.contains(p.getLong("id"))).collect(Collectors.toList());
    }

    /**
     * The enabled controls other than excludeId (0 for a new one) that cover the same tax org and
     * share a declaration type, and a tax type when taxTypeIds is given, loaded.
     * getRiskControlVerifyResult decides which of them clash.
     */
    public static DynamicObjectCollection getEnableDataByOrgTaxTypeSbbType(long excludeId, boolean isAllOrg, List<Long> orgIds,
                                                                           List<Long> taxTypeIds, List<String> sbbTypeIds, String fields) {
        DynamicObjectCollection riskControls = new DynamicObjectCollection();
        if (sbbTypeIds == null || sbbTypeIds.isEmpty() || (taxTypeIds != null && taxTypeIds.isEmpty())) {
            return riskControls;
        }
        QFilter filter = new QFilter("enable", "=", ENABLE)
                .and(new QFilter("id", "!=", excludeId))
                .and(new QFilter("sbbtype.fbasedataid", "in", sbbTypeIds));
        if (taxTypeIds != null) {
            filter.and(new QFilter("taxtype.fbasedataid", "in", taxTypeIds));
        }
        for (DynamicObject riskControl : load(fields, filter)) {
            if (isSameOrg(isAllOrg, orgIds, riskControl)) {
                riskControls.add(riskControl);
            }
        }
        return riskControls;
    }

    /**
     * One entity for each of the other controls that clashes with the control described by the
     * other arguments; never null. sbbTypeIdNumberMap maps the control's declaration type ids to
     * their numbers, sbbTypeNumberVersionMap those numbers to their model versions.
     */
    public static List<RiskControlVerifyEntity> getRiskControlVerifyResult(List<Long> orgIds, boolean isAllOrg,
                                                                           Map<String, String> sbbTypeIdNumberMap,
                                                                           Map<String, ModelVersionEnum> sbbTypeNumberVersionMap,
                                                                           List<Long> taxTypeIds, String draftPurpose,
                                                                           Collection<DynamicObject> otherControls) {
        List<RiskControlVerifyEntity> results = new ArrayList<>(0);
        if (otherControls == null) {
            return results;
        }
        for (DynamicObject other : otherControls) {
            if (!isSameOrg(isAllOrg, orgIds, other)) {
                continue;
            }
            List<String> taxTypeNames = other.getDynamicObjectCollection("taxtype").stream()
                    .filter(p -> taxTypeIds != null && taxTypeIds.contains(p.getLong("fbasedataid.id")))
                    .map(p -> p.getString("fbasedataid.name")).collect(Collectors.toList());
            if (taxTypeNames.isEmpty()) {
                continue;
            }
            boolean samePurpose = normalize(draftPurpose).equals(normalize(other.getString("draftpurpose")));
            List<String> sbbTypeNames = other.getDynamicObjectCollection("sbbtype").stream()
                    .filter(p -> sbbTypeIdNumberMap != null && sbbTypeIdNumberMap.containsKey(String.valueOf(p.getLong("fbasedataid.id"))))
                    .filter(p -> samePurpose || !isModel3(sbbTypeIdNumberMap.get(String.valueOf(p.getLong("fbasedataid.id"))), sbbTypeNumberVersionMap))
                    .map(p -> p.getString("fbasedataid.name")).collect(Collectors.toList());
            if (sbbTypeNames.isEmpty()) {
                continue;
            }
            RiskControlVerifyEntity entity = new RiskControlVerifyEntity();
            entity.setControlId(other.getLong("id"));
            entity.setControlName(other.getString("name"));
            entity.setOrgNames(getSameOrgNames(isAllOrg, orgIds, other));
            entity.setTaxTypeNames(String.join("、", taxTypeNames));
            entity.setSbbTypeNames(String.join("、", sbbTypeNames));
            entity.setDraftPurpose(other.getString("draftpurpose"));
            results.add(entity);
        }
        return results;
    }

    /**
     * One message naming each clashing control once, with the tax types and declaration types it
     * shares; an empty string when there is no clash.
     */
    public static String buildRiskControlVerifyEntityMsg(List<RiskControlVerifyEntity> verifyEntities) {
        if (verifyEntities == null || verifyEntities.isEmpty()) {
            return "";
        }
        Map<Long, String> controlTexts = new LinkedHashMap<>();
        for (RiskControlVerifyEntity entity : verifyEntities) {
            controlTexts.putIfAbsent(entity.getControlId(), String.format(ResManager.loadKDString("“%s”（税务组织：%s；税种：%s；申报表类型：%s）",
                    "RiskControlBusiness_1", "taxc-tctrc-business"),
                    entity.getControlName(), entity.getOrgNames(), entity.getTaxTypeNames(), entity.getSbbTypeNames()));
        }
        return String.format(ResManager.loadKDString("税务组织、税种和申报表类型相同时，控制方案不允许同时启用多条。与以下已启用的风险强控冲突：%s",
                "RiskControlBusiness_0", "taxc-tctrc-business"), String.join("，", controlTexts.values()));
    }

    private static DynamicObject[] load(String fields, QFilter filter) {
        DynamicObject[] riskControls = BusinessDataServiceHelper.load(ENTITY_RISK_CONTROL, fields, new QFilter[]{filter});
        return riskControls == null ? new DynamicObject[0] : riskControls;
    }

    /**
     * Same tax org: either side covers all orgs, or they have an org in common.
     */
    private static boolean isSameOrg(boolean isAllOrg, List<Long> orgIds, DynamicObject other) {
        if (isAllOrg || other.getBoolean("isallorg")) {
            return true;
        }
        return other.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(p -> p.getLong("org.id") != 0L && orgIds != null && orgIds.contains(p.getLong("org.id")));
    }

    /**
     * The other control's orgs that meet this control's, as names; "all orgs" when it covers all.
     */
    private static String getSameOrgNames(boolean isAllOrg, List<Long> orgIds, DynamicObject other) {
        if (other.getBoolean("isallorg")) {
            return ResManager.loadKDString("全部组织", "RiskControlBusiness_2", "taxc-tctrc-business");
        }
        return other.getDynamicObjectCollection("entryentity").stream()
                .filter(p -> p.getLong("org.id") != 0L && (isAllOrg || (orgIds != null && orgIds.contains(p.getLong("org.id")))))
                .map(p -> p.getString("org.name")).distinct().collect(Collectors.joining("、"));
    }

    private static boolean isModel3(String sbbTypeNumber, Map<String, ModelVersionEnum> sbbTypeNumberVersionMap) {
        return sbbTypeNumberVersionMap != null && sbbTypeNumberVersionMap.get(sbbTypeNumber) == ModelVersionEnum.MODEL3;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
