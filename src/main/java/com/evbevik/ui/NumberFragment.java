/*
 * Shows one number, picked by lnum and lnum_id, and lets the user change its settings and its
 * state on the server. Display data is read from Cache each time the setup methods run.
 * onCreateView and movingBackToFront both run setupNumberInfo, setupShareBtn, setupAvatar and
 * setupSettings in that order, so the background that setupAvatar gives the info wrapper replaces
 * the one setupNumberInfo sets. Clicks on the registered views land in onClick, which does one of
 * three things: writes local flags to this lnum_id's content provider row, sends IQ packets for
 * presence and deactivation, or opens dialogs and editor fragments whose callbacks update the
 * Number and redraw. onCreate tells the activity which number is open, and onDetach clears that
 * again.
 */
package com.evbevik.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.evbevik.CoconutStanzas;
import com.evbevik.R;
import com.evbevik.entities.Account;
import com.evbevik.entities.Number;
import com.evbevik.gui.FastBlur;
import com.evbevik.gui.StyleButton;
import com.evbevik.persistence.Cache;
import com.evbevik.persistence.DataProvider;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.utils.MediaUtils;
import com.evbevik.utils.ShareUtils;
import com.evbevik.utils.UIUtils;
import com.evbevik.xmpp.OnIqPacketReceived;
import com.evbevik.xmpp.stanzas.IqPacket;

import java.util.HashMap;

