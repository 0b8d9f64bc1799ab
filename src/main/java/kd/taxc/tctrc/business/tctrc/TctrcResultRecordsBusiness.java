package kd.taxc.tctrc.business.tctrc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Result records (tctrc_result_records), as the old sampling result page reads them.
 */
public class TctrcResultRecordsBusiness {
    private static final String ENTITY_RESULT_RECORDS = "tctrc_result_records";

    /**
     * Read-only rows with the record id and its result id.
     */
    public static DynamicObjectCollection getTctrcResultRecords(QFilter filter) {
        return QueryServiceHelper.query(ENTITY_RESULT_RECORDS, "id,resultid", new QFilter[]{filter});
    }

    /**
     * Loaded records with their key/value entries.
     */
    public static DynamicObject[] getTctrcResultRecordsBus2(QFilter filter) {
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY_RESULT_RECORDS,
                "id,fieldid,entryentity.index,entryentity.key,entryentity.value", new QFilter[]{filter});
        return records == null ? new DynamicObject[0] : records;
    }

    /**
     * Read-only rows with the record's texts.
     */
    public static DynamicObject[] getTctrcResultRecordsBus3(QFilter filter) {
        return QueryServiceHelper.query(ENTITY_RESULT_RECORDS, "id,text,exist,title,fieldid", new QFilter[]{filter})
                .toArray(new DynamicObject[0]);
    }
}
