package kd.taxc.tctrc;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.Store;

/**
 * Base of the form tests: each test starts on an empty store as user 1 in org 1, and loads the
 * small data set it needs.
 */
public abstract class FormTestBase {

    @BeforeEach
    void resetPlatform() {
        Store.clear();
        RequestContext.get().setUserId(1L);
        RequestContext.get().setOrgId(1L);
    }

    /** Loads {"entity": [rows]} into the store (JSON with single quotes allowed). */
    protected static void data(String json) {
        Store.load(json.replace('\'', '"'));
    }

    /** Custom params from key/value pairs. */
    protected static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