public class NumberFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "NumberFragment";

	/**
	 * Passed to the stanza builders and the share intent, and compared with the number in the
	 * deactivation reply; it is -1 when the arguments omit it.
	 */
	private long lnum;
	/**
	 * Key for every Cache lookup, for this number's content provider row and for the activity's
	 * open-number marker; Bundle.getInt yields 0 when the arguments omit it.
	 */
	private int lnum_id;
	/**
	 * Set in onAttach; used for display metrics, colours, the file backend and adding editor
	 * fragments.
	 */
	private MainActivity activity;
	/**
	 * Inflated in onCreateView; every setup method finds its views here, so none of them may run
	 * before onCreateView.
	 */
	private View rootView;

	public NumberFragment() {}

	@Override
	public void setArguments(Bundle bundle){
		if (bundle == null)
			return;
		lnum = bundle.getLong("lnum", -1);
		lnum_id = bundle.getInt("lnum_id");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putLong("lnum", lnum);
		savedInstanceState.putInt("lnum_id", lnum_id);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = (MainActivity) getActivity();
	}

	@Override
	public void onDetach() {
		// Clears the marker that onCreate sets, so the activity no longer treats this number as
		// open.
		activity.setOpenNumber(null);
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void movingBackToFront() {
		super.movingBackToFront();
		setupNumberInfo();
		setupShareBtn();
        setupAvatar();
        setupSettings();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// On recreation the fields come from the keys that onSaveInstanceState wrote.
		if (savedInstanceState != null){
			lnum = savedInstanceState.getLong("lnum");
			lnum_id = savedInstanceState.getInt("lnum_id");
			this.activity = (MainActivity) getActivity();
		}
		// Tells the activity which number is open; onDetach clears it.
		this.activity.setOpenNumber(lnum_id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.numberfragment_layout, container, false);
        // Order matters: setupAvatar runs after setupNumberInfo, so it sets the info wrapper
        // background last.
        setupNumberInfo();
        setupShareBtn();
        setupAvatar();
        setupSettings();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Only the top-most fragment builds the menu, so a covered fragment cannot replace the
		// items and action bar of the one shown above it.
		if (!activity.isTopMostFragment(this)) return;
		UIUtils.Companion.hideMenuItems(menu);
		inflater.inflate(R.menu.menu_numberfragment, menu);
		setupActionBar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
        switch (itemId) {
            // The settings item is consumed and does nothing.
            case R.id.action_settings:
                return true;
            // Home is enabled as up in setupActionBar and acts as back here.
            case android.R.id.home:
                activity.onBackPressed();
                return true;
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
            case R.id.button_deactivate:
                // Deactivation needs status 1. With it, a confirm dialog opens whose positive
                // button calls deactivateNumber. Any other status shows the no-connection dialog
                // and sends nothing.
                if (Account.getStatus() == 1) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getResources().getString(R.string.deactivate_number));
                    alertDialogBuilder.setPositiveButton(getResources().getString(R.string.deactivate), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    deactivateNumber(lnum, lnum_id);
                                }
                            }
                    );
                    alertDialogBuilder.setMessage(getResources().getString(R.string.sure_to_deactivate));
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    ErrorDialog errorDialog = new ErrorDialog().setTitle(getResources().getString(R.string.no_connection)).
                            setMessage(getResources().getString(R.string.connect_and_retry));
                    errorDialog.show(getActivity().getSupportFragmentManager(), "No internet");
                }
                break;
            case R.id.numberlayout_checkbox_notifications:
                // Notifications are a local flag, and no IQ is sent for it, unlike presence. The
                // box flips and the notify column of this number's row is set to 0 or 1; for
                // lnum_id 7 the URI is CONTENT_URI_NUMBERS followed by /7.
                CheckedTextView notifications_check = (CheckedTextView) view;
                if (notifications_check.isChecked()) {
                    notifications_check.setChecked(false);
                    ContentValues updateValues = new ContentValues(1);
                    updateValues.put("notify", 0);
                    String selection = DataProvider.CONTENT_URI_NUMBERS + "/" + lnum_id;
                    this.getActivity().getApplicationContext().getContentResolver().update(Uri.parse(selection), updateValues, null, null);
                } else {
                    notifications_check.setChecked(true);
                    ContentValues updateValues = new ContentValues(1);
                    updateValues.put("notify", 1);
                    String selection = DataProvider.CONTENT_URI_NUMBERS + "/" + lnum_id;
                    this.getActivity().getApplicationContext().getContentResolver().update(Uri.parse(selection), updateValues, null, null);
                }
                break;
            case R.id.numberlayout_checkbox_presence:
                CheckedTextView presence_check = (CheckedTextView) view;
                // Computed before the box changes, so it holds the state the user asked for and
                // stays fixed for the reply callback.
                final boolean activate = !presence_check.isChecked();
                if (Account.getStatus() == 1) {
                    // The checkbox flips at once, but the stored broadcast_presence value is only
                    // written when the server replies with a result; any other reply flips the box
                    // back on the UI thread.
                    presence_check.setChecked(activate);
                    IqPacket iq = CoconutStanzas.setBroadcastPresence(lnum, activate);
                    final XmppConnectionService xmppConnectionService = ((MainActivity) getActivity()).xmppConnectionService;
                    xmppConnectionService.sendIqPacket(iq, new OnIqPacketReceived() {
                        public void onIqPacketReceived(IqPacket response) {
                            if (response.getType() == IqPacket.TYPE_RESULT) {
                                ContentValues updateValues = new ContentValues(1);
                                updateValues.put("broadcast_presence", activate ? 1 : 0);
                                String selection = DataProvider.CONTENT_URI_NUMBERS + "/" + lnum_id;
                                xmppConnectionService.getContentResolver().update(Uri.parse(selection), updateValues, null, null);
                            } else {
                                presence_check.post(new Runnable() {
                                    public void run() {
                                        presence_check.setChecked(!activate);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    ErrorDialog errorDialog = new ErrorDialog().setTitle(getResources().getString(R.string.no_connection)).
                            setMessage(getResources().getString(R.string.connect_and_retry));
                    errorDialog.show(getActivity().getSupportFragmentManager(), "No internet");
                }
                break;
            case R.id.numberlayout_checkbox_hide:
                CheckedTextView hide_check = (CheckedTextView) view;
                // Unchecking makes the number not hidable and hides the password row. Checking
                // makes it hidable without a password and shows the row, which
                // showPasswordCheckBox resets to unchecked.
                if (hide_check.isChecked()) {
                    hide_check.setChecked(false);
                    saveModeHide(Number.MODE_NOT_HIDABLE);
                    showPasswordCheckBox(false);
                } else {
                    hide_check.setChecked(true);
                    saveModeHide(Number.MODE_HIDABLE_NOPASSWORD);
                    showPasswordCheckBox(true);
                }
                break;
            case R.id.numberlayout_checkbox_hide_password:
                CheckedTextView password_hide_check = (CheckedTextView) view;
                // Unchecking falls back to hidable without a password. Checking with no stored
                // codeword opens the password editor and leaves the mode unsaved until its
                // callback decides. With a codeword, the mode becomes password-protected and the
                // codeword is shown.
                if (password_hide_check.isChecked()) {
                    password_hide_check.setChecked(false);
                    saveModeHide(Number.MODE_HIDABLE_NOPASSWORD);
                    setPasswordChecked(false);
                } else {
                    password_hide_check.setChecked(true);
                    if (Cache.getNumber(lnum_id).getCodewordToUnhide().equals("")) {
                        showEditPasswordFragment();
                    } else {
                        saveModeHide(Number.MODE_HIDABLE_PASSWORD_UNHIDDEN);
                        setPasswordChecked(true);
                    }
                }
                break;
            case R.id.numberlayout_dispersion_wrapper:
                // The explanation text is formatted with the number's subscriber count from Cache.
                ErrorDialog errorDialog = new ErrorDialog().
                        setTitle(getResources().getString(R.string.dispersion)).
                        setMessage(getResources().getString(R.string.dispersion_explaination, Cache.getNumber(lnum_id).getSubscribers()));
                errorDialog.show(getActivity().getSupportFragmentManager(), "Dispersion");
                break;
            case R.id.numberlayout_share:
                ShareUtils.Companion.startShareNumberIntent(getActivity(), lnum);
                break;
            case R.id.numberlayout_addlabel_wrapper:
                showEditLabelFragment();
                break;
            case R.id.numberlayout_encryption:
                // The identity screen gets own set to true plus both keys of this number.
                Bundle bundle = new Bundle();
                bundle.putBoolean("own", true);
                bundle.putLong("lnum", this.lnum);
                bundle.putInt("lnum_id", lnum_id);
                ((MainActivity) getActivity()).show(new MainActivity.Transition.End2EndEncryptionIdentity(bundle));
                break;
            case R.id.change_password:
                showEditPasswordFragment();
                break;
            case R.id.numberlayout_edit_avatar:
                showEditNumberList();
                break;
        }
	}

    private void setupShareBtn() {
		// The share button is visible and clickable only for an active number;
		// reloadAfterDeactivation hides the same view after a confirmed deactivation.
		boolean active = Cache.getNumber(lnum_id).isActive();
        StyleButton shareButton = new StyleButton((ImageView) rootView.findViewById(R.id.numberlayout_share), this.getActivity().getApplicationContext(), 0, R.drawable.bg_circle_white_transparent, 0);
        if (active) {
            shareButton.getView().setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(this);
        } else {
            shareButton.getView().setVisibility(View.GONE);
        }
    }

    /**
     * Fills in the number, label and counts from Cache. An empty category hides the label and
     * shows a clickable add-label row; otherwise the label text is shown and the add row is
     * hidden. deleteLabel and the editor callbacks call this again to redraw.
     */
    private void setupNumberInfo() {
		boolean active = Cache.getNumber(lnum_id).isActive();
        TextView numberView = (TextView) rootView.findViewById(R.id.numberlayout_evbevik);
        TextView labelView = (TextView) rootView.findViewById(R.id.numberlayout_category);
        LinearLayout addLabelWrapperView = (LinearLayout) rootView.findViewById(R.id.numberlayout_addlabel_wrapper);
        TextView dispersionValue = (TextView) rootView.findViewById(R.id.numberlayout_dispersion);
        TextView contactsNumber = (TextView) rootView.findViewById(R.id.numberlayout_contacts);
        LinearLayout dispersionWrapper = (LinearLayout) rootView.findViewById(R.id.numberlayout_dispersion_wrapper);
        StyleButton pencilButton = new StyleButton(rootView.findViewById(R.id.numberlayout_edit_avatar), this.getActivity().getApplicationContext(), 0, R.drawable.bg_circle_white_transparent, 0);
        Number number = Cache.getNumber(lnum_id);
        numberView.setText(Number.hyphenStyle(number.getSNum()));
        if (Cache.getNumber(lnum_id).getCategory().equals("")) {
            labelView.setVisibility(View.GONE);
            addLabelWrapperView.setVisibility(View.VISIBLE);
            addLabelWrapperView.setOnClickListener(this);
        } else {
            addLabelWrapperView.setVisibility(View.GONE);
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(Cache.getNumber(lnum_id).getCategory());
        }
		// This colour is replaced when setupAvatar runs afterwards, because setupAvatar sets the
		// same wrapper's background for active and inactive numbers.
		if (!active) {
	        ((RelativeLayout) rootView.findViewById(R.id.numberlayout_info_wrapper)).setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.background_deactivated));
		}
		
		dispersionValue.setText(String.valueOf(number.getSubscribers()));
        // Cache.getNumberInfo must hold an Integer under associatedContactsTotal for this number,
        // or the cast fails.
        contactsNumber.setText(String.valueOf(((Integer) Cache.getNumberInfo(lnum_id, "associatedContactsTotal")).intValue()));
        dispersionWrapper.setOnClickListener(this);
        // The pencil opens the list of label and picture actions.
        pencilButton.setOnClickListener(this);
	}

	private void setupAvatar() {
		ImageView profile_pic = (ImageView) rootView.findViewById(R.id.numberlayout_avatar);
        RelativeLayout info_wrapper = (RelativeLayout) rootView.findViewById(R.id.numberlayout_info_wrapper);
        boolean active = Cache.getNumber(lnum_id).isActive();
        // 128 dp converted to pixels, e.g. 256 px at density 2, so the avatar keeps a minimum
        // square size even before a bitmap loads.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128, activity.getDisplayMetrics());
		profile_pic.setMinimumHeight(size);
		profile_pic.setMinimumWidth(size);
		// With an avatar, the bitmap loads through MediaUtils with the contact placeholder passed
		// in; without one, the placeholder is set directly.
		if (Cache.getNumber(lnum_id).hasAvatar()) {
            MediaUtils.loadBitmap(activity, String.valueOf(lnum_id), profile_pic, ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_contact_white_big), 4);
		} else {
			profile_pic.setImageResource(R.drawable.ic_contact_white_big);
		}
        // Active numbers get a fully opaque avatar and either a blurred copy of it or the dark
        // theme colour as the info background. Inactive ones get alpha 150 of 255 and the
        // deactivated colour.
        if (active) {
            profile_pic.setImageAlpha(255);
            // If building the blurred background throws, the exception is caught and the wrapper
            // keeps whatever background it had.
            try {
                if (Cache.getNumber(lnum_id).hasAvatar()) {
                    // Screens with density above 2 request size 48 from the file backend and
                    // others 64; the result goes through FastBlur before it becomes the
                    // background.
                    boolean hdpi = activity.getDisplayMetrics().density > 2;
                    Bitmap bitmap = activity.fileBackend.getAvatar(String.valueOf(lnum_id), false, true, hdpi ? 48: 64);
                    bitmap = FastBlur.doBlur(bitmap, 11, false);
                    BitmapDrawable bitmap_bg = new BitmapDrawable(this.getResources(), bitmap);
                    info_wrapper.setBackground(bitmap_bg);
                } else {
                    info_wrapper.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.main_theme_dark));
                }
            } catch (Exception e) {
            }
        } else {
            profile_pic.setImageAlpha(150);
            info_wrapper.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.background_deactivated));
        }
	}

    /**
     * Sets the control states from Cache and registers this fragment as the click listener for
     * each control. The hide checkbox itself is always hidden here, so the mode alone decides
     * whether the password row shows.
     */
    private void setupSettings() {
        CheckedTextView notifications_check = (CheckedTextView) rootView.findViewById(R.id.numberlayout_checkbox_notifications);
        CheckedTextView presence_check = (CheckedTextView) rootView.findViewById(R.id.numberlayout_checkbox_presence);
        CheckedTextView hide_check = (CheckedTextView) rootView.findViewById(R.id.numberlayout_checkbox_hide);
        CheckedTextView password_hide_check = (CheckedTextView) rootView.findViewById(R.id.numberlayout_checkbox_hide_password);
		Button encryptionButton = (Button) rootView.findViewById(R.id.numberlayout_encryption);
        Button button_deactivate = (Button) rootView.findViewById(R.id.button_deactivate);
        hide_check.setVisibility(View.GONE);

        // Any mode above zero counts as hidable and shows the password row. Because
        // showPasswordCheckBox resets that row to unchecked, setPasswordChecked must run after it
        // to set the real state: MODE_HIDABLE_NOPASSWORD leaves it unchecked, and every other
        // hidable mode checks it.
        if (Cache.getNumber(lnum_id).getModeHide() > 0) {
            this.showPasswordCheckBox(true);
            if (Cache.getNumber(lnum_id).getModeHide() == Number.MODE_HIDABLE_NOPASSWORD) {
                setPasswordChecked(false);
            } else {
                setPasswordChecked(true);
            }
        } else {
            this.showPasswordCheckBox(false);
        }

        // For an inactive number, the notifications and presence toggles are disabled, and the
        // deactivate button is disabled and hidden.
        if (!Cache.getNumber(lnum_id).isActive()) {
            notifications_check.setEnabled(false);
            presence_check.setEnabled(false);
        }
        if (!Cache.getNumber(lnum_id).isActive()) {
			button_deactivate.setEnabled(false);
			button_deactivate.setVisibility(View.GONE);
		}
        notifications_check.setChecked(Cache.getNumber(lnum_id).isNotify());
        presence_check.setChecked(Cache.getNumber(lnum_id).isBroadcastPresence());
        hide_check.setChecked(Cache.getNumber(lnum_id).getModeHide() > 0);
        notifications_check.setOnClickListener(this);
        notifications_check.setOnClickListener(this);
        presence_check.setOnClickListener(this);
        hide_check.setOnClickListener(this);
        password_hide_check.setOnClickListener(this);
		button_deactivate.setOnClickListener(this);
		encryptionButton.setOnClickListener(this);
    }

    /**
     * Shows or hides the password row; showing it always starts unchecked, with the codeword
     * hidden through setPasswordChecked(false).
     */
    private void showPasswordCheckBox(boolean activate) {
        LinearLayout password_hide_layout = (LinearLayout) rootView.findViewById(R.id.numberlayout_checkbox_hide_password_wrapper);
        if (!activate) {
            password_hide_layout.setVisibility(View.GONE);
        } else {
            password_hide_layout.setVisibility(View.VISIBLE);
            setPasswordChecked(false);
        }
    }

    /**
     * Shows the codeword and its change link only when the box is checked and Cache holds a
     * non-empty codeword; a null or empty codeword hides both even when checked. The change link
     * gets its click listener only here.
     */
    private void setPasswordChecked(boolean activate) {
        TextView password_view = (TextView) rootView.findViewById(R.id.password);
        TextView change_password = (TextView) rootView.findViewById(R.id.change_password);
        CheckedTextView password_hide_check = (CheckedTextView) rootView.findViewById(R.id.numberlayout_checkbox_hide_password);
        password_hide_check.setChecked(activate);
        if (activate) {
            String password = Cache.getNumber(lnum_id).getCodewordToUnhide();
            if (password != null && !password.equals("")) {
                password_view.setVisibility(View.VISIBLE);
                change_password.setVisibility(View.VISIBLE);
                change_password.setOnClickListener(this);
                password_view.setText(password);
            } else {
                password_view.setVisibility(View.GONE);
                change_password.setVisibility(View.GONE);
            }
        } else {
            password_view.setVisibility(View.GONE);
            change_password.setVisibility(View.GONE);
        }
    }

	/**
	 * The parameters shadow the fields, and onClick passes the field values. Sends the unregister
	 * IQ for lnum; nothing changes locally until a reply arrives.
	 */
	private void deactivateNumber(long lnum, int lnum_id){
		final XmppConnectionService xmppConnectionService = ((MainActivity) getActivity()).xmppConnectionService;
		IqPacket unregisterIq = CoconutStanzas.unregNumberIq(lnum);
		xmppConnectionService.sendIqPacket(unregisterIq, new OnIqPacketReceived() {
					@Override
					public void onIqPacketReceived(IqPacket packet) {
						// Replies that are not a result are ignored, and so is a reply that names
						// a different number, so only a matching confirmation deactivates this
						// one.
						if (packet.getType() != IqPacket.TYPE_RESULT) {
							return;
						}
						if (packet.query().hasChild("evbevik")) {
							long repliedLnum = Long.valueOf(packet.query().findChild("evbevik").getContent());
							if (lnum == repliedLnum) {
								// The avatar deletion is posted with false, and the number is
								// deactivated in persistence before the screen is redrawn.
								xmppConnectionService.postAvatarDeleted(Cache.getNumber(lnum_id).getLNum(), false);
								xmppConnectionService.persistenceService.deactivateNumber(lnum_id);
								// The reply arrives off the UI thread, so the view update is
								// posted to the UI thread, unless the screen was left meanwhile.
								final MainActivity activity = (MainActivity) getActivity();
								if (activity != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											reloadAfterDeactivation();
										}
									});
								}
							}
						}
					}
				}
		);
	}

	/**
	 * Hides the deactivate button and the share image, then re-runs setupAvatar, which re-reads
	 * the active flag from Cache to dim the avatar and apply the deactivated colour.
	 */
	private void reloadAfterDeactivation() {
		TextView button_deactivate = (TextView) rootView.findViewById(R.id.button_deactivate);
		ImageView shareImage = (ImageView) rootView.findViewById(R.id.numberlayout_share);
		button_deactivate.setEnabled(false);
		button_deactivate.setVisibility(View.GONE);
		shareImage.setEnabled(false);
		shareImage.setVisibility(View.GONE);
		setupAvatar();
	}

	private void attachFile(final int attachmentChoice) {
		final MainActivity activity = ((MainActivity) getActivity());
		// Only CHOOSE_IMAGE opens the image picker; the result arrives in the activity under
		// request code CHOOSE_AVATAR.
		if (attachmentChoice == MainActivity.Request.CHOOSE_IMAGE) {
			activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					MainActivity.Request.CHOOSE_AVATAR);
		}
    }

	/**
	 * Offers up to four actions keyed 0 to 3. Delete label appears only when a category exists,
	 * and add or edit label always appears. Delete picture appears only with an avatar, and add or
	 * change picture always appears.
	 */
	private void showEditNumberList() {
		boolean hasAvatar = Cache.getNumber(lnum_id).hasAvatar();
		boolean hasCustomEvbevik = !Cache.getNumber(lnum_id).getCategory().equals("");
		HashMap<Integer, String> choices = new HashMap<>();
		if (hasCustomEvbevik)
			choices.put(0, getResources().getString(R.string.delete_label));
		choices.put(1, getResources().getString(hasCustomEvbevik ? R.string.edit_label : R.string.add_label));
		if (hasAvatar)
			choices.put(2, getResources().getString(R.string.delete_profile_pic));
		choices.put(3, getResources().getString(hasAvatar ? R.string.change_profile_pic : R.string.add_profile_pic));
		Callback<Integer> listener = new Callback<Integer>() {
			@Override
			public void success(Integer which) {
				// Map the shown position back to its choice key, skipping the entries that were left out
				int choice = which;
				// This assumes the dialog lists the present keys in ascending order. Example with
				// no label but an avatar: positions 0, 1, 2 show keys 1, 2, 3, so position 1
				// becomes 2, gets nothing added because the avatar exists, and deletes the
				// picture. With neither a label nor an avatar, position 1 becomes 2, then 3, and
				// opens the picker.
				choice = choice + (!hasCustomEvbevik ? 1 : 0);
				if (choice >= 2)
					choice = choice + (!hasAvatar ? 1 : 0);
				switch (choice) {
					case 0:
						deleteLabel();
						break;
					case 1:
						showEditLabelFragment();
						break;
					case 2:
						deleteProfilePic();
						break;
					case 3:
						attachFile(MainActivity.Request.CHOOSE_IMAGE);
						break;
				}
			}

			@Override
			public void error(Integer which) {}
		};
		ListDialog listDialog = new ListDialog().setTitle("").setCallback(listener).setChoices(choices);
		listDialog.show(getActivity().getSupportFragmentManager(), "Custom evbevik");
	}

	private void deleteLabel() {
		// Clearing the category makes setupNumberInfo show the add-label row again.
		final Number number = Cache.getNumber(lnum_id);
		number.setCategory("");
		((MainActivity) getActivity()).xmppConnectionService.persistenceService.updateNumber(number);
		setupNumberInfo();
		Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.label_deleted), Toast.LENGTH_SHORT);
		toast.show();
	}

	private void deleteProfilePic() {
		// hasAvatar is cleared before the local file is deleted, so setupAvatar below shows the
		// placeholder.
		Number number = Cache.getNumber(lnum_id);
		number.setHasAvatar(false);
		((MainActivity) getActivity()).xmppConnectionService.getFileBackend().deleteOwnAvatar(String.valueOf(lnum_id));
        // Only an active number is reported: the avatar is marked unsynced and the deletion is
        // posted with true, where deactivation posts false. The number is persisted either way.
        if (number.isActive()) {
            number.setAvatarSyncd(false);
            ((MainActivity) getActivity()).xmppConnectionService.postAvatarDeleted(number.getLNum(), true);
        }
		((MainActivity) getActivity()).xmppConnectionService.persistenceService.updateNumber(number);
		setupAvatar();
		Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.profile_pic_deleted), Toast.LENGTH_SHORT);
		toast.show();
	}

	private void showEditLabelFragment(){
		Callback<String> listener = new Callback<String>() {
			@Override
			public void success(String label) {
				// The edited label replaces the category on Cache's Number, then is persisted and
				// redrawn; cancelling leaves everything as it was.
				Number number = Cache.getNumber(lnum_id);
				number.setCategory(label);
				((MainActivity) getActivity()).xmppConnectionService.persistenceService.updateNumber(number);
				setupNumberInfo();
			}

			@Override
			public void error(String label) {}
		};
		EditVariableFragment fragment = new EditVariableFragment().setCallback(listener);
		fragment.setTitle(getResources().getString(R.string.enter_label));
		fragment.setVariableName(getResources().getString(R.string.label), getResources().getString(R.string.label));
		fragment.setExplaination(getResources().getString(R.string.enter_label_with_examples));
		fragment.setPreenteredValue(Cache.getNumber(lnum_id).getCategory());
		activity.addFragment(fragment, MainActivity.Anim.SLIDE_UP);
	}

	private void showEditPasswordFragment(){
		Callback<String> listener = new Callback<String>() {
			@Override
			public void success(String password) {
				Number number = Cache.getNumber(lnum_id);
				number.setCodewordToUnhide(password);
				((MainActivity) getActivity()).xmppConnectionService.persistenceService.updateNumber(number);
				// An empty password clears the checkbox without changing the stored mode. A
				// non-empty one checks the box, saves the password-protected mode and shows the
				// codeword.
				if (password.equals("")) {
					CheckedTextView password_hide_check = (CheckedTextView) rootView.findViewById(R.id.numberlayout_checkbox_hide_password);
					password_hide_check.setChecked(false);
					setPasswordChecked(false);
				} else {
					CheckedTextView password_hide_check = (CheckedTextView) rootView.findViewById(R.id.numberlayout_checkbox_hide_password);
					password_hide_check.setChecked(true);
					saveModeHide(Number.MODE_HIDABLE_PASSWORD_UNHIDDEN);
					setPasswordChecked(true);
				}
				setupNumberInfo();
			}
			@Override
			public void error(String password) {
				// On cancel with no stored codeword, the checkbox that onClick checked is reverted
				// and the mode falls back to hidable without a password; an existing codeword
				// leaves everything as it was.
				if(Cache.getNumber(lnum_id).getCodewordToUnhide().equals("")) {
					CheckedTextView password_hide_check = (CheckedTextView) rootView.findViewById(R.id.numberlayout_checkbox_hide_password);
					password_hide_check.setChecked(false);
					saveModeHide(Number.MODE_HIDABLE_NOPASSWORD);
				}
			}
		};
		EditVariableFragment fragment = new EditVariableFragment().setCallback(listener);
		fragment.setTitle("Enter Password");
		fragment.setVariableName("Password", "Password");
		fragment.setExplaination("");
		activity.addFragment(fragment, MainActivity.Anim.SLIDE_UP);
	}

	private void saveModeHide(int mode) {
		// Writes only the modehide column of this number's row through the content provider; the
		// Cache object is not changed here.
		ContentValues updateValues = new ContentValues(1);
		updateValues.put("modehide", mode);
		String selection = DataProvider.CONTENT_URI_NUMBERS + "/" + lnum_id;
		getActivity().getApplicationContext().getContentResolver().update(Uri.parse(selection), updateValues, null, null);
	}

	private void setupActionBar() {
		// Runs from onCreateOptionsMenu, so only the top-most fragment styles the bar; enabling
		// home as up is what sends android.R.id.home to onOptionsItemSelected.
		final ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		actionBar.setElevation(12);
		actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(((MainActivity) getActivity()).getApplicationContext(), R.color.actionbar_background)));
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("Evbevik");
		actionBar.setSubtitle(null);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}
}
