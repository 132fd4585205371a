package com.evbevik.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.evbevik.R;
import com.evbevik.entities.Account;
import com.evbevik.entities.CocoContact;
import com.evbevik.persistence.Cache;
import com.evbevik.ui.Callback;
import com.evbevik.ui.XmppActivity;
import com.evbevik.utils.CoconutUtils;
import com.evbevik.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Settings screen listing contacts the account has blocked; tapping an entry asks for confirmation
 * and sends an unblock request for its hash.
 */
public class BlockedContactsActivity extends XmppActivity
		implements AdapterView.OnItemClickListener {
	/**
	 * One row of the list. The hash identifies the block entry and is what unblock requests send;
	 * contact and name are null when no local contact matches the hash.
	 */
	private class BlockedContact {
		public String hash;
		public long lnum;
		public String name;
		public CocoContact contact;

		public BlockedContact(String hash,
							  long lnum,
							  String name,
							  CocoContact contact) {
			this.hash = hash;
			this.lnum = lnum;
			this.name = name;
			this.contact = contact;
		}
	}

	private class ListAdapter extends ArrayAdapter<BlockedContact> {
		private XmppActivity activity;

		public ListAdapter(final Context context, final int resource) {
			super(context, resource);
		}

		public ListAdapter(XmppActivity activity,
						   int resource,
						   List<BlockedContact> blockedContacts) {
			super(activity, resource, blockedContacts);
			this.activity = activity;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater
						.from(getContext())
						.inflate(R.layout.item_of_blocked_contactslist, null);
			}

			BlockedContact contact = getItem(position);


			if (contact != null) {
				// The row is tagged with the block hash, so a recycled view always carries the
				// hash of the item it currently shows.
				view.setTag(contact.hash);

				ImageView iv = view.findViewById(R.id.image);
				TextView nametv = view.findViewById(R.id.name);
				TextView numbertv = view.findViewById(R.id.number);

				if (iv != null) {
					setAvatar(iv, contact.contact);
				}

				// Named contacts show the name with the hyphenated number underneath; unnamed ones
				// show the number as the title and hide the second line.
				if (contact.name != null) {
					nametv.setText(contact.name);
					numbertv.setVisibility(View.VISIBLE);
					numbertv.setText(com.evbevik.entities.Number.hyphenStyle(
							CoconutUtils.lnum_to_snum(contact.lnum)));
				} else {
					nametv.setText(com.evbevik.entities.Number.hyphenStyle(
							CoconutUtils.lnum_to_snum(contact.lnum)));
					numbertv.setVisibility(View.GONE);
				}
			}
			return view;
		}

		/**
		 * Show the contact's avatar, or a placeholder icon if there is none.
		 *
		 * @param iv ImageView to set avatar to.
		 * @param contact the contact, or null if unknown
		 */
		private void setAvatar(final ImageView iv, CocoContact contact) {
			if (contact == null) {
				// Alpha is reset because a recycled view may still hold the dimmed value of an
				// inactive contact.
				iv.setImageAlpha(0xff);
				// A fresh random tag replaces any earlier contact id on a recycled view, so the
				// tag never matches a contact id.
				iv.setTag(UUID.randomUUID().toString());
				iv.setImageResource(R.drawable.ic_account_circle_main_theme_48dp);
				iv.setImageResource(R.drawable.ic_account_circle_gray_48dp);
				return;
			}
			if (contact.hasAvatar()) {
				// 48dp plus horizontal padding on both sides
				int width = (int) TypedValue
						.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								48,
								activity.getDisplayMetrics()) + iv.getPaddingLeft() * 2;
				// Width and height get the same minimum, so the avatar stays square while the
				// bitmap loads.
				iv.setMinimumHeight(width);
				iv.setMinimumWidth(width);

				MediaUtils.loadBitmap(activity,
						String.valueOf(contact.getId()),
						iv,
						ContextCompat
								.getDrawable(activity.getApplicationContext(),
										R.drawable.ic_account_circle_main_theme_48dp),
						3);

				// Inactive contacts are dimmed to alpha 100 of 255; alpha is set on both branches
				// because views are recycled.
				if (!contact.isActive()) {
					iv.setImageAlpha(100);
				} else {
					iv.setImageAlpha(0xff);
				}
			} else {
				// no avatar -> show background icon
				iv.setImageAlpha(0xff);
				// The view is tagged with the contact id, the same id used as the bitmap key in
				// the avatar branch.
				iv.setTag(contact.getId());
				if (contact.isActive()) {
					iv.setImageResource(R.drawable.ic_account_circle_main_theme_48dp);
				} else {
					iv.setImageResource(R.drawable.ic_account_circle_gray_48dp);
				}
			}
		}
	}

	private static final String TAG = "BlockedContactsActivity";

	private ListView blockedContactsListView;
	private ListAdapter adapter;
	private ArrayList<BlockedContact> blockedContacts = new ArrayList<>();

	/**
	 * Returns the BlockedContact whose hash matches the given
	 * hash.
	 *
	 * @param hash
	 * @return BlockedContact, or null if none matches
	 */
	private BlockedContact getBlockedContactByHash(String hash) {
		for (BlockedContact contact : blockedContacts) {
			// Linear scan by hash; the first match wins and null is returned when nothing matches.
			if (contact.hash.equals(hash)) {
				return contact;
			}
		}

		return null;
	}

	// fetch the list of blocked contacts if xmppConnectionService is running
	@Override
	protected void onBackendConnected() {
		// The list is fetched only while the connection service is bound, because both the fetch
		// and the unblock request go through that service.
		if (xmppConnectionServiceBound) {
			this.fetchBlockedContacts();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocked_contacts);

		blockedContactsListView = (ListView) findViewById(R.id.blocked_contacts);
	}

	// Set actionbar of this activity
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.setupActionBar();
		return true;
	}

	@Override
	protected void onConnectionStatusChanged(int connection_status_code) {
		// Do nothing
	}

	// Set action listener
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void setupActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setElevation(12);
		ab.setBackgroundDrawable(
				new ColorDrawable(
						ContextCompat
								.getColor(getApplicationContext(), R.color.actionbar_background)));
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(getResources().getString(R.string.blocked_contacts));
		ab.setSubtitle(null);
		ab.setIcon(android.R.color.transparent);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
	}

	private void fetchBlockedContacts() {
		/* Ensure Account is online */
		if (Account.getStatus() != 1) {
			final Activity activity = this;
			// The dialog is posted to the UI thread so this method can also run from a non-UI
			// caller.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(activity)
							.setTitle(getResources().getString(R.string.no_connection))
							.setMessage(getResources()
									.getString(R.string.connect_to_see_blocked))
							.setPositiveButton("ok", null)
							.show();
				}
			});
			return;
		}

		/* Prepare callback for the request */
		Callback<Map<String, Long>> callback = new Callback<Map<String, Long>>() {
			@Override
			public void success(Map<String, Long> resp) {
				// A null or empty response leaves the current list as it is and shows the message
				// view instead of rebinding.
				if (resp != null && !resp.isEmpty()) {
					// The list is cleared before parsing so a repeated fetch does not duplicate
					// entries. It is changed on the UI thread, where the list view reads it, just
					// before the adapter is rebuilt.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							blockedContacts.clear();
							parseContacts(resp, blockedContacts);
							loadContacts();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showMessage();
						}
					});
				}
			}

			@Override
			public void error(Map<String, Long> resp) {
			}
		};

		/* Request list of blocked contacts through our xmppConnectionService*/
		xmppConnectionService.getRegistrationService().fetchBlockedContacts(callback);
	}

	/**
	 * Fill up BlockedContact array with the slightly unwieldy response map
	 * passed by xmppConnectionService to a clean list we can bind to our
	 * listView.
	 *
	 * @param resp map of block hashes to numbers
	 * @param result list to add the parsed contacts to
	 */
	private void parseContacts(Map<String, Long> resp,
							   ArrayList<BlockedContact> result) {
		// Every hash becomes one row. A matching cached contact supplies the number, name and
		// avatar; otherwise the number comes from the response map.
		for (String hash : resp.keySet()) {
			// do a lookup and try to find a matching CocoContact
			CocoContact cocoContact = Cache.getContactByBlockHash(hash);

			if (cocoContact != null) {
				String name = cocoContact.getFullName();
				// An empty full name is stored as null, so the row falls back to showing the
				// number.
				if ("".equals(name)) {
					name = null;
				}
				result.add(new BlockedContact(
						hash,
						cocoContact.getLNum(),
						name,
						cocoContact));
			} else {
				result.add(new BlockedContact(
						hash,
						resp.get(hash),
						null, // name
						null)); // contact
			}
		}
	}

	/**
	 * Bind our list of blocked contacts to the ListView
	 */
	private void loadContacts() {
		// A new adapter is built over the shared list, so later removals from blockedContacts show
		// up after notifyDataSetChanged.
		adapter = new ListAdapter(this,
				R.layout.item_of_blocked_contactslist,
				blockedContacts);
		blockedContactsListView.setAdapter(adapter);
		blockedContactsListView.setOnItemClickListener(this);
	}

	private void showMessage() {
		TextView tv = findViewById(R.id.message);
		tv.setVisibility(View.VISIBLE);
	}

	// A blocked list item was clicked, confirm with user
	// if they want the contact to be unblocked
	@Override
	public void onItemClick(AdapterView<?> adapterView,
							View view,
							int position,
							long id) {
		// The position indexes blockedContacts directly, which works because the adapter is backed
		// by that same list.
		final BlockedContact blockedContact = blockedContacts.get(position);
		String name = blockedContact.name != null ? blockedContact.name
				: com.evbevik.entities.Number
				.hyphenStyle(CoconutUtils.lnum_to_snum(blockedContact.lnum));
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.unblock_contact, name))
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								unblock(blockedContact);
							}
						})
				.setNegativeButton(getResources().getString(R.string.dialog_cancel),
						null).show();
	}

	/**
	 * Send unblock request for a particular contact
	 *
	 * @param contact the contact to unblock
	 */
	private void unblock(BlockedContact contact) {
		// The same online check as the fetch: status 1 is required before sending.
		if (Account.getStatus() != 1) {
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.no_connection))
					.setMessage(getResources()
							.getString(R.string.please_connect_to_unblock))
					.setPositiveButton(getResources().getString(R.string.ok), null)
					.show();
			return;
		}

		Callback<List<String>> callback = new Callback<List<String>>() {
			@Override
			public void success(List<String> resp) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// resp is the list of hashes for contacts which could
						// successfully be unblocked
						for (String hash : resp) {
							BlockedContact bc = getBlockedContactByHash(hash);
							// A hash with no match gives null, and removing null from the list
							// leaves it unchanged.
							blockedContacts.remove(bc);
						}
						// The list is changed on the UI thread, where the list view reads it, and
						// the notify follows before the ListView lays itself out again.
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void error(List<String> resp) {
			}
		};

		// The request is keyed by the block hash alone.
		xmppConnectionService.getRegistrationService().unblockContact(null, contact.hash, callback);
	}
}
