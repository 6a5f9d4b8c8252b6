/*
 * Keeps a single process-wide copy of the constants, replaced wholesale by init. Lookups never
 * return null: a missing constant or relation yields an empty item, whose getContent returns an
 * empty list.
 */
package com.dorlavio.szjc.sdk.bean;

import com.google.gson.Gson;

import java.util.Map;

/**
 * The constants of the book centre (static_cascade.json), held once for the process:
 * {"_coreData": {"1009": {"content": [{"key", "value"}]}}, "_relateData": {"1007-1009": {"<stage key>": {"content": [...]}}}}.
 */
public class CoreData {
    private Map<String, CoreDataItem> _coreData;
    private Map<String, Map<String, CoreDataRelateItem>> _relateData;

    public Map<String, CoreDataItem> get_coreData() {
        return _coreData;
    }

    public Map<String, Map<String, CoreDataRelateItem>> get_relateData() {
        return _relateData;
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null, but the maps stay
     * null until init succeeds.
     */
    private static final CoreData instance = new CoreData();

    public static CoreData getInstance() {
        return instance;
    }

    /** Takes the constants from the JSON reply; an unreadable one leaves the held data as it was. */
    public synchronized void init(String json) {
        CoreData data = null;
        try {
            // Parses into a separate instance first and copies its two maps only afterwards, so a
            // failed parse never leaves one map replaced and the other not.
            data = new Gson().fromJson(json, CoreData.class);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Gson's fromJson returns null for null or empty input, which also keeps the old data.
        if (data == null) return;
        _coreData = data._coreData;
        _relateData = data._relateData;
    }

    public boolean isEmpty() {
        return _coreData == null || _coreData.isEmpty();
    }

    /** Never null: an unknown constant gives an empty item. */
    public CoreDataItem getCoreDataItem(String id) {
        CoreDataItem item = _coreData == null ? null : _coreData.get(id);
        return item == null ? new CoreDataItem() : item;
    }

    /** The entries of constant relation relateId ("1007-1009") for the key of the first constant. */
    public CoreDataRelateItem getCoreDataRelateItem(String relateId, String key) {
        // Example: relateId "1007-1009" with a stage key picks that stage's subjects; a missing
        // relation or key gives an empty item.
        Map<String, CoreDataRelateItem> items = _relateData == null ? null : _relateData.get(relateId);
        CoreDataRelateItem item = items == null ? null : items.get(key);
        return item == null ? new CoreDataRelateItem() : item;
    }
}
