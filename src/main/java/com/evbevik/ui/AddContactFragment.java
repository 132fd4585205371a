/*
 * Shows a form for adding a contact, editing one, or turning a silent contact into a normal one,
 * chosen by the mode passed in setArguments. setArguments and onCreate fill the mode, prefilled
 * values, contact id and associated number; onCreateView then fills the text fields and builds a
 * spinner of the user's own visible active numbers. The spinner and the save routines share
 * associatedNumberId and spinnerSelection, which onItemSelected keeps in step, and
 * spinnerSelectionResolver maps spinner positions to own-number lnums. A click on the button runs
 * the save routine for the current mode, which writes through the persistence service and then
 * goes back.
 */
package com.evbevik.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.evbevik.R;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Number;
import com.evbevik.gui.StyleButton;
import com.evbevik.persistence.Cache;
import com.evbevik.utils.CoconutUtils;
import com.evbevik.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class AddContactFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    private static final String TAG = "AddContactFragment";

    /**
     * modes: adding new / editing / new silent contact
     */
    public static final int MODE_STANDARD = 1;
    public static final int MODE_EDIT = 2;
    public static final int MODE_SILENT_CONTACT = 3;

    private MainActivity activity;
    private View rootView;

    private EditText numberET;
    private EditText firstnameET;
    private EditText lastnameET;
    private Spinner categorySpinner;
    private StyleButton addButton;

    /**
     * Key is the spinner position, starting at 1 because position 0 is the "Belongs to"
     * placeholder; value is the lnum of the own number shown there. Filled by
     * getAndSetupSelection.
     */
    private HashMap<Integer, Long> spinnerSelectionResolver = new HashMap<Integer, Long>();
    /**
     * Id of the own Number this contact belongs to; null means the placeholder is chosen and the
     * contact belongs to none.
     */
    private Integer associatedNumberId = null;
    /**
     * Spinner position to restore; 0 is the "Belongs to" placeholder.
     */
    private int spinnerSelection = 0;
    private int mode = MODE_STANDARD;
    private Integer contactId = null; // will only be set in case of editing/silent
    /**
     * -1 means no prefilled number; any other value is shown in the number field and locks it in
     * onCreateView.
     */
    private long preTypedLnum = -1;
    private String preTypedFirstname = "";
    private String preTypedLastname = "";

    @Override
    public void setArguments(Bundle args) {
        // With null arguments the defaults stay: MODE_STANDARD, no prefilled number, empty names,
        // no contact id.
        if (args != null) {
            mode = args.getInt("mode", MODE_STANDARD);
            switch(mode) {
                case MODE_STANDARD:
                    preTypedLnum = args.getLong("contact_lnum", -1);
                    preTypedFirstname = args.getString("contact_firstname", "");
                    preTypedLastname = args.getString("contact_lastname", "");
                    if (args.containsKey("associated_number_id")) {
                        this.associatedNumberId = args.getInt("associated_number_id");
                    } else {
                        this.associatedNumberId = null;
                    }
                    break;
                case MODE_EDIT:
                    preTypedLnum = args.getLong("contact_lnum", -1);
                    // The contact is read from Cache right away, so in MODE_EDIT it must already
                    // be cached; its association is taken only if Cache still has that number.
                    contactId = args.getInt("contact_id");
                    Integer associatedNumberId = Cache.getContact(contactId).getAssociatedNumberId();
                    if (associatedNumberId != null && Cache.hasNumber(associatedNumberId)) {
                        this.associatedNumberId = associatedNumberId;
                    }
                    break;
                case MODE_SILENT_CONTACT:
                    // Silent mode reads no names from the arguments, so both name fields start
                    // empty.
                    contactId = args.getInt("contact_id");
                    preTypedLnum = args.getLong("contact_lnum", -1);
                    if (args.containsKey("associated_number_id")) {
                        this.associatedNumberId = args.getInt("associated_number_id");
                    } else {
                        this.associatedNumberId = null;
                    }
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) getActivity();
    }

    //============
    // PAGE-Setup
    //============
    @Override
    public void onPause() {
        // Hides the soft keyboard so it does not stay open after the user leaves this form.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (rootView != null) inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The typed texts are saved so onCreateView can put them back over the prefilled values
        // after a restore.
        outState.putString("contact_number", numberET.getText().toString());
        outState.putString("firstname", firstnameET.getText().toString());
        outState.putString("familyname", lastnameET.getText().toString());
        outState.putInt("mode", mode);
        if (associatedNumberId != null) {
            outState.putInt("associated_number_id", associatedNumberId);
            outState.putInt("spinner_selection", spinnerSelection);
        }
        outState.putLong("pre_typed_lnum", preTypedLnum);
        outState.putString("pre_typed_firstname", preTypedFirstname);
        outState.putString("pre_typed_lastname", preTypedLastname);
        if (contactId != null) {
            outState.putInt("contact_id", contactId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // Restores the mode written in onSaveInstanceState, taking precedence over the
            // default.
            mode = savedInstanceState.getInt("mode");
            if (savedInstanceState.containsKey("associated_number_id")) {
                associatedNumberId = savedInstanceState.getInt("associated_number_id");
                spinnerSelection = savedInstanceState.getInt("spinner_selection");
                preTypedLnum = savedInstanceState.getLong("pre_typed_lnum", -1);
                preTypedFirstname = savedInstanceState.getString("pre_typed_firstname", "");
                preTypedLastname = savedInstanceState.getString("pre_typed_lastname", "");
                if (savedInstanceState.containsKey("contact_id")) {
                    contactId = savedInstanceState.getInt("contact_id");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.addcontact_layout, container, false);
        numberET = (EditText) rootView.findViewById(R.id.addcontact_number);
        firstnameET = (EditText) rootView.findViewById(R.id.addcontact_firstname);
        lastnameET = (EditText) rootView.findViewById(R.id.addcontact_familyname);

        // if a prefilled number is given:
        if(preTypedLnum != -1){
            // prefill & make View unclickable:
            numberET.setText(Number.hyphenStyle(CoconutUtils.lnum_to_snum(preTypedLnum)));
            // Without a key listener and focus the prefilled number can be seen but not edited, so
            // input starts in the first name field.
            numberET.setKeyListener(null);
            numberET.setFocusable(false);
            firstnameET.requestFocus(); // focus on firstname-Textfield!
        }

        //Set text (mode=MODE_EDIT) / pre_typed_firstname, pre_typed_lastname (other modes)
        if (mode==MODE_EDIT) {
            // Edit mode takes the names from the cached contact; the prefilled names are used only
            // in the other modes.
            firstnameET.setText(Cache.getContact(contactId).getFirstname());
            lastnameET.setText(Cache.getContact(contactId).getLastname());
            // setting Cursor-Position to end:
            firstnameET.setSelection(firstnameET.getText().length());
        } else {
            // mode = MODE_STANDARD / MODE_SILENT_CONTACT
            firstnameET.setText(preTypedFirstname);
            lastnameET.setText(preTypedLastname);
            // setting Cursor-Position to end:
            firstnameET.setSelection(firstnameET.getText().length());
        }

        // associatedNumberId must already be set here, because setupSpinner preselects the spinner
        // from it.
        setupSpinner();
        setupButton();

        // Runs last so text the user had typed before a restore wins over the names from Cache or
        // the arguments.
        if (savedInstanceState != null) {
            numberET.setText(savedInstanceState.getString("contact_number", ""));
            firstnameET.setText(savedInstanceState.getString("firstname", ""));
            lastnameET.setText(savedInstanceState.getString("familyname", ""));
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Only the top-most fragment sets up the menu and action bar, so a fragment lying behind
        // it cannot overwrite its title.
        if (!activity.isTopMostFragment(this)) {
            return;
        }
        UIUtils.Companion.hideMenuItems(menu);
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // 1.case: AddContactButton (mode=MODE_STANDARD)
        // 2.case: EditButton (mode=MODE_EDIT)
        // 3.case: SilentContactButton (mode=MODE_SILENT_CONTACT)
        if (v.getId() == R.id.addcontact_addbutton) {
            switch(mode) {
                case MODE_STANDARD:
                    addNewContact();
                    break;
                case MODE_EDIT:
                    saveChangedContactDetails();
                    break;
                case MODE_SILENT_CONTACT:
                    addSilentContact();
                    break;
            }
        }
    }

    private void setupButton() {
        // The button is a plain TextView; its text changes only in edit mode.
        TextView addButtonTextView = (TextView) rootView.findViewById(R.id.addcontact_addbutton);

        // change TextView button-text to "Save" if mode==MODE_EDIT
        if (mode==MODE_EDIT) addButtonTextView.setText("Save");

        // StyleButton wraps the TextView and forwards clicks to onClick here.
        addButton = new StyleButton(addButtonTextView, getActivity().getApplicationContext());
        addButton.setOnClickListener(this);
    }

    private void setupSpinner() {
        categorySpinner = (Spinner) rootView.findViewById(R.id.addcontact_category);

        // get items & setup spinnerSelectionResolver:
        ArrayList<Long> ownNumbers = Cache.getVisibleActiveNumbers(getActivity().getApplicationContext());
        // Builds the labels and fills spinnerSelectionResolver in the same pass, so label
        // positions and resolver keys match.
        ArrayList<String> items = getAndSetupSelection(ownNumbers);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity().getApplicationContext(), R.layout.simple_list_item_2, android.R.id.text1,
                items);
        // The closed spinner uses one layout and the open drop-down list uses another.
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_1);
        categorySpinner.setAdapter(dataAdapter);
        categorySpinner.setOnItemSelectedListener(this);
        // Runs after the adapter is set, so the chosen position already exists in the list.
        setupSpinnerSelection();
    }

    private ArrayList<String> getAndSetupSelection(ArrayList<Long> ownNumbers) {
        ArrayList<String> items = new ArrayList<String>();

        // get all own numbers:
        ArrayList<Number> numbers = new ArrayList<Number>();
        for(long lnum : ownNumbers) {
            // Each visible lnum is turned into its Number so it can be sorted by category.
            numbers.add(Cache.getActiveNumber(lnum));
        }
        // For example, categories "work" and "home" plus two numbers without a category sort as
        // home, work, then the two uncategorised numbers by their snum text compared as strings.
        Collections.sort(numbers, new Comparator<Number>() {
            @Override
            public int compare(Number n1, Number n2) {
                // numbers with a category come first, sorted by category:
                if (!n1.getCategory().equals("") && n2.getCategory().equals("")) {
                    return -1;
                } else if (n1.getCategory().equals("") && !n2.getCategory().equals("")) {
                    return 1;
                } else if (!n1.getCategory().equals("") && !n2.getCategory().equals("")) {
                    return n1.getCategory().compareTo(n2.getCategory());
                // neither has a category, then sort for snum's
                } else if (n1.getCategory().equals("") && n2.getCategory().equals("")) {
                    return CoconutUtils.lnum_to_snum(n1.getLNum()).compareTo(CoconutUtils.lnum_to_snum(n2.getLNum()));
                }
                return 0;
            }
        });

        // 1st item: "Belongs to"
        items.add(getResources().getString(R.string.belongs_to));

        // setup spinner items, count from 1
        // use countVar for resolve item to number
        int countVar = 1;
        for (Number n : numbers) {
            // The first sorted number gets key 1, matching its spinner position after the
            // placeholder.
            spinnerSelectionResolver.put(countVar++, n.getLNum());
            if (n.getCategory().equals("")) {
                // A number without a category is labelled with its hyphen-styled snum, otherwise
                // with its category in upper case.
                items.add(Number.hyphenStyle(CoconutUtils.lnum_to_snum(n.getLNum())));
            } else {
                items.add(n.getCategory().toUpperCase(Locale.getDefault()));
            }
        }

        return items;
    }

    private void setupSpinnerSelection() {
        // If the associated number is missing or inactive, spinnerSelection keeps its current
        // value: 0, or the position restored in onCreate.
        Number associatedNumber = Cache.getNumber(associatedNumberId);
        if (associatedNumber != null && associatedNumber.isActive()) {
            for (int i=1; i <= spinnerSelectionResolver.size(); i++) {
                // Scans positions 1 to size to find the one whose lnum is the associated number's.
                if (spinnerSelectionResolver.get(i) == associatedNumber.getLNum()) {
                    spinnerSelection = i;
                    break;
                }
            }
        }
        categorySpinner.setSelection(spinnerSelection);
    }

    // spinner OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Keeps the position so onSaveInstanceState can store it.
        spinnerSelection = position;
        if (position == 0) {
            // first item: "Belongs to"
            associatedNumberId = null;
        } else {
            // Turns position into lnum through the resolver, then lnum into the Number's id.
            associatedNumberId = Cache.getActiveNumber(spinnerSelectionResolver.get(position)).getId();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    // if mode==MODE_SILENT_CONTACT
    private void addSilentContact() {
        // Uses the cached silent contact, clears its silent flag and applies the form's names and
        // association.
        CocoContact contact = Cache.getContact(contactId);
        contact.setIsSilent(false);
        contact.setFirstname(firstnameET.getText().toString().trim());
        contact.setLastname(lastnameET.getText().toString().trim());
        contact.setAssociatedNumberId(associatedNumberId);
        activity.xmppConnectionService.persistenceService.updateContact(contact);
        getActivity().onBackPressed();
    }

    // if mode==MODE_STANDARD
    private void addNewContact() {
        // Drops whitespace and hyphens before conversion, so "123-456 7" becomes "1234567"; a
        // result of -1 is treated as an invalid number below.
        long lnum = CoconutUtils.snum_to_lnum(numberET.getText().toString().replaceAll("\\s+","").replaceAll("-", "").replaceAll(" ", ""));
        String firstname = firstnameET.getText().toString().trim();
        String lastname = lastnameET.getText().toString().trim();

        // A new contact is created only for a valid number that is neither one of the user's own
        // active numbers nor an existing active contact.
        if (lnum != -1 && !Cache.hasActiveNumber(lnum) && !Cache.hasActiveContact(lnum)) {
            CocoContact contact = new CocoContact(lnum);
            contact.setIsActive(true);
            contact.setFirstname(firstname);
            contact.setLastname(lastname);
            contact.setAssociatedNumberId(associatedNumberId);

            // The contact is opened only if the persistence service accepted it; going back first
            // closes this form, then the contact is shown.
            if (activity.xmppConnectionService.persistenceService.maybeAddContact(contact, true)) {
                getActivity().onBackPressed();
                goToContact(contact.getId());
            }
        } else {
            if (lnum == -1) {
                Toast toast = Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.please_enter_a_valid_evbevik),
                        Toast.LENGTH_LONG);
                toast.show();
                numberET.requestFocus();
            } else if (Cache.hasActiveNumber(lnum)) {
                Toast toast = Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.cannot_add_yourself), Toast.LENGTH_LONG);
                toast.show();
            } else if (Cache.hasActiveContact(lnum)) {
                // An existing silent contact becomes a normal one in place, with a fresh
                // timestamp, instead of being created again.
                if (Cache.getActiveContact(lnum).isSilent()) {
                    CocoContact contact = Cache.getActiveContact(lnum);
                    contact.setIsSilent(false);
                    contact.setTimeStamp(System.currentTimeMillis());
                    contact.setFirstname(firstname);
                    contact.setLastname(lastname);
                    contact.setAssociatedNumberId(associatedNumberId);
                    activity.xmppConnectionService.persistenceService.updateContact(contact);
                    getActivity().onBackPressed();
                    goToContact(contact.getId());
                } else {
                    Toast toast = Toast.makeText(activity.getApplicationContext(),
                            getResources().getString(R.string.error_existing_contact),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    private void goToContact(int id) {
        ((MainActivity) getActivity()).switchToContact(id);
    }

    // if mode==MODE_EDIT
    private void saveChangedContactDetails() {
        // Changes only the names and association of the cached contact; the number cannot change
        // here.
        CocoContact contact = Cache.getContact(contactId);
        contact.setFirstname(firstnameET.getText().toString().trim());
        contact.setLastname(lastnameET.getText().toString().trim());
        contact.setAssociatedNumberId(associatedNumberId);
        activity.xmppConnectionService.persistenceService.updateContact(contact);
        getActivity().onBackPressed();
    }

    private void setupActionBar() {
        final ActionBar ab = ((MainActivity) getActivity()).getSupportActionBar();

        // Sets the action bar's look; the title is "new contact" in every mode except edit.
        ab.setElevation(12);
        ab.setBackgroundDrawable(new ColorDrawable(
                ContextCompat.getColor(getActivity().getApplicationContext(), R.color.actionbar_background)));

        ab.setDisplayShowTitleEnabled(true);
        if (mode != MODE_EDIT) ab.setTitle(getResources().getString(R.string.new_contact));
        else ab.setTitle(getResources().getString(R.string.edit_contact));
        // Clears any subtitle and icon left by an earlier screen.
        ab.setSubtitle(null);
        ab.setIcon(android.R.color.transparent);
        // Turns on the up arrow that onOptionsItemSelected handles as back.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }
}
