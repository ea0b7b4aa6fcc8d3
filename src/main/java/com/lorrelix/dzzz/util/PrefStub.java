/*
 * Content provider that backs the settings with the "Setting" SharedPreferences file. It answers
 * only query and update: the key comes in selectionArgs[0] and, for update, the value in
 * selectionArgs[1]. All values are stored and returned as strings, so readers parse them. delete,
 * insert and getType do nothing.
 */
package com.lorrelix.dzzz.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lorrelix.dzzz.log.NoopLog;

public class PrefStub extends ContentProvider
{
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public boolean onCreate()
    {
        NoopLog.error("PrefStub", "onCreate");
        // prefs and editor are set up once here; query and update skip their work while these are
        // null.
        prefs = getContext().getSharedPreferences( "Setting", Context.MODE_PRIVATE );
        editor = prefs.edit();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;

        // The uri, projection, selection and sort order are ignored; only the key is used.
        if(prefs != null && selectionArgs!=null && selectionArgs.length>=1)
        {
            String key = selectionArgs[0];
            if ( key != null )
            {
                // A missing key gives a null cursor, which PrefClient treats as a reason to return
                // its default.
                String val = prefs.getString( key, null );
                if( val != null )
                {
                    // One column named "_VALUE_" holding one row, which is the shape PrefClient
                    // reads.
                    MatrixCursor matrix = new MatrixCursor( new String[]{ "_VALUE_" }, 1 );
                    matrix.addRow( new Object[]{ val } );
                    cursor = matrix;
                }
            }
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int n = 0;
        if( selectionArgs != null && selectionArgs.length >= 2 )
        {
            String key = selectionArgs[ 0 ];
            String val = selectionArgs[ 1 ];
            if( editor != null )
            {
                // Stored as a string whatever the caller's type; a null value removes the key.
                editor.putString( key, val );
                // commit writes synchronously, so a read right after sees the new value; the
                // method then reports one updated row.
                editor.commit();
                n = 1;
            }
        }
        return n;
    }
}
