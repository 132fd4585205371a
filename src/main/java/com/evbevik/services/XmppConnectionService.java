/*
 * Runs the app's one XMPP connection as an Android service. It creates the XmppConnection, wires
 * the parsers and listeners into it, and reconnects it from onStartCommand and from the status
 * listener, driven by AlarmManager alarms sent to EventReceiver. Outgoing messages and IQs are
 * sent directly while Account status is 1. Otherwise they are stored through PersistenceService as
 * waiting messages or PacketToDeliver rows, which the status listener replays when status 1
 * returns. Avatar and image transfers run on new threads through MediaService, whose callbacks
 * update persistence and publish IQs. Presence is cached in a PresenceList, broadcast as
 * ACTION_PRESENCE intents and refreshed by one shared presence alarm.
 */
package com.evbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.evbevik.CoconutStanzas;
import com.evbevik.Config;
import com.evbevik.entities.Account;
import com.evbevik.entities.Chat;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Message;
import com.evbevik.entities.Number;
import com.evbevik.entities.PacketToDeliver;
import com.evbevik.entities.PresenceList;
import com.evbevik.generator.IqGenerator;
import com.evbevik.generator.MessageGenerator;
import com.evbevik.generator.PresenceGenerator;
import com.evbevik.parser.IqParser;
import com.evbevik.parser.JingleParser;
import com.evbevik.parser.MessageParser;
import com.evbevik.parser.PresenceParser;
import com.evbevik.persistence.Cache;
import com.evbevik.persistence.FileBackend;
import com.evbevik.persistence.ImageCopyException;
import com.evbevik.phone.CallAgent;
import com.evbevik.trustmanager.MyTrustManager;
import com.evbevik.ui.Callback;
import com.evbevik.ui.UiCallback;
import com.evbevik.utils.AppUtils;
import com.evbevik.utils.CryptoHelper;
import com.evbevik.utils.PRNGFixes;
import com.evbevik.xml.Element;
import com.evbevik.xmpp.OnBindListener;
import com.evbevik.xmpp.OnIqPacketReceived;
import com.evbevik.xmpp.OnMessageAcknowledged;
import com.evbevik.xmpp.OnStatusChanged;
import com.evbevik.xmpp.XmppConnection;
import com.evbevik.xmpp.jingle.OnJinglePacketReceived;
import com.evbevik.xmpp.stanzas.IqPacket;
import com.evbevik.xmpp.stanzas.MessagePacket;
import com.evbevik.xmpp.stanzas.PresencePacket;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;

public class XmppConnectionService extends Service {

	/**
	 * Broadcast action for presence updates. Receivers read EXTRA_LNUM and EXTRA_PRESENCE, plus
	 * EXTRA_LAST_ONLINE when the three-argument broadcastPresence sent it.
	 */
	public static final String ACTION_PRESENCE = "2";	
	public static final String EXTRA_LNUM = "lnum";
	public static final String EXTRA_PRESENCE = "presence";
	public static final String EXTRA_LAST_ONLINE = "last_online";
	/**
	 * Intent action of the alarm set by setPresenceTimer. onStartCommand matches it and reads
	 * EXTRA_LNUM back to decide whether to request presence again.
	 */
	public static final String PRESENCE_TIMER = "presence_timer";
	
	/**
	 * Sent by sendStatusBroadcast with no extras, so receivers must read Account.getStatus()
	 * themselves.
	 */
	public static final String ACTION_STATUS_CHANGED = "1";
	public static final String EXTRA_STATUS = "status";

	/**
	 * Request codes for PendingIntent.getBroadcast. A new ping alarm replaces the pending ping
	 * alarm, and a new presence alarm replaces the pending presence alarm, but the two never
	 * cancel each other.
	 */
	private static final int ALARM_PING = 1;
	private static final int ALARM_PRESENCE = 2;
	
	private static final String TAG = "XmppConnectionService";

	/**
	 * Static, so it belongs to the process rather than to one service instance.
	 */
	private static boolean stopPinging = false;
	
	private final IBinder mBinder = new XmppConnectionBinder();
	
	private Cache cache;
	private FileBackend fileBackend;
	private NotificationService mNotificationService;
	private CallAgent mCallAgent;
	private BackupService mBackupService;
	private RegistrationService mRegistrationService;
	private MediaService mMediaService;
	
	public PersistenceService persistenceService;
	public End2EndEncryptionService end2EndEncryptionService;

	/**
	 * These take the service in their constructors and are built during instance construction,
	 * before onCreate has set persistenceService and the other collaborators.
	 */
	private MessageParser mMessageParser = new MessageParser(this);
	private PresenceParser mPresenceParser = new PresenceParser(this);
	private IqParser mIqParser = new IqParser(this);

	private MessageGenerator mMessageGenerator = new MessageGenerator(this);
	private PresenceGenerator mPresenceGenerator = new PresenceGenerator(this);
	private IqGenerator mIqGenerator = new IqGenerator(this);
	
	private JingleParser mJingleParser = new JingleParser(this);
	
	/**
	 * Cleared when status becomes -1, so presences fetched before a disconnect are not reported as
	 * up to date afterwards.
	 */
	private PresenceList mPresenceList = new PresenceList();

	private XmppConnection mXmppConnection;

	private SecureRandom mRandom;
	private PowerManager pm;
	private PowerManager.WakeLock wakeLock;
	private MyTrustManager mMemorizingTrustManager;

	/**
	 * A single listener slot. While it is empty, checkListeners returns true and the status
	 * listener chooses sendInactive over sendActive.
	 */
	private OnAccountUpdate mOnAccountUpdate = null;

