/*
 * Customises the list of risk run results (entity tctrc_risk_run_result). It seeds filter defaults
 * and extra query filters from the custom parameters the list was opened with, hides the handling
 * columns for select-type queries, and formats the label, calculation-type and result cells as
 * rows are packaged. Filter setup, the search click and setFilter all pass the same page cache to
 * RiskListService, which is how filter state chosen in the container can reach the query built
 * later. A hyperlink click opens a result page chosen by risk type, and a successful toolbar
 * operation leads to cancel-handling, a handling-guide dialog or a handler form keyed by the
 * operation name. Cancel-handling runs in two steps: undo checks the selected rows and asks for
 * confirmation, then confirmCallBack reloads the rows, resets their status and saves them.
 */
package kd.taxc.tctrc.formplugin.run;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.business.riskresult.RiskResultBusiness;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.RiskHandlerEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.common.util.biz.RiskDealUtil;
import kd.taxc.tctrc.formplugin.result.AbstractResultPlugin;
import kd.taxc.tctrc.formplugin.service.RiskListService;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 风险结果--计算结果列表
 */
public class RiskRunResultListPlugin extends AbstractListPlugin {

    /**
     * Query type read from the custom parameter querytype; when it equals this value the status
     * and dealresult columns are hidden.
     */
    private static final String TYPE_SELECT = "select";
    private static final String ENTITY_RUN_RESULT = "tctrc_risk_run_result";
    /**
     * Holds the last comparison of a numeric result against its benchmark made in openHandler: -1,
     * 0 or 1, as BigDecimal.compareTo returns.
     */
    private int numResult = 0;
    private static final String HANDLE_STATUS = "status";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    private static final String RISK_LEVEL = "rlevel";
    private static final String RUN_TIME = "runtime";
    private static final String UN_DO_CALL_BACK = "undocallback";
    /**
     * Formatter for numeric result cells, with grouping separators and exactly four decimals, so
     * 12345.6 is shown as 12,345.6000.
     */
    private DecimalFormat format = new DecimalFormat("#,##0.0000");

