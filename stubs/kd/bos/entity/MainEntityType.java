// Stand-in for the platform: an entity type, built from the metadata file (declared references, multi-references, entries, multilingual fields).
package kd.bos.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType implements IDataEntityType {
    private final String name;
    private final String storeName;
    private final Map<String, String> refs = new LinkedHashMap<>();
    private final Map<String, String> mulRefs = new LinkedHashMap<>();
    private final Map<String, MainEntityType> entries = new LinkedHashMap<>();
    private final Set<String> multiLang = new LinkedHashSet<>();

    /** A type with no declared fields. storeName is the entity whose rows it shares (itself unless a view). */
    public MainEntityType(String name, String storeName) {
        this.name = name;
        this.storeName = storeName == null ? name : storeName;
    }

    public MainEntityType(String name) {
        this(name, name);
    }

    @Override
    public String getName() {
        return name;
    }

    /** The entity whose stored rows this type reads and writes ("viewOf", else its own name). */
    public String getStoreName() {
        return storeName;
    }

    public Map<String, String> getRefs() {
        return Collections.unmodifiableMap(refs);
    }

    public Map<String, String> getMulRefs() {
        return Collections.unmodifiableMap(mulRefs);
    }

    public Map<String, MainEntityType> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    /** Target entity of a reference field, or null. */
    public String getRefTarget(String field) {
        return refs.get(field);
    }

    /** Target entity of a multi-reference field, or null. */
    public String getMulRefTarget(String field) {
        return mulRefs.get(field);
    }

    /** Whether the field is multilingual ("multilang"): its value is an OrmLocaleValue. */
    public boolean isMultiLang(String field) {
        return multiLang.contains(field);
    }

    public Set<String> getMultiLang() {
        return Collections.unmodifiableSet(multiLang);
    }

    /** Row type of a declared entry, or null. */
    public MainEntityType getEntryType(String field) {
        return entries.get(field);
    }

    /** Row type of the collection held under field: the entry's type, a multi-reference row type, or a plain type. */
    public MainEntityType getRowType(String field) {
        MainEntityType entry = entries.get(field);
        if (entry != null) {
            return entry;
        }
        MainEntityType row = new MainEntityType(field);
        String target = mulRefs.get(field);
        if (target != null) {
            row.refs.put("fbasedataid", target);
        }
        return row;
    }

    void addRef(String field, String target) {
        refs.put(field, target);
    }

    void addMulRef(String field, String target) {
        mulRefs.put(field, target);
    }

    void addMultiLang(String field) {
        multiLang.add(field);
    }

    void addEntry(String field, MainEntityType rowType) {
        entries.put(field, rowType);
    }

    @Override
    public String toString() {
        return name;
    }
}
