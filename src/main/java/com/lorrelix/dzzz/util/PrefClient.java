/*
 * Reads and writes settings through the content provider at prefUri, following the protocol
 * PrefStub implements, where every value is stored as a string and parsed back here. A read sends
 * the key as the only selection argument and takes the "_VALUE_" column of the first row. A write
 * sends the key and value as the two selection arguments of an update with empty ContentValues.
 * Failures are swallowed: reads fall back to the default and writes are dropped.
 */
package com.lorrelix.dzzz.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class PrefClient
{
    private static final Uri prefUri = Uri.parse( "content://com.lorrelix.dzzz.util.PrefStub" );

    public static int getInt( Context context, String key, int defVal )
    {
        // The default holds when the key is null, no row comes back, or parsing fails; for
        // example, a stored "abc" gives defVal.
        int val = defVal;
        Cursor cursor = null;

        if( key != null )
        {
            try {
                // Projection, selection and sort order are left null; the key travels in
                // selectionArgs[0].
                cursor = context.getContentResolver().query(prefUri, null, null, new String[]{key}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    val = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("_VALUE_")));
                }
            } catch ( Exception ignored ) {
            } finally {
                if ( cursor != null ) {
                    // Closed in finally so the cursor is released even when parsing throws.
                    cursor.close();
                }
            }
        }

        return val;
    }

    public static long getLong( Context context, String key, long defVal )
    {
        long val = defVal;
        Cursor cursor = null;

        if( key != null )
        {
            try {
                cursor = context.getContentResolver().query(prefUri, null, null, new String[]{key}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // A value written by putInt also reads back here, because both are stored as
                    // decimal strings.
                    val = Long.parseLong( cursor.getString( cursor.getColumnIndexOrThrow( "_VALUE_" ) ) );
                }
            } catch ( Exception ignored ) {
            } finally {
                if ( cursor != null ) {
                    cursor.close();
                }
            }
        }

        return val;
    }

    public static String getString( Context context, String key, String defVal )
    {
        String val = defVal;
        Cursor cursor = null;

        if( key != null )
        {
            try {
                cursor = context.getContentResolver().query(prefUri, null, null, new String[]{key}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    val = cursor.getString(cursor.getColumnIndexOrThrow("_VALUE_"));
                }
            } catch ( Exception ignored ) {
            } finally {
                if ( cursor != null ) {
                    cursor.close();
                }
            }
        }

        return val;
    }

    public static boolean getBoolean( Context context, String key, boolean defVal )
    {
        boolean val = defVal;
        Cursor cursor = null;

        if( key != null )
        {
            try {
                cursor = context.getContentResolver().query(prefUri, null, null, new String[]{key}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // parseBoolean gives true only for "true", in any case; any other stored text,
                    // such as "1", reads as false rather than as defVal.
                    val = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("_VALUE_")));
                }
            } catch ( Exception ignored ) {
            } finally {
                if ( cursor != null ) {
                    cursor.close();
                }
            }
        }

        return val;
    }

    public static void putInt( Context context, String key, int val )
    {
        try {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            // ContentValues stays empty; the provider takes the key and the new value from
            // selectionArgs.
            cr.update( prefUri, cv, null, new String[]{ key, String.valueOf( val ) } );
        } catch ( Exception ignored ) {
        }
    }

    public static void putLong( Context context, String key, long val )
    {
        try{
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cr.update(prefUri, cv, null, new String[]{key, String.valueOf(val)});
        }
        catch(Exception ignored ) {
        }
    }

    public static void putString( Context context, String key, String val )
    {
        try{
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            // A null val is sent as it is; PrefStub passes it to putString, where null removes the
            // key.
            cr.update(prefUri, cv, null, new String[]{key, val});
        } catch (Exception ignored) { }
    }

    public static void putBoolean( Context context, String key, boolean val )
    {
        try {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cr.update( prefUri, cv, null, new String[]{ key, String.valueOf( val ) } );
        }
        catch ( Exception ignored ){ }
    }
}
