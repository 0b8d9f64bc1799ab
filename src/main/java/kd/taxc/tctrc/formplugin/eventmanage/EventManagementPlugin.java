/*
 * Form plugin for the event management bill: it hands the org F7 to
 * TctrcTaxorgCommonBusiness.fseven and keeps each entry row's orgid and taxpayername in step. A
 * new entryentity row takes the header org and its taxpayer name, and a later change of a row's
 * orgid looks the name up again or clears it.
 */
package kd.taxc.tctrc.formplugin.eventmanage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.tctrc.business.org.TctrcTaxorgCommonBusiness;

public class EventManagementPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		// The org field's F7 goes to orgAddBeforeF7SelectListener through a method reference.
		BasedataEdit org = this.getView().getControl("org");
		org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
	}
	
	private void orgAddBeforeF7SelectListener(BeforeF7SelectEvent beforeF7SelectEvent){
		// Hands the F7 event to fseven with null and "1" as they stand; the selection rules live
		// there.
		TctrcTaxorgCommonBusiness.fseven(beforeF7SelectEvent,null,"1");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if ("org".equals(evt.getProperty())) {

		}
	}
	//分录组织变化时，回填纳税人名称
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if("orgid".equals(name)){
			// The taxpayer name goes to the row whose org changed. Only the first change in the set
			// is read.
			ChangeData[] changeData = e.getChangeSet();
			int i = changeData[0].getRowIndex();
			DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
			// Clearing the org clears taxpayername on the same row, skipping the lookup.
			if(newOrg == null){
				this.getModel().setValue("taxpayername",null,i);
				return;
			}
			List<Long> orgIds = new ArrayList<>(16);
			orgIds.add(newOrg.getLong("id"));
			String taxpayer = this.queryTaxcOrgByOrgId(orgIds);
			this.getModel().setValue("taxpayername",taxpayer,i);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Only the first added row is filled; the header org is copied into orgid and its id used
		// for the lookup, so the header org has to be set before rows are added.
		if(e.getEntryProp().getName().equals("entryentity")){
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			if(rowDataEntities != null && rowDataEntities.length > 0){
				int rowIndex = rowDataEntities[0].getRowIndex();
				this.getModel().setValue("orgid",this.getModel().getValue("org"),rowIndex);
				List<Long> orgIds = new ArrayList<>(16);
				orgIds.add(((DynamicObject) this.getModel().getValue("org")).getLong("id"));
				String taxpayer = this.queryTaxcOrgByOrgId(orgIds);
				this.getModel().setValue("taxpayername",taxpayer,rowIndex);
			}
		}
	}

	/**
	 * 根据组织id获取纳税主体信息
	 */
	public String queryTaxcOrgByOrgId(List<Long> orgIds){
		// Returns the taxpayer of the first record found, or null when the result is null, failed
		// or empty; only the first record is read, whatever the number of ids passed.
		TaxResult<List<DynamicObject>> listTaxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(orgIds);
		if(!ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())){
			List<DynamicObject> dynamicList = listTaxResult.getData();
			// 直接返回纳税人名称
			return dynamicList.get(0).getString("taxpayer");
		}
		return null;
	}
}
