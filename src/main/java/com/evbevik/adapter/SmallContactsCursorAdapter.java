/*
 * Backs a contact picker list in which tapping rows toggles a check mark. newView inflates a
 * contact row and tags it with a ViewHolder holding its views and the lnum, firstname and lastname
 * column indexes. bindView shows the name or hyphenated number, loads an avatar when Cache has an
 * active contact with one, and shows the check mark for positions held in selectedContacts. Only
 * onItemSelected changes that list, and getListItemArgs packs a row's number and _id into a
 * Bundle.
 */
package com.evbevik.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.evbevik.R;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Number;
import com.evbevik.persistence.Cache;
import com.evbevik.ui.MainActivity;
import com.evbevik.utils.CoconutUtils;
import com.evbevik.utils.MediaUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SmallContactsCursorAdapter extends CursorAdapter {

    MainActivity mainActivity;
    private LayoutInflater inflater;
    /**
     * Holds cursor positions, not contact ids. Each position appears at most once, because
     * onItemSelected removes a position that is already there.
     */
    private ArrayList<Integer> selectedContacts = new ArrayList<>();

    public SmallContactsCursorAdapter(MainActivity activity, Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mainActivity = activity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflate contact view
        View view = inflater.inflate(R.layout.contactitem_of_startchat, parent, false);

        // Create view holder
        ViewHolder holder = new ViewHolder();

        holder.hm_views.put("name", view.findViewById(R.id.startchat_contact_name));
        holder.hm_views.put("avatar", view.findViewById(R.id.startchat_contact_image));
        holder.hm_views.put("checkbox", view.findViewById(R.id.startchat_checkbox));

        // The "evbevik" key reads the "lnum" column, which is turned into the hyphenated string
        // form for display.
        holder.hm_columnIndex.put("evbevik", cursor.getColumnIndexOrThrow("lnum"));
        holder.hm_columnIndex.put("firstname", cursor.getColumnIndexOrThrow("firstname"));
        holder.hm_columnIndex.put("lastname", cursor.getColumnIndexOrThrow("lastname"));

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Get view holder for data from views
        ViewHolder holder = (ViewHolder) view.getTag();

        // Create the textviews which are going to be replaced
        TextView contact_name = (TextView) holder.hm_views.get("name");
        ImageView avatar = (ImageView) holder.hm_views.get("avatar");
        ImageView checkbox = (ImageView) holder.hm_views.get("checkbox");

        // Get values from cursor
        Long evbevik = cursor.getLong(holder.hm_columnIndex.get("evbevik"));
        String sNumber = Number.hyphenStyle(CoconutUtils.lnum_to_snum(evbevik));
        String firstname = cursor.getString(holder.hm_columnIndex.get("firstname"));
        String lastname = cursor.getString(holder.hm_columnIndex.get("lastname"));

        // If firstname AND lastname is empty set evbevik, else fill in firstname AND/OR lastname
        if (firstname.equals("") && lastname.equals("")) {
            contact_name.setText(sNumber);
        } else {
            // Trimming drops the space left by one empty part: "Ann" plus an empty lastname gives
            // "Ann " and shows "Ann".
            String name = firstname + " " + lastname;
            contact_name.setText(name.trim());
        }

        // set checkbox
        if (selectedContacts.contains(cursor.getPosition())) {
            // Visibility comes from the selection list on every bind, so a recycled row never
            // shows another row's check mark.
            checkbox.setVisibility(View.VISIBLE);
        } else {
            checkbox.setVisibility(View.GONE);
        }

        int dimensionsInDp = 48;

        // Converts 48 dp to pixels; at a density of 2.0 this gives 96 px.
        int dimensionsInPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dimensionsInDp,
                mainActivity.getDisplayMetrics());

        avatar.setMinimumHeight(dimensionsInPx);
        avatar.setMinimumWidth(dimensionsInPx);

        // Looks up the contact by the row's number value. Null, or a contact without an avatar,
        // leads to the plain placeholder.
        CocoContact activeContact = Cache.getActiveContact(evbevik);

        // load profile pics if existing
        if (activeContact != null && activeContact.hasAvatar()) {
            // The image is keyed by the contact's id, and the profile_pic drawable is the
            // placeholder.
            MediaUtils.loadBitmap(mainActivity, String.valueOf(activeContact.getId()), avatar,
                    ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.profile_pic), 3);
        } else {
            avatar.setImageResource(R.drawable.profile_pic);
        }
    }

    /**
     * getItem positions the cursor; the row's _id is stored as lnum_third_id next to its number.
     */
    public Bundle getListItemArgs(int position) {
        // Get item
        Cursor cursor = (Cursor) getItem(position);

        // Get values from cursor and add to bundle
        Bundle args = new Bundle();
        args.putLong("lnum_third", cursor.getLong(cursor.getColumnIndex("lnum")));
        args.putInt("lnum_third_id", cursor.getInt(cursor.getColumnIndex("_id")));
        return args;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position) {
        // The removal below passes Integer.valueOf so ArrayList removes by value; a plain int
        // would remove by index. The list changes even when the row view is null, and the next
        // bind then shows the correct mark.
        if (selectedContacts.contains(position)) {
            // Contact deselected, remove from list of selected contacts
            selectedContacts.remove(Integer.valueOf(position));

            // Row view may be null
            if (view != null) {
                View checkment = view.findViewById(R.id.startchat_checkbox);
                checkment.setVisibility(View.GONE);
            }
        } else {
            // Contact selected, add to list of selected contacts
            selectedContacts.add(position);

            // Row view may be null
            if (view != null) {
                final View checkment = view.findViewById(R.id.startchat_checkbox);
                if (view != null) {
                    // The mark is made visible when the fade-in starts, because a GONE view would
                    // not show the animation.
                    Animation animation = AnimationUtils.loadAnimation(mainActivity.getApplicationContext(), R.anim.fade_in_long);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {
                            checkment.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }
                    });
                    checkment.startAnimation(animation);
                }
            }
        }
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
        public HashMap<String, View> hm_views = new HashMap<>();
        public HashMap<String, Integer> hm_columnIndex = new HashMap<>();
    }
}
