// Stand-in for the platform: a form page's string cache.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    /** Everything cached (for inspection). */
    public Map<String, String> getAll() {
        return values;
    }
}
