package com.cynonex.common.DB;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * A cursor adapter for an AutoCompleteTextView: the rows come from the listener's query of what
 * was typed, and each row shows its value (the column searchValue of the search history).
 */
public class EvCursorAdapter extends CursorAdapter
{
    public interface ICursorAdapterListener
    {
        Cursor onQuery(CharSequence constraint);
    }

    private final ICursorAdapterListener m_listener;

    public EvCursorAdapter(Context context, Cursor c, int flags, ICursorAdapterListener listener)
    {
        super(context, c, flags);
        m_listener = listener;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint)
    {
        return m_listener != null ? m_listener.onQuery(constraint) : null;
    }

    @Override
    public CharSequence convertToString(Cursor cursor)
    {
        if (cursor == null)
        {
            return "";
        }
        int index = cursor.getColumnIndex("searchValue");
        return index < 0 ? "" : cursor.getString(index);
    }

    /**
     * The row takes the drop-down's context (the page's theme), not the application's one the
     * adapter was made with, whose theme gives near-white text on the light drop-down.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        ((TextView) view).setText(convertToString(cursor));
    }
}