	/**
	 * Called by the connection on each status change, and directly by onStartCommand after it sets
	 * the status itself. It broadcasts, notifies the account listener, then branches on
	 * Account.getStatus().
	 */
	private OnStatusChanged statusListener = new OnStatusChanged() {

		@Override
		public void onStatusChanged() {		
			sendStatusBroadcast(Account.getStatus());
			final XmppConnection connection = mXmppConnection;
		
			if (mOnAccountUpdate!=null) {
				mOnAccountUpdate.onAccountUpdate();
			}
				
			// On status 1 the backlog is replayed: unsent messages, queued PacketToDeliver IQs,
			// pending subscriptions and avatars, then the push token, the call resend request and
			// the backup push. Finally the ping alarm is re-armed.
			if (Account.getStatus() == 1) {				
				sendUnsendMessages();
				sendUnsendPacketsToDeliver();
				subToUnsubscribedContacts();
				synchronizeAvatars();
				asyncMaybeSendFcmToken();
				mCallAgent.maybeSendResendRequest();
				mBackupService.maybePushAsync();
				if (connection != null && connection.getFeatures().csi()) {
					if (checkListeners()) {
						connection.sendInactive();
					} else {
						connection.sendActive();
					}
				}
				
				scheduleWakeUpCall(Config.PING_MAX_INTERVAL, ALARM_PING);
				
				
			} else if (Account.getStatus() != 11) {
				// Status -1 demotes in-flight messages to waiting and drops cached presence.
				// Unless option 1 is set, it also arms a retry alarm.
				if (Account.getStatus() == -1) {
					resetSendingToWaiting();
					mPresenceList.clear();
					if (!Account.isOptionSet(1)) {
						if (stopPinging) {
							scheduleWakeUpCall(30 * 60, ALARM_PING);
						} else {
							// nextInt(50) gives 0 to 49, so the delay is 10 to 59 seconds, and
							// scheduleWakeUpCall adds one more second. With stopPinging set, the
							// wait is 1800 seconds instead.
							int rand_timeout = mRandom.nextInt(50) + 10;
							scheduleWakeUpCall(rand_timeout, ALARM_PING);
						}
					}
				} else if (Account.getStatus() == 9) {
					// Status 9 reconnects at once with force true, so reconnectAccount skips its
					// own disconnect.
					reconnectAccount(true);
				} else if (Account.getStatus() != 0
						&& Account.getStatus() != 2) {
					// Statuses other than 0, 2 and 11 wait for the connection's own backoff. With
					// no connection nothing is scheduled here; onStartCommand's null-connection
					// branch covers that case on the next start.
					if (connection != null) {
						final int timeToReconnect = connection
								.getTimeToNextAttempt();
						scheduleWakeUpCall(timeToReconnect, ALARM_PING);
					}
				}
			}
		}
	};

	/**
	 * Sends the initial presence when the connection reports it is bound, using the connection
	 * passed in rather than mXmppConnection.
	 */
	private OnBindListener mOnBindListener = connection -> sendPresencePacket(connection,
			mPresenceGenerator.sendPresence());

	/**
	 * Moves a message to STATUS_SEND only from UNSEND or WAITING, so a late ack never lowers a
	 * later status. An unknown id yields null and is ignored.
	 */
	private OnMessageAcknowledged mOnMessageAcknowledgedListener =
			new OnMessageAcknowledged() {

				@Override
				public void onMessageAcknowledged(String msgId) {
					Integer status = persistenceService.getMessageStatus(msgId);
					if (status!=null) {
						if (status == Message.STATUS_UNSEND || status == Message.STATUS_WAITING) {
							persistenceService.setMessageStatus(msgId, Message.STATUS_SEND);
						}
					}
				}
			};
	
	private OnJinglePacketReceived jingleListener = packet -> mJingleParser.onJinglePacketReceived(packet);

	/**
	 * True when no OnAccountUpdate listener is registered. The status listener uses it to pick
	 * sendInactive.
	 */
	private boolean checkListeners() {
		return (mOnAccountUpdate == null);
	}

	public CallAgent getCallAgent() {
		return mCallAgent;
	}

	public BackupService getBackupService() {
		return mBackupService;
	}

	public RegistrationService getRegistrationService() {
		return mRegistrationService;
	}

	public MediaService getMediaService() {
		return mMediaService;
	}



