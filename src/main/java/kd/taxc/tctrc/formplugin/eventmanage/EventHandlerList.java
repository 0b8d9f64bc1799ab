/*
 * Drives the list of event handling records: setFilter and filterContainerInit narrow rows to the
 * orgs returned by TctrcTaxorgCommonBusiness.getAllOrg, packageData merges the two validity dates
 * into one shown column, and beforeDoOperation vets push and glscpush before the platform runs
 * them. Both checks load the selected bill again by primary key from the list's own entity, so
 * they see stored values rather than list cells. Clicking a reseventcode link follows that code to
 * the tctf_event_management bill whose billno matches and opens it read-only.
 */
package kd.taxc.tctrc.formplugin.eventmanage;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.tctrc.business.org.TctrcTaxorgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

public class EventHandlerList extends AbstractListPlugin {
    /**
     * SKSSQQ and SKSSQZ hold the start and end date field keys; packageData reads both but
     * rewrites only the column keyed by SKSSQQ.
     */
    private static final String SKSSQQ = "effectdate";
    private static final String SKSSQZ = "invaliddate";
    private static final String PUSH = "push";//下推事件处理子表
    private static final String GLSCPUSH = "glscpush";//关联生成事件清理
    private static final String UNAUDIT = "unaudit";
    private static final String RESEVENTCODE = "reseventcode";
    private static final String TCTF_EVENT_MANAGEMENT = "tctf_event_management";//事件管理
    /**
     * Adds an "org.id in" condition only when getAllOrg succeeds with a non-empty list; a failed
     * or empty result leaves the list unfiltered by org here.
     */
    @Override

    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        TaxResult<List<Long>> orgidList = TctrcTaxorgCommonBusiness.getAllOrg();
        if(orgidList != null && orgidList.isSuccess() && CollectionUtils.isNotEmpty(orgidList.getData())){
            qFilters.add(new QFilter("org.id","in",orgidList.getData()));
        }
    }

    /**
     * Sets the default of the org.number common filter to the first id from getAllOrg as a string,
     * for example ids [101, 205] give "101"; a failed or empty result leaves the default
     * untouched.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();
            if(fieldName.equals("org.number")){
                TaxResult<Boolean> orgFlag = TctrcTaxorgCommonBusiness.isOrg(RequestContext.get().getOrgId());
                // BooleanUtils.isFalse is true only for Boolean.FALSE, so a null flag also counts
                // as an org and the column is skipped.
                if(orgFlag.isSuccess() && !BooleanUtils.isFalse(orgFlag.getData())){
                    continue;
                }
                TaxResult<List<Long>> listTaxResult = TctrcTaxorgCommonBusiness.getAllOrg();
                if(listTaxResult !=null && listTaxResult.isSuccess()){
                    List<Long> orgIds = listTaxResult.getData();
                    if(CollectionUtils.isNotEmpty(orgIds)){
                        filterColumn.setDefaultValues(new Object[]{orgIds.get(0).toString()});
                    }
                }
            }
        }
    }

    /**
     * For the SKSSQQ column, the shown value becomes both dates formatted with
     * DateUtils.YYYYMMDD_CHINESE and joined by "-"; row data and other columns stay as they are.
     */
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        if (SKSSQQ.equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate(SKSSQQ), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate(SKSSQZ), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(skssqq
                    + "-"
                    + skssqz);
        }
    }
    /**
     * Setting cancel stops the platform from running the operation; each failing check shows one
     * message and returns.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        BillList billlist = getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        FormOperate operate = (FormOperate)args.getSource();
        if(PUSH.equals(operate.getOperateKey())){//下推事件处理子表
            // Rows are compared by distinct primary key, so several selected rows of one bill
            // count as one, while two different bills give size 2 and cancel.
            Set<Object> collect = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if(collect.size()>1){
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("不支持批量处理。","EventManagement_1",
                        "taxc-tctrc-formplugin"));
                return;
            }
            String billEntity = billlist.getListModel().getDataEntityType().getName();
            DynamicObject loadResult = BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(), billEntity);
            // Push continues only when the stored billstatus is "C"; any other value cancels it
            // with a tip.
            String status = loadResult.getString("billstatus");
            if(!"C".equals(status)){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("只有已审核的单据才能处理。","EventManagement_3",
                        "taxc-tctrc-formplugin"));
                return;
            }
        }else if(GLSCPUSH.equals(operate.getOperateKey())){//关联生成事件清理
            // This branch cancels glscpush before any check, so the platform never runs it from
            // this list; the checks below only decide which message, if any, appears.
            args.setCancel(true);
            Set<Object> collect = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if(collect.size()>1){
                this.getView().showErrorNotification(ResManager.loadKDString("不支持批量关联生成。","EventManagement_2",
                        "taxc-tctrc-formplugin"));
                return;
            }
            String billEntity = billlist.getListModel().getDataEntityType().getName();
            DynamicObject loadResult = BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(), billEntity);
            String status = loadResult.getString("handlestatus");
            if(!"1".equals(status)){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("关联生成时，只能选择已处理的事件管理。","EventManagement_4",
                        "taxc-tctrc-formplugin"));
                return;
            }
        }else if(UNAUDIT.equals(operate.getOperateKey())){
        }
    }
    /**
     * Only clicks on the reseventcode column are handled; cancelling the default action stops this
     * row's own bill from opening.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if(RESEVENTCODE.equals(fieldName)){
            args.setCancel(true);
            BillList list = getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            // The cast requires the list entity's primary keys to be Long.
            Long pkv = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            String billEntity = list.getListModel().getDataEntityType().getName();
            DynamicObject loadResult = BusinessDataServiceHelper.loadSingle(pkv, billEntity);
            String reseventcode = loadResult.getString("reseventcode");
            // reseventcode is matched against billno of tctf_event_management, the same pair
            // EventManagementList checks before allowing push.
            QFilter qFilter = new QFilter("billno","=",reseventcode);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCTF_EVENT_MANAGEMENT, "id", new QFilter[]{qFilter});
            // A source event that no longer exists, or an empty code, opens nothing.
            if (dynamicObject == null) {
                return;
            }
            Long resId = dynamicObject.getLong("id");
            BillShowParameter param=new BillShowParameter();
            param.setFormId(TCTF_EVENT_MANAGEMENT);
            // The bill opens in a new main tab in VIEW status, so it can be read but not edited
            // from here.
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setPkId(resId);
            param.setStatus(OperationStatus.VIEW);
            this.getView().showForm(param);
        }
    }
}
