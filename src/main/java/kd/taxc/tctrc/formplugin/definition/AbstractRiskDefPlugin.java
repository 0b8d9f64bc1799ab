/*
 * Backs the risk definition forms. When a record is created, it fills in a default tax type and a
 * creating org. On save, it checks in turn the declaration form type, the draft purpose, and that
 * the number and name are present and unique, then copies the current risk level entry row into
 * header fields. It opens modal label and variable windows, and closedCallBack routes what they
 * return by action id. The calculation type value decides which month options and time deviation
 * count options the form offers. The chosen creating org id is also kept in the page cache under
 * "createorg".
 */
package kd.taxc.tctrc.formplugin.definition;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.tctrc.business.bd.BdTaxcategoryBusiness;
import kd.taxc.tctrc.business.tctrc.TctrcRiskNumberBusiness;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.helper.OrgServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.StringUtil;
import kd.taxc.tctrc.formplugin.service.RiskScoreService;

/**
 * Shared form plugin for risk definitions. dealTaxTypeMul has an empty body here, so a change of
 * tax type does nothing unless a subclass overrides it.
 */
public class AbstractRiskDefPlugin extends AbstractFormPlugin {

	/**
	 * Used both as the form id that openVariableWindow opens and as the close callback action id
	 * that closedCallBack matches to route results to showVariableSuggestion.
	 */
	public static final String VARIABLE_WINDOW = "tctrc_variable_window";
	/**
	 * HIGH_RISK and LOW_RISK are the listbox item ids from initListBox and the keys that
	 * switchListBox compares against.
	 */
	public static final String HIGH_RISK = "0";
	public static final String LOW_RISK = "1";
	private static final String LISTBOX_AP = "listboxap";

    @Override
    public void registerListener(EventObject e) {
        // Six controls get click listeners, but click only acts on the three label keys and
        // "addvariable", so clicks on "variableflex" or "constant" reach click and match no
        // branch.
        this.addClickListeners("flex_addlabel", "vector_addlabel", "label_addlabel", "variableflex", "addvariable", "constant");
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit org = this.getView().getControl("createorg");
        // The F7 picker for createorg is filtered through OrgServiceHelper before it opens.
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
    }

    public void orgAddBeforeF7SelectListener(BeforeF7SelectEvent event) {
        OrgServiceHelper.orgAddBeforeF7SelectListener(event);
    }

    /**
     * Generic modal opener. itemKey becomes the close callback action id, so closedCallBack here
     * reacts only if it equals "tctb_label_window" or VARIABLE_WINDOW. A null customParams leaves
     * the parameter's own defaults.
     */
    public void showForm(String itemKey, String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(formId);
        parameter.setCloseCallBack(new CloseCallBack(this, itemKey));
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        this.getView().showForm(parameter);
    }

    public void switchListBox(String key) {
        // HIGH_RISK shows the high panel, and any other key shows the low panel. The keys match
        // the listbox ids set in initListBox.
        if(HIGH_RISK.equals(key)) {
            this.getView().setVisible(Boolean.TRUE, "flexhigh");
            this.getView().setVisible(Boolean.FALSE, "flexlow");
        } else {
            this.getView().setVisible(Boolean.FALSE, "flexhigh");
            this.getView().setVisible(Boolean.TRUE, "flexlow");
        }

    }

    /**
     * The item ids HIGH_RISK and LOW_RISK are the keys switchListBox expects.
     */
    public void initListBox() {
        Listbox listbox = this.getControl(LISTBOX_AP);
        List<ListboxItem> list = new ArrayList();
        ListboxItem higherItem = new ListboxItem();
        higherItem.setId(HIGH_RISK);
        higherItem.setContent(ResManager.loadKDString("高于对标值", "AbstractRiskDefPlugin_0", "taxc-tctrc-formplugin"));
        ListboxItem lowerItem = new ListboxItem();
        lowerItem.setId(LOW_RISK);
        lowerItem.setContent(ResManager.loadKDString("低于对标值", "AbstractRiskDefPlugin_1", "taxc-tctrc-formplugin"));
        list.add(higherItem);
        list.add(lowerItem);
        listbox.addItems(list);
    }


    /**
     * Runs only for new records: the tax type default is applied first, then the creating org is
     * chosen.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.setTaxTypeMulValue();
        this.setCreateOrgValue();
    }

    /**
     * With no org on the model, the request context's org id is the candidate. Otherwise the
     * existing org id is checked again, so a preset org outside the permitted list is replaced.
     */
    public void setCreateOrgValue() {
        Object object = getModel().getValue("createorg");
        if (object == null) {
            Long unitOrgId = RequestContext.get().getOrgId();
            setOrg(unitOrgId);
        } else {
            DynamicObject unit = (DynamicObject) object;
            Long unitId = unit.getLong("id");
            setOrg(unitId);
        }
    }

