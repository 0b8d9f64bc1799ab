/*
 * Queries stored bottom-element results from tdm_element_result as read-only rows that match the
 * caller's filter, always with the same field list.
 */
package kd.taxc.tctrc.business.tdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stored bottom-element results (tdm_element_result), read-only.
 */
public class TdmElementResultBusiness {
    private static final String ENTITY_TDM_ELEMENT_RESULT = "tdm_element_result";

    public static DynamicObject[] getTdmElementResult(QFilter filter) {
        // The query rows are turned into an array; when no row matches, the array is empty.
        return QueryServiceHelper.query(ENTITY_TDM_ELEMENT_RESULT,
                "id,org,usetype,element,startdata,enddata,elestartdate,eleenddate", new QFilter[]{filter})
                .toArray(new DynamicObject[0]);
    }
}