	/**
	 * Connects the ping scheduler to the connection. A ping timeout sends a ping and returns true;
	 * a missing pong forces a reconnect without a prior disconnect.
	 */
	public PingScheduler.TimeoutInterface mPingTimeoutInterface = new PingScheduler.TimeoutInterface() {

		@Override
		public boolean onPingTimeout() {
			mXmppConnection.sendPing();
			return true;
		}

		@Override
		public void onPongTimeout() {
			reconnectAccount(true);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The order matters. PRNGFixes.apply runs before SecureRandom is created,
	 * End2EndEncryptionService receives the persistence service built just above it, and
	 * MediaService receives the fileBackend obtained before it.
	 */
	@Override
	public void onCreate() {
		Cache.reinit(getApplicationContext());
		Account.init(getApplicationContext());
		PRNGFixes.apply();
		this.mRandom = new SecureRandom();
		this.mMemorizingTrustManager = new MyTrustManager(getApplicationContext());
		installEvbevikCertificates(mMemorizingTrustManager);
		this.mNotificationService = new NotificationService(this);
		this.persistenceService = new PersistenceService(this);
		this.end2EndEncryptionService = new End2EndEncryptionService(this, persistenceService);
		this.fileBackend = FileBackend.Companion.getInstance(getApplicationContext());
		this.mCallAgent = new CallAgent(this);
		this.mBackupService = new BackupService(this);
		this.mRegistrationService = new RegistrationService(this);
		this.mMediaService = new MediaService(this, fileBackend);
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// This partial wake lock is held only while onStartCommand runs its connection checks.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"coconut:XmppConnectionService");
	}


	/**
	 * Each start first handles the intent action, then reconciles Account status with the network
	 * state and reconnects or pings as needed. It returns START_NOT_STICKY only for a shutdown and
	 * START_STICKY otherwise.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Any new start restores the short retry interval that onDestroy or onTaskRemoved may have
		// stretched.
		stopPinging = false;
		
		// A null intent, as Android passes on a sticky restart, skips both the action handling and
		// the foreground bounce.
		final String action = intent == null ? null : intent.getAction();
		boolean needsForegroundService =
				intent != null && intent.getBooleanExtra("needs_foreground_service", false);

		if (needsForegroundService) {
			bounceForcedForegroundService();
		}

		if (action != null) {
			switch (action) {
				case Intent.ACTION_SHUTDOWN:
					logoutAndSave();
					return START_NOT_STICKY;
				// A call push carries cto and cfrom as numeric strings plus a session id. Any
				// failure, such as a missing extra making Long.parseLong throw, drops the request
				// without notice.
				case "gcm-message":
					final String message = intent.getStringExtra("message");
					if ("call".equals(message)) {
						try {
							final String cto = intent.getStringExtra("cto");
							final String cfrom = intent.getStringExtra("cfrom");
							final String sessionId = intent.getStringExtra("session_id");
							final CallAgent.ResendRequest resendRequest = new CallAgent.ResendRequest(Long.parseLong(cto), Long.parseLong(cfrom), sessionId);
							mCallAgent.maybeSetResendRequest(resendRequest);
						} catch (Exception e) {
						}
					}
					break;
				// The sent flag is cleared first; otherwise maybeSendFcmToken would still see it
				// set and skip the new token.
				case "refresh_gcm_token":
					invalidateFcmToken();
					asyncMaybeSendFcmToken();
					break;
			}
		}
		
		wakeLock.acquire();

		// While account option 1 is set, nothing below runs, not even the account-update
		// notification.
		if (!Account.isOptionSet(1)) {
			// Without a network the status is forced to 2, and the listener is invoked directly so
			// the broadcast and account update follow the change.
			if (!hasInternetConnection()) {
				Account.setStatus(2);
				if (statusListener != null) {
					this.statusListener.onStatusChanged();
				}
			} else {
				// When a network returns, status 2 becomes -1. The listener then arms a random
				// retry alarm, and the -1 branch below reconnects at once.
				if (Account.getStatus() == 2) {
					Account.setStatus(-1);
					if (statusListener != null) {
						this.statusListener.onStatusChanged();
					}
				}
				// In status 1 the ping scheduler decides whether a ping is due: a short check for
				// UI starts, a forced ping after a network change, and a normal check otherwise.
				if (Account.getStatus() == 1) {
					if ("ui".equals(action)) {
						mXmppConnection.getPingScheduler().checkShort();
					} else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
						mXmppConnection.getPingScheduler().ping(true);
						// We think we are connected, but since we've changed the net, we must check
						// whether last known connection can still be used
					} else {
						mXmppConnection.getPingScheduler().check();
					}
					
					// The intent cannot be null here, because action came from it and matched
					// PRESENCE_TIMER. An lnum of -1 is the fallback that maybeSendPresenceGet
					// ignores.
					if (PRESENCE_TIMER.equals(action)) {
						long lnum = intent.getLongExtra(EXTRA_LNUM, -1);
						maybeSendPresenceGet(lnum);
					}
				} else if ((Account.getStatus() != -1)
						&& (mXmppConnection == null)) {
					reconnectAccount(true);
				} else if (Account.getStatus() == -1) {
					reconnectAccount(true);
				} else if (Account.getStatus() == 0) {
					// Converts elapsed milliseconds since the last connect into seconds. For
					// example, a connect 45 000 ms ago gives 45, which reconnects when
					// CONNECT_TIMEOUT is 45 or less; otherwise the connection's backoff decides.
					long diff = (SystemClock.elapsedRealtime() - mXmppConnection.getLastConnect()) / 1000;
					if (diff >= Config.CONNECT_TIMEOUT) {
						reconnectAccount(true);
					} else if (mXmppConnection.getTimeToNextAttempt() <= 0){
						reconnectAccount(true);
					}
				} else if (mXmppConnection.getTimeToNextAttempt() <= 0) {
					reconnectAccount(true);
				}

				// Keeps the service waking every 150 s while a network is present; when online the
				// ping scheduler has just set this alarm.
				if (Account.getStatus() != 1) scheduleWakeUpCall(Config.PING_MAX_INTERVAL, ALARM_PING);
			}

			// The account listener is notified once per start, whatever the network outcome.
			if (mOnAccountUpdate != null) {
				mOnAccountUpdate.onAccountUpdate();
			}
		}
		
		// isHeld guards the release, and a RuntimeException from release is swallowed so the start
		// still returns normally.
		if (wakeLock.isHeld()) {
			try {
				wakeLock.release();
			} catch (final RuntimeException ignored) {
			}
		}
		
		return START_STICKY;
	}
	
	/**
	 * Only the active network counts. One that exists but is not connected is reported as no
	 * connection.
	 */
	public boolean hasInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.isConnected());
	}
		
	/**
	 * TRIM_MEMORY_COMPLETE is the highest trim level, so the first test matches that level alone.
	 * Either matching level evicts FileBackend's entries.
	 */
	@Override
	public void onTrimMemory(int level) {
	    super.onTrimMemory(level);
	    if ((level >= TRIM_MEMORY_COMPLETE) || (level == TRIM_MEMORY_RUNNING_CRITICAL)) {
	        fileBackend.evictAll();
	    }
	}

	/**
	 * The offline presence is handed to the connection before logoutAndSave starts its disconnect
	 * thread. Notification state is saved last.
	 */
	@Override
	public void onDestroy() {
		
		// On API 26 and later, this makes the next status -1 schedule its retry 30 minutes out
		// instead of within a minute.
		stopPinging = Build.VERSION.SDK_INT >= 26;
		
		sendPresenceOffline();
		logoutAndSave();
		mNotificationService.saveState();

		super.onDestroy();
	}

	/**
	 * Unlike onDestroy, no offline presence is sent and notification state is not saved.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		stopPinging = Build.VERSION.SDK_INT >= 26;
		logoutAndSave();
	}
	
	/**
	 * Disconnects and drops the connection on a new thread that holds the service lock. The caller
	 * returns at once. The thread waits for any running reconnectAccount, sendIq or sendMessage,
	 * and a later reconnectAccount builds a fresh connection.
	 */
	private void logoutAndSave() {
		
		if (mXmppConnection!=null) {

			new Thread(() -> {
                synchronized (XmppConnectionService.this) {
                    // disconnect acts only in status 1 or -2; in other states the connection is
                    // simply released.
                    disconnect(false);
                    mXmppConnection = null;
                }
            }).start();
		}

	}
	
	public PowerManager getPowerManager() {
		return pm;
	}

	public SecureRandom getRNG() {
		return this.mRandom;
	}