    /**
     * Keeps unitOrgId only if it is in the list returned by getAllOrgEnable for the current user
     * and this entity; otherwise falls back to the first list entry. Example: list [101, 205] with
     * unitOrgId 300 gives createorg 101. An empty list leaves both the model and the page cache
     * unchanged.
     */
    private void setOrg(Long unitOrgId) {
        List<Long> list = OrgServiceHelper.getAllOrgEnable(RequestContext.get().getCurrUserId(), "tctrc", getModel().getDataEntityType().getName(), "47156aff000000ac");
        if (list.contains(unitOrgId)) {
            getModel().setValue("createorg", unitOrgId);
            getPageCache().put("createorg", unitOrgId.toString());
            return;
        }
        if (!CollectionUtils.isEmpty(list)) {
            getModel().setValue("createorg", list.get(0));
            getPageCache().put("createorg", list.get(0).toString());
        }
    }

    /**
     * Fills taxtypemul only when it is empty, with a one-element collection holding the record
     * from getBdTaxcategory(1L). A selection that already exists is never overwritten.
     */
    public void setTaxTypeMulValue() {
        DynamicObjectCollection taxtypemul = (DynamicObjectCollection) this.getModel().getValue("taxtypemul");
        if(CollectionUtils.isEmpty(taxtypemul)) {
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            DynamicObject d = BdTaxcategoryBusiness.getBdTaxcategory(1L);
            dynamicObjectCollection.add(d);
            this.getModel().setValue("taxtypemul", dynamicObjectCollection);
        }
    }

    /**
     * All three label keys open the same label selector. "addvariable" passes the current number,
     * which may still be null on an unsaved record.
     */
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("vector_addlabel".equals(key) || "label_addlabel".equals(key) || "flex_addlabel".equals(key)) {
            showLabelSelect();
        }

