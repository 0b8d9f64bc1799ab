// Stand-in for the platform: entity and form metadata, read once from the classpath resource /tctrc-metadata.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class EntityMetadataCache {
    private static JSONObject entities;
    private static Map<String, FormMeta> forms;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private static synchronized void init() {
        if (entities != null) {
            return;
        }
        JSONObject root = new JSONObject();
        // Metadata comes only from this classpath file. A missing file is not an error: every
        // entity then gets no declared fields and no form is registered. Only a failed read
        // throws.
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/tctrc-metadata.json")) {
            if (in != null) {
                root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /tctrc-metadata.json", e);
        }
        entities = root.getJSONObject("entities") == null ? new JSONObject() : root.getJSONObject("entities");
        forms = new LinkedHashMap<>();
        JSONObject formsJson = root.getJSONObject("forms");
        if (formsJson != null) {
            for (String formId : formsJson.keySet()) {
                JSONObject f = formsJson.getJSONObject(formId);
                List<String> plugins = new ArrayList<>();
                JSONArray list = f.getJSONArray("plugins");
                if (list != null) {
                    list.forEach(p -> plugins.add(String.valueOf(p)));
                }
                forms.put(formId, new FormMeta(formId, f.getString("kind"), f.getString("entity"), plugins));
            }
        }
    }

    /** The entity's type; an unknown name gives a type with no declared fields. */
    public static synchronized MainEntityType getDataEntityType(String name) {
        init();
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = build(name);
            TYPES.put(name, type);
        }
        return type;
    }

    /** The form's registration, or null when the metadata file does not declare it. */
    public static synchronized FormMeta getFormMeta(String formId) {
        init();
        return forms.get(formId);
    }

    /** The declared form ids. */
    public static synchronized Set<String> getFormIds() {
        init();
        return forms.keySet();
    }

    private static MainEntityType build(String name) {
        JSONObject decl = entities.getJSONObject(name);
        String base = decl == null ? null : decl.getString("viewOf");
        // An entity declared with viewOf takes its base's store name and starts with the base's
        // references, multi-references, entries and multilingual fields. Its own declaration is
        // then applied on top, so a row can be read under the view's name.
        MainEntityType type = new MainEntityType(name, base == null ? name : getDataEntityType(base).getStoreName());
        if (base != null) {
            MainEntityType baseType = getDataEntityType(base);
            baseType.getRefs().forEach(type::addRef);
            baseType.getMulRefs().forEach(type::addMulRef);
            baseType.getEntries().forEach(type::addEntry);
            baseType.getMultiLang().forEach(type::addMultiLang);
        }
        if (decl != null) {
            declare(type, decl);
        }
        return type;
    }

    private static void declare(MainEntityType type, JSONObject decl) {
        JSONObject refs = decl.getJSONObject("refs");
        if (refs != null) {
            refs.forEach((k, v) -> type.addRef(k, String.valueOf(v)));
        }
        JSONObject mulrefs = decl.getJSONObject("mulrefs");
        if (mulrefs != null) {
            mulrefs.forEach((k, v) -> type.addMulRef(k, String.valueOf(v)));
        }
        JSONArray multiLang = decl.getJSONArray("multilang");
        if (multiLang != null) {
            multiLang.forEach(f -> type.addMultiLang(String.valueOf(f)));
        }
        JSONObject entries = decl.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                MainEntityType rowType = new MainEntityType(entry);
                JSONObject rowDecl = entries.getJSONObject(entry);
                if (rowDecl != null) {
                    declare(rowType, rowDecl);
                }
                type.addEntry(entry, rowType);
            }
        }
    }
}
