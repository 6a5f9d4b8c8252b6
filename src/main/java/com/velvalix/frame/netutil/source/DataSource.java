/*
 * Subclasses describe where a request is fetched and where it is stored by overriding hooks that
 * default to empty strings, empty arrays or null. Each public hook calls down a chain to a final
 * default, so overriding any link changes every method above it. getCacheKey joins base url, url
 * and the encoded query; getSql assembles a SELECT from table, columns, where clause and order.
 * Only parseCursor has to be written, and mapRow forwards to it.
 */
package com.velvalix.frame.netutil.source;

import android.database.Cursor;

import com.velvalix.frame.common.db.LocalDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Where a RequestSpec is fetched from (base url, path, params) and where it is kept locally (a
 * table in a LocalDatabase). Subclasses override the hooks under the names they use; each hook
 * falls back to its twin: base url = host, url = endpoint path = path, params = buildParams =
 * the spec's own map, database = local database = createEntity, columns = index columns.
 */
public abstract class DataSource {

    /**
     * The result type is inferred at each call site; nothing here checks it against the rows.
     */
    public abstract <T> T parseCursor(RequestSpec spec, Cursor cursor);

    public String getBaseUrl(RequestSpec spec) {
        return getHost(spec);
    }

    public String getHost(RequestSpec spec) {
        return "";
    }

    public String getUrl(RequestSpec spec) {
        return getEndpointPath(spec);
    }

    public String getEndpointPath(RequestSpec spec) {
        return getPath(spec);
    }

    public String getPath(RequestSpec spec) {
        return "";
    }

    public Map<String, String> getParams(RequestSpec spec) {
        return buildParams(spec);
    }

    public Map<String, String> buildParams(RequestSpec spec) {
        // A null map from the spec is allowed here: the query string then comes out empty.
        return spec.getParams();
    }

    public String[] getHeaders(RequestSpec spec) {
        return new String[0];
    }

    /** The full address of the request; the cache is keyed by it. */
    public String getCacheKey(RequestSpec spec) {
        // Example: host "h/" and path "items" with params {q="a b"} give "h/items?q=a+b", since
        // URLEncoder turns a space into '+'.
        return getBaseUrl(spec) + getUrl(spec) + toQueryString(getParams(spec));
    }

    public LocalDatabase getDatabase(RequestSpec spec) {
        return getLocalDatabase(spec);
    }

    public LocalDatabase getLocalDatabase(RequestSpec spec) {
        return createEntity(spec);
    }

    public LocalDatabase createEntity(RequestSpec spec) {
        return null;
    }

    public String getTableName(RequestSpec spec) {
        return null;
    }

    public String[] getColumns(RequestSpec spec) {
        return getIndexColumns(spec);
    }

    public String[] getIndexColumns(RequestSpec spec) {
        return null;
    }

    /** A where clause with '?' placeholders, filled from getSelectionArgs. */
    public String getWhereClause(RequestSpec spec) {
        return null;
    }

    public String[] getSelectionArgs(RequestSpec spec) {
        return null;
    }

    public String getOrderBy(RequestSpec spec) {
        return null;
    }

    public Map<String, String> getDefaultValues(RequestSpec spec) {
        return null;
    }

    /** SELECT columns FROM table [WHERE ..] [ORDER BY ..]; null when there is no table. */
    public String getSql(RequestSpec spec) {
        String table = getTableName(spec);
        // A missing or empty table name means no statement at all, so callers have to handle null.
        if (table == null || table.isEmpty()) return null;
        String[] columns = getColumns(spec);
        StringBuilder sql = new StringBuilder("SELECT ");
        // Null or no columns select every column; {"id","name"} with table t gives "SELECT id,name
        // FROM t".
        sql.append(columns == null || columns.length == 0 ? "*" : String.join(",", columns));
        sql.append(" FROM ").append(table);
        String where = getWhereClause(spec);
        // The where text goes in as written; its '?' marks are left for the caller to bind with
        // getSelectionArgs.
        if (where != null && !where.isEmpty()) sql.append(" WHERE ").append(where);
        String order = getOrderBy(spec);
        if (order != null && !order.isEmpty()) sql.append(" ORDER BY ").append(order);
        return sql.toString();
    }

    public Object mapRow(RequestSpec spec, Cursor cursor) {
        return parseCursor(spec, cursor);
    }

    /** "?k=v&k2=v2" with url-encoded values; "" for an empty or null map. */
    public String toQueryString(Map<String, String> params) {
        if (params == null || params.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // The first pair opens with '?', later ones with '&'; a null value becomes an empty
            // one, e.g. {a=null} gives "?a=". Pair order is the map's iteration order, and the
            // cache key inherits it.
            sb.append(sb.length() == 0 ? '?' : '&').append(encode(e.getKey())).append('=')
                    .append(encode(e.getValue() == null ? "" : e.getValue()));
        }
        return sb.toString();
    }

    public String buildQuery(Map<String, String> params) {
        return toQueryString(params);
    }

    private static String encode(String s) {
        try {
            // Every Java platform is required to support UTF-8, so the checked exception cannot
            // occur and is turned into an error.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
