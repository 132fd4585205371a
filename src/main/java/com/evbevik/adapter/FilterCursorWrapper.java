/*
 * Presents a filtered view of a cursor. Each constructor scans every base row once, stores in
 * index the base positions of the rows it keeps, and sets count to how many were kept. The
 * movement overrides then translate the wrapper position pos into index[pos] on the base cursor,
 * so callers see only kept rows, numbered from 0. One constructor keeps rows by the hide mode of
 * the cached number that an id column refers to; the other keeps rows whose string column contains
 * a text, ignoring case.
 */
package com.evbevik.adapter;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.evbevik.persistence.Cache;

import java.util.Locale;

/**
 *  Wraps a cursor and exposes only the rows that pass a filter,
 *  by forwarding positions through an index array
 *
 */
public class FilterCursorWrapper extends CursorWrapper {
    private static final String TAG = "FilterCursorWrapper";

    /**
     * The same cursor that is passed to super, held so close can reach it directly.
     */
    private Cursor baseCursor;

    private int column;
    private String filter;
    /**
     * count is the number of visible rows and pos the wrapper's own position, -1 before the first
     * row. While filtering, pos also serves as the write cursor into index.
     */
    private int count = 0, pos = 0;

    // Array to forward positions to the reordered ones
    private int[] index;

    /**
     * Chooses the id column read by the first constructor: lnum_own_id for numbers and calls,
     * associated_number_id for contacts. Any other value keeps every row.
     */
    public static final int FILTER_NUMBERS   = 1;
    public static final int FILTER_CONTACTS  = 2;
    public static final int FILTER_CALLS     = 3;

    /**
     * Hide-mode rules for the first constructor: SHOW_ALL keeps every row, SHOW_ALL_EXCEPT_HIDDEN
     * modes 0 and 2, SHOW_ALL_EXCEPT_PWHIDDEN every mode but 3, SHOW_HIDDEN modes 1 and 3. A
     * showMode with no branch of its own, such as SHOW_ONLY_CHATS, keeps no rows under the three
     * filter types.
     */
    public static final int SHOW_ALL                = 0;
    public static final int SHOW_ALL_EXCEPT_HIDDEN  = 1;
    public static final int SHOW_ALL_EXCEPT_PWHIDDEN= 2;
    public static final int SHOW_HIDDEN             = 3;
    public static final int SHOW_ONLY_CHATS         = 4;

