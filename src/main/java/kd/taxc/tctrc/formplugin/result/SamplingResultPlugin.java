/*
 * Builds a risk result page for sampling. When form metadata loads, it reads the result id from
 * the show parameters and adds one clickable block per result record. Each block is titled by
 * whether the risk is judged on the presence or the absence of the listed cases. On init, the same
 * records are reloaded with their entry rows, which are grouped per row index, serialized to JSON
 * and kept in the page cache under the record id, with the record's field id under the id plus
 * "-fieldid". openPage reads those entries to show the sampling list form in a child panel, and
 * CURRENT_RECORD_ID tracks which record is shown.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.business.tctrc.TctrcResultRecordsBusiness;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * Marked deprecated. It listens for row selection and for list column and data provider creation,
 * but only row selection does any work.
 */
@Deprecated
public class SamplingResultPlugin extends AbstractResultPlugin
        implements SelectRowsEventListener,
        CreateListColumnsListener,
        CreateListDataProviderListener {

    /**
     * Page cache key for the id of the record currently shown in the sampling list; onGetControl,
     * initCache and selectRowsChange all write it.
     */
    private static final String CURRENT_RECORD_ID = "current_record_id";
    private static Log logger = LogFactory.getLog(SamplingResultPlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        FormShowParameter formParameter = (FormShowParameter) e.getSource();
        Map<String, Object> map = formParameter.getCustomParams();
        Object result = map.get("resultid");
        // Without a resultid custom parameter, no record blocks are added and the form keeps its
        // static layout.
        if (result == null) return;

        // The parameter is parsed through its string form, so numeric and string values both work;
        // a non-numeric value throws NumberFormatException.
        long resultId = Long.parseLong(String.valueOf(result));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId, "tctrc_risk_run_result");
        
        FlexPanelAp headPanelAp = initFilter(dynamicObject);
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "flexpanelapfliter");
        // Only the generated items are attached, under the container key flexpanelapfliter; the
        // outer panel's own key filterPanelap is not sent.
        mapHead.put("items", headPanelAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        // Only per-record block keys are handled here; other keys are left untouched.
        if(key.startsWith("flexpanelapentityrow_")){
            Map<String,Object> map = new HashMap<>();
            Map<String, Object> styleMap = new HashMap<>(1);
            Map<String, Object> borderMap = new HashMap<>(4);
            // A blue border on all four sides replaces the grey border given in initFilter,
            // setting apart the block whose control was fetched.
            borderMap.put("r", "1px solid #419bf9");
            borderMap.put("l", "1px solid #419bf9");
            borderMap.put("t", "1px solid #419bf9");
            borderMap.put("b", "1px solid #419bf9");
            styleMap.put("b",borderMap);
            map.put("s", styleMap);
            getView().updateControlMetadata(key,map);
            // The block is wrapped as a Label with this plugin as its click listener, so clicks on
            // it reach this plugin.
            Label flex = new Label();
            flex.setKey(key);
            flex.setView(getView());
            flex.addClickListener(this);
            e.setControl(flex);

            // the record id follows the "flexpanelapentityrow_" prefix
            String recordId = key.split("_")[1];
            getPageCache().put(CURRENT_RECORD_ID, recordId);

            // Fetching a block's control also opens that record's sampling list at once.
            openPage(recordId);
        }
    }

    /**
     * Shows tctrc_sampling_list in panel flexpanelap21. It passes the record id, the JSON row list
     * cached under that id, and the field id under the same record id plus -fieldid key, so it
     * relies on initCache having filled those entries.
     */
    private void openPage(String recordId) {
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("recordId", recordId);
        customParams.put("data", getPageCache().get(recordId));
        customParams.put(recordId +"-fieldid", getPageCache().get(recordId +"-fieldid"));
        PageShowCommon.showForm("flexpanelap21", "tctrc_sampling_list", getView(), customParams);
    }

    /**
     * Finds the result's record ids, reloads those records in full and returns a panel of
     * bordered, clickable blocks, one per record. Each block holds a risk title label and an inner
     * flex built from the record text and its name title label.
     */
    private FlexPanelAp initFilter(DynamicObject dynamicObject) {
        QFilter filter = new QFilter("resultid", "=", dynamicObject.get("id"));
        DynamicObjectCollection records = TctrcResultRecordsBusiness.getTctrcResultRecords(filter);
        List<Long> idList = records.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        DynamicObject[] load = TctrcResultRecordsBusiness.getTctrcResultRecordsBus3(new QFilter("id", "in",idList));

        FlexPanelAp flexPanelAps = new FlexPanelAp();
        flexPanelAps.setKey("filterPanelap");

        boolean lengthMoreThanOne = load.length > 1;
        int row=0;
        for (DynamicObject record : load) {

            Boolean isFirstOne = row == 0;

            FlexPanelAp flexPanelAp = new FlexPanelAp();
            flexPanelAp.setKey("FlexPanelApEntityRow_" + record.getString("id"));
            Style style = new Style();
            LabelUtils.setBorder(style,"1px solid #ebebf2");
            Padding pd = new Padding();
            pd.setLeft("-100px");
            style.setPadding(pd);
            Margin margin = new Margin();
            margin.setLeft("-100px");
            style.setMargin(margin);
            flexPanelAp.setStyle(style);
            flexPanelAp.setClickable(true);

            String text = record.getString("text");
            // A non-empty exist value other than 1 (case-insensitive) means risk is judged when
            // the cases are absent; 1, an empty value or a missing value means risk is judged when
            // they are present.
            String title = !"1".equalsIgnoreCase(record.getString("exist")) &&
                    !StringUtil.isEmpty(record.getString("exist"))
                    ? ResManager.loadKDString("不存在以下情况时判定为风险。", "SamplingResultPlugin_3", "taxc-tctrc-formplugin")
                    : ResManager.loadKDString("存在以下情况时判定为风险。", "SamplingResultPlugin_2", "taxc-tctrc-formplugin");
            String nametitle = record.getString("title");

            // With more than one record, every block after the first has its title wrapped in the
            // conjunction format. Three records give a plain title, then two wrapped ones; a
            // single record keeps a plain title.
            if (load.length > 1){
                title = lengthMoreThanOne && isFirstOne ? title :
                        String.format(ResManager.loadKDString("且%s", "SamplingResultPlugin_4", "taxc-tctrc-formplugin"), title);
            }

            // Label keys come from fieldid, so two records with the same fieldid yield the same
            // label keys.
            LabelAp infoLabelAp = createLabelApTitle("title_" + record.getString("fieldid"), title);
            flexPanelAp.getItems().add(infoLabelAp);
            LabelAp nametitleap = createLabelApNameTitle("nametitle_" + record.getString("fieldid"), nametitle);
            // The inner flex key uses the loop position, e.g. 0FlexPanelApEntity for the first
            // record, not the record id.
            String key = row + "FlexPanelApEntity";
            logger.info("key为:"+key);
            logger.info("text为："+text);
            FlexPanelAp flex = LabelUtils.createFlex(key, text, nametitleap);
            flexPanelAp.getItems().add(flex);
            logger.info("flexPanelAp.getItems()："+flexPanelAp.getItems());

            row++;
            flexPanelAps.getItems().add(flexPanelAp);
        }
        return flexPanelAps;
    }

    @Override
    protected void init(DynamicObject dynamicObject) {
        QFilter filter = new QFilter("resultid", "=", dynamicObject.get("id"));
        DynamicObjectCollection records = TctrcResultRecordsBusiness.getTctrcResultRecords(filter);
        List<Long> idList = records.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        // Uses a different loader than initFilter for the same ids; the loaded records must carry
        // entryentity rows for initCache.
        DynamicObject[] load = TctrcResultRecordsBusiness.getTctrcResultRecordsBus2(new QFilter("id", "in",idList));
        initCache(load);
    }

    private void initCache(DynamicObject[] records) {
        IPageCache pageCache = getPageCache();
        // Keys join the record id and the index, so one map spans all records without mixing their
        // rows.
        Map<String, Map<String, String>> rowMaps = new HashMap<>();
        for (DynamicObject record : records) {
            List<Map<String, String>> list = new ArrayList<>();
            String recordId = record.getString("id");
            DynamicObjectCollection entryentity = record.getDynamicObjectCollection("entryentity");
            // group entry key/value pairs into one row map per index
            for (DynamicObject dynamicObject : entryentity) {
                // Example: entries (1,a,x), (1,b,y), (2,a,z) of record 7 become
                // [{id:1,a:x,b:y},{id:2,a:z}]. Rows are ordered by the first appearance of each
                // index, and an entry whose key is id overwrites the index.
                String index = dynamicObject.getString("index");
                String key = recordId + "-" + index;
                Map<String, String> map = rowMaps.get(key);
                if (map == null) {
                    map = new HashMap<>();
                    rowMaps.put(key, map);
                    map.put("id", index);
                    list.add(map);
                }
                map.put(dynamicObject.getString("key"), dynamicObject.getString("value"));
            }
            // A record with no entries still gets an empty JSON list cached.
            pageCache.put(recordId, SerializationUtils.toJsonString(list));
            pageCache.put(record.getString("id") + "-fieldid", record.getString("fieldid"));
        }

        // The first record becomes current and is opened. With no records, nothing is marked
        // current and no list is shown.
        if (records.length > 0) {
            String recordId = records[0].getString("id");
            pageCache.put(CURRENT_RECORD_ID, recordId);
            openPage(recordId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        // Only the first newly selected row is used; clearing the selection changes nothing.
        if (evt.getNewRows().isEmpty()) {
            return;
        }
        // The first new row is an Integer index into the model. Its recordid becomes the current
        // record before billlistap is refreshed.
        Integer row = (Integer) evt.getNewRows().get(0);
        String recordid = (String) getModel().getValue("recordid", row);
        getPageCache().put(CURRENT_RECORD_ID, recordid);
        getView().updateView("billlistap");
    }

    /**
     * Columns are left as built; no change is made to them here.
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {

    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {

    }

}