	public MyTrustManager getMemorizingTrustManager() {
		return this.mMemorizingTrustManager;
	}
	
	/**
	 * Reuses the existing connection after interrupting it, or creates and stores a new one.
	 * Unless option 1 is set, it then runs the connection on a fresh thread and arms a
	 * CONNECT_TIMEOUT alarm, so onStartCommand can spot a connect that stalls.
	 */
	public void reconnectAccount(boolean force) {

		synchronized (this) {
			XmppConnection connection = mXmppConnection;
			if (connection == null) {
				connection = createConnection();
				mXmppConnection = connection;
			} else {
				connection.interrupt();
			}
			// With option 1 set, a new connection is still created and stored but never started.
			if (Account.isOptionSet(1)) {
				return;
			}

			// A false force disconnects the old session first, subject to disconnect's status 1 or
			// -2 check.
			if (!force) {
				disconnect(false);
			}
			Thread thread = new Thread(connection);

			// Called before start, so it cannot overlap the new thread's run.
			connection.prepareNewConnection();

			thread.start();
			scheduleWakeUpCall(Config.CONNECT_TIMEOUT, ALARM_PING);
		}
	}

	/**
	 * Demotes every unsent text message to STATUS_WAITING through markMessage.
	 */
	public void resetSendingToWaiting() {
		for (Message message : this.persistenceService.getUnsendTextMessages()) {
			markMessage(message, Message.STATUS_WAITING);
		}
	}

	/**
	 * numberId is ignored; the status is looked up and written by uuid alone.
	 */
	public void markMessage(String numberId, String uuid, int status) {
		markMessage(uuid, status);
	}

	/**
	 * Reads the stored status so shouldMarkMessage can compare. An unknown uuid yields null, and
	 * nothing is written.
	 */
	public void markMessage(String uuid, int status) {
		// existing status
		Integer existingStatus = persistenceService.getMessageStatus(uuid);
		if (shouldMarkMessage(existingStatus, status)) {
			persistenceService.setMessageStatus(uuid, status);
		}
	}

	/**
	 * Changes the in-memory status and persists the message only when shouldMarkMessage allows the
	 * transition.
	 */
	public void markMessage(Message msg, int status) {
		if (shouldMarkMessage(msg.getStatus(), status)) {
			msg.setStatus(status);
			persistenceService.updateMessage(msg);
		}
	}

	// a message in status 7 or 8 is never set back to status 3
	private boolean shouldMarkMessage(Integer existing, Integer status) {
		// A null on either side blocks the update. Any target other than STATUS_SEND_FAILED is
		// allowed, including moves back such as from received to waiting.
		if (existing == null || status == null) return false;
		return status != Message.STATUS_SEND_FAILED ||
				(existing != Message.STATUS_SEND_RECEIVED && existing != Message.STATUS_SEND_DISPLAYED);
	}

	/**
	 * Does nothing unless status is 1 or -2.
	 */
	public void disconnect(boolean force) {
		final XmppConnection connection = mXmppConnection;
		if (connection != null && (Account.getStatus() == 1 || Account.getStatus() == -2)) {
			connection.disconnect(force);
		}
	}
	
	/**
	 * Stores the resource preference in Account before building the connection, using the default
	 * "mobile" and lowercasing it with the default locale. It then attaches the parsers and every
	 * listener the service owns.
	 */
	public XmppConnection createConnection() {
		String resource = getPreferences().getString("resource", "mobile").toLowerCase(Locale.getDefault());
		Account.setResource(resource);
		final XmppConnection connection = new XmppConnection(this);
		connection.setOnMessagePacketReceivedListener(mMessageParser);
		connection.setOnStatusChangedListener(this.statusListener);
		connection.setOnPresencePacketReceivedListener(mPresenceParser);
		connection.setOnUnregisteredIqPacketReceivedListener(mIqParser);
		connection.setOnJinglePacketReceivedListener(jingleListener);
		connection.setOnBindListener(mOnBindListener);
		connection.setOnMessageAcknowledgeListener(mOnMessageAcknowledgedListener);
		return connection;
	}

	/**
	 * In status 1 the IQ is sent with its listener. Otherwise it gets a new id, 50 random bits in
	 * base 32 and so at most 10 characters, and is stored as a PacketToDeliver with status 5. The
	 * listener is not stored; replies to the replayed packet go to the listener chosen in
	 * resendPacketToDeliver.
	 */
	public synchronized void sendIq(IqPacket packet, OnIqPacketReceived listener) {
		boolean send = false;
		
		if (Account.getStatus() == 1) {
			send = true;
		} else {
			packet.setId(new BigInteger(50, mRandom).toString(32));
			PacketToDeliver packetToDeliver = new PacketToDeliver(packet);
			packetToDeliver.setStatus(5);
			persistenceService.insertPacketToDeliver(packetToDeliver);
		}
		if (send) {
			sendIqPacket(packet, listener);
		}
	}

	/**
	 * Case by case: status 1 with text saves and sends. Status 1 with an image sends without
	 * inserting, because attachImageToChat already inserted it. Any other status marks the message
	 * WAITING; an image is only updated, while text is inserted but no packet is built, so nothing
	 * is sent now.
	 */
	public synchronized void sendMessage(Message message) {

		int status = Account.getStatus();
		boolean saveInDb = false;
		boolean send = false;
		MessagePacket packet = null;

		if (status == 1) {
			saveInDb = message.getContentType() != Message.TYPE_IMAGE;
			send = true;
			packet = mMessageGenerator.generateChat(message);
		} else {
			message.setStatus(Message.STATUS_WAITING);
			if (message.getContentType() == Message.TYPE_IMAGE) {
				persistenceService.updateMessage(message);
				send = false;
			} else {
				send = true;
			}
			saveInDb = send;
		}

		// Headline chats are never written to the cache or the database, even when sent.
		if (saveInDb && message.getType() != Chat.TYPE_HEADLINE) {
			
			Cache.onMessageSend(message);
			persistenceService.updateNumberAndChat(message);
			persistenceService.insertMessage(message);
		}

		if (send && packet != null) {
			sendMessagePacket(packet);
		}
	}

