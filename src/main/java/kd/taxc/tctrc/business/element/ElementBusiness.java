/*
 * Reads element definitions from tctrc_element as read-only query rows, picked by id or by number.
 * Each method returns only the fields the caller lists in its comma-separated field text.
 */
package kd.taxc.tctrc.business.element;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Element (indicator) definitions (tctrc_element), read-only.
 */
public class ElementBusiness {
    private static final String ENTITY_ELEMENT = "tctrc_element";

    public static DynamicObjectCollection queryElementByIds(Collection<Long> ids, String fields) {
        // Ids with no element give no row, so the result can be shorter than the ids passed in.
        QFilter filter = new QFilter("id", "in", new ArrayList<>(ids));
        return QueryServiceHelper.query(ENTITY_ELEMENT, fields, new QFilter[]{filter});
    }

    /**
     * Element numbers are unique, so each number gives at most one row.
     */
    public static DynamicObjectCollection queryElementByNumbers(Collection<String> numbers, String fields) {
        QFilter filter = new QFilter("number", "in", new ArrayList<>(numbers));
        return QueryServiceHelper.query(ENTITY_ELEMENT, fields, new QFilter[]{filter});
    }
}
