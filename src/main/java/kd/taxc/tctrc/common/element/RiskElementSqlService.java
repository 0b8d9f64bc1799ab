package kd.taxc.tctrc.common.element;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * Stored element values (tctrc_element_result) of an org.
 */
public class RiskElementSqlService {
    private static final String ENTITY_ELEMENT_RESULT = "tctrc_element_result";

    public RiskElementSqlService() {
    }

    /**
     * The stored values of element elementCode (its number) for the org, one Element per stored
     * row whose period lies within one of the periods ({"startDate", "endDate"} as yyyy-MM-dd).
     * An empty value or the text "null" gives isEmptyField "true". Never null.
     */
    public List<Element> queryElementValue(String orgId, String elementCode, List<Map<String, String>> periods) {
        List<Element> elements = new ArrayList<>();
        for (Map<String, String> period : periods) {
            Date start = DateUtils.stringToDate(period.get("startDate"));
            Date end = DateUtils.stringToDate(period.get("endDate"));
            if (start == null || end == null) {
                continue;
            }
            for (DynamicObject row : queryRows(orgId, elementCode, start, end)) {
                Element element = new Element();
                element.setStartData(DateUtils.format(row.getDate("startdate")));
                String value = row.getString("value");
                boolean empty = EmptyCheckUtils.isEmpty(value) || "null".equalsIgnoreCase(value.trim());
                element.setValue(empty ? null : value.trim());
                element.setIsEmptyField(String.valueOf(empty));
                elements.add(element);
            }
        }
        return elements;
    }

    /**
     * Rows with start >= start and end <= the end of the end day, so a stored end date with a time
     * of day still counts.
     */
    private DynamicObjectCollection queryRows(String orgId, String elementCode, Date start, Date end) {
        QFilter filter = new QFilter("elementdef.number", "=", elementCode)
                .and(new QFilter("org", "=", Long.valueOf(orgId)))
                .and(new QFilter("startdate", ">=", start))
                .and(new QFilter("enddate", "<=", DateUtils.getLastDateOfDay(end)));
        return QueryServiceHelper.query(ENTITY_ELEMENT_RESULT, "startdate,enddate,value", new QFilter[]{filter});
    }
}
