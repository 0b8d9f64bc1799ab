/*
 * Drives the list of event management bills, sharing the org filter, default org and date column
 * handling of EventHandlerList. beforeDoOperation lets push and glscpush act on one distinct bill
 * at a time, checks its stored status, runs the org license check, and for push also refuses when
 * a tctf_event_manage_handler record already points back to this event through reseventcode. Any
 * hyperlink click first runs the license check for the row's main org, and a successful canceldone
 * refreshes the list.
 */
package kd.taxc.tctrc.formplugin.eventmanage;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.tctrc.business.license.TctrcLicenseCheckBusiness;
import kd.taxc.tctrc.business.org.TctrcTaxorgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;

public class EventManagementList extends AbstractListPlugin {
    private static final String SKSSQQ = "effectdate";
    private static final String SKSSQZ = "invaliddate";
    private static final String PUSH = "push";//下推事件处理子表
    private static final String GLSCPUSH = "glscpush";//关联生成事件清理
    private static final String UNAUDIT="unaudit";
    private static final String TCTF_EVENT_MANAGE_HANDLER = "tctf_event_manage_handler";
    private static final String TCTF_EVENT_MANAGEMENT="tctf_event_management";//事件管理
    /**
     * Limits rows to orgs from getAllOrg with an "org.id in" condition; a failed or empty result
     * adds no org condition.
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
     * Same defaulting as in EventHandlerList: the column is skipped when isOrg for the request org
     * succeeds with true or null, otherwise it gets the first getAllOrg id as a string.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();
            if(fieldName.equals("org.number")){
                TaxResult<Boolean> orgFlag = TctrcTaxorgCommonBusiness.isOrg(RequestContext.get().getOrgId());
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
     * Shows the SKSSQQ column as the two formatted dates joined by "-"; the SKSSQZ column is not
     * rewritten.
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
     * Each failing check cancels the operation, shows one message and returns; reaching the end
     * leaves the operation to run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        BillList billlist = getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        FormOperate operate = (FormOperate)args.getSource();
        if(PUSH.equals(operate.getOperateKey())){//下推事件处理子表
            // Distinct primary keys are counted, so repeated rows of one bill pass as a single
            // selection.
            Set<Object> collect = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if(collect.size()>1){
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("不支持批量处理。","EventManagement_1",
                        "taxc-tctrc-formplugin"));
                return;
            }
            String billEntity = billlist.getListModel().getDataEntityType().getName();
            DynamicObject loadResult = BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(), billEntity);
            String status = loadResult.getString("billstatus");
            // Only a stored billstatus of "C" lets push continue, and the org license check runs
            // just in that case.
            if(!"C".equals(status)){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("只有已审核的单据才能处理。","EventManagement_3",
                        "taxc-tctrc-formplugin"));
                return;
            }else {
                TctrcLicenseCheckBusiness.orgLicenseCheck(loadResult.getLong("org.id"));
            }
            // billno is read from tctf_event_management by the same key, because the lookup below
            // matches handler records on reseventcode against this number.
            DynamicObject result = BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(), TCTF_EVENT_MANAGEMENT);
            String billno = result.getString("billno");//事件编号
            QFilter qfilter = new QFilter("reseventcode", "=", billno);
            // A handler record with this reseventcode blocks the push whatever its billstatus, so
            // a second push is refused while one exists.
            DynamicObject resload = BusinessDataServiceHelper.loadSingle(TCTF_EVENT_MANAGE_HANDLER, "id,billstatus", new QFilter[]{qfilter});
            if (resload != null) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前事件管理正在处理中，不能重复操作。","EventManagement_5",
                        "taxc-tctrc-formplugin"));
                return;
            }

        }else if(GLSCPUSH.equals(operate.getOperateKey())){//关联生成事件清理
            // Unlike EventHandlerList, glscpush here runs when all checks pass: one distinct bill,
            // handlestatus "1", then the org license check.
            Set<Object> collect = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if(collect.size()>1){
                args.setCancel(true);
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
            }else {
                TctrcLicenseCheckBusiness.orgLicenseCheck(loadResult.getLong("org.id"));
            }
        }
    }

    /**
     * Before the default link action, runs the org license check for the clicked row's main org.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        long mainOrgId = currentSelectedRowInfo.getMainOrgId();
        if(ObjectUtils.isNotEmpty(mainOrgId)){
            TctrcLicenseCheckBusiness.orgLicenseCheck(mainOrgId);
            String fieldName = args.getFieldName();
            if("changestatus".equals(fieldName)){
            }
        }else{
            args.setCancel(true);
            return;
        }
    }

    /**
     * After a successful canceldone, invokes refresh so the list shows the bill's new state; a
     * null or failed result and other operations do nothing.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args){
        if(args.getOperationResult() !=null && args.getOperationResult().isSuccess()){
            String operationWay = args.getOperateKey();
            if("canceldone".equals(operationWay)){//取消已完成
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
