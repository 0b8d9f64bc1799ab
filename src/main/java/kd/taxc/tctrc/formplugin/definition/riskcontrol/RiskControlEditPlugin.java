/*
 * Backs the edit form of a risk control definition. When a new record is created, it pre-fills the
 * tax type from the tree node id that the parent list cached. After binding, it limits the filter
 * grid to run-result fields and restores the saved filter JSON. The org and tax type lookups get
 * extra query filters. On save, beforeDoOperation first writes the grid condition into
 * filterjson_tag and derives isallorg, and only then calls checkBeforeSaveOperation, which reads
 * both values back from the model, so that order must be kept.
 */
package kd.taxc.tctrc.formplugin.definition.riskcontrol;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.tctrc.business.bd.BdTaxcategoryBusiness;
import kd.taxc.tctrc.business.org.TctrcTaxorgCommonBusiness;
import kd.taxc.tctrc.business.riskcontrol.RiskControlBusiness;
import kd.taxc.tctrc.common.entity.riskcontrol.RiskControlVerifyEntity;
import kd.taxc.tctrc.common.util.DateUtils;

public class RiskControlEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String ORG_SIGN = "org";
    private static final String BTN_SAVE_OPERATE_KEY = "save";
    private static final String KEY_FILTER_GRID_AP = "filtergridap";

    /**
     * Field names offered in the filter grid. A column matches a name exactly or as a prefix
     * followed by a dot, so "rlevel" keeps "rlevel" and "rlevel.id" but not "rlevelx".
     */
    private static final List<String> FILTER_COLUMN_NAME = Stream.of("rlevel", "risk.name", "risk.number").collect(Collectors.toList());

    @Override
    public void afterCreateNewData(EventObject e) {
        // The list plugin caches an empty string for a non-numeric tree node, so only a numeric
        // node id reaches Long.parseLong here.
        String nodeIdStr = this.getView().getParentView().getPageCache().get("selectedTreeNodeId");
        if (StringUtils.isNotEmpty(nodeIdStr)) {
            setTaxTypeMultiValue(Long.parseLong(nodeIdStr));
        }
    }

    /**
     * Only fills taxtype when it is still empty, so a value already on the record is never
     * replaced. Otherwise it stores a one-element collection holding the tax category looked up by
     * id.
     */
    public void setTaxTypeMultiValue(Long taxTypeId) {
        DynamicObjectCollection taxTypeCollection = (DynamicObjectCollection) this.getModel().getValue("taxtype");
        if (CollectionUtils.isEmpty(taxTypeCollection)) {
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            DynamicObject object = BdTaxcategoryBusiness.getBdTaxcategory(taxTypeId);
            dynamicObjectCollection.add(object);
            this.getModel().setValue("taxtype", dynamicObjectCollection);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Both lookups share this plugin as their listener, and beforeF7Select tells them apart by
        // property name.
        BasedataEdit taxOrgEdit = this.getControl(RiskControlEditPlugin.ORG_SIGN);
        taxOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit taxtype = this.getControl("taxtype");
        taxtype.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        setFilterGridApFilterColumns("tctrc_risk_run_result", FILTER_COLUMN_NAME);
        // A non-empty saved condition is deserialized back into the grid after the columns are
        // set, so it is shown against the restricted column list.
        String filterJson = this.getModel().getValue("filterjson_tag").toString();
        if (StringUtils.isNotEmpty(filterJson)) {
            setFilterGridValue(filterJson);
        }
        // Refreshes the grid so the new columns and the restored condition reach the client.
        this.getView().updateView(RiskControlEditPlugin.KEY_FILTER_GRID_AP);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (evt.getProperty().getName().equals(RiskControlEditPlugin.ORG_SIGN)) {
            List<Long> orgIds = TctrcTaxorgCommonBusiness.queryTaxcOrgIdByIsTaxpayerWithPerm();
            QFilter filter;
            // With no permitted taxpayer orgs, it filters on id = 0 rather than building an
            // in-list of no ids.
            if (orgIds == null || orgIds.isEmpty()) {
                filter = new QFilter("id", "=", 0L);
            } else {
                filter = new QFilter("id", "in", orgIds);
            }
            evt.getCustomQFilters().add(filter);
        } else if (evt.getProperty().getName().equals("taxtype")) {
            // A tax type is offered only if it was active on or before January 1 of the current
            // year. Its expiry must also be empty or fall at or after the end of today.
            Date firstTime = DateUtils.getFirstDateOfYear(new Date());
            Date lastTime = DateUtils.getLastDateOfDay(new Date());
            QFilter expDateFilter = new QFilter("expdate", "is null", null).or("expdate", ">=", lastTime);
            QFilter activeDateFilter = new QFilter("activedate", "<=", firstTime);
            evt.getCustomQFilters().add(activeDateFilter.and(expDateFilter));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Only a Save operation whose operate key is "save" triggers the serialization and checks
        // below.
        if (source instanceof Save && ((Save) source).getOperateKey().equals(RiskControlEditPlugin.BTN_SAVE_OPERATE_KEY)) {
            // This is written before the check because checkBeforeSaveOperation parses
            // filterjson_tag from the model.
            this.getModel().setValue("filterjson_tag", this.getFilterGridApJson(RiskControlEditPlugin.KEY_FILTER_GRID_AP));
            DynamicObjectCollection orgEntryEntity = (DynamicObjectCollection) this.getModel().getValue("entryentity");
            // True (all orgs) only when no entry row has an org set.
            this.getModel().setValue("isallorg", orgEntryEntity.stream().noneMatch(p -> p.get("org") != null));
            // A false result cancels the save, and the check has already shown the reason to the
            // user.
            if (!checkBeforeSaveOperation()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns false with a message in three cases. The first is when the filter has no rows. The
     * second is when a MODEL3 report type is selected without a draft purpose. The third is when
     * RiskControlBusiness reports conflicts with other enabled controls. In every other case it
     * returns true.
     */
    private Boolean checkBeforeSaveOperation() {
        String filterJson = this.getModel().getValue("filterjson_tag").toString();
        Map<String, Object> filterMap = SerializationUtils.fromJsonString(filterJson, Map.class);
        // The serialized condition keeps its rows under "FilterRow". A missing or empty list means
        // no condition is set, which leads to the tip in the else branch.
        if (filterMap.containsKey("FilterRow") && !CollectionUtils.isEmpty((List<Object>) filterMap.get("FilterRow"))) {
            DynamicObjectCollection sbbTypes = (DynamicObjectCollection) this.getModel().getValue("sbbtype");
            List<String> declareReportTypeNumbers = sbbTypes.stream().map(p -> p.getString("fbasedataid.number")).collect(Collectors.toList());
            TaxResult<Map<String, ModelVersionEnum>> mapTaxResult = MultiDeclareDataServiceHelper.queryModelVersionByTypes(declareReportTypeNumbers);
            String draftPurpose = this.getModel().getValue("draftpurpose") == null ? "" : this.getModel().getValue("draftpurpose").toString();
            // The draft purpose is required only when at least one selected report type's model
            // version is MODEL3.
            if(null != mapTaxResult && mapTaxResult.getData().values().stream().anyMatch(p -> p == ModelVersionEnum.MODEL3) &&
                    StringUtils.isEmpty(draftPurpose)){
                this.getView().showErrorNotification(ResManager.loadKDString("底稿用途不能为空。","RiskControlEditPlugin_1","taxc-tctrc-formplugin"));
                return false;
            }
            boolean isAllOrg = (Boolean) this.getModel().getValue("isallorg");
            // The list stays empty when the record applies to all orgs. Otherwise it holds one org
            // id per entry row.
            List<Long> orgIds = new ArrayList<>(0);
            if(!isAllOrg){
                orgIds = ((DynamicObjectCollection) this.getModel().getValue("entryentity")).stream().map(p->p.getLong("org.id")).collect(Collectors.toList());
            }
            List<Long> taxTypeIds = ((DynamicObjectCollection) this.getModel().getValue("taxtype")).stream().map(p->p.getLong("fbasedataid.id")).collect(Collectors.toList());
            // Report types are keyed by id string. Collectors.toMap throws IllegalStateException
            // if the same id appears twice.
            Map<String,String> sbbTypeIdNumberMap = ((DynamicObjectCollection) this.getModel().getValue("sbbtype")).stream().
                    collect(Collectors.toMap(k->k.getString("fbasedataid.id"), v -> v.getString("fbasedataid.number")));
            // Passes this record's own id together with the org scope and report-type ids. An
            // empty result means there is nothing to compare against, and the save proceeds.
            DynamicObjectCollection riskControls =  RiskControlBusiness.getEnableDataByOrgTaxTypeSbbType(
                    this.getModel().getDataEntity().getLong("id"), isAllOrg, orgIds, null,
                    sbbTypeIdNumberMap.keySet().stream().collect(Collectors.toList()),
                    "id,name,isallorg,taxtype.fbasedataid.id,taxtype.fbasedataid.name,sbbtype.fbasedataid.id,sbbtype.fbasedataid.name,entryentity.org.id,entryentity.org.name,draftpurpose");
            if(CollectionUtils.isEmpty(riskControls)){
                return true;
            }
            // Falls back to an empty map when the version lookup returned null.
            Map<String, ModelVersionEnum> sbbTypeNumberVersionMap = new HashMap<>(0);
            if(null != mapTaxResult) {
                sbbTypeNumberVersionMap = mapTaxResult.getData();
            }
            List<RiskControlVerifyEntity> riskControlVerifyResults = RiskControlBusiness.getRiskControlVerifyResult(orgIds, isAllOrg,
                    sbbTypeIdNumberMap, sbbTypeNumberVersionMap,taxTypeIds, draftPurpose, riskControls);
            // A non-empty message means at least one conflict was found, so the save is refused.
            String errorMsg = RiskControlBusiness.buildRiskControlVerifyEntityMsg(riskControlVerifyResults);
            if(StringUtils.isNotEmpty(errorMsg)){
                this.getView().showErrorNotification(errorMsg);
                return false;
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请设置风险强控条件。","RiskControlEditPlugin_0","taxc-tctrc-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * The grid's current condition is read before the columns are replaced and then set back, so
     * the condition survives the column change.
     */
    private void setFilterGridApFilterColumns(String entityName, List<String> fieldSigns) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        List<Map<String, Object>> filterColumns = new EntityTypeUtil().getFilterColumns(entityType);
        filterColumns = filterColumns.stream().filter(p -> fieldSigns.stream().anyMatch(t -> t.equals(p.get("fieldName").toString()) || p.get("fieldName").toString().startsWith(t + "."))).collect(Collectors.toList());
        FilterGrid filterGrid = this.getControl(RiskControlEditPlugin.KEY_FILTER_GRID_AP);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityName);
        filterGrid.SetValue(filterCondition);
    }

    private String getFilterGridApJson(String filterGridApSign) {
        FilterGrid filterGrid = this.getControl(filterGridApSign);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        // Serializes with the DynamicFormModel domain binder. setFilterGridValue must be able to
        // read back what this writes.
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType("DynamicFormModel", false));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        // The binder-driven map is turned into a JSON string, which is stored in filterjson_tag.
        Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
        return SerializationUtils.toJsonString(filterConditionMap);
    }

    /**
     * Reverses getFilterGridApJson. The serializer is given the FilterCondition and
     * SimpleFilterRow types so the nested filter rows can be rebuilt.
     */
    private void setFilterGridValue(String filterGridApJson) {
        Map<String, Object> filterConditionMap = SerializationUtils.fromJsonString(filterGridApJson, Map.class);
        List<IDataEntityType> dataEntityTypes = new ArrayList<>();
        dataEntityTypes.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dataEntityTypes);
        FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
        FilterGrid filterGrid = this.getControl(RiskControlEditPlugin.KEY_FILTER_GRID_AP);
        filterGrid.SetValue(filterCondition);
    }
}