    public FilterCursorWrapper(Cursor cursor, int type, int showMode) {
        super(cursor);
        int i = 0;
        switch (type) {
            case FILTER_NUMBERS:
                baseCursor = cursor;
                column = baseCursor.getColumnIndexOrThrow("lnum_own_id");

                i = 0;
                // The array is sized for the case where every row is kept; only the first count
                // entries are meaningful after filtering.
                index = new int[super.getCount()];
                this.count = index.length;
                while (i < count)
                {
                    // super.moveToPosition moves the base cursor directly, because this class's
                    // moveToPosition would read index before it is built. getInt then reads from
                    // that base row.
                    super.moveToPosition(i);

                    if (showMode == SHOW_ALL) {
                        index[pos++] = i;
                    } else if (showMode == SHOW_ALL_EXCEPT_HIDDEN) {
                        if (Cache.getNumber(Integer.valueOf(getInt(column))).getModeHide() == 0 || Cache.getNumber(Integer.valueOf(getInt(column))).getModeHide() == 2)
                            index[pos++] = i;
                    } else if (showMode == SHOW_ALL_EXCEPT_PWHIDDEN) {
                        if (Cache.getNumber(Integer.valueOf(getInt(column))).getModeHide() != 3)
                            index[pos++] = i;
                    } else if (showMode == SHOW_HIDDEN) {
                        if (Cache.getNumber(Integer.valueOf(getInt(column))).getModeHide() == 1 || Cache.getNumber(Integer.valueOf(getInt(column))).getModeHide() == 3)
                            index[pos++] = i;
                    }

                    i++;
                }
                // Switches pos from write cursor to wrapper position: count becomes the number
                // kept, and the wrapper starts before its first row.
                count = pos;
                pos = -1;
                super.moveToPosition(-1);
                break;

            case FILTER_CONTACTS:
                baseCursor = cursor;
                column = baseCursor.getColumnIndexOrThrow("associated_number_id");

                index = new int[super.getCount()];
                count = index.length;
                while (i < count) {
                    super.moveToPosition(i);

                    // filter rows by the hide mode of the associated number
                    int mode = 0;
                    // A number missing from the cache counts as mode 0, so such rows are kept by
                    // every mode except SHOW_HIDDEN.
                    com.evbevik.entities.Number number = Cache.getNumber(getInt(column));
                    if (number != null) {
                        mode = number.getModeHide();
                    }
                    if (showMode == SHOW_ALL) {
                        index[pos++] = i;
                    } else if (showMode == SHOW_ALL_EXCEPT_HIDDEN) {
                        if ((mode == 0) || (number.getModeHide() == 2))
                            index[pos++] = i;
                    } else if (showMode == SHOW_ALL_EXCEPT_PWHIDDEN) {
                        if (mode != 3)
                            index[pos++] = i;
                    } else if (showMode == SHOW_HIDDEN) {
                        if ((mode == 1) || (mode == 3))
                            index[pos++] = i;
                    }

                    i++;
                }
                count = pos;
                pos = -1;
                super.moveToPosition(-1);
                break;

            case FILTER_CALLS:
                baseCursor = cursor;
                column = baseCursor.getColumnIndexOrThrow("lnum_own_id");
                index = new int[super.getCount()];
                count = index.length;

                while(i < count)
                {
                    super.moveToPosition(i);

                    // filter rows by the hide mode of the associated number
                    int mode = 0;
                    com.evbevik.entities.Number number = Cache.getNumber(getInt(column));
                    if (number != null) {
                        mode = number.getModeHide();
                    }
                    if (showMode == SHOW_ALL) {
                        index[pos++] = i;
                    } else if (showMode == SHOW_ALL_EXCEPT_HIDDEN) {
                        if ((mode == 0) || (number.getModeHide() == 2))
                            index[pos++] = i;
                    } else if (showMode == SHOW_ALL_EXCEPT_PWHIDDEN) {
                        if (mode != 3)
                            index[pos++] = i;
                    } else if (showMode == SHOW_HIDDEN) {
                        if ((mode == 1) || (mode == 3))
                            index[pos++] = i;
                    }
                    i++;
                }
                count = pos;
                pos = -1;
                super.moveToPosition(-1);
                break;
            default:
                index = new int[super.getCount()];
                count = index.length;
                while(i < count) {
                    index[i] = i;
                    i++;
                }
                // The identity mapping keeps every row, and count stays equal to the base count.
                pos = -1;
        }
    }

    public FilterCursorWrapper(Cursor cursor, String filter, int column) {
        super(cursor);

        this.baseCursor = cursor;
        // Lowercasing both sides with Locale.US makes the match case-insensitive whatever the
        // device locale. For example, filter "Ann" keeps a row whose column reads "JOANNA".
        this.filter = filter.toLowerCase(Locale.US);
        this.column = column;

        if (this.filter != "") {
            int i = 0;

            index = new int[super.getCount()];
            this.count = index.length;
            String tmp = "";
            while (i < this.count) {
                super.moveToPosition(i);
                tmp = (getString(this.column)).toLowerCase(Locale.US);
                if (tmp.contains(this.filter)) {
                    index[pos++] = i;
                }
                i++;
            }
            count = pos;
            pos = -1;
            super.moveToPosition(-1);
        } else {
            int i = 0;

            index = new int[super.getCount()];
            this.count = index.length;
            while(i < count) {
                index[i] = i;
                i++;
            }
            pos = -1;
        }
    }

    @Override
    public boolean move(int offset) {
        // Relative moves are computed from the wrapper position, not the base cursor's. For
        // example, moveToNext from pos 1 goes to index[2], however many base rows lie between.
        return moveToPosition(this.pos + offset);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(this.pos + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(this.pos - 1);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(count  - 1);
    }

    @Override
    public boolean moveToPosition(int position) {

        // Out-of-range moves return false and leave pos unchanged; -1 is the place before the first
        // row, where a new wrapper starts.
        if(position >= count || position < -1)
            return false;

        this.pos = position;

        // Example: if base rows 1 and 3 were kept, index begins [1, 3] and count is 2.
        // moveToPosition(1) then moves the base cursor to row 3, and moveToPosition(2) returns
        // false.
        return super.moveToPosition(pos == -1 ? -1 : index[pos]);
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public int getPosition() {
        // Reports the filtered position, so it agrees with getCount rather than with the base
        // cursor.
        return this.pos;
    }

    @Override
    public void close() {
        if(this.baseCursor != null)
            this.baseCursor.close();
        super.close();
    }
}