    /**
     * 初始化条件集默认值
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The shared service sets up the common filter columns first, and gets the same page cache
        // that filterContainerAfterSearchClick and setFilter pass on, so filter state can carry
        // across these events.
        RiskListService.setCommonFilterColumn(args, getPageCache(), this.getView());
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String riskLevel = (String) customParams.get(RISK_LEVEL);
        String handleStatus = (String) customParams.get(HANDLE_STATUS);
        // Dates are turned into strings with String.valueOf only when present, so an absent
        // parameter stays null and the run-time range default below is skipped.
        String startdate = null != customParams.get(START_DATE) ? String.valueOf(customParams.get(START_DATE)) : null;
        String enddate = null != customParams.get(END_DATE) ? String.valueOf(customParams.get(END_DATE)) : null;
        Object orgId = customParams.get("orgid");
        Object calType = customParams.get("caltype");
        //设置默认条件
        List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Each column takes at most one default: the first matching rule sets it and continue
        // skips the rest, so for a run-time column a start date wins over a calculation type.
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();
            // Risk level matches by prefix, while status and run time match anywhere in the field
            // name; an empty parameter leaves the column's own default.
            if (fieldName.startsWith(RISK_LEVEL) && StringUtils.isNotEmpty(riskLevel)) {
                filterColumn.setDefaultValue(riskLevel);
                continue;
            }
            if (fieldName.contains(HANDLE_STATUS) && StringUtils.isNotEmpty(handleStatus)) {
                filterColumn.setDefaultValue(handleStatus);
                continue;
            }
            // orgid may arrive as a list of ids for multi-select, as the literal all to clear the
            // default, or as a single id of any type that is then stringified.
            if (orgId != null && fieldName.equals("runorg.name")) {
                if (orgId instanceof List) {
                    //支持多选
                    filterColumn.setDefaultValues((List) orgId);
                } else if (orgId instanceof String && "all".equals(orgId)) {
                    //全部
                    filterColumn.setDefaultValue(null);
                } else {
                    //组织ID，数字
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                }
                continue;
            }

            //计算时间范围
            if (fieldName.contains(RUN_TIME) && null != startdate) {
                // Start and end become the two ends of the range; enddate may be null when only a
                // start date was passed.
                filterColumn.setDefaultValues(Arrays.asList(startdate, enddate));
                continue;
            }
            if (fieldName.contains(RUN_TIME) && null != calType) {
                filterColumn.setDefaultValue(String.valueOf(calType));
                continue;
            }
        }
    }

    /**
     * 保存公共条件集选择的条件
     *
     * @param args
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // The conditions chosen on search are kept in the page cache so setFilter can read them on
        // the following query.
        RiskListService.setRiskPageCache(args, this.getPageCache());
    }

    /**
     * 特殊场景下设置风险列表查询结果条件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // Filters are added to and rewritten in this live list, so every change below affects the
        // query directly.
        List<QFilter> qFilterList = e.getQFilters();
        IPageCache pageCache = this.getPageCache();
        //设置过滤条件的标签字段
        RiskListService.setRunListLabelFilter(qFilterList, pageCache);
        //处理组织数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgId = customParams.get("orgid");
        // The org filter is replaced according to orgid, the same parameter the filter init used
        // as a default.
        RiskListService.replaceOrgFilter(qFilterList, orgId);
        // Like the filter init, the date params may not arrive as strings.
        String startDateStr = null != customParams.get(START_DATE) ? String.valueOf(customParams.get(START_DATE)) : null;
        String endDateStr = null != customParams.get(END_DATE) ? String.valueOf(customParams.get(END_DATE)) : null;
        // Each date becomes a filter only when it parses to a non-null Date: the start date bounds
        // from below, the end date from above.
        Date startDate = DateUtils.stringToDate(startDateStr);
        Date endDate = DateUtils.stringToDate(endDateStr);
        // remove rather than get means the single-risk restriction applies to the first query
        // only; later refreshes of the same view no longer see the parameter.
        Object val = customParams.remove("riskid");
        if (!ObjectUtils.isEmpty(val)) {
            qFilterList.add(new QFilter("risk.id", "=", Long.parseLong(String.valueOf(val))));
        }
        Object riskids = customParams.remove("risklist");
        if (!ObjectUtils.isEmpty(riskids)) {
            List<String> ids = (List<String>) riskids;
            // Blank ids are dropped before parsing, so a list of 12, empty and 34 yields an in
            // filter on 12 and 34; a non-numeric id throws NumberFormatException.
            List<Long> idlist = ids.stream().filter(str -> !str.isEmpty()).map(s -> Long.parseLong(s)).collect(Collectors.toList());
            qFilterList.add(new QFilter("id", "in", idlist));
        }
        if (startDate != null) {
            qFilterList.add(new QFilter(START_DATE, ">=", startDate));
        }
        if (endDate != null) {
            qFilterList.add(new QFilter(END_DATE, "<=", endDate));
        }

        // Runs after all filters are added, so a tax type condition from any source is redirected
        // to the multi-select field.
        for (QFilter qFilter : qFilterList) {
            // 风险检测中关联的风险指标 会有多个税种, 所以需要将 税种替换为税种多选字段
            if (qFilter.getProperty().equalsIgnoreCase("risk.taxtype2.id")) {
                qFilter.__setProperty("risk.taxtypemul.fbasedataid");
            }
        }
    }

    /**
     * 查询类型为select时隐藏处理状态和处理结果列
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Columns are hidden before they are built, so other query types keep every column
        // visible.
        String type = (String) customParams.get("querytype");
        if (TYPE_SELECT.equals(type)) {
            List<IListColumn> list = args.getListColumns();
            for (IListColumn column : list) {
                AbstractListColumn listColumn = (AbstractListColumn) column;
                if ("status".equals(listColumn.getListFieldKey())
                        || "dealresult".equals(listColumn.getListFieldKey())) {
                    listColumn.setVisible(0);
                }
            }
        }
    }

    /**
     * 单据列表超链接点击事件监听
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //列表点击链接，自定义打开自己的单据
        args.setCancel(true);
        // Default navigation is cancelled above, so this method alone decides which form opens.
        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        BillList list = (BillList) hyperEvt.getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(4);
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        QFilter filter = new QFilter("id", "=", primaryKeyValue);
        // Only risk type, risk id, run org and risk name are read; if the row no longer exists,
        // nothing opens.
        DynamicObject result = QueryServiceHelper.queryOne(ENTITY_RUN_RESULT, "risk.risktype,risk.id,runorg.id,risk.name", new QFilter[]{filter});
        //如果是空，直接返回
        if (result == null) {
            return;
        }
        // Risk type 1 opens the numeric result page, 2 the sample page, and any other value,
        // including null, the verify page.
        String risktype = result.getString("risk.risktype");
        //根据风险类型打开对应的风险结果页面
        if ("1".equals(risktype)) {
            //数值型查看方式
            param.setFormId("tctrc_risk_result_number");
        } else if ("2".equals(risktype)) {
            //样本类型
            param.setFormId("tctrc_risk_result_sample");
        } else {
            param.setFormId("tctrc_risk_result_verify");
        }

        // The primary key is cast to Long, so the list's key values must be Long here.
        customParams.put("resultid", (Long) primaryKeyValue);
        //从风险规则中进入风险结果展示页面需要规则id
        Long numberId = result.getLong("risk.id");
        //从风险规则中进入风险结果需要运行组织
        String orgid = result.getString("runorg.id");
        //风险名字
        String riskname = result.getString("risk.name");
        //用户
        String userId = RequestContext.get().getUserId();
        //将参数提交到风险结果数值表种时展示条件
        customParams.put("user", String.valueOf(userId));
        customParams.put("number", numberId);
        customParams.put("datasource", "0");
        customParams.put("orgid", orgid);
        customParams.put("riskname", riskname);
        param.setCustomParams(customParams);
        // The result page opens in a new main tab and receives these parameters as its custom
        // params.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);

    }

    /**
     * 操作成功后处理取消处理、处理指引及各类处理操作
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // Nothing runs when the operation failed or returned no result.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        //获取单据列表控件
        BillList billlistap = getControl("billlistap");
        //获取所有选中行的集合对象
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        // Each branch below acts on one selected row, so selecting several stops here with a tip.
        if (selectedRows.size() > 1) {
            //判断是否选择了多行数据
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "RiskRunResultListPlugin_4", "taxc-tctrc-formplugin"));
            return;
        }

        if ("donothingundo".equals(args.getOperateKey())) {
            undo();
        } else if ("donothingguide".equals(args.getOperateKey())) {
            handle((Long) selectedRows.get(0).getPrimaryKeyValue());
        } else if ("donothinghistory".equals(args.getOperateKey()) || "donothingnormal".equals(args.getOperateKey())
                || "donothingrisk".equals(args.getOperateKey()) || "donothingtransmit".equals(args.getOperateKey())) {

            // The handler code is the operation key after its 9-character donothing prefix, so
            // donothinghistory yields history and donothingtransmit yields transmit before the
            // enum lookup.
            String typeKey = args.getOperateKey().substring(9);
            RiskHandlerEnum riskHandlerEnum = RiskHandlerEnum.getEnumByCode(typeKey);
            openHandler(riskHandlerEnum);
        }
    }

    /**
     * Opens the handling-guide dialog for one result, passing its id, risk id and type, plus the
     * raw result for numeric risks or the JSON for others; results already marked done are
     * rejected with an exception.
     */
    private void handle(long resultId) {
        DynamicObject riskResultObject = RiskResultBusiness.queryDataById(resultId, "risk.id,risk.risktype,risk.bmvalue,risk.resultshow,result,json,status");
        if(DealStatusEnum.DONE.getCode().equalsIgnoreCase(riskResultObject.getString("status"))){
            throw new KDBizException(ResManager.loadKDString("“已处理”状态的风险结果不能再录入处理指引。",
                    "RiskRunResultListPlugin_6", "taxc-tctrc-formplugin"));
        }
        Map<String, Object> customMap = new HashMap<>(5);
        customMap.put("resultid", resultId);
        customMap.put("riskId", riskResultObject.get("risk.id"));
        customMap.put("riskType", riskResultObject.get("risk.risktype"));
        String riskType = riskResultObject.getString("risk.risktype");
        if (RiskTypeEnum.NUMBER.getKey().equals(riskType)) {
            customMap.put("riskResult", riskResultObject.getString("result"));
            BigDecimal bmValue = riskResultObject.getBigDecimal("risk.bmvalue");
            String resultShow = riskResultObject.getString("risk.resultshow");
            // Result show 2 stores the benchmark as a percentage, so it is divided by 100 before
            // comparison, e.g. a stored 15 is compared as 0.15.
            if ("2".equals(resultShow)) {
                // %转换成小数
                bmValue = BigDecimalUtil.divideObject(bmValue, 100, 2);
            }
            BigDecimal riskResult = riskResultObject.getBigDecimal("result");
            // Gives 1 only when the result is strictly above the benchmark; equal or lower gives
            // 0.
            customMap.put("isHigherStandardValue", riskResult.compareTo(bmValue) > 0 ? "1" : "0");
        } else {
            customMap.put("riskResult", riskResultObject.getString("json"));
        }
        PageShowCommon.showForm(ShowType.Modal, "tctrc_risk_result_handle", this.getView(), customMap, this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    /**
     * 风险结果取消处理
     */
    private void undo() {
        BillList billlistap = getControl("billlistap");
        //获取所有选中行的集合对象
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] collection = BusinessDataServiceHelper.load(ENTITY_RUN_RESULT, "id,risk,status,transmit", new QFilter[]{qFilter});
        // When none of the selected ids load, no confirmation is shown and nothing changes.
        if (null != collection && collection.length != 0) {
            // Every loaded row goes through undoCheck before the user is asked; saving happens
            // only after confirmation, in confirmCallBack, which reloads the rows.
            for (DynamicObject dynamicObject : collection) {
                RiskDealUtil.undoCheck(dynamicObject);
                dynamicObject.set(HANDLE_STATUS, DealStatusEnum.TO_DO.getCode());
            }

            // The callback id links the OK/Cancel answer back to confirmCallBack.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(UN_DO_CALL_BACK, this);
            this.getView().showConfirm(ResManager.loadKDString("“取消处理”后的风险数据可以重新录入处理指引也可以重新计算，确定继续取消吗？",
                    "RiskRunResultListPlugin_3", "taxc-tctrc-formplugin"),
                    MessageBoxOptions.OKCancel, confirmCallBacks);
        }


    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only the cancel-handling confirmation is handled here, and only a Yes answer changes
        // data.
        if (UN_DO_CALL_BACK.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                //获取单据列表控件
                BillList billlistap = getControl("billlistap");
                //获取所有选中行的集合对象
                ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
                Object[] ids = selectedRows.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", ids);
                // The rows are loaded again rather than reused from undo, using the selection as
                // it stands when the dialog closes.
                DynamicObject[] collection = BusinessDataServiceHelper.load(ENTITY_RUN_RESULT, "id,risk,status,transmit", new QFilter[]{qFilter});
                if (null == collection || collection.length == 0) {
                    return;
                }
                for (DynamicObject dynamicObject : collection) {
                    dynamicObject.set(HANDLE_STATUS, DealStatusEnum.TO_DO.getCode());
                }
                // Statuses are saved as to-do before cancelundo receives the same ids, then the
                // list is refreshed so the reset rows show.
                SaveServiceHelper.save(collection);
                AbstractResultPlugin.cancelundo(ids);
                getView().invokeOperation("refresh");
                getView().sendFormAction(getView());
            }

        }

    }

