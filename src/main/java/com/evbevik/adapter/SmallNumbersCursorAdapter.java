/*
 * Lists numbers, each row showing a hyphenated number above its category text. newView inflates
 * the row and tags it with a ViewHolder holding the two text views and the lnum and category
 * column indexes, which bindView reads back. getListItemArgs packs the chosen row's number and
 * nick into a Bundle under own-number keys.
 */
package com.evbevik.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.evbevik.R;
import com.evbevik.entities.Number;
import com.evbevik.ui.MainActivity;
import com.evbevik.utils.CoconutUtils;

import java.util.HashMap;

public class SmallNumbersCursorAdapter extends CursorAdapter {

    MainActivity mainActivity;
    private LayoutInflater inflater;

    public SmallNumbersCursorAdapter(MainActivity activity, Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mainActivity = activity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflate number view
        View view = inflater.inflate(R.layout.numberitem_of_startchat, parent, false);

        // Create view holder
        ViewHolder holder = new ViewHolder();

        holder.hm_views.put("evbevik", view.findViewById(R.id.startchat_number));
        holder.hm_views.put("category", view.findViewById(R.id.startchat_category));

        // The "evbevik" key reads the "lnum" column, which is shown in hyphenated string form.
        holder.hm_columnIndex.put("evbevik", cursor.getColumnIndexOrThrow("lnum"));
        // Column indexes are resolved once per inflated row; getColumnIndexOrThrow throws if the
        // cursor lacks the column.
        holder.hm_columnIndex.put("category", cursor.getColumnIndexOrThrow("category"));

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Get view holder for data from views
        ViewHolder holder = (ViewHolder) view.getTag();

        // Create the textviews which are going to be replaced
        TextView evbevik = (TextView) holder.hm_views.get("evbevik");
        TextView category = (TextView) holder.hm_views.get("category");

        // Get values from cursor
        Long nr = cursor.getLong(holder.hm_columnIndex.get("evbevik"));
        String cat = cursor.getString(holder.hm_columnIndex.get("category"));

        // The stored long is turned into its string form with CoconutUtils.lnum_to_snum and then
        // hyphenated for display.
        evbevik.setText(Number.hyphenStyle(CoconutUtils.lnum_to_snum(nr)));
        category.setText(cat);
    }

    /**
     * getItem moves the cursor to the position. The nick column is looked up on each call because
     * newView does not cache it.
     */
    public Bundle getListItemArgs(int position) {
        // Get item
        Cursor cursor = (Cursor) getItem(position);

        // Get values from cursor and add to bundle
        Bundle args = new Bundle();
        args.putLong("lnum_own", cursor.getLong(cursor.getColumnIndex("lnum")));
        args.putString("name_own", cursor.getString(cursor.getColumnIndex("nick")));
        return args;
    }

    /**
     * CursorAdapter takes item ids from the cursor's _id column.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Holds one row's views and cached column indexes, keyed by the names used in newView.
     */
    private static class ViewHolder {
        public HashMap<String, View> hm_views = new HashMap<String, View>();
        public HashMap<String, Integer> hm_columnIndex = new HashMap<String, Integer>();
    }
}