	/**
	 * In status 1 the packet is regenerated with the retry flag and sent. Otherwise the packet id
	 * is passed where markMessage expects a message uuid, and that message is marked WAITING.
	 */
	public void resendStoredMessage(Message message) {
		MessagePacket packet = this.getMessageGenerator().generateChat(message, true);
		if (Account.getStatus() == 1) {
			sendMessagePacket(packet);
		} else {
			markMessage(packet.getId(), Message.STATUS_WAITING);
		}
	}

	/**
	 * Walks the lazy list of queued IQs. A row is deleted only when its matching reply arrives, so
	 * unanswered rows remain queued.
	 */
	private void sendUnsendPacketsToDeliver() {
		PersistenceService.LazyList<PacketToDeliver> packetsToDeliver = persistenceService.getUnsendPacketsToDeliver();
		while (packetsToDeliver.hasNext()) {
			PacketToDeliver packetToDeliver = packetsToDeliver.next();
			resendPacketToDeliver(packetToDeliver);
			
		}
	}

	/**
	 * The stored argument is the lnum as a decimal string. Deactivate, subscribe and unsubscribe
	 * need a result whose evbevik child echoes that lnum. The activation probe completes on any
	 * result with a status child, and a status other than active also deactivates the contact.
	 * Other types stay queued.
	 */
	private void resendPacketToDeliver(PacketToDeliver packetToDeliver) {
		switch (packetToDeliver.getType()) {
			case PacketToDeliver.TYPE_IQ_DEACTIVATE: {
				long lnum = Long.parseLong(packetToDeliver.getArg());
				sendIqPacket(CoconutStanzas.unregNumberIq(lnum), packet -> {
					if (packet.getType() == IqPacket.TYPE_RESULT &&
							packet.query().hasChild("evbevik") &&
							lnum == Long.parseLong(packet.query().findChild("evbevik").getContent())) {
						
						// Deactivation also posts the avatar deletion to the media side, without
						// publishing it, since pub is false.
						persistenceService.deactivateNumberOrContact(lnum);
						persistenceService.deletePacketToDeliver(packetToDeliver.getUuid());
						
						postAvatarDeleted(lnum, false);
					}
				});
				break;
			}
			case PacketToDeliver.TYPE_IQ_SUBSCRIBE: {
				long lnum = Long.parseLong(packetToDeliver.getArg());
				sendIqPacket(CoconutStanzas.subToNumber(lnum), packet -> {
					if (packet.getType() == IqPacket.TYPE_RESULT &&
							packet.query().hasChild("evbevik") &&
							lnum == Long.parseLong(packet.query().findChild("evbevik").getContent())) {
						persistenceService.deletePacketToDeliver(packetToDeliver.getUuid());
					}
				});
				break;
			}
			case PacketToDeliver.TYPE_IQ_UNSUBSCRIBE: {
				long lnum = Long.parseLong(packetToDeliver.getArg());
				sendIqPacket(CoconutStanzas.unsubToNumber(lnum), packet -> {
					if (packet.getType() == IqPacket.TYPE_RESULT &&
							packet.query().hasChild("evbevik") &&
							lnum == Long.parseLong(packet.query().findChild("evbevik").getContent())) {
						persistenceService.deletePacketToDeliver(packetToDeliver.getUuid());
					}
				});
				break;
			}
			case PacketToDeliver.TYPE_IQ_ACTIVATION_PROBE: {
				long lnum = Long.parseLong(packetToDeliver.getArg());
				sendIqPacket(CoconutStanzas.activationProbe(lnum), packet -> {
					if (packet.getType() == IqPacket.TYPE_RESULT && packet.query().hasChild("status")) {
						if (!packet.query().findChild("status").getContent().equals("active")) {
							persistenceService.deactivateContact(lnum);
						}
						persistenceService.deletePacketToDeliver(packetToDeliver.getUuid());
					}
				});
				break;
			}
		}
	}
	private void sendUnsendMessages() {
		for (final Message unsendMessage : persistenceService.getUnsendMessages()) {
			resendMessage(unsendMessage);
		}
	}

	/**
	 * When getFeatures().sm() is false and the chat is not a group chat, the message is marked
	 * sent at once. Otherwise it stays UNSEND until mOnMessageAcknowledgedListener promotes it.
	 */
	private void resendMessage(Message message) {
		MessagePacket packet = mMessageGenerator.generateChat(message, true);
		if (packet != null) {
			if (!mXmppConnection.getFeatures().sm() &&
					Cache.getChat(message.getChatId()).getType() != Chat.TYPE_GROUPCHAT) {
				markMessage(message, Message.STATUS_SEND);
			} else {
				markMessage(message, Message.STATUS_UNSEND);
			}
			sendMessagePacket(packet);
		}
	}
	/**
	 * For packets with a body, cto and cfrom, the body is encrypted in place for the active number
	 * and contact pair before sending. If parsing fails or either side is inactive, the packet
	 * goes out unchanged. If encryption throws, the packet is not sent.
	 */
	public void sendMessagePacket(MessagePacket packet) {
		Element body = null;
		CocoContact contact = null;
		Number number = null;
		try {
			body = packet.findChild("body");
			String cfrom = packet.getCFrom();
			String cto = packet.getCTo();
			if (body != null && cfrom != null && cto != null) {
				contact = Cache.getActiveContact(Long.parseLong(cto));
				number = Cache.getActiveNumber(Long.parseLong(cfrom));
			}
		} catch (Exception ignored) {
			
		}

		if (body != null && contact != null && number != null) {
			try {
				String sessionId = end2EndEncryptionService.sessionId(number, contact);
				end2EndEncryptionService.processOutgoing(body, sessionId);
			} catch (Exception e) {
				return;
			}
		}
		
		this.mXmppConnection.sendMessagePacket(packet);
	}

	public void sendPresencePacket(XmppConnection connection, PresencePacket packet) {
		connection.sendPresencePacket(packet);
	}

	/**
	 * Without a connection the packet is dropped and the callback is never called.
	 */
	public void sendIqPacket(final IqPacket packet, final OnIqPacketReceived callback) {
		final XmppConnection connection = mXmppConnection;
		if (connection != null) {
			connection.sendIqPacket(packet, callback);
		}
	}

