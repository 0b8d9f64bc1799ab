/*
 * Static helpers for the risk list form plugins. They format display text for a calculation type
 * and a deviation count, build a multi-select label common filter, and turn cached label and
 * risk-type selections into query filters. The page cache keys "labelId" and "risktype" are shared
 * state. setRiskPageCache writes them on a search click, setCommonFilterColumn reads "labelId"
 * when the filter container is initialised, and setRunListLabelFilter reads both. A search click
 * must therefore come first for any cached value to take effect. replaceOrgFilter swaps any
 * existing "runorg" condition for one built from a given organization id or list.
 */
package kd.taxc.tctrc.formplugin.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.util.BaseDataUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 风险检测列表业务类
 **/
public class RiskListService {

    /**
     * Property name that replaceOrgFilter matches when removing conditions and uses when adding
     * them.
     */
    private static final String RUN_ORG = "runorg";

    /**
     * 风险计算列表-计算类型
     *
     * @param event
     * @param calType
     * @param month
     * @param day
     */
    public static void setRiskListCalType(PackageDataEvent event, String calType, String month, String day) {
        // A branch only sets a value when its calType matches and its day (and month, for the
        // non-monthly types) is non-empty. Otherwise no format value is set and the default cell
        // text stays. For example, the monthly type with day "15" fills 15 into the monthly
        // template.
        if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(calType) && StringUtils.isNotEmpty(day)) {
            event.setFormatValue(String.format(ResManager.loadKDString("月度%s号", "RiskListService_0", "taxc-tctrc-formplugin"), day));
        } else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(calType) && StringUtils.isNotEmpty(day) && StringUtils.isNotEmpty(month)) {
            // The season, year and half-year templates use positional %1$s and %2$s placeholders,
            // so month comes first and day second. For example, month "2" and day "10" give month
            // 2, day 10.
            event.setFormatValue(String.format(ResManager.loadKDString("季度第%1$s个月%2$s号", "RiskListService_2", "taxc-tctrc-formplugin"), month, day));
        } else if (TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType().equals(calType) && StringUtils.isNotEmpty(day) && StringUtils.isNotEmpty(month)) {
            event.setFormatValue(String.format(ResManager.loadKDString("年度第%1$s个月%2$s号", "RiskListService_4", "taxc-tctrc-formplugin"), month, day));
        } else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(calType) && StringUtils.isNotEmpty(day) && StringUtils.isNotEmpty(month)) {
            event.setFormatValue(String.format(ResManager.loadKDString("半年度第%1$s个月%2$s号", "RiskListService_5", "taxc-tctrc-formplugin"), month, day));
        }
    }

    /**
     * 设置常用过滤条件-标签
     */
    public static void setCommonFilterColumn(FilterContainerInitArgs args, IPageCache pageCache, IFormView view) {
        // The filter targets the label number through the risk reference, the same field name that
        // setRiskPageCache checks for.
        CommonFilterColumn commonFilterColumn = new CommonFilterColumn("risk.labelid.number");
        args.addFilterColumn(commonFilterColumn);
        commonFilterColumn.setMulti(true);
        commonFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("标签", "RiskListService_6", "taxc-tctrc-formplugin")));
        // Holds the JSON list stored by setRiskPageCache, so the previous search selection is
        // restored as defaults.
        String labelId = pageCache.get("labelId");
        List<String> labelIdList = null;
        if (StringUtils.isNotEmpty(labelId)) {
            labelIdList = SerializationUtils.fromJsonStringToList(labelId, String.class);
            // A list whose first element is an empty string counts as a cleared selection, so no
            // defaults are applied.
            if (CollectionUtils.isNotEmpty(labelIdList) && !"".equals(labelIdList.get(0))) {
                commonFilterColumn.setDefaultValues(labelIdList.toArray());
            }
        }
        List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();
            // Every common filter on a runorg sub-field gets the organization from
            // BaseDataUtil.getDefaultOrg as its default.
            if (fieldName.startsWith("runorg.")) {
                filterColumn.setDefaultValue(BaseDataUtil.getDefaultOrg(view));
            }
        }
        commonFilterColumn.setEntityField(false);
    }

    /**
     * 风险检测列表-点击查询时将页面值存入缓存
     */
    public static void setRiskPageCache(FilterContainerSearchClickArgs args, IPageCache pageCache) {
        // With no current common filter, nothing is cached and earlier cache values remain.
        if (null != args.getCurrentCommonFilter()) {
            // Only the first field name is inspected. Each key that matches overwrites its
            // previous cache entry with the new value list.
            List<Object> list = (List<Object>) args.getCurrentCommonFilter().get("FieldName");
            if ("risk.labelid.number".equals(list.get(0))) {
                List<Object> labelId = (List<Object>) args.getCurrentCommonFilter().get("Value");
                // The value is stored as JSON so that the readers can deserialize it with
                // fromJsonStringToList.
                pageCache.put("labelId", SerializationUtils.toJsonString(labelId));
            }
            if ("risk.risktype".equals(list.get(0))) {
                List<Object> risktype = (List<Object>) args.getCurrentCommonFilter().get("Value");
                pageCache.put("risktype", SerializationUtils.toJsonString(risktype));
            }
        }
    }

    /**
     * 风险运行列表-标签属性的过滤条件
     */
    public static void setRunListLabelFilter(List<QFilter> qFilters, IPageCache pageCache) {
        // This does nothing unless a non-empty label selection has been cached.
        String labelId = pageCache.get("labelId");
        if (StringUtils.isNotEmpty(labelId)) {
            List<String> labelIdList = SerializationUtils.fromJsonStringToList(labelId, String.class);
            if (null != labelIdList && labelIdList.size() > 0 && !"".equals(labelIdList.get(0))) {
                List<String> riskTypeList = null;
                // A missing risktype entry is treated as an empty list.
                if (null != pageCache.get("risktype")) {
                    riskTypeList = SerializationUtils.fromJsonStringToList(pageCache.get("risktype"), String.class);
                } else {
                    riskTypeList= new ArrayList<>();
                }
                // When no risk type is chosen, types "1", "2" and "3" are appended and the filter
                // is restricted to them. For example, a cached [""] becomes ["", "1", "2", "3"].
                // When risk types are selected, no risktype filter is added here.
                if (riskTypeList.isEmpty() || "".equals(riskTypeList.get(0))) {
                    riskTypeList.add("1");
                    riskTypeList.add("2");
                    riskTypeList.add("3");
                    qFilters.add(new QFilter("risk.risktype", "in", riskTypeList));
                }
                // Label ids are parsed to Long, so a non-numeric cached id throws
                // NumberFormatException.
                qFilters.add(new QFilter("risk.labelentity.labelid", "in", labelIdList.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList())));
            }
        }
    }

    /**
     * 替换组织过滤条件。
     *
     * <p>该方法用于根据给定的组织ID或列表，替换过滤列表中特定的组织过滤条件。如果给定的组织ID或列表为{@code null}，则不执行任何操作。</p>
     *
     * @param qFilterList 过滤条件列表，将会被修改以适应新的组织过滤条件。
     * @param orgId 要替换的组织ID或列表。特殊值"all"只移除原组织过滤条件，不再添加新的条件。
     */
    public static void replaceOrgFilter(List<QFilter> qFilterList, Object orgId) {
        // A null orgId leaves the list unchanged.
        if (orgId != null) {
            // Every existing runorg condition is removed first, so at most one organization
            // condition remains.
            qFilterList.removeIf(qFilter -> RUN_ORG.equals(qFilter.getProperty()));
            if (orgId instanceof List) {
                // A List matches any of its organizations.
                qFilterList.add(new QFilter(RUN_ORG, "in", orgId));
            } else if (!((orgId instanceof String) && "all".equals(orgId))) {
                // Other values go through String.valueOf and then Long.parseLong. For example,
                // 100L or "100" gives runorg = 100, while a non-numeric string throws
                // NumberFormatException.
                qFilterList.add(new QFilter(RUN_ORG, "=", Long.parseLong(String.valueOf(orgId))));
            }
        }
    }

    /**
     * 设置风险监控列表的偏差计算方式。
     *
     * @param event 包数据事件，用于设置格式化值。
     * @param calType 计算类型，用于判断是否为上年同期。
     * @param deviatedcount 偏差期数。
     */
    public static void setRiskCalulationDeviation(PackageDataEvent event, String calType, String deviatedcount) {
        // An empty count or an empty type leaves the cell's default text untouched.
        if (EmptyCheckUtils.isEmpty(deviatedcount)) {
            return;
        }
        if (EmptyCheckUtils.isEmpty(calType)) {
            return;
        }
        // A count of "0" means the current period.
        if ("0".equalsIgnoreCase(deviatedcount)) {
            event.setFormatValue(ResManager.loadKDString("本期", "RiskListService_7", "taxc-tctrc-formplugin"));
        } else if (TimeDeviatedEnum.checkIsYearOnYear(calType, Integer.parseInt(deviatedcount))) {
            event.setFormatValue(ResManager.loadKDString("上年同期", "RiskListService_8", "taxc-tctrc-formplugin"));
        } else {
            String format = ResManager.loadKDString("前%1$s期", "RiskListService_9", "taxc-tctrc-formplugin");
            event.setFormatValue(String.format(format,deviatedcount));
        }
    }

}
