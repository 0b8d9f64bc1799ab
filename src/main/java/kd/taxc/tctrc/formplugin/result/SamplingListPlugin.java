/*
 * Lists the sample rows of one result record, with columns and the target entity taken from a
 * configured data source. The form's custom params carry recordId, the JSON row list under "data"
 * and the field ids under "<recordId>-fieldid". initialize points the bill list at the data
 * source's entity and filters it to the ids found in the JSON. createListColumns then replaces the
 * default columns with one decimal column per configured field. The entity choice (subname or
 * name) follows the same rule in switchToRealEntity and setCacheEntity, and both use only the
 * first returned data source row.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumnContext;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * 智能内控风险-样本结果列表插件
 */
public class SamplingListPlugin extends AbstractListPlugin implements
        CreateListColumnsListener,
        CreateListDataProviderListener,
        Consumer<ListRowSortEvent> {
    private static final Log LOGGER = LogFactory.getLog(SamplingListPlugin.class);

    @Override
    public void initialize() {
        BillList billlistap = this.getControl("billlistap");
        billlistap.addCreateListColumnsListener(this);
        billlistap.addCreateListDataProviderListener(this);
        billlistap.addListRowSortListeners(this);
        // The entity is switched before the filter is added, and both run in initialize, which
        // comes before the list builds its columns and data.
        switchToRealEntity();
        filterData();
    }

    private void switchToRealEntity() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String recordId = (String) customParams.get("recordId");
        String fieldid = (String) customParams.get(recordId + "-fieldid");
        DynamicObjectCollection fieldList = getFieldList(recordId, fieldid);
        if (fieldList.size() > 0) {
            DynamicObject config = fieldList.get(0);
            String name = config.getString("name");
            String subname = config.getString("subname");
            String ischild = config.getString("ischild");
            // A non-child data source with a subname lists the subname entity; every other case,
            // including an empty subname, uses name.
            if ("false".equals(ischild) && StringUtils.isNotEmpty(subname)) {
                BillList billlistap = this.getControl("billlistap");
                billlistap.setEntityId(subname);
            } else {
                BillList billlistap = this.getControl("billlistap");
                billlistap.setEntityId(name);
            }
        }
    }

    private DynamicObjectCollection getFieldList(String recordId, String fieldid) {
        DynamicObjectCollection fieldList = new DynamicObjectCollection();
        // If either parameter is missing, the method returns an empty collection and callers skip
        // all configuration. Each comma-separated id must parse as a long, or parseLong throws
        // NumberFormatException.
        if (null != recordId && null != fieldid) {
            // One row comes back per matching data source entry, so the header fields repeat on
            // each row.
            fieldList = QueryServiceHelper.query("tctb_custom_datasource", "name,subname,ischild,entryentity.fieldsubname,entryentity.id,entryentity.fieldname,entryentity.bizsubname", new QFilter[]{new QFilter("entryentity.id", "in", Arrays.stream(fieldid.split(",")).map(Long::parseLong).collect(Collectors.toList()))});
        }
        return fieldList;
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String recordId = (String) customParams.get("recordId");
        String fieldid = (String) customParams.get(recordId + "-fieldid");
        DynamicObjectCollection fieldList = getFieldList(recordId, fieldid);
        if (fieldList.size() > 0) {
            // The map is keyed by entry id as a string, so it can be matched against the split
            // fieldid tokens; toMap throws if two rows share an entry id.
            Map<String, DynamicObject> collect = fieldList.stream().collect(Collectors.toMap(o -> o.getString("entryentity.id"), Function.identity()));
            if (EmptyCheckUtils.isNotEmpty(fieldid) && EmptyCheckUtils.isNotEmpty(collect)) {
                // Only the sequence column survives from the designed columns, and the dynamic
                // columns are appended after it.
                List<IListColumn> seqColumns = args.getListColumns().stream().filter(p -> "fseq".equals(p.getListFieldKey())).collect(Collectors.toList());
                args.getListColumns().clear();
                args.getListColumns().addAll(seqColumns);
                buildDynamicColumn(args, fieldid, collect);
                setCacheEntity(fieldList);
            }
        }
    }

    /**
     * Records the chosen entity under "entityname" in the page cache, using the same subname/name
     * rule as switchToRealEntity.
     */
    private void setCacheEntity(DynamicObjectCollection fieldList) {
        DynamicObject config = fieldList.get(0);
        String name = config.getString("name");
        String subname = config.getString("subname");
        String ischild = config.getString("ischild");
        if ("false".equals(ischild) && StringUtils.isNotEmpty(subname)) {
            getPageCache().put("entityname", subname);
        } else {
            getPageCache().put("entityname", name);
        }
    }

    @SuppressWarnings("deprecation")
    private void buildDynamicColumn(BeforeCreateListColumnsArgs args, String fieldid, Map<String, DynamicObject> collect) {
        if (EmptyCheckUtils.isNotEmpty(fieldid)) {
            // Columns follow the order of ids in fieldid, and ids with no matching data source
            // entry are skipped.
            for (String field : fieldid.split(",")) {
                DynamicObject object = collect.get(field);
                if (object != null) {
                    DecimalListColumn column = new DecimalListColumn();
                    String fieldName = object.getString("entryentity.fieldname");
                    column.setCaption(new LocaleString(object.getString("entryentity.bizsubname")));
                    column.setKey(fieldName);
                    column.setListFieldKey(fieldName);
                    column.setZeroShow(true);
                    // The column reads the value from fieldname, so that field must exist on the
                    // entity chosen in switchToRealEntity.
                    column.setContext(new ListColumnContext(Collections.singletonList(fieldName), false));
                    column.setColumnOrderAndFilter(false);
                    column.setUserConfigColumnSettings(null);
                    // Width divides 100 by the total id count using integer division, and
                    // unmatched ids still count. For example, "11,12,13" gives 100/3 = 33, so each
                    // column is "33%".
                    String width = 100 / fieldid.split(",").length + "%";
                    column.setWidth(new LocaleString(width));
                    args.getListColumns().add(column);
                }
            }
        }
    }

    public void filterData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String data = (String) customParams.get("data");
        // The JSON is the list cached by RiskSampleResultPlugin.initPageCache, where each map's
        // "id" holds an entry index.
        List<Map<String, String>> list = SerializationUtils.fromJsonString(data, List.class);
        BillList billList = this.getControl("billlistap");
        FilterParameter queryFilterParameter = billList.getQueryFilterParameter();
        List<Long> idList = new ArrayList<>(10);
        for (Map<String, String> map : list) {
            // Maps with an empty id are ignored rather than failing in parseLong.
            if (StringUtils.isNotEmpty(map.get("id"))) {
                idList.add(Long.parseLong(map.get("id")));
            }
        }
        // When no ids are found, an "id is null" filter is added so that the list is not left
        // unfiltered.
        if (CollectionUtils.isEmpty(idList)) {
            queryFilterParameter.getQFilters().add(new QFilter("id", "is null", null));
        } else {
            LOGGER.info("SamplingListPlugin.idList={}", idList.toString());
            queryFilterParameter.getQFilters().add(new QFilter("id", "in", idList));
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs arg) {
    }

    @Override
    public void accept(ListRowSortEvent listRowSortEvent) {
        listRowSortEvent.getSource();
    }
}