        if ("addvariable".equals(key)) {
            String riskNumber = (String)getModel().getValue("number");
            openVariableWindow(riskNumber);
        }


    }

    /**
     * A Donothing operation keyed "addvariable" opens the same variable window as the click path.
     * For Save, each check runs in order; the first failure shows its message, cancels, and
     * returns, so later checks and setRiskExplainByEntry do not run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Donothing) {
            if ("addvariable".equals(((Donothing) args.getSource()).getOperateKey())) {
                String riskNumber = (String)getModel().getValue("number");
                openVariableWindow(riskNumber);
            }
            //保存
        } else if (args.getSource() instanceof Save) {
            if ((boolean)getModel().getValue("issbshow")){
                if (EmptyCheckUtils.isEmpty(getModel().getValue("sbbtype"))){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“申报表类型”。", "AbstractRiskDefPlugin_9", "taxc-tctrc-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            // Runs whether or not issbshow is set; with no declaration types selected it yields
            // false, so draft purpose is not required.
            boolean flag = checkTemplateType();
            if (flag && EmptyCheckUtils.isEmpty(getModel().getValue("draftpurpose"))){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择“底稿用途”。", "AbstractRiskDefPlugin_10", "taxc-tctrc-formplugin"));
                args.setCancel(true);
                return;
            }
            // checkUk returns true only after it has already shown its message and cancelled args,
            // so the cancel here repeats that.
            if (this.checkUk("number", ResManager.loadKDString("编号不能为空", "RiskNumberEdit_31", "taxc-tctrc-formplugin"), ResManager.loadKDString("编号不能重复。", "RiskNumberEdit_32", "taxc-tctrc-formplugin"), args)) {
                args.setCancel(true);
                return;
            }
            if(this.checkUk("name", ResManager.loadKDString("名称不能为空", "RiskNumberEdit_33", "taxc-tctrc-formplugin"), ResManager.loadKDString("名称不能重复", "RiskNumberEdit_34", "taxc-tctrc-formplugin"), args)) {
                args.setCancel(true);
                return;
            }

            // 按分录更新风险扫描等级、风险扫描建议的值
            this.setRiskExplainByEntry();
        }
    }

    /**
    * @description: 校验所选的申报表类型，只要其中有一张是3版本维护了底稿用途
    * @return: boolean 是否选择了3版本的申报表类型
    */
    protected boolean checkTemplateType() {
        // Distinct base data ids go into a set, so repeated types count once. The flag turns true
        // when any type maps to version three; the loop does not stop early, but the result is the
        // same. An empty selection returns false.
        DynamicObjectCollection sbbtype = (DynamicObjectCollection)getModel().getValue("sbbtype");
        Set<String> collect = sbbtype.stream().map(v -> v.getString("fbasedataid.id")).collect(Collectors.toSet());
        boolean flag = false;
        for (String declareType : collect ) {
            TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(declareType);
            if (DeclareConstant.MODEL_VERSION_THREE.equals(templateEnum.getVersion())){
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Opens the variable window as a child of this page at a fixed 1230 by 690 pixel size. It
     * passes the risk number, isvariable false, row 0, and the current caltype; the result comes
     * back through closedCallBack to showVariableSuggestion.
     */
    public void openVariableWindow(String riskNumber) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(VARIABLE_WINDOW);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss sc = new StyleCss();
        sc.setWidth("1230px");
        sc.setHeight("690px");
        showParameter.getOpenStyle().setInlineStyleCss(sc);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("riskNumber",riskNumber);
        customParams.put("isvariable",Boolean.FALSE);
        customParams.put("row",0);
        customParams.put("caltype",this.getModel().getValue("caltype"));
        showParameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, VARIABLE_WINDOW);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Uses only the current row of risklevelentryentity, not every row. Example: current row 2
     * with level L and explain "check X" sets header risklevel to L's id and suggestion to "check
     * X". A row with no level writes an empty string id.
     */
    public void setRiskExplainByEntry() {
        int row = this.getModel().getEntryCurrentRowIndex("risklevelentryentity");
        DynamicObject risklevel = (DynamicObject) this.getModel().getValue("rlevel",row);
        String rlevelid =  risklevel == null ? "" : risklevel.getString("id");
        String explain = (String) this.getModel().getValue("explain",row);
        this.getModel().setValue("risklevel",rlevelid);
        this.getModel().setValue("suggestion",explain);
    }


    /**
     * A window closed without return data changes nothing. Otherwise the variable number is
     * appended to the current row's explain as a placeholder, e.g. "Ratio is " plus "VAR1" gives
     * "Ratio is ${VAR1}". An empty variable number rewrites the text unchanged.
     */
    public void showVariableSuggestion(ClosedCallBackEvent evt) {
        Map<String, Object> map = (Map<String, Object>) evt.getReturnData();
        if(map == null) {
            return;
        }
        String variableName = (String) map.get("variablenumber");
        int row = this.getModel().getEntryCurrentRowIndex("risklevelentryentity");
        String explain = (String) this.getModel().getValue("explain",row);
        boolean isVariable = StringUtils.isNotEmpty(variableName);
        if (isVariable) {
            explain += "${"+variableName+"}";
        }
        this.getModel().setValue("explain",explain,row);
    }

    /**
     * Opens a multi-select lookup list of tctb_label_group, filtered to enable = "1". Labels
     * already on the entry are passed in as preselected rows; entry rows whose labelid is null are
     * skipped.
     */
    private void showLabelSelect() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("tctb_label_window");
        showParameter.setBillFormId("tctb_label_group");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(false);
        showParameter.setLookUp(true);
        showParameter.getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));
        DynamicObjectCollection labelentity = getModel().getEntryEntity("labelentity");
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        for(DynamicObject entity : labelentity) {
            ListSelectedRow row = new ListSelectedRow();
            DynamicObject org = entity.getDynamicObject("labelid");
            if(null != org) {
                row.setName(org.getString("name"));
                row.setNumber(org.getString("number"));
                row.setPrimaryKeyValue(org.get("id"));
                listSelectedRowCollection.add(row);
            }
        }
        StyleCss sc = new StyleCss();
        sc.setHeight("610px");
        sc.setWidth("960px");
        showParameter.getOpenStyle().setInlineStyleCss(sc);
        showParameter.setListSelectedRowCollection(listSelectedRowCollection);
        CloseCallBack closeCallBack = new CloseCallBack(this, "tctb_label_window");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * A label result replaces the whole labelentity: every row is deleted, then one row is created
     * per selected label, so labels left unselected in the window are removed. A null result
     * (window cancelled) leaves the entry untouched.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("tctb_label_window".equals(evt.getActionId())) {
            ListSelectedRowCollection labels = (ListSelectedRowCollection)evt.getReturnData();
            if (labels == null) {
                return;
            }

            // Delete comes before the re-add so that the same label selected again is not
            // duplicated.
            this.getModel().deleteEntryData("labelentity");
            for(ListSelectedRow selectedRow : labels) {
                int index = this.getModel().createNewEntryRow("labelentity");
                this.getModel().setValue("labelid", selectedRow.getPrimaryKeyValue(), index);
            }
        } else if (VARIABLE_WINDOW.equals(evt.getActionId())) {
            showVariableSuggestion(evt);
        }
    }

    /**
     * When opened with risksource "copy", preset is reset to "0"; for the tctrc_risk_number form,
     * "hasselectele" is also set in the page cache. Preset "1" disables the save button. Month
     * options, deviated count options (keeping the stored count) and the sbbtype mandatory flag
     * are then refreshed from the bound values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        if (EmptyCheckUtils.isNotEmpty(customParams)){
            if (StringUtils.equals("copy",(String) customParams.get("risksource"))){
                this.getModel().setValue("preset","0");
                if (StringUtils.equals("tctrc_risk_number", parameter.getFormId())){
                    getPageCache().put("hasselectele","1");
                }
            }
        }
        // Read after the copy reset above, so a copied preset record keeps its save button
        // enabled.
        String preset = (String) getModel().getValue("preset");
        if (StringUtil.equals("1",preset)) {
            this.getView().setEnable(false, new String[]{"bar_save"});
        }
        setVisibleRisk(this.getModel().getValue("caltype"));
        initDeviated(String.valueOf(this.getModel().getValue("caltype")),String.valueOf(this.getModel().getValue("deviatedcount")));
        MulBasedataEdit mulBasedataEdit =  this.getControl("sbbtype");
        mulBasedataEdit.setMustInput((Boolean) getModel().getValue("issbshow"));
    }

    /**
     * A caltype change rebuilds the month options and resets deviatedcount to "0", unlike
     * afterBindData, which keeps the stored count. The rlevel check is a separate if, not part of
     * the else chain.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propertyName = e.getProperty().getName();
        if (propertyName.equals("caltype")) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            setVisibleRisk(newValue);
            String newVal = String.valueOf(e.getChangeSet()[0].getNewValue());
            initDeviated(newVal,"0");
        } else if ("taxtypemul".equals(propertyName)) {
            dealTaxTypeMul(e);
        } else if ("issbshow".equals(propertyName)){
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            MulBasedataEdit mulBasedataEdit =  this.getControl("sbbtype");
            mulBasedataEdit.setMustInput(newVal);
        }

        // 风险等级变化时，分录中风险扫描等级的默认风险评分也要随之改变
        if ("rlevel".equals(propertyName)) {
            // riskscore is written on the same entry row whose level changed; clearing the level
            // clears that row's score.
            int currentIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject level = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (level != null) {
                String defaultscore = RiskScoreService.getDefaultScoreByLevelId(level.getLong("id"));
                this.getModel().setValue("riskscore",defaultscore,currentIndex);
            } else {
                this.getModel().setValue("riskscore",null,currentIndex);
            }
        }

    }

    /**
    * @description: 初始化时间偏离度的值
    */
    protected void initDeviated(String newVal,String deviatedcount) {
        // A calculation type with no matching enum returns early, leaving the combo items and the
        // current value untouched.
        TimeDeviatedEnum timeDeviatedEnum = TimeDeviatedEnum.getEnumByDeviatedType(newVal);
        if (EmptyCheckUtils.isEmpty(timeDeviatedEnum)){
            return;
        }
        Integer comboValCount = timeDeviatedEnum.getComboValCount();
        List<ComboItem> comboItems = new ArrayList<>(comboValCount);
        // Items are the integers from 0 to count minus 1, as both label and value; e.g. a count of
        // 4 gives "0", "1", "2" and "3".
        for (int i = 0; i < comboValCount; i++) {
            ComboItem item = new ComboItem(new LocaleString(String.valueOf(i)), String.valueOf(i));
            comboItems.add(item);
        }
        ComboEdit comboEdit = this.getControl("deviatedcount");
        comboEdit.setComboItems(comboItems);
        //设置值
        this.getModel().setValue("deviatedcount",deviatedcount);
    }

    /**
    * @description: 清空分录中的变量数据
    */
    protected void clearVarable() {
        // index is tracked by hand because the loop walks the row objects but setValue needs a row
        // number.
        DynamicObjectCollection dynamicObjects = this.getView().getModel().getEntryEntity("risklevelentryentity");
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String remark = String.valueOf(dynamicObject.get("explain"));
            // The whole explain text is cleared, not just the placeholder, for any row containing
            // both "${" and "}". A null explain becomes the string "null" through valueOf and so
            // is left alone.
            if (EmptyCheckUtils.isNotEmpty(remark) && remark.contains("${") && remark.contains("}")) {
                this.getModel().setValue("explain",null, index);
            }
            index++;
        }
    }

    /**
     * Called from propertyChanged for taxtypemul; does nothing in this class.
     */
    public void dealTaxTypeMul(PropertyChangedArgs e) {
    }


    /**
     * Month type hides the month field. Season type offers months 1 to 3. Any other key, including
     * null, offers months 1 to 6. The month is defaulted to "1" only when isExist is true.
     * Example: a new record switched to season gets month "1" and three items.
     */
    public void setVisibleRisk(Object key) {

        Object id = this.getModel().getValue("id");
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        boolean isSourceCopy = EmptyCheckUtils.isNotEmpty(customParams) && StringUtils.equals("copy",(String) customParams.get("risksource"));
        boolean isAddNew = EmptyCheckUtils.isEmpty(id) || 0L == Long.parseLong(String.valueOf(id));
        // True only for a record with no id or id 0 that was not opened as a copy, so saved
        // records and copies keep their stored month.
        boolean isExist = !isSourceCopy && isAddNew;
        if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(key)){
            this.getView().setVisible(Boolean.FALSE,"month");
        }else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(key)){
            this.getView().setVisible(Boolean.TRUE,"month");
            ComboEdit comboEdit =  this.getControl("month");
            ArrayList<ComboItem> items = new ArrayList<>();
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第一个月", "AbstractRiskDefPlugin_3", "taxc-tctrc-formplugin")),"1"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第二个月", "AbstractRiskDefPlugin_4", "taxc-tctrc-formplugin")),"2"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第三个月", "AbstractRiskDefPlugin_5", "taxc-tctrc-formplugin")),"3"));
            if (isExist){
                getModel().setValue("month","1");
            }
            comboEdit.setComboItems(items);
        }else {
            this.getView().setVisible(Boolean.TRUE,"month");
            ComboEdit comboEdit =  this.getControl("month");
            ArrayList<ComboItem> items = new ArrayList<>();
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第一个月", "AbstractRiskDefPlugin_3", "taxc-tctrc-formplugin")),"1"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第二个月", "AbstractRiskDefPlugin_4", "taxc-tctrc-formplugin")),"2"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第三个月", "AbstractRiskDefPlugin_5", "taxc-tctrc-formplugin")),"3"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第四个月", "AbstractRiskDefPlugin_6", "taxc-tctrc-formplugin")),"4"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第五个月", "AbstractRiskDefPlugin_7", "taxc-tctrc-formplugin")),"5"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第六个月", "AbstractRiskDefPlugin_8", "taxc-tctrc-formplugin")),"6"));
            if (isExist){
                getModel().setValue("month","1");
            }
            comboEdit.setComboItems(items);
        }
    }

    /**
     * Returns true when validation failed, and in that case has already shown the message and
     * cancelled args. An empty value gives the not-null message; any record matching the value
     * gives the duplicate message.
     */
    protected boolean checkUk(String key, String notNullErrorMsg, String notRepeateErrorMsg, BeforeDoOperationEventArgs args) {
        Object value = this.getView().getModel().getValue(key);
        if (EmptyCheckUtils.isEmpty(value)) {
            this.getView().showTipNotification(notNullErrorMsg);
            args.setCancel(true);
            return true;
        }

        QFilter qFilter = new QFilter(key, "=", value);
        // Name holds an OrmLocaleValue, so the filter compares against its current-locale text
        // instead of the object itself.
        if (key.equalsIgnoreCase("name")) {
            qFilter = new QFilter(key, "=", ((OrmLocaleValue)value).getLocaleValue());
        }
        // For a saved record (id present and not "0") its own id is excluded, so re-saving
        // unchanged values does not match itself.
        if (EmptyCheckUtils.isNotEmpty(getModel().getValue("id")) && !"0".equals(String.valueOf(getModel().getValue("id")))) {
            qFilter.and(new QFilter("id", "!=", getModel().getValue("id")));
        }

        // Any match returned by getTctrcRiskNumber counts as a duplicate, whatever its other
        // fields hold.
        DynamicObjectCollection dynamicObjects = TctrcRiskNumberBusiness.getTctrcRiskNumber(qFilter);
        if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
            this.getView().showTipNotification(notRepeateErrorMsg);
            args.setCancel(true);
            return true;
        }

        return false;
    }


}
