/*
 * Fills one list that mixes number rows with chat and group-chat rows, choosing each row's layout
 * from the cursor's type column. newView inflates either a chat row or a number row and tags it
 * with a ViewHolder holding its child views and cached column indexes. bindView reads the same
 * type column and hands off to bindChat or bindNumber, which fill those views from the cursor and
 * from Cache lookups. getItemViewType and getViewTypeCount tell the list which recycled rows it
 * may reuse for which type, and getListItemArgs packs a tapped row's identifiers into a Bundle.
 */
package com.evbevik.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.evbevik.R;
import com.evbevik.entities.Chat;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Number;
import com.evbevik.persistence.Cache;
import com.evbevik.ui.MainActivity;
import com.evbevik.utils.MediaUtils;
import com.evbevik.utils.TimeUtils;

import java.util.Calendar;
import java.util.HashMap;

public class NumbersAndChatsCursorAdapter extends CursorAdapter {

    /**
     * Supplies display metrics for dp conversion, the application context for colors and
     * drawables, and the context passed to MediaUtils.loadBitmap.
     */
    MainActivity mainActivity;
    private LayoutInflater inflater;
    /**
     * Null means rows fall back to Typeface.DEFAULT for the last-message text.
     */
    private Typeface customTypeface = null;

    public NumbersAndChatsCursorAdapter(MainActivity activity, Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mainActivity = activity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only stores the font; rows already on screen keep their old font until they are bound again.
     */
    public void setCustomTypeface(Typeface typeface) {
        this.customTypeface = typeface;
    }

    /**
     * The holder tag set here is a precondition for bindView, which casts view.getTag() and reads
     * these exact keys. Column indexes are resolved once per inflated row and reused on every
     * later bind; getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a
     * column.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Check the type in order to know which view to inflate (4: chat, 5: group chat)
        if (cursor.getInt(cursor.getColumnIndex("type")) == Chat.TYPE_CHAT || cursor.getInt(cursor.getColumnIndex("type")) == Chat.TYPE_GROUPCHAT) {
            // Inflate chat view
            View view = inflater.inflate(R.layout.chatitem_of_numbers_and_chats_list, parent, false);

            // Create view holder
            ViewHolder holder = new ViewHolder();

            holder.hm_views.put("evbevik_third", view.findViewById(R.id.evbevik_third));
            holder.hm_views.put("last_message", view.findViewById(R.id.text_of_message));
            holder.hm_views.put("unread_messages", view.findViewById(R.id.unread_messages));
            holder.hm_views.put("timestamp", view.findViewById(R.id.chat_timestamp));
            holder.hm_views.put("avatar_third", view.findViewById(R.id.avatar_third));
            holder.hm_views.put("arrow", view.findViewById(R.id.arrow));
            holder.hm_views.put("separator", view.findViewById(R.id.separator));

            // The row's _id is cached under chat_id and later used as the key for Cache.getChat.
            holder.hm_columnIndex.put("chat_id", cursor.getColumnIndexOrThrow("_id"));
            holder.hm_columnIndex.put("last_message", cursor.getColumnIndexOrThrow("text_last_message"));
            holder.hm_columnIndex.put("unread_messages", cursor.getColumnIndexOrThrow("unread_messages"));
            holder.hm_columnIndex.put("timestamp", cursor.getColumnIndexOrThrow("timestamp"));
            holder.hm_columnIndex.put("total_messages", cursor.getColumnIndexOrThrow("total_messages"));

            view.setTag(holder);

            return view;
        } else { // Number view
            View view = inflater.inflate(R.layout.numberitem_of_numbers_and_chats_list, parent, false);

            ViewHolder holder = new ViewHolder();

            holder.hm_views.put("wrapper", view.findViewById(R.id.numberitem_wrapper));
            holder.hm_views.put("category", view.findViewById(R.id.numberitem_category));
            holder.hm_views.put("avatar_own", view.findViewById(R.id.numberitem_avatar));
            holder.hm_views.put("deactivated", view.findViewById(R.id.numberitem_deactivated));

            // Cache cursor fields
            holder.hm_columnIndex.put("lnum_own_id", cursor.getColumnIndexOrThrow("lnum_own_id"));

            view.setTag(holder);

            return view;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Must make the same chat-or-number split as newView, so the holder found on the view has
        // the keys that bindChat or bindNumber expects.
        final int type = cursor.getInt(cursor.getColumnIndex("type"));

        if (type == Chat.TYPE_CHAT || type == Chat.TYPE_GROUPCHAT) {
            bindChat(view, context, cursor);
        } else {
            bindNumber(view, context, cursor);
        }
    }

    /**
     * Assumes Cache.getChat returns a chat for the row's _id; the contact lookup may return null,
     * and every use of contact below checks for that.
     */
    private void bindChat(View view, Context context, Cursor cursor) {
        // Get view holder for data from views
        ViewHolder holder = (ViewHolder) view.getTag();

        // Get item type
        final int type = cursor.getInt(cursor.getColumnIndex("type"));

        // Get the chat model
        final Chat chat = Cache.getChat(cursor.getInt(holder.hm_columnIndex.get("chat_id")));
        // Get ID of third participant, necessary for avatar
        final int third_id = chat.getLNumThirdId();

        final CocoContact contact = Cache.getContact(third_id);
        // Create the textviews which are going to be replaced
        TextView evbevikView = (TextView) holder.hm_views.get("evbevik_third");
        TextView lastMessageView = (TextView) holder.hm_views.get("last_message");
        TextView unreadMessagesView = (TextView) holder.hm_views.get("unread_messages");
        TextView timeStampView = (TextView) holder.hm_views.get("timestamp");
        ImageView avatarView = (ImageView) holder.hm_views.get("avatar_third");
        ImageView separatorView = (ImageView) holder.hm_views.get("separator");

        // Group chats get fixed text. Otherwise a name is chosen: firstname "Ann" with an empty
        // lastname shows "Ann", both set shows "Ann Lee", and a missing contact or two empty names
        // shows the third party's number in hyphenated form.
        if (type == Chat.TYPE_GROUPCHAT) {
            evbevikView.setText("groupchat");
        } else {
            if (null == contact) {
                evbevikView.setText(Number.hyphenStyle(chat.getSNumThird()));
            } else if (contact.getFirstname().isEmpty() && contact.getLastname().isEmpty()) {
                evbevikView.setText(Number.hyphenStyle(chat.getSNumThird()));
            } else if (!contact.getFirstname().isEmpty() && contact.getLastname().isEmpty()) {
                evbevikView.setText(contact.getFirstname());
            } else if (contact.getFirstname().isEmpty() && !contact.getLastname().isEmpty()) {
                evbevikView.setText(contact.getLastname());
            } else {
                evbevikView.setText(contact.getFirstname() + " " + contact.getLastname());
            }
        }

        // Both branches set a font, because a recycled row may still carry the other one.
        if (customTypeface != null) {
            lastMessageView.setTypeface(customTypeface);
        } else {
            lastMessageView.setTypeface(Typeface.DEFAULT);
        }
        lastMessageView.setText(cursor.getString(holder.hm_columnIndex.get("last_message")));

        // Show how many unread messages are to read
        if (cursor.getInt(holder.hm_columnIndex.get("unread_messages")) > 0) {
            // The badge appears only for counts above zero; GONE also removes it from the layout.
            unreadMessagesView.setText(String.valueOf(cursor.getInt(holder.hm_columnIndex.get("unread_messages"))));
            unreadMessagesView.setVisibility(View.VISIBLE);
        } else {
            unreadMessagesView.setVisibility(View.GONE);
        }

        // Set TimeStamp of the last message
        final long timestamp = cursor.getLong(holder.hm_columnIndex.get("timestamp"));
        final int total_messages = cursor.getInt(holder.hm_columnIndex.get("total_messages"));

        // Needs both a positive timestamp and at least one message. The else branch writes an
        // empty string so a recycled row does not keep another chat's time.
        if (0 < timestamp && 0 < total_messages) {
            // Current time
            Calendar current = Calendar.getInstance();

            // Set last message timestamp in calendar
            Calendar timestampCal = Calendar.getInstance();
            timestampCal.setTimeInMillis(timestamp);


            // Check difference current time and timestamp
            long difference = TimeUtils.getDaySinceEpoch(current.getTimeInMillis()) - TimeUtils.getDaySinceEpoch(timestamp);

            // The difference is in whole days from TimeUtils.getDaySinceEpoch. 0 gives the time,
            // such as 09:41; 1 gives the yesterday string; 2 to 7 give a weekday name, such as
            // Tuesday; above 7 gives a dd.MM.yy date. A negative difference also passes 7 >=
            // difference and gets a weekday name.
            CharSequence timeString;

            // Same day? - show only time
            if (0 == difference) {
                timeString = DateFormat.format("HH:mm", timestampCal).toString();
            } else if (1 == difference) {
                timeString = context.getResources().getString(R.string.yesterday);
            } else if (7 >= difference) {
                timeString = DateFormat.format("EEEE", timestampCal).toString();
            } else {
                timeString = DateFormat.format("dd.MM.yy", timestampCal).toString();
            }

            timeStampView.setText(timeString);
        } else { // No timestamp or no messages yet
            timeStampView.setText("");
        }

        // An alpha of 100 out of 255 dims the avatar of a deactivated contact.
        if (contact != null && contact.hasAvatar()) {
            loadAvatar(avatarView, third_id, false, contact.isActive());
            if (!contact.isActive()) {
                avatarView.setImageAlpha(100);
            } else {
                avatarView.setImageAlpha(255);
            }
        } else {
            // Resets alpha and padding because a recycled view may have been dimmed or padded by
            // loadAvatar for another row.
            avatarView.setImageAlpha(255);
            avatarView.setTag(third_id);
            avatarView.setPadding(0, 0, 0, 0);

            int dimensionsInDp = 64;

            // Converts 64 dp to pixels using the screen density; at a density of 2.0 this gives
            // 128 px.
            int dimensionsInPx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dimensionsInDp,
                    mainActivity.getDisplayMetrics());

            avatarView.setMinimumHeight(dimensionsInPx);
            avatarView.setMinimumWidth(dimensionsInPx);

            if (contact == null || contact.isActive()) {
                avatarView.setImageResource(R.drawable.profile_pic_medium);
            } else {
                avatarView.setImageResource(R.drawable.profile_pic_deactivated_medium);
            }
        }

        // Runs after the timestamp text is set, so a deactivated contact's deactivated label
        // replaces the time.
        if (contact != null && !contact.isActive()) {
            timeStampView.setText(R.string.number_deactivated);
            evbevikView.setTextColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.text_grey_secondary));
        } else {
            evbevikView.setTextColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.text_main));
        }

        // The separator is hidden when isLastChat finds no following TYPE_CHAT row.
        if (isLastChat(cursor)) {
            separatorView.setVisibility(View.GONE);
        } else {
            separatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assumes Cache.getNumber returns a number for the row's lnum_own_id. An empty category falls
     * back to the hyphenated number.
     */
    private void bindNumber(View view, Context context, Cursor cursor) {
        // Get view holder for data from views
        ViewHolder holder = (ViewHolder) view.getTag();

        final int own_id = cursor.getInt(holder.hm_columnIndex.get("lnum_own_id"));
        final Number own_number = Cache.getNumber(own_id);

        // Create the textviews which are going to be replaced
        RelativeLayout wrapper = (RelativeLayout) holder.hm_views.get("wrapper");
        TextView categoryView = (TextView) holder.hm_views.get("category");
        ImageView avatarView = (ImageView) holder.hm_views.get("avatar_own");
        TextView deactivatedView = (TextView) holder.hm_views.get("deactivated");

        // choose category if there is one, evbevik otherwise
        if (!own_number.getCategory().equals("")) {
            categoryView.setText(own_number.getCategory());
        } else {
            categoryView.setText(Number.hyphenStyle(own_number.getSNum()));
        }

        if (own_number.hasAvatar()) { // load the avatar of this own number
            loadAvatar(avatarView, own_id, true, true);
        } else {
            // Without an avatar the padding that loadAvatar may have set on a recycled view is
            // cleared.
            avatarView.setTag(own_id);
            avatarView.setPadding(0, 0, 0, 0);
            avatarView.setImageResource(R.drawable.ic_account_circle_white_64dp);
        }

        // Each branch sets background, label visibility, text color and alpha, so a recycled row
        // never keeps the other state. An alpha of 150 dims deactivated numbers.
        if (!own_number.isActive()) {
            wrapper.setBackgroundResource(R.color.chatslayout_evbevik_background_deactivated);
            deactivatedView.setVisibility(View.VISIBLE);
            categoryView.setTextColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.text_grey_secondary));
            avatarView.setImageAlpha(150);
        } else {
            wrapper.setBackgroundResource(R.drawable.number_background);
            deactivatedView.setVisibility(View.GONE);
            categoryView.setTextColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.white));
            avatarView.setImageAlpha(255);
        }

    }

    /**
     * Pads the image by 2 dp and gives it a minimum size of 64 dp; at a density of 3.0 that is 6
     * px and 192 px. It then hands the id as a string key to MediaUtils.loadBitmap, with a
     * placeholder picked by own, then by active.
     */
    private void loadAvatar(ImageView imageView, int id, boolean own, boolean active) {
        int dimensionsInDp = 2;

        int dimensionsInPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dimensionsInDp,
                mainActivity.getDisplayMetrics());

        dimensionsInDp = 64;

        int dimensionsInPx2 = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dimensionsInDp,
                mainActivity.getDisplayMetrics());

        imageView.setMinimumHeight(dimensionsInPx2);
        imageView.setMinimumWidth(dimensionsInPx2);
        imageView.setPadding(dimensionsInPx, dimensionsInPx, dimensionsInPx, dimensionsInPx);

        MediaUtils.loadBitmap(mainActivity, String.valueOf(id), imageView, own ?
                ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.ic_account_circle_white_64dp) :
                active ? ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.profile_pic_medium) :
                        ContextCompat.getDrawable(mainActivity.getApplicationContext(), R.drawable.profile_pic_deactivated_medium),
                own ? 5 : 2); // 5 : own, 2 : other
    }

    /**
     * Peeks at the next row and then moves back, so the cursor stays on the row being bound.
     * Returns true when there is no next row or when the next row's type is anything but
     * TYPE_CHAT.
     */
    private boolean isLastChat(Cursor cursor) {
        if (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndex("type")) == Chat.TYPE_CHAT) {
                cursor.moveToPrevious();
                return false;
            }
            cursor.moveToPrevious();
        }
        return true;
    }

    /**
     * getItem moves the shared cursor to the given position before its columns are read. The keys
     * in the bundle depend on the branch taken.
     */
    public Bundle getListItemArgs(int position) {
        Bundle args = new Bundle();
        // Get item
        Cursor cursor = (Cursor) getItem(position);

        final int type = cursor.getInt(cursor.getColumnIndex("type"));

        // Only TYPE_NUMBER takes this branch; every other type is packed as a chat, with both
        // third-party and own identifiers.
        if (type == Chat.TYPE_NUMBER) { // Number
            args.putInt("type", type);

            final long lnum = cursor.getLong(cursor.getColumnIndex("lnum_own"));
            args.putLong("lnum", lnum);

            final int lnum_id = cursor.getInt(cursor.getColumnIndex("lnum_own_id"));
            args.putInt("lnum_id", lnum_id);
        } else { // Chat
            args.putInt("type", type);

            final int chat_id = cursor.getInt(cursor.getColumnIndex("_id"));
            args.putInt("chatId", chat_id);

            final long lnum_third = cursor.getLong(cursor.getColumnIndex("lnum_third"));
            args.putLong("lnum_third", lnum_third);

            final int lnum_id_third = cursor.getInt(cursor.getColumnIndex("lnum_third_id"));
            args.putInt("lnum_third_id", lnum_id_third);

            final long own_lnum = cursor.getLong(cursor.getColumnIndex("lnum_own"));
            args.putLong("lnum_own", own_lnum);

            final int own_id = cursor.getInt(cursor.getColumnIndex("lnum_own_id"));
            args.putInt("lnum_own_id", own_id);
        }
        return args;
    }

    /**
     * Returns 0 for chat and group-chat rows and 1 for others, matching the layout newView
     * inflates, so the list only recycles rows of the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        return getItemViewType((Cursor) getItem(position));
    }

    private int getItemViewType(Cursor cursor) {
        final int type = cursor.getInt(cursor.getColumnIndex("type"));

        if (type == Chat.TYPE_CHAT || type == Chat.TYPE_GROUPCHAT) {
            return 0;
        }

        return 1;
    }

    /**
     * Equals the two values that getItemViewType can return.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }


    /**
     * CursorAdapter takes item ids from the cursor's _id column.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Holds one row's child views and the cursor column indexes cached for it, both keyed by the
     * string names used in newView.
     */
    private static class ViewHolder {
        public HashMap<String, View> hm_views = new HashMap<String, View>();
        public HashMap<String, Integer> hm_columnIndex = new HashMap<String, Integer>();
    }
}
