/*
 * Drives the collect and uncollect toolbar buttons on a risk definition form for the current user.
 * initCollectBtn finds the risk definition by the form's number, then finds the user's
 * tctrc_collect_explain record for it. It caches defineId, riskname and collectId in the page
 * cache and switches which buttons are visible. Collecting opens a modal explain form and
 * "mycollect" opens the collection list, and closedCallBack reruns initCollectBtn when either
 * closes so the buttons match the stored data. Uncollecting deletes the cached record and resets
 * the collect field to 0 on the definition and on its run results and run lists.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;

/**
 * 描述：风险收藏插件
 */
public class RiskCollectPlugin extends AbstractFormPlugin implements ItemClickListener {
    private static final String BTN_COLLECT = "collect";
    private static final String BTN_UNCOLLECT = "uncollect";
    private static final String BTN_CANCEL = "cancelcollect";
    private static final String MY_COLLECT = "mycollect";
    private static final String COLLECT_ID = "collectId";
    /**
     * ENTITY and ENTITY_COLLECT_EXPLAIN hold the same entity name. The first is used for delete
     * and list operations; the second is used as the form id and the callback action id.
     */
    private static final String ENTITY = "tctrc_collect_explain";
    private static final String ENTITY_COLLECT_EXPLAIN = "tctrc_collect_explain";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbar");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Button state is settled when the form's data is first created; after that it changes
        // through itemClick and closedCallBack.
        initCollectBtn();
    }

    public void initCollectBtn() {
        String riskNumber = (String) this.getModel().getValue("number");
        QFilter q = new QFilter("number", "=", riskNumber);
        // Only id and name are loaded. If no definition matches the number, riskname is not cached
        // and defineId is cached as null.
        DynamicObject define = BusinessDataServiceHelper.loadSingle("tctrc_risk_definition", "id,name", new QFilter[] { q });
        String riskDefineId = null;
        if (define != null) {
            riskDefineId = define.getString("id");
            this.getPageCache().put("riskname", define.getString("name"));
        }
        // The other handlers read defineId, riskname and collectId from the page cache instead of
        // querying again, so this method must run before they do.
        this.getPageCache().put("defineId", riskDefineId);
        String user = RequestContext.get().getUserId();
        // Without a definition the filter uses risk id 0, so the lookup still runs. The user id
        // string must be numeric or parseLong throws.
        QFilter riskFilter = new QFilter("risk", "=", EmptyCheckUtils.isNotEmpty(riskDefineId) ? Long.parseLong(riskDefineId) : 0L);
        QFilter userFilter = new QFilter("user", "=", Long.parseLong(user));
        QFilter[] qFilters = { riskFilter, userFilter };
        // 查询当前用户对当前风险的收藏记录
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctrc_collect_explain", "id", qFilters);
        if (null != dynamicObject) {
            long id = dynamicObject.getLong("id");
            this.getPageCache().put("collectId", String.valueOf(id));
            provideUncollectBtn();
        } else {
            // Removing the old id keeps uncollect from deleting a record that no longer matches
            // this view.
            this.getPageCache().remove("collectId");
            provideCollectBtn();
        }
    }

    public void provideCollectBtn() {
        // collected and uncollect are shown and hidden together, always opposite to collect.
        this.getView().setVisible(Boolean.FALSE, "collected");
        this.getView().setVisible(Boolean.TRUE, "collect");
        this.getView().setVisible(Boolean.FALSE, "uncollect");
    }

    public void provideUncollectBtn() {
        this.getView().setVisible(Boolean.TRUE, "collected");
        this.getView().setVisible(Boolean.TRUE, "uncollect");
        this.getView().setVisible(Boolean.FALSE, "collect");
    }

    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("collect".equals(key)) {
            //风险收藏
            openForm();
        } else if ("mycollect".equals(key)) {
            //我的收藏
            openBill();
        } else if ("uncollect".equals(key)) {
            //取消收藏
            String id = this.getPageCache().get("collectId");
            // With no cached collectId the click does nothing: nothing is deleted and no notice is
            // shown.
            if (null != id) {
                DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("id", "=", Long.parseLong(id)) });
                this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。",
                        "RiskCollectPlugin_0",
                        "taxc-tctrc-formplugin"));
                // The buttons switch back right away, before the definition and the related
                // records are updated.
                this.provideCollectBtn();
                String riskId = this.getPageCache().get("defineId");
                if (EmptyCheckUtils.isNotEmpty(riskId)) {
                    // 风险定义的收藏字段设置为未收藏
                    DynamicObject riskDefineDynamicObject = BusinessDataServiceHelper.loadSingle(
                            Long.parseLong(riskId), "tctrc_risk_definition");
                    riskDefineDynamicObject.set("collect", 0);
                    DynamicObject[] riskDefineDynamicObjects = { riskDefineDynamicObject };
                    SaveServiceHelper.save(riskDefineDynamicObjects);
                    // 对应的运行结果、运行清单的收藏显示与否也一起跟着变化
                    QFilter riskIdFilter = new QFilter("risk.id", "=", Long.parseLong(riskId));
                    updateCollectStatus("tctrc_risk_run_result", riskIdFilter);
                    updateCollectStatus("tctrc_risk_run_list", riskIdFilter);
                }
                // The id is cleared last, so a second uncollect click finds no id and does
                // nothing.
                this.getPageCache().remove("collectId");
            }
        }
    }

    /**
     * Resets collect to 0 on every record of the given entity that matches the filter. It queries
     * the ids, converts them to Long, loads the full objects through the entity metadata, updates
     * them and saves them in one batch. With no matches both arrays are empty and the save
     * receives an empty array.
     */
    public void updateCollectStatus(String entity, QFilter riskIdFilter) {
        DynamicObjectCollection riskResultCollection = QueryServiceHelper.query(entity, "id",
                new QFilter[] { riskIdFilter });
        List<String> idList = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(riskResultCollection)) {
            riskResultCollection.forEach(r -> idList.add(r.getString("id")));
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] objects = BusinessDataServiceHelper.load(
                idList.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList()).toArray(), mainEntityType);
        Arrays.stream(objects).forEach(d -> d.set("collect", 0));
        SaveServiceHelper.save(objects);
    }

    /**
     * Opens the tctrc_collect_explain form modally. It passes riskId, riskName and the current
     * collectId as custom params; collectId is null when the risk is not yet collected. The form
     * is displayed through PageShowCommon.showForm, which is given the same params and this
     * plugin.
     */
    public void openForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ENTITY_COLLECT_EXPLAIN);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String riskId = this.getPageCache().get("defineId");
        String riskName = this.getPageCache().get("riskname");
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("riskId", riskId);
        customParams.put("riskName", riskName);
        customParams.put("collectId", this.getPageCache().get("collectId"));
        showParameter.setCustomParams(customParams);
        StyleCss sc = new StyleCss();
        sc.setHeight("500px");
        sc.setWidth("960px");
        showParameter.getOpenStyle().setInlineStyleCss(sc);
        CloseCallBack closeCallBack = new CloseCallBack(this, ENTITY_COLLECT_EXPLAIN);
        showParameter.setCloseCallBack(closeCallBack);
        PageShowCommon.showForm(ShowType.Modal, ENTITY_COLLECT_EXPLAIN, this.getView(), customParams, this);
    }

    /**
     * Opens the collection list, a bos_list bound to tctrc_collect_explain, as a modal. Its close
     * callback uses the action id mycollect, so closedCallBack recomputes the buttons afterwards.
     */
    public void openBill() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(ENTITY);
        Map<String, Object> customParams = new HashMap<>();
        setCustomParams(customParams);
        parameter.setCustomParams(customParams);
        StyleCss sc = new StyleCss();
        sc.setHeight("580px");
        sc.setWidth("960px");
        parameter.getOpenStyle().setInlineStyleCss(sc);
        CloseCallBack closeCallBack = new CloseCallBack(this, MY_COLLECT);
        parameter.setCloseCallBack(closeCallBack);

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * Fills the map with the same three cached values that openForm sends; any missing cache entry
     * goes in as null.
     */
    public void setCustomParams(Map<String, Object> customParams) {
        String riskId = this.getPageCache().get("defineId");
        String riskName = this.getPageCache().get("riskname");
        customParams.put("riskId", riskId);
        customParams.put("riskName", riskName);
        customParams.put("collectId", this.getPageCache().get("collectId"));

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Two callbacks are handled here. The explain form returns a new collect id as a String,
        // and the list may have deleted records, so the button state is recomputed from stored
        // data.
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, ENTITY_COLLECT_EXPLAIN)) {
            String collectId = (String) closedCallBackEvent.getReturnData();
            // An empty or absent return value leaves the cache and the buttons as they are.
            if (StringUtils.isNotEmpty(collectId)) {
                this.getPageCache().put("collectId", collectId);
                // 收藏后给按钮显示重新赋值
                initCollectBtn();
            }
        } else if (StringUtils.equals(actionId, MY_COLLECT)) {
            initCollectBtn();
        }
    }
}