    /**
     * Opens the handler form of the given kind for the first selected row, once checkRecord has
     * accepted the record for that handler.
     */
    private void openHandler(RiskHandlerEnum riskHandlerEnum) {
        BillList billlistap = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        Map<String, Object> customMap = new HashMap<>();
        // 风险结果的id在点击处理指引时，需要传递给弹框
        Object result = selectedRows.get(0).getPrimaryKeyValue();
        customMap.put("resultid", result);
        // Cast to primitive long, so the key must be a Long.
        long resultId = (long)result;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId, ENTITY_RUN_RESULT);

        RiskDealUtil.checkRecord(dynamicObject, riskHandlerEnum);
        DynamicObject risk = dynamicObject.getDynamicObject("risk");
        if (null != risk) {
            String riskType = risk.getString("risktype");
            // For numeric risks the form gets numriskresulttype, the sign of result against
            // benchmark as -1, 0 or 1, and the result text, with the literal string null shown as
            // no data.
            if ("1".equals(riskType)) {
                //数值型
                BigDecimal bmValue = risk.getBigDecimal("bmvalue");
                String resultshow = dynamicObject.getDynamicObject("risk").getString("resultshow");
                if ("2".equals(resultshow)) {
                    // %转换成小数
                    bmValue = BigDecimalUtil.divideObject(bmValue, 100, 2);
                }
                BigDecimal riskResult = dynamicObject.getBigDecimal("result");
                numResult = riskResult.compareTo(bmValue);
                customMap.put("numriskresulttype", String.valueOf(numResult));
                customMap.put("json", "null".equals(dynamicObject.getString("result")) ? ResManager.loadKDString("无数据", "RiskRunResultListPlugin_5", "taxc-tctrc-formplugin") : dynamicObject.getString("result"));
            } else {
                //其他类型
                customMap.put("json", dynamicObject.getString("json"));
            }
            // The run org is passed only when the result has a risk; without one the form gets
            // only resultid.
            customMap.put("runorg", dynamicObject.getLong("runorg.id"));
        }
        PageShowCommon.showForm(ShowType.Modal, riskHandlerEnum.getFormId(), this.getView(), customMap, this);
    }

    @Override
    public void packageData(PackageDataEvent event) {
        Object source = event.getSource();
        DynamicObject rowData = event.getRowData();
        // The label column is built from the risk's label entries: the names of rows that have a
        // label are joined by commas, so labels A and B show as A,B.
        if(source instanceof DynamicTextColumnDesc && ((DynamicTextColumnDesc)source).getKey().equals("label")){

            //通过风险运行的数据获取对应的风险规则信息
            DynamicObject risk = rowData.getDynamicObject("risk");

            //处理可能出现的数据为空的情况
            if(ObjectUtils.isEmpty(risk)){
                // Returning here also skips the result formatting at the end of this method for
                // this cell.
                return ;
            }
            //获取对应的规则标签
            DynamicObjectCollection labelentity = risk.getDynamicObjectCollection("labelentity");
            List<String> list = new ArrayList<>();
            for(DynamicObject label : labelentity){
                // Entries without a label reference are skipped rather than shown as blanks.
                if(label == null || label.getDynamicObject("labelid") == null){
                    continue;
                }
                //标签中文名称，注意不要获取全部的标签
                String name =label.getDynamicObject("labelid").getString("name");
                list.add(name);
            }
            //设置到风险运行结果对象中
           event.setFormatValue(String.join(",",list));
        } else if (source instanceof ColumnDesc && ((ColumnDesc) source).getKey().equals("risk.caltype")) {
            // Defaults used when the row has no risk: month deviation as the type, with blank
            // month and day.
            String calType = TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType();
            String month = " ";
            String day = " ";
            DynamicObject riskDynamicObject = rowData.getDynamicObject("risk");
            //处理可能出现的数据为空的情况
            if (riskDynamicObject != null) {
                month = riskDynamicObject.getString("month");
                day = riskDynamicObject.getString("day");
                calType = riskDynamicObject.getString("caltype");
            }
            RiskListService.setRiskListCalType(event, calType, month, day);
        }

        //特殊逻辑处理，非数值返回值类型的没有结果，显示-
        if(!RiskTypeEnum.NUMBER.getKey().equals(rowData.getString("risk.risktype"))){
            rowData.set("result", "-");
        } else if("null".equals(rowData.getString("result"))){
            // 为null时, 显示 无数据
            rowData.set("result", ResManager.loadKDString("无数据", "RiskRunResultListPlugin_5", "taxc-tctrc-formplugin"));

        } else if (NumberUtils.isNumber(rowData.getString("result"))) {
            BigDecimal result = rowData.getBigDecimal("result");
            rowData.set("result", format.format(result));
        }
    }

}
