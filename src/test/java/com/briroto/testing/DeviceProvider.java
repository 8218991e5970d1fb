/*
 * Rows given by add, or by an insert through the content resolver, go into per-table lists; query
 * copies the requested columns of the matching rows into a MatrixCursor. Every method that touches
 * the tables holds the provider's lock. Update and delete change nothing and return 0, so within a
 * test the tables only grow.
 */
package com.briroto.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;

/**
 * A provider of the device's own data (contacts, calendar, text messages) holding the rows that a
 * test gives it, as the user's device would have them. A table is a path under the authority; a
 * query reads the table that begins its path, with the columns asked for, and honours a selection
 * of the form "column = ?" or "column > number".
 */
public class DeviceProvider extends ContentProvider
{
    /**
     * One column, then = or >, then one token without spaces, as in "date > 1000" or "address =
     * ?". A compound selection does not match and is rejected.
     */
    private static final Pattern SELECTION = Pattern.compile("\\s*(\\w+)\\s*([=>])\\s*(\\S+)\\s*");

    /**
     * Tables in the order they were first added; query visits them in that order.
     */
    private final Map<String, List<Map<String, Object>>> _tables = new LinkedHashMap<String, List<Map<String, Object>>>();

    /** Registers a new provider for the authority with Robolectric's content resolver. */
    public static DeviceProvider register(String authority)
    {
        return Robolectric.buildContentProvider(DeviceProvider.class).create(authority).get();
    }

    /** Adds a row to the table: column names and values in turn. */
    public synchronized DeviceProvider add(String table, Object... columnsAndValues)
    {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (int i = 0; i < columnsAndValues.length; i += 2)
        {
            // A later pair with the same column replaces the earlier value; an odd count throws
            // ArrayIndexOutOfBoundsException at the last name, which has no value.
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        _tables.computeIfAbsent(table, t -> new ArrayList<Map<String, Object>>()).add(row);
        return this;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
    {
        // The projection must be given: it names the cursor's columns and sizes each row.
        MatrixCursor cursor = new MatrixCursor(projection);
        // Drops the path's leading slash. Every table whose name begins the rest is read, so a
        // query on "sms/inbox" returns the rows of both "sms" and "sms/inbox" when both exist.
        String path = uri.getPath().substring(1);
        for (Map.Entry<String, List<Map<String, Object>>> table : _tables.entrySet())
        {
            if (!path.startsWith(table.getKey()))
            {
                continue;
            }
            for (Map<String, Object> row : table.getValue())
            {
                if (selected(row, selection, args))
                {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; ++i)
                    {
                        // A column that the row lacks reads as null.
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
        }
        return cursor;
    }

    private static boolean selected(Map<String, Object> row, String selection, String[] args)
    {
        if (selection == null)
        {
            return true;
        }
        Matcher m = SELECTION.matcher(selection);
        if (!m.matches())
        {
            throw new IllegalArgumentException("unsupported selection " + selection);
        }
        Object value = row.get(m.group(1));
        // Only the first argument is used, and only for a "?" token.
        String wanted = m.group(3).equals("?") ? args[0] : m.group(3);
        if (m.group(2).equals("="))
        {
            // Equality compares string forms, so a Long 5 matches "5", and a missing column
            // matches only the text "null".
            return String.valueOf(value).equals(wanted);
        }
        // Rows without the column never pass >; a value that is not a Number throws
        // ClassCastException.
        return value != null && ((Number) value).longValue() > Long.parseLong(wanted);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values)
    {
        Object[] row = new Object[values.size() * 2];
        int i = 0;
        for (String key : values.keySet())
        {
            row[i++] = key;
            row[i++] = values.get(key);
        }
        // The whole path names the table, with no prefix matching, and the same uri comes back
        // rather than one carrying a row id.
        add(uri.getPath().substring(1), row);
        return uri;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args)
    {
        return 0;
    }
}
