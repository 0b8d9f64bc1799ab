/*
 * Shows the sampling result detail of one risk result as a row of clickable record cards, with a
 * list of that record's sample rows below them. initOtherBizContent loads the result records. It
 * serializes each record's entry rows into the page cache under its record id, along with its
 * fieldid, and opens the list for the first record. loadCustomControlMetas builds one bordered
 * card per record, and each card after the first is preceded by a localized "and" label. When a
 * card's control is requested, onGetControl moves the highlight border to it, stores its id as
 * currentSelectRecordId and reopens the list for that record with its cached data.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.tctrc.business.resultrecords.ResultRecordsBusiness;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.common.util.StringUtil;

public class RiskSampleResultPlugin extends AbstractRiskResultDetailPlugin {
    // 缓存控件标识-唯一性
    private static final String FLEX_SAMPLE_ITEM_RISK_STANDARD = "sampleitemriskstandard";
    // 缓存控件标识-唯一性
    private static final String FLEX_SAMPLE_RESULT_SHOW_KEY = "sampleresultshow";
    // pageCache-当前选中记录id
    private static final String CACHE_CURRENT_SELECT_RECORD_ID = "currentSelectRecordId";
    // 返回到前端的标识前缀
    private static final String DYNAMIC_CREATE_FLEX_PANEL_AP_KEY_PREFIX = "flexpanelapentityrowrecord_";

    @Override
    public void initOtherBizContent(final DynamicObject riskResultObject) {
        // The select string must include the entry columns and fieldid, because initPageCache
        // reads entryentity.index, key and value, and it also reads fieldid.
        long riskResultId = riskResultObject.getLong("id");
        DynamicObject[] resultRecords = ResultRecordsBusiness.getResultRecordsByRiskResultId(riskResultId,
                "id,entryentity,entryentity.index,entryentity.key,entryentity.value,fieldid");
        // The cache is filled for every record before any list is shown, since showSampleResult
        // reads the record's JSON and fieldid back from the page cache.
        initPageCache(resultRecords);
        if (resultRecords != null && resultRecords.length > 0) {
            // The first record starts as the selection, which matches the blue border given to the
            // first card in dynamicCreateSampleItemFlexPanelAp.
            getPageCache().put(CACHE_CURRENT_SELECT_RECORD_ID, resultRecords[0].getString("id"));
            showSampleResult(resultRecords[0].getString("id"));
        }
    }

    /**
     * Flattens each record's key/value entry rows into one map per index, and writes the list as
     * JSON under the record id. For example, record 100 with entries (1,a,x), (1,b,y) and (2,a,z)
     * is cached as [{id:1,a:x,b:y},{id:2,a:z}] under "100".
     */
    private void initPageCache(final DynamicObject[] resultRecords) {
        IPageCache pageCache = this.getPageCache();
        Map<String, Map<String, String>> rowMaps = new HashMap<>(16);
        for (DynamicObject record : resultRecords) {
            List<Map<String, String>> list = new ArrayList<>(16);
            String recordId = record.getString("id");
            DynamicObjectCollection recordEntryEntities = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject recordEntryEntity : recordEntryEntities) {
                String index = recordEntryEntity.getString("index");
                // Grouping keys carry the record id, so equal index values in different records
                // never share a row map.
                String key = recordId + "-" + index;
                Map<String, String> map = rowMaps.get(key);
                if (map == null) {
                    map = new HashMap<>(16);
                    rowMaps.put(key, map);
                    // The index is written as "id" before the entry pairs, so an entry whose key
                    // is "id" would replace it; SamplingListPlugin later reads this "id" to filter
                    // its list.
                    map.put("id", index);
                    list.add(map);
                }
                map.put(recordEntryEntity.getString("key"), recordEntryEntity.getString("value"));
            }
            pageCache.put(recordId, SerializationUtils.toJsonString(list));
            // Stored under "<recordId>-fieldid", the exact key that showSampleResult forwards and
            // SamplingListPlugin looks up.
            pageCache.put(record.getString("id") + "-fieldid", record.getString("fieldid"));
        }
    }

    private void showSampleResult(final String recordId) {
        HashMap<String, Object> customParams = new HashMap<>(3);
        customParams.put("recordId", recordId);
        customParams.put("data", getPageCache().get(recordId));
        // The fieldid is passed under the record-specific key, so the list form must derive the
        // key from the recordId parameter.
        customParams.put(recordId+"-fieldid", getPageCache().get(recordId+"-fieldid"));
        // Opens the tctrc_sampling_list form into the sampleresultshow target with these params,
        // and does so again on every selection change.
        PageShowCommon.showForm(FLEX_SAMPLE_RESULT_SHOW_KEY, "tctrc_sampling_list", getView(), customParams);
    }

    @Override
    protected Map<String, Object> getOpenHandlePageParam() {
        return new HashMap<>(0);
    }

    @Override
    protected Map<String, Object> getOpenTransmitPageParam() {
        return null;
    }

    /**
     * 在表单插件上重写该事件监听器，以便处理自定义控件实体的动态加载，用于创建自定义控件实体实例。
     * 一般在该监听方法中，使用自定义控件AP创建自定义控件实例，并添到e.items集合中。
     *
     * @param e 事件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // 初始化样本结果页面的flexPanel相关动态字段
        FormShowParameter formParameter = (FormShowParameter) e.getSource();
        Map<String, Object> map = formParameter.getCustomParams();
        Object result = map.get("resultid");
        // Without a resultid parameter, no cards are built and the custom container stays empty.
        if (result == null) {
            return;
        }
        long resultId = Long.parseLong(String.valueOf(result));
        FlexPanelAp headPanelAp = dynamicCreateSampleItemFlexPanelAp(resultId);
        Map<String, Object> mapHead = new HashMap<>(2);
        mapHead.put("id", FLEX_SAMPLE_ITEM_RISK_STANDARD);
        // Only the generated panel's child items are sent. They are attached under the existing
        // sampleitemriskstandard control id, and the sampleItemFlexPanel key itself is discarded.
        mapHead.put("items", headPanelAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    private FlexPanelAp dynamicCreateSampleItemFlexPanelAp(Long riskResultId) {
        // 构造全局aflexpanelap
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("sampleItemFlexPanel");
        // This is a second query on the same risk result, selecting only the fields the cards
        // display plus fieldid.
        DynamicObject[] resultRecords = ResultRecordsBusiness.getResultRecordsByRiskResultId(riskResultId, "id,text,exist,title,fieldid");
        int rowIndex = 0;
        for (DynamicObject resultRecord : resultRecords) {
            FlexPanelAp rowFlexPanelAp = new FlexPanelAp();
            // Each card gets an outer row panel; the inner clickable panel gets the prefixed key
            // that onGetControl recognizes.
            rowFlexPanelAp.setKey("FlexPanelApEntityRow_"+resultRecord.getString("id"));
            rowFlexPanelAp.setHeight(new LocaleString("89px"));
            // Every row except the first starts with the "and" label, so N records yield N-1
            // labels.
            if (rowIndex>0){
                LabelAp andLabelAp = LabelUtils.createLabelAp(UUID.randomUUID(), ResManager.loadKDString("且", "RiskSampleResultPlugin_2", "taxc-tctrc-formplugin"),
                        16,"#212121","","");
                Margin margin = new Margin();
                margin.setRight("8px");
                Style style = new Style();
                style.setMargin(margin);
                andLabelAp.setStyle(style);
                rowFlexPanelAp.getItems().add(andLabelAp);
            }
            // 构造每行的RecordFlexPanel
            FlexPanelAp rowRecordFlexPanelAp = new FlexPanelAp();
            rowRecordFlexPanelAp.setKey(DYNAMIC_CREATE_FLEX_PANEL_AP_KEY_PREFIX+resultRecord.getString("id"));
            rowRecordFlexPanelAp.setHeight(new LocaleString("80px"));
            rowRecordFlexPanelAp.setClickable(true);
            Style borderStyle = new Style();
            // Only the first card gets the selected border colour, and the unselected colour
            // matches the one changeBorderStyle restores.
            if (rowIndex==0){
                LabelUtils.setBorder(borderStyle,"1px solid #5582f3");
            }else {
                LabelUtils.setBorder(borderStyle,"1px solid #d7d7e5");
            }
            // The left margin is added only to the first card, and only when later rows exist that
            // carry the "and" label.
            if (rowIndex==0&&resultRecords.length>1){
                Margin margin = new Margin();
                margin.setLeft("24px");
                borderStyle.setMargin(margin);
            }
            rowRecordFlexPanelAp.setStyle(borderStyle);
            rowRecordFlexPanelAp.setRadius("8px");
            String title;
            // An exist value equal to BooleanEnum.YES's code in any letter case, or an empty
            // value, gives the "risk when the following exist" title; any other value gives the
            // "does not exist" title.
            if (BooleanEnum.YES.getCode().equalsIgnoreCase(resultRecord.getString("exist"))||StringUtil.isEmpty(resultRecord.getString("exist"))){
                title = ResManager.loadKDString("存在以下情况时判定为风险：", "RiskSampleResultPlugin_0", "taxc-tctrc-formplugin");
            }else {
                title = ResManager.loadKDString("不存在以下情况时判定为风险：", "RiskSampleResultPlugin_1", "taxc-tctrc-formplugin");
            }
            LabelAp titleLabelAp = createTitleLabelAp("title_"+resultRecord.getString("fieldid"), title);
            rowRecordFlexPanelAp.getItems().add(titleLabelAp);
            // The detail panel key uses the row position, not the record id, so it is unique only
            // within this build.
            FlexPanelAp sampleItemDetailFlex = LabelUtils.createSampleItemDetailFlex(rowIndex+"FlexPanelApEntity",
                    resultRecord.getString("title"),resultRecord.getString("text"));
            rowRecordFlexPanelAp.getItems().add(sampleItemDetailFlex);
            rowFlexPanelAp.getItems().add(rowRecordFlexPanelAp);
            flexPanelAp.getItems().add(rowFlexPanelAp);
            rowIndex++;
        }
        return flexPanelAp;
    }

    private LabelAp createTitleLabelAp(String controlKey, String title) {
        LabelAp label = LabelUtils.createLabel1(controlKey, title, null);
        label.setFontSize(14);
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("6px");
        padding.setBottom("6px");
        padding.setLeft("20px");
        padding.setRight("20px");
        style.setPadding(padding);
        label.setStyle(style);
        label.setForeColor("#666666");
        label.setWidth(new LocaleString("100%"));
        return label;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        // Only the prefixed card panels are handled; split("_")[1] yields the record id because
        // the prefix contains a single underscore, so this assumes ids contain none.
        if (key.startsWith(DYNAMIC_CREATE_FLEX_PANEL_AP_KEY_PREFIX)) {
            String recordId = key.split("_")[1];
            // Re-clicking the selected card does nothing, which avoids reopening the same list.
            if (recordId.equals(getPageCache().get(CACHE_CURRENT_SELECT_RECORD_ID))) {
                return;
            }
            // 改变上一个选中记录id边框样式
            changeBorderStyle(DYNAMIC_CREATE_FLEX_PANEL_AP_KEY_PREFIX+getPageCache().get(CACHE_CURRENT_SELECT_RECORD_ID), "1px solid #d7d7e5");
            // 改变当前选中记录id边框样式
            changeBorderStyle(key, "1px solid #5582f3");
            // The cache is updated after both border changes because the first call needs the old
            // id.
            getPageCache().put(CACHE_CURRENT_SELECT_RECORD_ID, recordId);
            showSampleResult(recordId);
        }
    }

    /**
     * Sends a metadata patch that sets all four border sides to the same CSS border, nested as
     * {"s":{"b":{r,l,t,b}}}.
     */
    private void changeBorderStyle(String key, String borderStyle) {
        Map<String, Object> borderMap = new HashMap<>(4);
        borderMap.put("r", borderStyle);
        borderMap.put("l", borderStyle);
        borderMap.put("t", borderStyle);
        borderMap.put("b", borderStyle);
        Map<String, Object> styleMap = new HashMap<>(1);
        styleMap.put("b", borderMap);
        Map<String, Object> map = new HashMap<>(1);
        map.put("s", styleMap);
        getView().updateControlMetadata(key, map);
    }
}
