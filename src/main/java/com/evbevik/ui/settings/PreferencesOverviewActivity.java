/*
 * The settings entry screen: six list entries, whose positions match the constants. Some entries
 * start other settings activities. The others run one of two flows. Export makes a
 * ComplianceService; its callbacks return to the UI thread to open a chooser or report the error.
 * The email change chains askForEmail, the challenge request, askForCode, the update request and
 * finally showResult. Both flows need the XMPP service bound, and the email change also needs
 * account status 1.
 */
package com.evbevik.ui.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.evbevik.R;
import com.evbevik.entities.Account;
import com.evbevik.services.ComplianceService;
import com.evbevik.services.RegistrationService.RegistrationResponse;
import com.evbevik.ui.Callback;
import com.evbevik.ui.ErrorDialog;
import com.evbevik.ui.XmppActivity;

import kotlin.Pair;

/**
 * The settings hub: general preferences, blocked contacts, email change, the account report and
 * the data export (both handed to other apps through the file provider), and account deletion.
 */
public class PreferencesOverviewActivity extends XmppActivity implements AdapterView.OnItemClickListener {

	/**
	 * These values are list positions, so the entries array must be built in the same order.
	 */
	private static final int PREFERENCES = 0;
	private static final int BLOCKED_CONTACTS = 1;
	private static final int CHANGE_EMAIL = 2;
	private static final int ACCOUNT_INFO = 3;
	private static final int PORTABILITY = 4;
	private static final int DELETE_ACCOUNT = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_overview_activity);
		// The order follows the constants above.
		String[] entries = {getString(R.string.general_settings), getString(R.string.blocked_contacts),
				getString(R.string.change_email), getString(R.string.account_information),
				getString(R.string.data_portability), getString(R.string.delete_account)};
		ListView listView = (ListView) findViewById(R.id.preferences_overview_list);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
		listView.setOnItemClickListener(this);
	}

	/**
	 * Nothing is done on connection; each action checks the bound flag itself.
	 */
	@Override
	protected void onBackendConnected() {
	}

	@Override
	protected void onConnectionStatusChanged(int connection_status_code) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
			case PREFERENCES:
				startActivity(new Intent(this, MyPreferencesActivity.class));
				break;
			case BLOCKED_CONTACTS:
				startActivity(new Intent(this, BlockedContactsActivity.class));
				break;
			case CHANGE_EMAIL:
				askForEmail();
				break;
			case ACCOUNT_INFO:
				export(false);
				break;
			case PORTABILITY:
				export(true);
				break;
			case DELETE_ACCOUNT:
				startActivity(new Intent(this, PreferencesDeleteAccountActivity.class));
				break;
		}
	}

	/**
	 * Builds the account report (HTML, to view) or the portability file (JSON, to send) and hands
	 * it to an app the user picks.
	 */
	private void export(final boolean portability) {
		// Without a bound service the tap does nothing.
		if (!xmppConnectionServiceBound) return;
		// A new service is built for each export from the bound service's parts.
		ComplianceService complianceService = new ComplianceService(getApplicationContext(),
				xmppConnectionService.persistenceService, xmppConnectionService.getMediaService(),
				xmppConnectionService.getRegistrationService());
		Callback<Pair<ComplianceService.Result, Uri>> callback = new Callback<Pair<ComplianceService.Result, Uri>>() {
			@Override
			public void success(Pair<ComplianceService.Result, Uri> result) {
				// Results are moved to the UI thread before starting an activity or showing
				// anything.
				runOnUiThread(() -> openFile(result.getSecond(), portability));
			}

			@Override
			public void error(Pair<ComplianceService.Result, Uri> result) {
				runOnUiThread(() -> {
					// A connection failure gets the no-connection dialog; any other failure gets a
					// generic toast.
					if (result.getFirst() instanceof ComplianceService.Result.ErrorConnection) {
						showNoConnection();
					} else {
						Toast.makeText(getApplicationContext(), R.string.an_error_ocurred, Toast.LENGTH_LONG).show();
					}
				});
			}
		};
		if (portability) {
			complianceService.getPortability(callback);
		} else {
			complianceService.getAccountInfo(callback);
		}
	}

	private void openFile(Uri uri, boolean portability) {
		Intent intent;
		if (portability) {
			// The portability data goes out as a JSON attachment through SEND. The account report
			// is opened as HTML through VIEW with the URI as its data.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/json");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "text/html");
		}
		// The read grant lets the chosen app open the file provider's content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * The email changes in two steps: the server mails a code to the new address, and the code
	 * confirms it.
	 */
	private void askForEmail() {
		// Any status other than 1, or an unbound service, shows the no-connection dialog instead
		// of the form.
		if (Account.getStatus() != 1 || !xmppConnectionServiceBound) {
			showNoConnection();
			return;
		}
		final EditText entry = entryField(R.string.enter_new_email);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.change_email))
				.setView((View) entry.getParent())
				.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
					final String email = entry.getText().toString().trim();
					// An invalid address only shows a toast; the dialog has already closed, so the
					// user has to start again.
					if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
						Toast.makeText(getApplicationContext(), R.string.please_enter_a_valid_email, Toast.LENGTH_LONG).show();
						return;
					}
					// On success the code is asked for; an error response goes straight to
					// showResult.
					xmppConnectionService.getRegistrationService().sendUpdateEmailChallenge(email, new Callback<RegistrationResponse>() {
						@Override
						public void success(RegistrationResponse response) {
							runOnUiThread(() -> askForCode(email));
						}

						@Override
						public void error(RegistrationResponse response) {
							runOnUiThread(() -> showResult(response));
						}
					});
				})
				.setNegativeButton(getString(R.string.dialog_cancel), null)
				.show();
	}

	private void askForCode(final String email) {
		// The email from the first step is kept and sent again together with the code.
		final EditText entry = entryField(R.string.verification_code);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.change_email))
				.setMessage(getString(R.string.code_has_been_sent, email))
				.setView((View) entry.getParent())
				.setPositiveButton(getString(R.string.ok), (dialog, which) ->
						xmppConnectionService.getRegistrationService().sendUpdateEmailRequest(email,
								entry.getText().toString().trim(), new Callback<RegistrationResponse>() {
							@Override
							public void success(RegistrationResponse response) {
								runOnUiThread(() -> showResult(response));
							}

							@Override
							public void error(RegistrationResponse response) {
								runOnUiThread(() -> showResult(response));
							}
						}))
				.setNegativeButton(getString(R.string.dialog_cancel), null)
				.show();
	}

	private EditText entryField(int hint) {
		// Inflated without a parent; the caller attaches it to the dialog through the field's
		// parent.
		View view = getLayoutInflater().inflate(R.layout.preferences_overview_entry, null);
		EditText entry = (EditText) view.findViewById(R.id.preferences_overview_entry);
		entry.setHint(hint);
		return entry;
	}

	private void showResult(RegistrationResponse response) {
		int message;
		// Only DID_UPDATE_EMAIL gives a success message; three errors have their own texts, and
		// anything else gets the generic error.
		switch (response) {
			case DID_UPDATE_EMAIL:
				message = R.string.email_updated;
				break;
			case ERROR_WRONG_CODE:
				message = R.string.wrong_code;
				break;
			case ERROR_EMAIL_ALREADY_IN_USE:
				message = R.string.email_already_in_use;
				break;
			case ERROR_TOO_MANY_ATTEMPTS:
				message = R.string.too_many_attempts;
				break;
			default:
				message = R.string.an_error_ocurred;
		}
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	private void showNoConnection() {
		// Shown as an ErrorDialog, which keeps its texts in its arguments, so it survives
		// recreation.
		new ErrorDialog().setTitle(getString(R.string.no_connection))
				.setMessage(getString(R.string.connect_and_retry))
				.show(getSupportFragmentManager(), "No internet");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu items are added; the menu callback only styles the action bar and returns true.
		ActionBar ab = getSupportActionBar();
		ab.setElevation(12);
		ab.setBackgroundDrawable(new ColorDrawable(
				ContextCompat.getColor(getApplicationContext(), R.color.actionbar_background)));
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(getResources().getString(R.string.settings));
		ab.setSubtitle(null);
		ab.setIcon(android.R.color.transparent);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home button acts like back and closes the settings screen.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