	public interface OnAccountUpdate {
		void onAccountUpdate();
	}	

	/**
	 * A local binder: clients in the same process get the service object directly.
	 */
	public class XmppConnectionBinder extends Binder {
		public XmppConnectionService getService() {
			return XmppConnectionService.this;
		}
	}

	public MessageGenerator getMessageGenerator() {
		return this.mMessageGenerator;
	}

	public PresenceGenerator getPresenceGenerator() {
		return this.mPresenceGenerator;
	}

	public IqGenerator getIqGenerator() {
		return this.mIqGenerator;
	}

	public JingleParser getJingleParser() {
		return this.mJingleParser;
	}

	/**
	 * An error reply deactivates the lnum named in the reply's evbevik child, which need not equal
	 * lnum. A result marks the still-active contact as subscribed. Offline, the IQ is queued
	 * without this listener.
	 */
	public void subToNumber(long lnum) {

		sendIq(CoconutStanzas.subToNumber(lnum), packet -> {
			if (packet.getType() == IqPacket.TYPE_ERROR &&
					packet.query().hasChild("evbevik")) {
				long refusedLnum = Long.parseLong(packet.query().findChild("evbevik").getContent());
				persistenceService.deactivateContact(refusedLnum);
			} else if (packet.getType() == IqPacket.TYPE_RESULT) {
				CocoContact contact = Cache.getActiveContact(lnum);
				if (contact != null) {
					contact.setSubscribed(true);
					persistenceService.updateContact(contact);
				}
			}
		});
	}
	
	/**
	 * An active status reports success "normal". Any other status deactivates the contact and
	 * reports error "normal". Error replies and results without a status child report
	 * "unexpected". Offline, the probe is queued and callback is never called.
	 */
	public void sendActivationProbe(long lnum, Callback<String> callback) {

		sendIq(CoconutStanzas.activationProbe(lnum), packet -> {
			if (packet.getType() == IqPacket.TYPE_RESULT &&
					packet.query().hasChild("status")) {
				if (packet.query().findChild("status").getContent().equals("active")) {
					callback.success("normal");
				} else {
                    persistenceService.deactivateContact(lnum);
					callback.error("normal");
				}
			} else if (packet.getType() == IqPacket.TYPE_ERROR) {
				callback.error("unexpected");
			} else {
				callback.error("unexpected");
			}
		});
	}
	
