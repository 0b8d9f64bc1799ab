/*
 * Backs the tree list of risk controls. A tree click caches the selected node id, and the edit
 * form reads it as the default tax type for new records. The tree's group filter is rewritten into
 * a filter on the tax type. Before an enable operation, each selected record is verified in two
 * passes: first against the disabled records among the selection, then against controls that are
 * already enabled. Any conflict cancels the operation.
 */
package kd.taxc.tctrc.formplugin.definition.riskcontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.tctrc.business.riskcontrol.RiskControlBusiness;
import kd.taxc.tctrc.common.entity.riskcontrol.RiskControlVerifyEntity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;

public class RiskControlListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {
    /**
     * This is the same cache key that RiskControlEditPlugin reads from its parent view's page
     * cache in afterCreateNewData.
     */
    public static final String CACHE_TREE_SELECTED_NODE_ID = "selectedTreeNodeId";
    public static final String CACHE_PLUGIN = "plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the tree button panel.
        this.getView().setVisible(false, "flexpanel_treebtn");
        super.afterCreateNewData(e);
    }

    @Override
    public void initialize() {
        TreeView tree = this.getView().getControl("treeview");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // The tree adds a "group" filter. A value other than "0" becomes an equality on
        // taxtype.fbasedataid, so group 123 lists the controls that have tax type 123. A value of
        // "0" is simply dropped, which leaves the list unfiltered by tax type.
        QFilter qFilter = qFilters.stream().filter(v -> v.getProperty().equalsIgnoreCase("group")).findFirst().orElse(null);
        if (null != qFilter) {
            Object groupValue = qFilter.getValue();
            if (!"0".equalsIgnoreCase(String.valueOf(groupValue))) {
                qFilters.remove(qFilter);
                qFilters.add(new QFilter("taxtype.fbasedataid", "=", groupValue));
            } else {
                qFilters.remove(qFilter);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        // Non-numeric node ids are cached as an empty string, and the edit form skips an empty
        // value.
        String cacheValue = !NumberUtils.isNumber(nodeId.toString()) ? "" : nodeId.toString();
        //缓存选中的税种节点id，新增时带出税种
        this.getPageCache().put(RiskControlListPlugin.CACHE_TREE_SELECTED_NODE_ID, cacheValue);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the enable status change is verified here, and every other operation passes through
        // untouched.
        if (args.getSource() instanceof StatusConvert && "enable".equals(((StatusConvert) args.getSource()).getOperateKey())) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            List<Long> ids = selectedRows.stream().map(p -> (Long) p.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] selectedRiskControls = RiskControlBusiness.getDataByIds(ids, false, "id,number,name,taxtype,sbbtype,entryentity.org,isallorg,draftpurpose");
            // The distinct report-type numbers across all selected records are looked up once. The
            // resulting version map is then shared by both verification passes.
            List<String> sbbNumbers = Arrays.stream(selectedRiskControls).flatMap(t -> t.getDynamicObjectCollection("sbbtype").stream().
                    map(p->p.getString("fbasedataid.number"))).distinct().collect(Collectors.toList());
            TaxResult<Map<String, ModelVersionEnum>> mapTaxResult = MultiDeclareDataServiceHelper.queryModelVersionByTypes(sbbNumbers);
            Map<String, ModelVersionEnum> sbbTypeNumberVersionMap = new HashMap<>(0);
            if(null != mapTaxResult){
                sbbTypeNumberVersionMap = mapTaxResult.getData();
            }
            //禁用的风险强控
            Collection<DynamicObject> riskControlList = RiskControlBusiness.getDisableDataByIds(ids, "id,name,isallorg,taxtype.fbasedataid.id,taxtype.fbasedataid.name,sbbtype.fbasedataid.id,sbbtype.fbasedataid.name,entryentity.org.id,entryentity.org.name,draftpurpose");
            // Each selected record is compared with the disabled records fetched by the selected
            // ids, leaving out itself. This catches two selected records that overlap each other,
            // and the first conflict cancels with a fixed message.
            for (DynamicObject selectedRiskControl : selectedRiskControls) {
                List<Long> orgIds = selectedRiskControl.getDynamicObjectCollection("entryentity").stream().map(p->p.getLong("org.id")).collect(Collectors.toList());
                boolean isAllOrg = selectedRiskControl.getBoolean("isallorg");
                Map<String,String> sbbTypeIdNumberMap = selectedRiskControl.getDynamicObjectCollection("sbbtype").stream().
                        collect(Collectors.toMap(k->k.getString("fbasedataid.id"), v -> v.getString("fbasedataid.number")));
                List<Long> taxTypeIds = selectedRiskControl.getDynamicObjectCollection("taxtype").stream().map(p->p.getLong("fbasedataid.id")).collect(Collectors.toList());
                List<RiskControlVerifyEntity> riskControlVerifyResults = RiskControlBusiness.getRiskControlVerifyResult(orgIds, isAllOrg,
                        sbbTypeIdNumberMap, sbbTypeNumberVersionMap, taxTypeIds, selectedRiskControl.getString("draftpurpose"),
                        riskControlList.stream().filter(p->p.getLong("id")!=selectedRiskControl.getLong("id")).collect(Collectors.toList()));
                if (CollectionUtils.isNotEmpty(riskControlVerifyResults)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("税务组织、税种和申报表类型相同时，控制方案不允许同时启用多条，请重新选择。","RiskControlListPlugin_0","taxc-tctrc-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            //启用的风险强控比较
            Collection<DynamicObject> riskControls =  RiskControlBusiness.getEnableDataByDataOrgTaxTypeSbbType(
                    Arrays.stream(selectedRiskControls).collect(Collectors.toList()),
                    "id,name,isallorg,taxtype.fbasedataid.id,taxtype.fbasedataid.name,sbbtype.fbasedataid.id,sbbtype.fbasedataid.name,entryentity.org.id,entryentity.org.name,draftpurpose");
            // Results from every selected record are collected first, so one combined message
            // covers all conflicts.
            List<RiskControlVerifyEntity> riskControlVerifyResults = new ArrayList<>(16);
            for (DynamicObject selectedRiskControl : selectedRiskControls) {
                List<Long> orgIds = selectedRiskControl.getDynamicObjectCollection("entryentity").stream().map(p->p.getLong("org.id")).collect(Collectors.toList());
                boolean isAllOrg = selectedRiskControl.getBoolean("isallorg");
                Map<String,String> sbbTypeIdNumberMap = selectedRiskControl.getDynamicObjectCollection("sbbtype").stream().
                        collect(Collectors.toMap(k->k.getString("fbasedataid.id"), v -> v.getString("fbasedataid.number")));
                List<Long> taxTypeIds = selectedRiskControl.getDynamicObjectCollection("taxtype").stream().map(p->p.getLong("fbasedataid.id")).collect(Collectors.toList());
                riskControlVerifyResults.addAll(RiskControlBusiness.getRiskControlVerifyResult(orgIds, isAllOrg,
                        sbbTypeIdNumberMap, sbbTypeNumberVersionMap, taxTypeIds, selectedRiskControl.getString("draftpurpose"), riskControls));
            }
            // A non-empty message means a selected record collides with an enabled control, so
            // enabling is cancelled.
            String errorMsg = RiskControlBusiness.buildRiskControlVerifyEntityMsg(riskControlVerifyResults);
            if(StringUtils.isNotEmpty(errorMsg)){
                this.getView().showErrorNotification(errorMsg);
                args.setCancel(true);
                return;
            }
        }
    }

}
