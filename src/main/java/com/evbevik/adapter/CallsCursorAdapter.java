/*
 * Shows a call log in a list, merging consecutive cursor rows into one item when they share the
 * own-number id and the third-party id and lie within MERGE_WINDOW of the first row of their
 * group. getCount walks the whole cursor, counts the groups and records in positionResolver the
 * cursor row where each group starts. getView looks up that row before newView and bindView fill
 * the item, and bindView scans forward to count the merged rows for a "(n)" suffix.
 * getListItemBundle gathers the same group into a Bundle for the item at a given position.
 * Positions other than 0 resolve to their rows only once getCount has filled the map, and
 * swapCursor resets it.
 */
package com.evbevik.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.evbevik.R;
import com.evbevik.entities.CocoCall;
import com.evbevik.entities.CocoContact;
import com.evbevik.persistence.Cache;
import com.evbevik.ui.MainActivity;
import com.evbevik.utils.CoconutUtils;
import com.evbevik.utils.MediaUtils;
import com.evbevik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CallsCursorAdapter extends CursorAdapter {
    /**
     * Source of display metrics and application context for avatar sizing, colors, drawables and
     * the date text.
     */
    private MainActivity mainActivity;
    private LayoutInflater inflater;
    /**
     * Maps a list position to the cursor row that starts that group. Any unmapped position also
     * yields row 0, because SparseIntArray.get defaults to 0.
     */
    private SparseIntArray positionResolver = new SparseIntArray();

    // calls of the same pair of numbers within this time span (ms) are merged into one list item
    private static final long MERGE_WINDOW = 600000;

    public CallsCursorAdapter(MainActivity mainActivity, Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.mainActivity = mainActivity;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Row 0 always begins the first group, so position 0 is mapped before getCount has run.
        this.positionResolver.put(0,0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // mDataValid and mCursor are CursorAdapter's own fields. This override replaces its
        // getView so the position can be translated through positionResolver before the cursor is
        // moved.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        // The list position is a group index, not a row index. For example, if groups start at
        // rows 0, 3 and 4, position 2 moves the cursor to row 4.
        if (!mCursor.moveToPosition(positionResolver.get(position))) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View v;
        if (convertView == null) {
            v = newView(mContext, mCursor, parent);
        } else {
            v = convertView;
        }
        // newView always sets a ViewHolder tag, so both fresh and recycled views have one here.
        ViewHolder vh = (ViewHolder) v.getTag();
        // Stores the item's list position in the holder's bundle on every bind, so a recycled view
        // carries its current position rather than an old one.
        vh.additionalInfo.putInt("position", position);
        bindView(v, mContext, mCursor);
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent supplies layout params only; attachToRoot false leaves adding the view to the
        // list itself.
        final View view = inflater.inflate(R.layout.item_of_calllist, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.hm_views.put("avatar", view.findViewById(R.id.callitem_avatar));
        holder.hm_views.put("caller", view.findViewById(R.id.callitem_contact));
        holder.hm_views.put("type", view.findViewById(R.id.callitem_image_type));
        holder.hm_views.put("info", view.findViewById(R.id.callitem_info));
        holder.hm_views.put("category", view.findViewById(R.id.callitem_category));

        // Column indices are looked up once per inflated view and kept in the holder, so bindView
        // reads by index without name lookups. getColumnIndexOrThrow throws
        // IllegalArgumentException if the cursor lacks a column.
        holder.hm_columnIndex.put("lnum_own", cursor.getColumnIndexOrThrow("lnum_own"));
        holder.hm_columnIndex.put("lnum_third", cursor.getColumnIndexOrThrow("lnum_third"));
        holder.hm_columnIndex.put("lnum_own_id", cursor.getColumnIndexOrThrow("lnum_own_id"));
        holder.hm_columnIndex.put("lnum_third_id", cursor.getColumnIndexOrThrow("lnum_third_id"));
        holder.hm_columnIndex.put("type", cursor.getColumnIndexOrThrow("type"));
        holder.hm_columnIndex.put("length", cursor.getColumnIndexOrThrow("length"));
        holder.hm_columnIndex.put("timestamp", cursor.getColumnIndexOrThrow("timestamp"));

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();

        // read out data elements
        ImageView avatar = ((ImageView) vh.hm_views.get("avatar"));
        TextView caller = ((TextView) vh.hm_views.get("caller"));
        ImageView type = ((ImageView) vh.hm_views.get("type"));
        TextView info = ((TextView) vh.hm_views.get("info"));
        TextView category = ((TextView) vh.hm_views.get("category"));

        // The own number and the third-party contact are resolved from the in-memory cache by
        // their ids. Either may come back null, which the setup methods handle.
        com.evbevik.entities.Number ownNumber = Cache.getNumber(cursor.getInt(vh.hm_columnIndex.get("lnum_own_id")));

        CocoContact cococontact = Cache.getContact(cursor.getInt(vh.hm_columnIndex.get("lnum_third_id")));

        // Every value of the current row is read before countRowsToSkip. That call moves the
        // cursor past the group, so later reads would hit a different row.
        final long lnum_own = cursor.getLong(vh.hm_columnIndex.get("lnum_own"));
        final long lnum_third = cursor.getLong(vh.hm_columnIndex.get("lnum_third"));
        final CocoCall.Type call_type = CocoCall.Type.parse(cursor.getInt(vh.hm_columnIndex.get("type")));
        final long timestamp = cursor.getLong(vh.hm_columnIndex.get("timestamp"));

        // Number of rows after this one that are merged into the same item; 0 means a single call.
        final int additionalCalls = countRowsToSkip(cursor);
        // display type of call
        setupType(type, call_type);

        // setup contact avatar
        setupAvatar(avatar, cococontact);

        // setup caller name
        setupName(caller, cococontact, lnum_third, additionalCalls);

        // setup info text
        setupInfo(info, timestamp);

        // setup category
        setupCategory(category, ownNumber, lnum_own);
    }

    /**
     * Sizes the avatar area to 48 dp plus padding on both sides. For example, at a density of 2.0,
     * 48 dp is 96 px, and with 8 px padding the minimum size is 112 px.
     */
    private void setupAvatar(ImageView avatar, CocoContact contact) {
        // resize container according to resolution
        int padding = avatar.getPaddingLeft();
        int sizeInPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, mainActivity.getDisplayMetrics());
        avatar.setMinimumHeight(sizeInPixel+2*padding);
        avatar.setMinimumWidth(sizeInPixel+2*padding);
        // A contact with an avatar gets its bitmap loaded with the default picture as placeholder,
        // and an inactive one is dimmed to alpha 100 of 255. Without an avatar the alpha goes back
        // to full, because a recycled view may still hold the dimmed value, and a separate
        // deactivated drawable marks inactive contacts.
        if (contact != null && contact.hasAvatar()) {
            MediaUtils.loadBitmap(mainActivity, String.valueOf(contact.getId()), avatar, ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.profile_pic), 3);
            if (contact.isActive()) {
                avatar.setImageAlpha(255);
            } else {
                avatar.setImageAlpha(100);
            }
        } else {
            avatar.setImageAlpha(255);
            avatar.setTag(contact == null ? null : contact.getId());
            if (contact == null || contact.isActive()) {
                avatar.setImageResource(R.drawable.profile_pic);
            } else {
                avatar.setImageResource(R.drawable.profile_pic_deactivated);
            }
        }
    }

    /**
     * Maps call types to three icons: incoming, missed (also used for declined incoming calls) and
     * outgoing (whatever the outcome).
     */
    private void setupType(ImageView type, CocoCall.Type call_type) {
        switch (call_type) {
            case INCOMING:
                type.setImageResource(R.drawable.ic_incoming_call);
                break;
            case INCOMING_DECLINED:
            case MISSED:
                type.setImageResource(R.drawable.ic_missed_call);
                break;
            case OUTGOING_CANCELED:
            case OUTGOING_DECLINED:
            case OUTGOING_FAILED:
            case OUTGOING:
                type.setImageResource(R.drawable.ic_outgoing_call);
                break;
        }
    }

    /**
     * Shows the contact's full name, or the third-party number in hyphen style when there is no
     * contact or the trimmed name is empty. For example, three merged rows give additionalCalls 2
     * and the suffix " (3)".
     */
    private void setupName(TextView caller, CocoContact contact, long lnum_third, long additionalCalls) {
        String additionalCallsString = "";
        if (additionalCalls > 0) {
            additionalCallsString = " (" + (additionalCalls+1) + ")"; // +1 for the base call of this group
        }
        if (contact != null) {
            // caller name/number
            String name;
            name = contact.getFirstname() + " " + contact.getLastname();
            name = name.trim();

            if (!name.equals("")) {
                caller.setText(name + additionalCallsString);
            } else {
                caller.setText(com.evbevik.entities.Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum_third)) + additionalCallsString);
            }
            // The text color is set in both branches, so a recycled view never keeps the other
            // contact's grey or main color.
            if (contact.isActive()) {
                caller.setTextColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.text_main));
            } else {
                caller.setTextColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.text_grey_secondary));
            }
        } else {
            caller.setText(com.evbevik.entities.Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum_third)) + additionalCallsString);
        }
    }

    private void setupInfo(TextView info, long timestamp) {
        info.setText(TimeUtils.getExactReadableDate(mainActivity.getApplicationContext(), timestamp));
    }

    /**
     * Labels the item with the own number's category in capitals if it has one, otherwise with its
     * number in hyphen style. With no cached number, the raw own number from the row is formatted
     * instead. allCaps is reset in every branch because views are recycled.
     */
    private void setupCategory(TextView category, com.evbevik.entities.Number ownNumber, long lnum_own) {
        if (ownNumber != null) {
            if (!ownNumber.getCategory().equals("")) {
                category.setAllCaps(true);
                category.setText(ownNumber.getCategory());
            } else {
                category.setAllCaps(false);
                category.setText(com.evbevik.entities.Number.hyphenStyle(ownNumber.getSNum()));
            }
        } else {
            category.setAllCaps(false);
            category.setText(com.evbevik.entities.Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum_own)));
        }
    }

    /**
     * Counts how many rows directly after the current one belong to its group, comparing each row
     * with the current row (the group's base) rather than with its predecessor. It leaves the
     * cursor moved past the current row, so callers must read what they need first.
     */
    private int countRowsToSkip(Cursor cursor) {
        CocoCall baseCall = CocoCall.fromCursor(cursor);
        int counter = 0;
        if (cursor.moveToNext()) { // check how many entries to check... if any, then count them
            CocoCall call = CocoCall.fromCursor(cursor);
            // Stops at the first row whose ids differ or that lies MERGE_WINDOW or more from the
            // base, or when the cursor runs out.
            while (call.getLNumOwnId() == baseCall.getLNumOwnId()
                    && call.getLNumThirdId() == baseCall.getLNumThirdId()
                    && Math.abs(baseCall.getTimestamp() - call.getTimestamp()) < MERGE_WINDOW) {
                counter++;
                if (cursor.moveToNext()) {
                    call = CocoCall.fromCursor(cursor);
                } else {
                    break;
                }
            }
        }
        return counter;
    }

    /**
     * returns the number of lines that get displayed after merging call list entries
     * @return integer
     */
    @Override
    public int getCount() {
        // Besides counting, this rebuilds positionResolver. Each time a row fails to match the
        // current base, the next list index is mapped to that row and the row becomes the new
        // base.
        int count = 0;
        if (mDataValid && mCursor != null) {
            if (mCursor.moveToFirst()) {
                count = 1;
                CocoCall baseCall = CocoCall.fromCursor(mCursor);
                if (mCursor.moveToNext()) {
                    CocoCall call = CocoCall.fromCursor(mCursor);
                    do {
                        // Rows are matched against the group's first row. For example, calls of
                        // the same pair at 0, 5 and 12 minutes give one item for the first two (5
                        // < 10 minutes) and a new item at 12 minutes, even though that is only 7
                        // minutes after the second call.
                        if (!(call.getLNumOwnId() == baseCall.getLNumOwnId()
                                && call.getLNumThirdId() == baseCall.getLNumThirdId()
                                && Math.abs(baseCall.getTimestamp() - call.getTimestamp()) < MERGE_WINDOW)) {
                            // create new list entry
                            positionResolver.put(count++, mCursor.getPosition());
                            baseCall = CocoCall.fromCursor(mCursor);
                        }
                        if (!mCursor.moveToNext()) {
                            break;
                        }
                        call = CocoCall.fromCursor(mCursor);
                    } while (true);
                }
                // Puts the cursor back before the first row after the scan; getView moves it
                // explicitly anyway.
                mCursor.moveToPosition(-1);
            }
            return count;
        } else {
            return 0;
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // As with CursorAdapter, the previous cursor is returned without being closed, so the
        // caller owns closing it. The position map is reset because it describes the old data.
        Cursor oldCursor = super.swapCursor(newCursor);
        if (oldCursor != null) {
            reinitAdapter();
        }
        return oldCursor;
    }

    private void reinitAdapter() {
        // reset the mapping of list positions to cursor positions
        positionResolver.clear();
        positionResolver.put(0, 0);
    }

    /**
     * Collects every CocoCall of the group shown at position, starting at its base row and using
     * the same matching as countRowsToSkip. It then restores the cursor's former position, so a
     * bind in progress is not disturbed. The bundle carries the base call's numbers and ids plus
     * the list under "calls".
     */
    public Bundle getListItemBundle(int position) {
        int old_position = mCursor.getPosition();
        mCursor.moveToPosition(positionResolver.get(position));

        ArrayList<CocoCall> calls = new ArrayList<>();
        CocoCall baseCall = CocoCall.fromCursor(mCursor);
        calls.add(baseCall);
        if (mCursor.moveToNext()) {
            CocoCall call = CocoCall.fromCursor(mCursor);
            while (call.getLNumOwnId() == baseCall.getLNumOwnId()
                    && call.getLNumThirdId() == baseCall.getLNumThirdId()
                    && Math.abs(baseCall.getTimestamp() - call.getTimestamp()) < MERGE_WINDOW) {
                // add the item to list
                calls.add(call);

                if (mCursor.moveToNext()) {
                    call = CocoCall.fromCursor(mCursor);
                } else {
                    break;
                }
            }
        }

        mCursor.moveToPosition(old_position);

        Bundle bundle = new Bundle();
        bundle.putLong("lnum_third", baseCall.getLNumThird());
        bundle.putInt("lnum_third_id", baseCall.getLNumThirdId());
        bundle.putLong("lnum_own", baseCall.getLNumOwn());
        bundle.putInt("lnum_own_id", baseCall.getLNumOwnId());
        bundle.putSerializable("calls", calls);

        return bundle;
    }

    /**
     * Per-view cache filled in newView: child views and cursor column indices keyed by name, plus
     * a bundle for extra per-item values such as the bound position.
     */
    private static class ViewHolder {
        public HashMap<String, View> hm_views = new HashMap<>();
        public HashMap<String, Integer> hm_columnIndex = new HashMap<>();
        public Bundle additionalInfo = new Bundle();
    }
}
