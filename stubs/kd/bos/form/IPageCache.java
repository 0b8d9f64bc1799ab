// Stand-in for the platform: a form page's string cache.
package kd.bos.form;

public interface IPageCache {
    /** The value, or null when the key is missing. */
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
