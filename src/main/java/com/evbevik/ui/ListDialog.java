/*
 * Shows a small dialog listing text choices, with an optional header, and reports the tapped row
 * to a callback. Callers configure it with chained setters before showing it. Rows appear in
 * ascending order of their integer keys, and the callback receives the row's position in that
 * order, not its key.
 */
package com.evbevik.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evbevik.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class ListDialog extends DialogFragment
        implements AdapterView.OnItemClickListener {
    private static final String TAG = "ListDialog";

    /**
     * Keys only order the rows. For {5:"b", 2:"a"} the rows are "a" then "b", and tapping "b"
     * reports 1.
     */
    private HashMap<Integer, String> choices = new HashMap<>();
    private String headerTxt;
    /**
     * Must be set before any row is tapped, since onItemClick calls it directly.
     */
    private Callback<Integer> callback;

    public ListDialog() {}

    public ListDialog setTitle(String headerTxt) {
        this.headerTxt = headerTxt;
        return this;
    }

    public ListDialog setCallback(Callback<Integer> callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Keeps the caller's map itself, so changes made to it before the view is built show up in the
     * rows.
     */
    public ListDialog setChoices(HashMap<Integer, String> choices) {
        this.choices = choices;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system recreates has lost its choices and callback, which are not kept in
        // its state, so it closes rather than showing rows that lead nowhere.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout view = new LinearLayout(getActivity().getApplicationContext());
        view.setOrientation(LinearLayout.VERTICAL);

        ListView listView = new ListView(getActivity());
        ArrayList<String> list = valuesOrderedByKey(this.choices);
        listView.setAdapter(new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.simple_list_item_1, list));
        listView.setOnItemClickListener(this);
        view.addView(listView);

        // A title never set, or empty, skips the header. The header is added after the list, so it
        // appears below the choices.
        if (headerTxt != null && !headerTxt.equals("")) {
            TextView header = (TextView) inflater.inflate(R.layout.simple_textview, container, false);
            header.setText(this.headerTxt);
            view.addView(header);
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Reports the sorted row position, then closes the dialog.
        this.callback.success(position);
        dismiss();
    }

    /**
     * Sorts the keys, then looks up each value in that order. A key mapped to null gives a null
     * row.
     */
    private ArrayList<String> valuesOrderedByKey(HashMap<Integer, String> map) {
        ArrayList<String> result = new ArrayList<>();

        Collection<Integer> keys = asSortedList(map.keySet());

        Iterator<Integer> keyIt = keys.iterator();

        while (keyIt.hasNext()) {
            Integer key = keyIt.next();
            result.add(map.get(key));
        }

        return result;
    }

    public static <T extends Comparable<? super T>> ArrayList<T> asSortedList(Collection<T> c) {
        // Copies the collection into a new list before sorting by natural order, so the source is
        // left untouched. An empty collection gives an empty list.
        ArrayList<T> list = new ArrayList<>(c);
        Collections.sort(list);
        return list;
    }
}
