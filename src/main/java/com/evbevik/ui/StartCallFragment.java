/*
 * Runs a two-phase dialer screen. The user first picks three letters from a pop-up letter chooser
 * on keys 2 to 9, then types six digits, and the result goes to a static call path that other
 * screens also use. Taps from every key, chooser slot, the backspace and the call button all
 * arrive at one onClick, which routes them to onEntry overloads that grow letterPart and
 * visibleNumberPart, while onBackspace shrinks them in reverse order. Keypad colouring follows the
 * current phase, and checkDialedNumber enables the call button once both parts are complete. The
 * static onCallButtonPressed family checks connection state and cached contacts, then places an
 * audio or video call, asks which own number to call from, probes an unknown number, or shows an
 * error dialog.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.evbevik.R;
import com.evbevik.entities.Account;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Number;
import com.evbevik.gui.StyleButton;
import com.evbevik.persistence.Cache;
import com.evbevik.utils.AppUtils;
import com.evbevik.utils.CoconutUtils;
import com.evbevik.utils.UIUtils;

import java.util.ArrayList;

/**
 * Fragment that is its own click listener for every interactive view in its layout, so onClick
 * must handle every id that is registered here.
 */
public class StartCallFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated layout; every later findViewById goes through it, so it must be set in onCreateView
     * before any helper runs.
     */
    private View rootView;
    private TextView dialedLetterPart;
    private TextView dialedNumberPart;
    /**
     * Disabled at creation and by every backspace; only checkDialedNumber enables it.
     */
    private StyleButton callButton;
    /**
     * Wraps the backspace ImageView; hidden until the first letter is chosen and hidden again when
     * the last letter is erased.
     */
    private StyleButton backspace;

    /**
     * Chosen letters in lower case, zero to three characters; digits are only accepted once it
     * holds three.
     */
    private String letterPart = "";
    /**
     * Typed digits with display dashes in the layout "-123-456": a dash precedes the first and the
     * fourth digit, so the length runs 0, 2, 3, 4, 6, 7, 8 and is never 1 or 5.
     */
    private String visibleNumberPart = "";

    /**
     * Number passed in through the arguments, or -1 for none; consumed once by
     * maybeSetupPreTypedNumber.
     */
    long pre_typed_lnum = -1;

    /**
     * Keeps the "lnum" argument only if CoconutUtils.is_valid_lnum accepts it. A missing key
     * yields the default -1 and an invalid value is also stored as -1, so later code only has to
     * test for -1. A null bundle leaves the field unchanged.
     */
    @Override
    public void setArguments(Bundle arguments) {
        if (arguments != null) {
            long lnum = arguments.getLong("lnum", -1);
            pre_typed_lnum = CoconutUtils.is_valid_lnum(lnum) ? lnum : -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Opts in to options menu callbacks so that onCreateOptionsMenu runs and can restyle the
     * action bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The order matters. rootView and the text views must exist before hideLetterChooser and
     * setupDialer. setupDialer creates the backspace button that maybeSetupPreTypedNumber shows.
     * lettersChooseable sets the letter-phase colouring, which a pre-typed number then switches to
     * the digit phase.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.startcall_layout, container, false);

        callButton = new StyleButton(rootView.findViewById(R.id.startcall_call_btn), getActivity().getApplicationContext());
        dialedLetterPart = (TextView) rootView.findViewById(R.id.startcall_dialednumber_letterpart);
        dialedNumberPart = (TextView) rootView.findViewById(R.id.startcall_dialednumber_numberpart);

        callButton.setOnClickListener(this);
        callButton.setEnabled(false);
        // Starts with the chooser and its two dismiss areas gone, without animation.
        hideLetterChooser(false);

        setupDialer();
        setupLetterChooser();
        lettersChooseable();
        maybeSetupPreTypedNumber();

        return rootView;
    }

    /**
     * Returns early unless MainActivity reports this fragment as the top-most one, so only that
     * fragment hides the menu items and restyles the action bar.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (!((MainActivity) getActivity()).isTopMostFragment(this)) {
            return;
        }

        UIUtils.Companion.hideMenuItems(menu);
        setupActionBar();
    }

    /**
     * The up arrow enabled in setupActionBar behaves like the back button; any other item goes to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears both display fields and registers the ten digit keys with onClick. It also wraps the
     * backspace image in a StyleButton with its own colour resources, kept in a field because
     * onEntry, onBackspace and maybeSetupPreTypedNumber toggle its visibility.
     */
    private void setupDialer() {
        dialedLetterPart.setText("");
        dialedNumberPart.setText("");

        //prepare number Buttons
        ArrayList<LinearLayout> numberButtons = new ArrayList<>();
        numberButtons.add((LinearLayout) rootView.findViewById(R.id.startcall_one));
        numberButtons.add((LinearLayout) rootView.findViewById(R.id.startcall_two));
        numberButtons.add((LinearLayout) rootView.findViewById(R.id.startcall_three));
        numberButtons.add((LinearLayout) rootView.findViewById(R.id.startcall_four));
        numberButtons.add((LinearLayout) rootView.findViewById(R.id.startcall_five));
        numberButtons.add((LinearLayout) rootView.findViewById(R.id.startcall_six));
        numberButtons.add((LinearLayout) rootView.findViewById(R.id.startcall_seven));
        numberButtons.add((LinearLayout) rootView.findViewById(R.id.startcall_eight));
        numberButtons.add((LinearLayout) rootView.findViewById(R.id.startcall_nine));
        numberButtons.add((LinearLayout) rootView.findViewById(R.id.startcall_zero));

        for (LinearLayout numberButton : numberButtons) {
            numberButton.setOnClickListener(this);
        }

        //style and use backspace in class variable  for easy access
        ImageView backspace = (ImageView) rootView.findViewById(R.id.startcall_backspace);
        final Context context = getActivity().getApplicationContext();
        this.backspace = new StyleButton(backspace,
                context,
                R.color.trans,
                R.color.shade,
                R.color.shade);
        // Backspace starts hidden because nothing has been entered yet.
        this.backspace.getView().setVisibility(View.GONE);
        this.backspace.setOnClickListener(this);
    }

    /**
     * Wires the four letter slots and the two empty areas beside the chooser to onClick, where a
     * tap on an empty area dismisses the chooser.
     */
    private void setupLetterChooser() {
        TextView letter1 = (TextView) rootView.findViewById(R.id.startcall_letterchooser_letter1);
        TextView letter2 = (TextView) rootView.findViewById(R.id.startcall_letterchooser_letter2);
        TextView letter3 = (TextView) rootView.findViewById(R.id.startcall_letterchooser_letter3);
        TextView letter4 = (TextView) rootView.findViewById(R.id.startcall_letterchooser_letter4);

        LinearLayout letterChooser = (LinearLayout) rootView.findViewById(R.id.startcall_letterchooser);
        LinearLayout emptySpace1 = (LinearLayout) rootView.findViewById(R.id.startcall_emptyspace1);
        LinearLayout emptySpace2 = (LinearLayout) rootView.findViewById(R.id.startcall_emptyspace2);

        letter1.setOnClickListener(this);
        letter2.setOnClickListener(this);
        letter3.setOnClickListener(this);
        letter4.setOnClickListener(this);

        // Giving the panel its own listener makes it clickable, so a tap on its background reaches
        // onClick's default branch and does nothing.
        letterChooser.setOnClickListener(this);
        emptySpace1.setOnClickListener(this);
        emptySpace2.setOnClickListener(this);

    }

    /**
     * With animate true, the two empty areas vanish at once and the chooser stays visible until
     * the scale-down fade-out ends. With false, all three are hidden immediately.
     */
    private void hideLetterChooser(boolean animate) {
        final LinearLayout letterChooser = (LinearLayout) rootView.findViewById(R.id.startcall_letterchooser);
        final LinearLayout emptySpace1 = (LinearLayout) rootView.findViewById(R.id.startcall_emptyspace1);
        final LinearLayout emptySpace2 = (LinearLayout) rootView.findViewById(R.id.startcall_emptyspace2);

        if (animate) {
            Animation scaleDown = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_down_fade_out);
            scaleDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    emptySpace1.setVisibility(View.GONE);
                    emptySpace2.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    letterChooser.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //not used
                }
            });

            letterChooser.startAnimation(scaleDown);
        } else {
            // Stops any animation still running on the chooser, such as a scale-up started by
            // showLetterChooser, before hiding it.
            letterChooser.clearAnimation();
            letterChooser.setVisibility(View.GONE);
            emptySpace1.setVisibility(View.GONE);
            emptySpace2.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the chooser for one keypad digit. The panel becomes visible when its scale-up starts,
     * and the empty areas appear and fade in only after it ends. The digit is saved as a string
     * tag, which onClick parses back to tell onEntry which letter group a slot belongs to. Only 2
     * to 9 set labels; any other digit leaves the previous labels and tag in place.
     */
    private void showLetterChooser(int digit) {
        final LinearLayout letterChooser = (LinearLayout) rootView.findViewById(R.id.startcall_letterchooser);
        final LinearLayout emptySpace1 = (LinearLayout) rootView.findViewById(R.id.startcall_emptyspace1);
        final LinearLayout emptySpace2 = (LinearLayout) rootView.findViewById(R.id.startcall_emptyspace2);

        Animation scaleUp = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_up_80to100);
        scaleUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                letterChooser.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation fadeIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_in);
                emptySpace1.setVisibility(View.VISIBLE);
                emptySpace2.setVisibility(View.VISIBLE);
                emptySpace1.startAnimation(fadeIn);
                emptySpace2.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // not used
            }
        });
        letterChooser.startAnimation(scaleUp);
        // Bringing the chooser and the empty areas to the front draws them above the keypad so
        // they receive the taps.
        letterChooser.bringToFront();
        emptySpace1.bringToFront();
        emptySpace2.bringToFront();

        TextView letter1 = (TextView) rootView.findViewById(R.id.startcall_letterchooser_letter1);
        TextView letter2 = (TextView) rootView.findViewById(R.id.startcall_letterchooser_letter2);
        TextView letter3 = (TextView) rootView.findViewById(R.id.startcall_letterchooser_letter3);
        TextView letter4 = (TextView) rootView.findViewById(R.id.startcall_letterchooser_letter4);

        // Keys with three letters hide the fourth slot and only 7 and 9 show it. Each branch must
        // set the visibility, because the slot would otherwise stay visible after a 7 or 9.
        if (digit == 2) {
            letterChooser.setTag("2");
            letter1.setText("A");
            letter2.setText("B");
            letter3.setText("C");
            letter4.setVisibility(View.GONE);
        }

        if (digit == 3) {
            letterChooser.setTag("3");
            letter1.setText("D");
            letter2.setText("E");
            letter3.setText("F");
            letter4.setVisibility(View.GONE);
        }

        if (digit == 4) {
            letterChooser.setTag("4");
            letter1.setText("G");
            letter2.setText("H");
            letter3.setText("I");
            letter4.setVisibility(View.GONE);
        }

        if (digit == 5) {
            letterChooser.setTag("5");
            letter1.setText("J");
            letter2.setText("K");
            letter3.setText("L");
            letter4.setVisibility(View.GONE);
        }

        if (digit == 6) {
            letterChooser.setTag("6");
            letter1.setText("M");
            letter2.setText("N");
            letter3.setText("O");
            letter4.setVisibility(View.GONE);
        }

        if (digit == 7) {
            letterChooser.setTag("7");
            letter1.setText("P");
            letter2.setText("Q");
            letter3.setText("R");
            letter4.setText("S");
            letter4.setVisibility(View.VISIBLE);
        }

        if (digit == 8) {
            letterChooser.setTag("8");
            letter1.setText("T");
            letter2.setText("U");
            letter3.setText("V");
            letter4.setVisibility(View.GONE);
        }

        if (digit == 9) {
            letterChooser.setTag("9");
            letter1.setText("W");
            letter2.setText("X");
            letter3.setText("Y");
            letter4.setText("Z");
            letter4.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Single dispatcher for all registered views, keyed by view id. Digit keys go to onEntry(int),
     * chooser slots go to onEntry(String, int) with the digit stored in the chooser tag, and the
     * empty areas close the chooser without animation.
     */
    @Override
    public void onClick(View v) {
        LinearLayout letterChooser = (LinearLayout) rootView.findViewById(R.id.startcall_letterchooser);

        switch (v.getId()) {
            case R.id.startcall_one:
                onEntry(1);
                break;
            case R.id.startcall_two:
                onEntry(2);
                break;
            case R.id.startcall_three:
                onEntry(3);
                break;
            case R.id.startcall_four:
                onEntry(4);
                break;
            case R.id.startcall_five:
                onEntry(5);
                break;
            case R.id.startcall_six:
                onEntry(6);
                break;
            case R.id.startcall_seven:
                onEntry(7);
                break;
            case R.id.startcall_eight:
                onEntry(8);
                break;
            case R.id.startcall_nine:
                onEntry(9);
                break;
            case R.id.startcall_zero:
                onEntry(0);
                break;
            case R.id.startcall_letterchooser_letter1:
                // The tag is set by showLetterChooser, which runs before the slots become visible
                // and tappable.
                onEntry("letter1", Integer.parseInt((String) letterChooser.getTag()));
                break;
            case R.id.startcall_letterchooser_letter2:
                onEntry("letter2", Integer.parseInt((String) letterChooser.getTag()));
                break;
            case R.id.startcall_letterchooser_letter3:
                onEntry("letter3", Integer.parseInt((String) letterChooser.getTag()));
                break;
            case R.id.startcall_letterchooser_letter4:
                onEntry("letter4", Integer.parseInt((String) letterChooser.getTag()));
                break;
            case R.id.startcall_emptyspace1:
                hideLetterChooser(false);
                break;
            case R.id.startcall_emptyspace2:
                hideLetterChooser(false);
                break;
            case R.id.startcall_backspace:
                onBackspace();
                break;
            case R.id.startcall_call_btn:

                // if it is possibly a valid C-Number, call
                String snum = letterPart + visibleNumberPart.replace("-", "");
                long lnum = CoconutUtils.snum_to_lnum(snum);
                if (lnum >= 0)
                    onCallButtonPressed((MainActivity)getActivity(), lnum);

                break;

            default:
                //should never happen
                break;
        }
    }

    /**
     * In the letter phase (fewer than three letters), a digit only opens the chooser, and 0 and 1
     * are ignored because showLetterChooser has no letters for them. In the digit phase, the key's
     * number label pulses from 100 to 140 percent and back, and the chooser is closed before the
     * digit is appended.
     */
    private void onEntry(int digit) {
        //allow all letter combinations to be first
        if (letterPart.length() < 3) {
            //except 0 and 1
            if (digit != 1 && digit != 0) {
                showLetterChooser(digit);
            }
        } else {
            //show Transition
            final View numberView = getNumberView(digit);
            Animation scaleUp = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_100to140);
            scaleUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation scaleBack = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_140to100);
                    numberView.startAnimation(scaleBack);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // not used
                }
            });
            numberView.startAnimation(scaleUp);
            hideLetterChooser(false);

            // Eight characters is the full "-123-456" form, so any further digits only animate and
            // are otherwise dropped.
            if (visibleNumberPart.length() < 8) {
                //put a dash before the first and the fourth digit
                if (visibleNumberPart.length() == 0 || visibleNumberPart.length() == 4) {
                    visibleNumberPart = visibleNumberPart + "-" + String.valueOf(digit);
                } else {
                    visibleNumberPart = visibleNumberPart + String.valueOf(digit);
                }
                dialedNumberPart.setText(visibleNumberPart);
                checkDialedNumber();
            }
        }
    }

    /**
     * Turns a chooser slot plus the key's digit into a lower-case letter, numbering the slots 1 to
     * 4 in key order; for example, slot "letter2" on digit 7 gives "q". Slot 4 is only mapped for
     * 7 and 9, the two keys that show it. The backspace is made visible before the letter is
     * handed on.
     */
    private void onEntry(String letterSlot, int digit) {
        // spawn backspace
        backspace.getView().setVisibility(View.VISIBLE);

        //go to next step
        switch (digit) {
            case 2:
                if ("letter1".equals(letterSlot)) onEntry("a");
                if ("letter2".equals(letterSlot)) onEntry("b");
                if ("letter3".equals(letterSlot)) onEntry("c");
                break;
            case 3:
                if ("letter1".equals(letterSlot)) onEntry("d");
                if ("letter2".equals(letterSlot)) onEntry("e");
                if ("letter3".equals(letterSlot)) onEntry("f");
                break;
            case 4:
                if ("letter1".equals(letterSlot)) onEntry("g");
                if ("letter2".equals(letterSlot)) onEntry("h");
                if ("letter3".equals(letterSlot)) onEntry("i");
                break;
            case 5:
                if ("letter1".equals(letterSlot)) onEntry("j");
                if ("letter2".equals(letterSlot)) onEntry("k");
                if ("letter3".equals(letterSlot)) onEntry("l");
                break;
            case 6:
                if ("letter1".equals(letterSlot)) onEntry("m");
                if ("letter2".equals(letterSlot)) onEntry("n");
                if ("letter3".equals(letterSlot)) onEntry("o");
                break;
            case 7:
                if ("letter1".equals(letterSlot)) onEntry("p");
                if ("letter2".equals(letterSlot)) onEntry("q");
                if ("letter3".equals(letterSlot)) onEntry("r");
                if ("letter4".equals(letterSlot)) onEntry("s");
                break;
            case 8:
                if ("letter1".equals(letterSlot)) onEntry("t");
                if ("letter2".equals(letterSlot)) onEntry("u");
                if ("letter3".equals(letterSlot)) onEntry("v");
                break;
            case 9:
                if ("letter1".equals(letterSlot)) onEntry("w");
                if ("letter2".equals(letterSlot)) onEntry("x");
                if ("letter3".equals(letterSlot)) onEntry("y");
                if ("letter4".equals(letterSlot)) onEntry("z");
                break;
            default:
                //does not happen
                break;
        }
    }

    /**
     * Appends the letter only while fewer than three are held, so extra taps cannot grow
     * letterPart beyond three. Reaching three switches the highlighting to the digit keys, and the
     * chooser always closes with its fade-out.
     */
    private void onEntry(String letter) {
        if (letterPart.length() < 3) {
            letterPart = letterPart + letter;
            dialedLetterPart.setText(letterPart);
            checkDialedNumber();
        }

        //when 3 chars were entered, letters are not choosable anymore
        if (letterPart.length() == 3) {
            numbersChooseable();
        }

        hideLetterChooser(true);
    }

    /**
     * Requires three letters and six digits once the dashes are removed. It only ever enables the
     * button; disabling is done by onBackspace.
     */
    private void checkDialedNumber() {
        if (letterPart.length() == 3 && visibleNumberPart.replace("-", "").length() == 6) {
            callButton.setEnabled(true);
        }
    }

    /**
     * Erases in the reverse order of entry: digits first, then letters. With letters only,
     * removing the single remaining letter also hides the backspace, and the letter colouring is
     * restored because fewer than three letters means the letter phase again. With an empty
     * letterPart and no digits, both strings stay empty.
     */
    private void onBackspace() {
        if (visibleNumberPart.length() == 0) {
            if (letterPart.length() == 1) {
                letterPart = "";
                //hide backspace
                backspace.getView().setVisibility(View.GONE);

            } else if (letterPart.length() == 2) {
                letterPart = letterPart.substring(0, 1);
            } else if (letterPart.length() == 3) {
                letterPart = letterPart.substring(0, 2);
            }
            dialedLetterPart.setText(letterPart);
            lettersChooseable();
        } else {
            // A lone digit takes its leading dash with it ("-1" becomes ""), and removing the
            // fourth digit also drops the dash before it ("-123-4" becomes "-123").
            if (visibleNumberPart.length() == 2) {
                visibleNumberPart = "";
            } else if (visibleNumberPart.length() == 6) {
                visibleNumberPart = visibleNumberPart.substring(0, 4);
            } else {
                visibleNumberPart = visibleNumberPart.substring(0, visibleNumberPart.length() - 1);
            }
            dialedNumberPart.setText(visibleNumberPart);
        }

        //number is incomplete now, disallow calling
        callButton.setEnabled(false);
    }

    /**
     * Dims the letter labels and brightens the digit labels to show that digits are expected next.
     */
    private void numbersChooseable() {
        setLettersHighlighted(false);
        setNumbersHighlighted(true);
    }

    /**
     * Reverse of numbersChooseable; used at start-up and after a letter is erased.
     */
    private void lettersChooseable() {
        setLettersHighlighted(true);
        setNumbersHighlighted(false);
    }

    /**
     * Recolours the letter labels on keys 2 to 9, using text_main when highlighted and
     * text_inactive otherwise; keys 0 and 1 are not touched.
     */
    private void setLettersHighlighted(boolean highlighted) {
        TextView two = (TextView) rootView.findViewById(R.id.startcall_two_txt);
        TextView three = (TextView) rootView.findViewById(R.id.startcall_three_txt);
        TextView four = (TextView) rootView.findViewById(R.id.startcall_four_txt);
        TextView five = (TextView) rootView.findViewById(R.id.startcall_five_txt);
        TextView six = (TextView) rootView.findViewById(R.id.startcall_six_txt);
        TextView seven = (TextView) rootView.findViewById(R.id.startcall_seven_txt);
        TextView eight = (TextView) rootView.findViewById(R.id.startcall_eight_txt);
        TextView nine = (TextView) rootView.findViewById(R.id.startcall_nine_txt);
        if (highlighted) {
            two.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            three.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            four.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            five.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            six.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            seven.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            eight.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            nine.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
        } else {
            two.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            three.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            four.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            five.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            six.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            seven.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            eight.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            nine.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
        }
    }

    /**
     * Applies the same recolouring to the digit labels on all ten keys.
     */
    private void setNumbersHighlighted(boolean highlighted) {
        TextView one = (TextView) rootView.findViewById(R.id.startcall_one_num);
        TextView two = (TextView) rootView.findViewById(R.id.startcall_two_num);
        TextView three = (TextView) rootView.findViewById(R.id.startcall_three_num);
        TextView four = (TextView) rootView.findViewById(R.id.startcall_four_num);
        TextView five = (TextView) rootView.findViewById(R.id.startcall_five_num);
        TextView six = (TextView) rootView.findViewById(R.id.startcall_six_num);
        TextView seven = (TextView) rootView.findViewById(R.id.startcall_seven_num);
        TextView eight = (TextView) rootView.findViewById(R.id.startcall_eight_num);
        TextView nine = (TextView) rootView.findViewById(R.id.startcall_nine_num);
        TextView zero = (TextView) rootView.findViewById(R.id.startcall_zero_num);
        if (highlighted) {
            one.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            two.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            three.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            four.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            five.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            six.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            seven.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            eight.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            nine.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
            zero.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_main));
        } else {
            one.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            two.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            three.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            four.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            five.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            six.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            seven.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            eight.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            nine.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
            zero.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.text_inactive));
        }
    }

    /**
     * Fills both parts from the pre-typed number. The first three characters of the hyphenated
     * string become letterPart and characters 3 to 10 become visibleNumberPart, matching the
     * eight-character dashed layout that onEntry builds. The string must therefore be at least
     * eleven characters long, or substring throws.
     */
    private void maybeSetupPreTypedNumber() {
        if (pre_typed_lnum != -1) {
            String snum = Number.hyphenStyle(CoconutUtils.lnum_to_snum(pre_typed_lnum));
            letterPart = snum.substring(0, 3);
            visibleNumberPart = snum.substring(3, 11);

            dialedLetterPart.setText(letterPart);
            dialedNumberPart.setText(visibleNumberPart);
            backspace.getView().setVisibility(View.VISIBLE);
            numbersChooseable();

            checkDialedNumber();

            // Reset so a later onCreateView does not fill the number in again.
            pre_typed_lnum = -1;
        }
    }

    /**
     * Raises the action bar, gives it the standard background colour, sets the make-call title
     * with no subtitle, blanks the icon and enables the up arrow that onOptionsItemSelected
     * handles.
     */
    private void setupActionBar() {
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setElevation(12);
        actionBar.setBackgroundDrawable(
                new ColorDrawable(ContextCompat.getColor(
                        getActivity().getApplicationContext(),
                        R.color.actionbar_background)));
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getActivity().getResources().getString(R.string.make_call));
        actionBar.setSubtitle(null);
        actionBar.setIcon(android.R.color.transparent);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * Public entry for an audio call to lnum that other activities can use; returns true only if a
     * call was placed immediately.
     */
    public static boolean onCallButtonPressed(final XmppActivity activity, final long lnum) {
        return onCallButtonPressed(activity, lnum, false);
    }

    /**
     * Same as onCallButtonPressed, but requests a video call.
     */
    public static boolean onVideoCallButtonPressed(final XmppActivity activity, final long lnum){
        return onCallButtonPressed(activity, lnum, true);
    }

    /**
     * Decides how to call lnum using cached state. A connection status other than 1, or one of the
     * user's own numbers, gives an error dialog. A known contact with an active associated number
     * is called immediately from that number. Any other known contact leads to an own-number
     * picker, or an error dialog if no own number is active. An unknown number is first probed.
     * Only the immediate call can return true.
     */
    private static boolean onCallButtonPressed(final XmppActivity activity, final long lnum, boolean is_video)
    {
        // first, check that we have a working internet connection
        if (Account.getStatus() != 1) {
            new ErrorDialog()
                    .setTitle(activity.getResources().getString(R.string.no_connection))
                    .setMessage(activity.getResources().getString(R.string.connect_and_retry))
                    .show(activity.getSupportFragmentManager(), "No internet");

            return false;
        }

        // now try to find the contact for this number and check if the
        // number associated with that contact is active
        CocoContact contact = Cache.getActiveContact(lnum);
        // This lookup runs before the own-number check, but the own-number branch comes first, so
        // it takes precedence.
        Number associatedNumber = contact != null ? Cache.getNumber(contact.getAssociatedNumberId()) : null;

        // fail if we have the user's own number
        if (Cache.hasActiveNumber(lnum)) {
            new ErrorDialog()
                    .setTitle(activity.getResources().getString(R.string.own_evbevik))
                    .setMessage(activity.getResources().getString(R.string.cannot_call_yourself))
                    .show(activity.getSupportFragmentManager(), "Own number");
            return false;
        }

        // if we have the contact and we have an active number associated with the contact, place the call
        else if (contact != null && associatedNumber != null && associatedNumber.isActive())
        {
            // The caller is the contact's associated own number.
            long lnum_from = associatedNumber.getLNum();

            return tryMakeCall(activity, is_video, lnum_from, lnum);
        }

        // otherwise, if we already know this number, but the associatedNumber is no longer active,
        // ask user to select number to call from
        else if (contact != null && (associatedNumber != null && !associatedNumber.isActive() || associatedNumber == null))
        {
            // if we have no active numbers at all, tell the user to get a number first
            if (Cache.getActiveNumbers().isEmpty()) {
                new ErrorDialog()
                        .setTitle(activity.getResources().getString(R.string.welcome))
                        .setMessage(activity.getResources().getString(R.string.get_first_evbevik))
                        .show(activity.getSupportFragmentManager(), "Get number");
            } else {
                String header = activity.getResources().getString(R.string.choose_own_number_to_call);
                ChooseOwnNumberDialog chooseOwnNumberDialog = new ChooseOwnNumberDialog();
                chooseOwnNumberDialog.setHeader(header);
                chooseOwnNumberDialog.setCallback(new Callback<Long>() {
                    @Override
                    public void success(Long lnum_from) {
                        // The chosen value is looked up again as an active own number, and that
                        // number's lnum is used as the caller.
                        Number fromNumber = Cache.getActiveNumber(lnum_from);
                        tryMakeCall(activity, is_video, fromNumber.getLNum(), lnum);
                    }

                    @Override
                    public void error(Long lnum_from) {
                    }
                });
                chooseOwnNumberDialog.show(activity.getSupportFragmentManager(), "Select evbevik");
            }
            return false;
        }

        // if we dont know about this number at all, probe if its active,
        // add to contacts and let the user choose a number to call from if so, show error dialog otherwise
        else if (contact == null)
        {
            // Runs asynchronously: this method returns false straight away and the callback
            // decides what happens later.
            activity.xmppConnectionService.sendActivationProbe(lnum, new Callback<String>() {
                @Override
                public void success(String outcome) {
                    // addNewContact skips the number if it is one of the user's own or already an
                    // active contact; the picker is shown either way.
                    addNewContact(activity, lnum);

                    String header = activity.getResources().getString(R.string.choose_own_number_to_call);
                    ChooseOwnNumberDialog chooseOwnNumberDialog = new ChooseOwnNumberDialog();
                    chooseOwnNumberDialog.setHeader(header);
                    chooseOwnNumberDialog.setCallback(new Callback<Long>() {
                        @Override
                        public void success(Long lnum_from) {
                            Number fromNumber = Cache.getActiveNumber(lnum_from);
                            tryMakeCall(activity, is_video, fromNumber.getLNum(), lnum);
                        }

                        @Override
                        public void error(Long lnum_from) {
                        }
                    });
                    chooseOwnNumberDialog.show(activity.getSupportFragmentManager(), "Select evbevik");
                }

                @Override
                public void error(String outcome) {
                    // The message shows the probed number in hyphenated form.
                    String err_msg = activity.getResources().getString(
                            R.string.evbevik_x_is_not_active,
                            Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum)));

                    new ErrorDialog()
                            .setTitle(activity.getResources().getString(R.string.evbevik_not_active))
                            .setMessage(err_msg)
                            .show(activity.getSupportFragmentManager(), "Not active");
                }
            });
        }

        // in the remaining cases a call can only be placed later via a callback
        return false;
    }

    /**
     * Places the call only when askForAllCallPermissions returns false, choosing makeVideoCall or
     * makeAudioCall on the call agent with the caller number first. When it returns true, no call
     * is made and false is returned.
     */
    private static Boolean tryMakeCall(final XmppActivity activity, Boolean is_video, long lnum_from, long lnum_to) {
        if (!AppUtils.Companion.askForAllCallPermissions(activity, is_video, null)) {
            if (is_video) {
                activity.xmppConnectionService.getCallAgent().makeVideoCall(lnum_from, lnum_to);
                return true;
            } else {
                activity.xmppConnectionService.getCallAgent().makeAudioCall(lnum_from, lnum_to);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates, persists and returns an active, silent contact for lnum. If lnum is -1, one of the
     * user's own active numbers, or already an active contact, it returns null and stores nothing.
     */
    private static CocoContact addNewContact(XmppActivity activity, long lnum) {
        // dont add own number or already existing contact
        if (lnum != -1 && !Cache.hasActiveNumber(lnum) && !Cache.hasActiveContact(lnum))
        {
            CocoContact contact = new CocoContact(lnum);
            contact.setIsActive(true);
            contact.setIsSilent(true);
            activity.xmppConnectionService.persistenceService.maybeAddContact(contact, true);
            return contact;
        }
        return null;
    }

    /**
     * Maps a digit to its number label view for the pulse animation in onEntry. Digits outside 0
     * to 9 give null; onClick only ever passes 0 to 9.
     */
    private View getNumberView(int digit) {
        switch (digit) {
            case 0:
                return rootView.findViewById(R.id.startcall_zero_num);
            case 1:
                return rootView.findViewById(R.id.startcall_one_num);
            case 2:
                return rootView.findViewById(R.id.startcall_two_num);
            case 3:
                return rootView.findViewById(R.id.startcall_three_num);
            case 4:
                return rootView.findViewById(R.id.startcall_four_num);
            case 5:
                return rootView.findViewById(R.id.startcall_five_num);
            case 6:
                return rootView.findViewById(R.id.startcall_six_num);
            case 7:
                return rootView.findViewById(R.id.startcall_seven_num);
            case 8:
                return rootView.findViewById(R.id.startcall_eight_num);
            case 9:
                return rootView.findViewById(R.id.startcall_nine_num);
            default:
                return null;
        }
    }
}