	/**
	 * Adds one second to the delay. For example, 30 gives now plus 31 000 ms, and any negative
	 * value gives now plus 1 000 ms. The alarm broadcasts action ping to EventReceiver and
	 * replaces any earlier alarm with the same request code.
	 */
	protected void scheduleWakeUpCall(int seconds, int requestCode) {
		final long timeToWake = SystemClock.elapsedRealtime() + (seconds >= 0 ? (seconds + 1) : 1) * 1000;

        Context applicationContext = getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(applicationContext, EventReceiver.class);
		intent.setAction("ping");
		PendingIntent alarmIntent = PendingIntent.getBroadcast(applicationContext, requestCode, intent, 0);
		
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToWake, alarmIntent);
	}
	
	public NotificationService getNotificationService() {
		return mNotificationService;
	}	
	
	public FileBackend getFileBackend() {
		return fileBackend;
	}

	public Cache getCache() {
		return this.cache;
	}
	
	/**
	 * Each unsubscribed contact gets a subscribe IQ and an avatar download.
	 */
	private void subToUnsubscribedContacts() {
		for (CocoContact c : persistenceService.getUnsubscribedContacts()) {
			subToNumber(c.getLNum());
			downloadAvatar(c.getLNum());
		}
	}

	/**
	 * Own numbers push their avatar state: an upload when an avatar exists, otherwise a posted and
	 * published deletion. Contacts with unsynchronized avatars are downloaded.
	 */
	private void synchronizeAvatars() {
		PersistenceService.LazyList<Number> numbers = persistenceService.getUnsynchronizedAvatarNumbers();
		PersistenceService.LazyList<CocoContact> contacts = persistenceService.getUnsynchronizedAvatarContacts();
		while (numbers.hasNext()) {
			Number number = numbers.next();
			if (number.hasAvatar()) {
				uploadAvatar(number.getLNum());
			} else if (!(number.hasAvatar())) {
				postAvatarDeleted(number.getLNum(), true);
			}
		}
		while (contacts.hasNext()) {
			CocoContact contact = contacts.next();
			downloadAvatar(contact.getLNum());
		}
	}

	/**
	 * Both publish calls pass an empty first argument and ignore the reply.
	 */
	public void publishAvatarDeleted(long lnum) {
		sendIqPacket(mIqGenerator.publishAvatar("", lnum, "delete"), packet -> {
		});
	}

	public void publishAvatar(long lnum) {
		sendIqPacket(mIqGenerator.publishAvatar("", lnum, "update"), packet -> {
		});
	}

	/**
	 * Sets the contact's avatar state to true, false before downloading. A successful download
	 * then sets it to true, true.
	 */
	public void onAvatarThirdPublished(long lnum) {
		CocoContact contact = Cache.getActiveContact(lnum);
		if (contact != null) {
			persistenceService.updateAvatarState(contact, true, false);
			downloadAvatar(lnum);
		}
	}

	/**
	 * Returns at once for an inactive number. On the worker thread, success publishes the deletion
	 * only when pub is true and then updates the number's avatar state. Errors and exceptions
	 * leave the state unchanged.
	 */
	public void postAvatarDeleted(final long lnum, final boolean pub) {
        final Number number = Cache.getActiveNumber(lnum);
        if (number == null) return;
        new Thread(() -> {
            try {
                mMediaService.postAvatarDeleted(lnum, new Callback<Integer>() {
                    @Override
                    public void success(Integer result) {
                        if (pub) {
                            publishAvatarDeleted(lnum);
                        }
                        persistenceService.updateAvatarState(number, true);
                    }

                    @Override
                    public void error(Integer result) {

                    }
                });
            } catch (Exception ignored) {
            }
        }).start();
    }

	/**
	 * Captures the number's id before the thread starts. Success publishes an update and updates
	 * the avatar state; errors change nothing.
	 */
	public void uploadAvatar(final long lnum) {
		final Number number = Cache.getActiveNumber(lnum);
		if (number == null) return;
		final int id = number.getId();
        new Thread(() -> {
            mMediaService.uploadAvatar(id, lnum, new Callback<Integer>() {
                @Override
                public void success(Integer result) {
                    publishAvatar(lnum);
                    persistenceService.updateAvatarState(number, true);
                }

                @Override
                public void error(Integer result) {

                }
            });
        }).start();
	}
	/**
	 * Success calls updateAvatarState with true, true, and a 404 with false, true. Other errors,
	 * IOException and NullPointerException leave the state as it was.
	 */
	public void downloadAvatar(final long lnum) {
        final CocoContact contact = Cache.getActiveContact(lnum);
		if (contact == null) return;
		final int id = contact.getId();
		new Thread(() -> {
			try {
				mMediaService.downloadAvatar(id, lnum, new Callback<Integer>() {
					@Override
					public void success(Integer result) {
						persistenceService.updateAvatarState(contact, true, true);
					}

					@Override
					public void error(Integer result) {
						if (result == 404)
							persistenceService.updateAvatarState(contact, false, true);
					}
				});
			} catch (IOException | NullPointerException ignored) {
			}
		}).start();
	}

	/**
	 * Builds the image message synchronously and returns it while a worker thread copies, stores
	 * and uploads the image. A fresh 16-byte key and 16-byte iv are drawn per image, and their
	 * concatenation is appended to the body after the copy.
	 */
	public Message attachImageToChat(int chatId, Uri uri, int bubbleType, UiCallback<Message> callback) {
		Chat chat = Cache.getChat(chatId);
        final Message message = new Message(chat, "");
		message.setUuid();
		message.setStatus(Message.STATUS_UNSEND);
		message.setType(chat.getType());
		message.setContentType(Message.TYPE_IMAGE);
		message.setBubbleType(bubbleType);
		message.setIsOwnMessage(true);
		byte[] key = CryptoHelper.getBytes(16);
		byte[] iv = CryptoHelper.getBytes(16);
		String iv_key = CryptoHelper.concatenateBytes(key,iv);
		new Thread(() -> {
			try {
				fileBackend.copyImageToPrivateStorage(message, uri);
				message.setBody(message.getBody() + "," + iv_key);

				// The message is inserted here, before the upload; for images in status 1,
				// sendMessage therefore skips insertion.
				Cache.onMessageSend(message);
				persistenceService.updateNumberAndChat(message);
				persistenceService.insertMessage(message);

				try {
					// On success the Base64 form of the returned bytes is appended and the message
					// is sent. An upload error leaves it stored with STATUS_UNSEND.
					mMediaService.encryptAndSendImage(fileBackend.getFileUri(message), key, iv, new Callback<byte[]>() {
						@Override
						public void success(byte[] result) {

							String hash = android.util.Base64.encodeToString(result,
									android.util.Base64.DEFAULT);

							message.setBody(message.getBody() + "," + hash);
							persistenceService.updateMessage(message);
							sendMessage(message);
						}

						@Override
						public void error(byte[] result) {

						}
					});

					persistenceService.updateNumberAndChat(message);
					persistenceService.updateMessage(message);
				} catch (IOException e) {
				    persistenceService.updateNumberAndChat(message);
					persistenceService.updateMessage(message);
				}
			} catch (ImageCopyException e) {
				// Only a failed copy reaches the UI callback, with a resource id from the
				// exception. The message has not been stored at that point.
				if (callback != null)
					callback.error(e.getResId(), message);
			}
		}).start();

		return message;
	}

	/**
	 * Forwards success only. An error reported by MediaService never reaches callback, but an
	 * IOException thrown by the call itself does.
	 */
	public void downloadImage(Message message, Callback<Message> callback) {
		new Thread(() -> {
			try {
				mMediaService.downloadImage(message, new Callback<Message>() {
					@Override
					public void success(Message result) {
						callback.success(result);
					}

					@Override
					public void error(Message result) {

					}
				});
			} catch (IOException e) {
				callback.error(message);
			}
		}).start();
	}

	/**
	 * Runs under the service lock and only when the service is not already in the foreground. It
	 * enters the foreground with the service notification, dismisses the forced notification, then
	 * leaves the foreground and removes the notification.
	 */
	private void bounceForcedForegroundService() {
		synchronized (this) {
			if (!AppUtils.Companion.isServiceRunningInForeground(this, getClass())) {
				startForeground(NotificationService.FOREGROUND_NOTIFICATION_ID, mNotificationService.createForegroundNotification());
				mNotificationService.dismissForcedForegroundNotification();
				stopForeground(true);
			}
		}
	}

	/**
	 * Acts only in status 1 with a connection: announces online presence and, when
	 * getFeatures().csi() is true, sends active.
	 */
	public void switchToForeground() {
		if (Account.getStatus() == 1) {
			final XmppConnection connection = mXmppConnection;
			if (connection != null) {
				sendPresenceOnline();

				if (connection.getFeatures().csi()) {
					connection.sendActive();
				}
			}
		}
	}

	/**
	 * Mirrors switchToForeground, with offline presence and sendInactive.
	 */
	public void switchToBackground() {
		if ((Account.getStatus() == 1) && (mXmppConnection != null)){
			sendPresenceOffline();

			if (mXmppConnection.getFeatures().csi()) {
				mXmppConnection.sendInactive();
			}
		}
	}
	
	public SharedPreferences getPreferences() {
		return AppUtils.Companion.sharedPreferences((Context) this);
	}

	private void sendStatusBroadcast(int status) {
		sendBroadcast(new Intent(ACTION_STATUS_CHANGED));
	}

	/**
	 * Stores the presence and broadcasts it without a last-online time.
	 */
	public void setPresence(long lnum, int presence, boolean updatedServer) {
		mPresenceList.setPresence(lnum, presence, updatedServer);
		broadcastPresence(lnum, presence);
	}

	public void setPresence(long lnum, int presence, long lastOnline, boolean updatedServer) {
		mPresenceList.setPresence(lnum, presence, lastOnline, updatedServer);
		broadcastPresence(lnum, presence, lastOnline);
	}

	public void sendPresenceOnline() {
		this.sendIqPacket(CoconutStanzas.presenceOnline(), null);
	}

	public void sendPresenceOffline() {
		this.sendIqPacket(CoconutStanzas.presenceOffline(), null);
	}

    /**
     * Acts only in status 1. A cached presence that is still up to date is rebroadcast, with
     * last-online only when offline, and the timer is set for the time left. For example, fetched
     * 20 s ago with a 60 s subscription time gives a timer 40 s out. Otherwise a request is sent
     * and the full time is used.
     */
    public void getPresence(long lnum) {
        if (Account.getStatus() != 1) return;
		if (mPresenceList.isPresenceUptodate(lnum)) {
			long diff = mPresenceList.getLastFetched(lnum) + PresenceList.DEFAULT_SUBSCRIPTION_TIME - SystemClock.elapsedRealtime();
			setPresenceTimer(lnum, diff);
			int presence = mPresenceList.getPresence(lnum);
			if (presence == IqParser.PRESENCE_OFFLINE) {
				broadcastPresence(lnum, presence, mPresenceList.getLastOnline(lnum));
			} else {
				broadcastPresence(lnum, presence);
			}
		} else {
		    sendIqPacket(CoconutStanzas.presenceGet(lnum), null);
			setPresenceTimer(lnum, PresenceList.DEFAULT_SUBSCRIPTION_TIME);
		}
	}
	
	private void setPresenceTimer(long lnum, long time) {

		final long timeToWake = SystemClock.elapsedRealtime() + time;

        Context applicationContext = getApplicationContext();
		AlarmManager am = (AlarmManager) applicationContext.getSystemService(ALARM_SERVICE);
        Intent i = new Intent(applicationContext, EventReceiver.class);
		i.setAction(PRESENCE_TIMER);
		i.putExtra("lnum", lnum);
		// All presence timers share one request code and the lnum extra is not part of
		// PendingIntent matching, so only the newest lnum's timer survives; FLAG_UPDATE_CURRENT
		// puts its extras into the shared PendingIntent.
		PendingIntent pi = PendingIntent.getBroadcast(applicationContext, ALARM_PRESENCE, i, PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancelling first makes sure the new wake time is used rather than that of an earlier
		// timer.
		am.cancel(pi);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToWake, pi);
	}
	
	/**
	 * Refreshes only when the timer's lnum is the chat currently open. A null open chat stops the
	 * test first; otherwise the Long is unboxed, so the comparison is numeric.
	 */
	private void maybeSendPresenceGet(long lnum) {
		final Long open_lnum = getNotificationService().getOpenChatNumber();
		if (lnum != -1 &&
				open_lnum != null &&
				open_lnum == lnum) {
			sendIqPacket(CoconutStanzas.presenceGet(lnum), null);
			setPresenceTimer(lnum, PresenceList.DEFAULT_SUBSCRIPTION_TIME);
		}
	}
		
	private void broadcastPresence(long lnum, int presence) {
		final Intent i = new Intent(ACTION_PRESENCE);
		i.putExtra(EXTRA_LNUM, lnum);
		i.putExtra(EXTRA_PRESENCE, presence);
		sendBroadcast(i);
    }

    private void broadcastPresence(long lnum, int presence, long lastOnline) {
        final Intent i = new Intent(ACTION_PRESENCE);
        i.putExtra(EXTRA_LNUM, lnum);
        i.putExtra(EXTRA_PRESENCE, presence);
        i.putExtra(EXTRA_LAST_ONLINE, lastOnline);
        sendBroadcast(i);
    }

	/**
	 * Stores the bundled servercert.pem under the server alias only when none is stored. Failures
	 * are ignored, so the next onCreate tries again.
	 */
	private void installEvbevikCertificates(final MyTrustManager trustManager) {
		if (trustManager.getCertificate("evbevik.com") != null) return;
		try {
			trustManager.storeCert("evbevik.com", CryptoHelper.parseCertificateFromAssets(this, "servercert.pem"));
		} catch (final Exception ignored) {
		}
	}

	private boolean checkPlayServices() {
		final GoogleApiAvailabilityLight api = GoogleApiAvailabilityLight.getInstance();
		final int code = api.isGooglePlayServicesAvailable(this);
		final boolean success = code == ConnectionResult.SUCCESS;
		if (!success) {
			api.isUserResolvableError(code);
		}
		return success;
	}
	
	private void invalidateFcmToken() {
		getPreferences().edit().putBoolean("fcmTokenSend",false).commit();
	}
	
	private void asyncMaybeSendFcmToken() {
		
		new Thread(() -> maybeSendFcmToken()).start();
		
	}
	
	/**
	 * Sends the token only while fcmTokenSend is false. Token failures are ignored, and a later
	 * status 1 or refresh_gcm_token start tries again.
	 */
	private void maybeSendFcmToken() {

		FirebaseMessaging.getInstance().getToken()
				.addOnSuccessListener(token -> {
					final SharedPreferences prefs = getPreferences();
					if (!prefs.getBoolean("fcmTokenSend",false)) {
						sendFcmToken(token);
					}
				})
				.addOnFailureListener(e -> {});
	}
	
	/**
	 * The flag is set only on a result reply, so an error reply or a missing connection leaves it
	 * false.
	 */
	private void sendFcmToken(String fcmToken) {

		final SharedPreferences prefs = getPreferences();
		sendIqPacket(CoconutStanzas.sendFcmToken(fcmToken), packet -> {
			if (packet.getType() == IqPacket.TYPE_RESULT) {
				prefs.edit().putBoolean("fcmTokenSend",true).commit();
			}
		});
		
	}

	/**
	 * Ignores inactive contacts. For an active one, it deletes the file named by the contact's id
	 * and records updateAvatarState false, true.
	 */
	public void deleteAvatarThird(long lnum) {
		CocoContact contact = Cache.getActiveContact(lnum);
		if (contact == null) return;
		fileBackend.deleteAvatarthird(String.valueOf(contact.getId()));
		persistenceService.updateAvatarState(contact, false, true);
	}
}
