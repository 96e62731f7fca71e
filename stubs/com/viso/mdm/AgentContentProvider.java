/*
 * Stand-in for the MDM agent's content provider (authority com.viso.contentprovider), which is
 * another program. It keeps what it is given and answers from it, with only what this app calls:
 * update .../<table>/... stores each value under its key ("int:volume" is key volume of type int;
 * a key without a type is stored with type ""), query .../prefs answers rows key, val, type, any
 * other table rows key, val, and call("getPref") with extra "key" answers the stored value as
 * "result", or "exception" for an unknown key or method.
 */
package com.viso.mdm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentContentProvider extends ContentProvider {
    /** table name, then key, then {val, type} */
    private final Map<String, Map<String, String[]>> tables = new ConcurrentHashMap<>();

    private Map<String, String[]> table(Uri uri) {
        return tables.computeIfAbsent(uri.getPathSegments().get(0), name -> new ConcurrentHashMap<>());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean prefs = "prefs".equals(uri.getPathSegments().get(0));
        MatrixCursor cursor = new MatrixCursor(prefs ? new String[]{"key", "val", "type"} : new String[]{"key", "val"});
        for (Map.Entry<String, String[]> row : table(uri).entrySet()) {
            if (prefs)
                cursor.addRow(new Object[]{row.getKey(), row.getValue()[0], row.getValue()[1]});
            else
                cursor.addRow(new Object[]{row.getKey(), row.getValue()[0]});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Map<String, String[]> table = table(uri);
        for (String typedKey : values.keySet()) {
            int colon = typedKey.indexOf(':');
            String value = values.getAsString(typedKey);
            table.put(typedKey.substring(colon + 1), new String[]{value, colon < 0 ? "" : typedKey.substring(0, colon)});
        }
        return values.size();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        String key = extras == null ? null : extras.getString("key");
        String[] pref = key == null ? null : tables.getOrDefault("prefs", Map.of()).get(key);
        if (!"getPref".equals(method))
            answer.putString("exception", "unknown method " + method);
        else if (pref == null)
            answer.putString("exception", "no pref " + key);
        else
            answer.putString("result", pref[0]);
        return answer;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
