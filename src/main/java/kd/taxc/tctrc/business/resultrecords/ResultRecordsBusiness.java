package kd.taxc.tctrc.business.resultrecords;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The result records of a risk run result (tctrc_result_records).
 */
public class ResultRecordsBusiness {
    private static final String ENTITY_RESULT_RECORDS = "tctrc_result_records";

    /**
     * The loaded records of the result (with their entries), ordered by id; never null.
     */
    public static DynamicObject[] getResultRecordsByRiskResultId(long riskResultId, String fields) {
        QFilter filter = new QFilter("resultid", "=", riskResultId);
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY_RESULT_RECORDS, fields, new QFilter[]{filter});
        if (records == null) {
            return new DynamicObject[0];
        }
        Arrays.sort(records, Comparator.comparingLong(p -> p.getLong("id")));
        return records;
    }
}
