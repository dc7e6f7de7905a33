package com.cynonex.common.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The open helper of the app's database files (evideosong.db, singer.db, search.db). The file is
 * the context's database path of that name. Each manager creates its own tables after it opens
 * the file, and singer.db comes with its tables from the assets, so the helper itself creates,
 * drops and upgrades nothing.
 */
public class DBHelper extends SQLiteOpenHelper
{
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
