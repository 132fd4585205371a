/*
 * Runs one account's XMPP client stream on a worker thread and lets other threads send stanzas
 * over it. A caller first calls prepareNewConnection, which bumps the generation counter and
 * resets per-attempt state, then runs this object on a thread; run claims that generation, so a
 * second thread started for the same attempt returns at once. Each step that installs a socket,
 * reports a status or reads the next element checks that its generation is still current, so after
 * interrupt bumps it the old thread's events are dropped quietly. Writes from any thread go
 * through mWriteLock, which also guards the sent-stanza counter and the map of unacknowledged
 * messages.
 */
package com.evbevik.xmpp;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Xml;

import com.evbevik.Config;
import com.evbevik.entities.Account;
import com.evbevik.services.ConnectionJobService;
import com.evbevik.services.PingScheduler;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.trustmanager.MyTrustManager;
import com.evbevik.xml.Element;
import com.evbevik.xmpp.jingle.OnJinglePacketReceived;
import com.evbevik.xmpp.jingle.stanzas.JinglePacket;
import com.evbevik.xmpp.stanzas.IqPacket;
import com.evbevik.xmpp.stanzas.MessagePacket;
import com.evbevik.xmpp.stanzas.PresencePacket;

import org.xmlpull.v1.XmlPullParser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

/**
 * One account's XMPP stream: connect, STARTTLS, then either registration mode (status 11: the
 * register and sign-in IQs before any login) or SASL PLAIN, bind and stream management (status
 * 1), and the read loop that hands stanzas to the listeners. The same object is restarted for
 * every attempt; events of an attempt that was interrupted are ignored.
 */
public class XmppConnection implements Runnable {

    /**
     * Stream management namespace, used for the enable, r (ack request) and a (ack answer)
     * elements.
     */
    private static final String NS_SM = "urn:xmpp:sm:3";
    private static final String NS_CSI = "urn:xmpp:csi:0";

    private final XmppConnectionService mXmppConnectionService;
    private final PingScheduler mPingScheduler;
    /**
     * Keyed by IQ id. A Hashtable because senders add entries while the reading thread removes
     * them; an entry goes away on the first result or error with that id, so a callback runs at
     * most once.
     */
    private final Hashtable<String, OnIqPacketReceived> mIqCallbacks = new Hashtable<>();
    // stream management: number of each sent stanza that is a message with an id -> that id
    private final TreeMap<Integer, String> mUnackedMessages = new TreeMap<>();
    private final Object mWriteLock = new Object();

    private OnMessagePacketReceived mMessageListener;
    private OnStatusChanged mStatusListener;
    private OnPresencePacketReceived mPresenceListener;
    private OnIqPacketReceived mUnregisteredIqListener;
    private OnJinglePacketReceived mJingleListener;
    private OnBindListener mBindListener;
    private OnMessageAcknowledged mAcknowledgedListener;

    private Socket mSocket;
    private Writer mWriter;
    private XmlPullParser mParser;
    /**
     * Starts as an empty features element so sm() and csi() answer false before any stream is
     * ready; replaced only when an attempt finishes its setup.
     */
    private volatile Features mFeatures = new Features(new Element("stream:features"));
    /**
     * True from the end of a successful setup until interrupt or the end of run; sends are dropped
     * while false.
     */
    private volatile boolean mReady;
    private volatile boolean mSmEnabled;
    /**
     * Counts stanzas written while stream management is on, the first being 1; these numbers are
     * the keys of mUnackedMessages.
     */
    private int mStanzasSent;
    /**
     * Counts inbound message, presence and iq stanzas since the server's "enabled"; sent back as h
     * in each ack answer.
     */
    private int mStanzasReceived;
    /**
     * Volatile so the reading thread sees a bump made by interrupt without taking the lock.
     */
    private volatile int mGeneration;
    /**
     * Starts at -1 so the first run, for generation 0, can claim it.
     */
    private int mClaimedGeneration = -1;
    /**
     * Prepares since the last successful setup; drives the back-off in getTimeToNextAttempt.
     */
    private int mAttempt;
    private long mLastConnect;

    public XmppConnection(XmppConnectionService service) {
        this.mXmppConnectionService = service;
        this.mPingScheduler = new PingScheduler(service, Config.PING_MAX_INTERVAL, Config.PONG_TIMEOUT,
                service.mPingTimeoutInterface);
    }

    @Override
    public void run() {
        final int generation;
        synchronized (this) {
            // one thread per prepared attempt
            if (mClaimedGeneration == mGeneration) {
                return;
            }
            generation = mClaimedGeneration = mGeneration;
        }
        try {
            connect(generation);
        } catch (Exception e) {
            // An exception counts only if this attempt is still current: then status -1 and a
            // reconnection job; an interrupted attempt's exception is ignored.
            if (changeStatus(generation, -1)) {
                scheduleReconnectionJob();
            }
        } finally {
            synchronized (this) {
                // Closes mSocket only if no newer attempt has started, because by then interrupt
                // has already closed this attempt's socket and mSocket may belong to the next
                // attempt.
                if (generation == mGeneration) {
                    mReady = false;
                    close(mSocket);
                }
            }
        }
    }

    private void connect(int generation) throws Exception {
        final SharedPreferences prefs = mXmppConnectionService.getPreferences();
        Socket socket = new Socket();
        try {
            // Config values are multiplied by 1000 because Socket takes milliseconds.
            socket.connect(new InetSocketAddress(prefs.getString("xmpp_host", "evbevik.com"),
                    prefs.getInt("xmpp_port", 5222)), Config.CONNECT_TIMEOUT * 1000);
        } catch (IOException e) {
            // A failed TCP connect reports status 5 and returns normally, so unlike a later
            // exception it schedules no reconnection job.
            changeStatus(generation, 5);
            return;
        }
        // This read timeout bounds each blocking read during setup; it is lifted to 0 (no timeout)
        // once the stream is ready, and inactivity is then tracked through the ping scheduler's
        // received time.
        socket.setSoTimeout(Config.SOCKET_TIMEOUT * 1000);
        // Returns false, having closed the socket, if interrupt ran while the connect was
        // blocking.
        if (!setSocket(generation, socket)) {
            return;
        }
        Element features = openStream();
        if (features.hasChild("starttls")) {
            write("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
            // Any other reply ends the attempt with an exception, which gives status -1 and a
            // reconnection job.
            if (!"proceed".equals(readElement().getName())) {
                throw new IOException("STARTTLS refused");
            }
            final MyTrustManager trustManager = mXmppConnectionService.getMemorizingTrustManager();
            final SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new X509TrustManager[]{trustManager}, mXmppConnectionService.getRNG());
            // Wraps the connected socket with autoClose true, so closing the TLS socket also
            // closes the TCP socket under it.
            final SSLSocket sslSocket = (SSLSocket) sc.getSocketFactory().createSocket(socket,
                    Account.getServer(), socket.getPort(), true);
            sslSocket.startHandshake();
            // The handshake does not check the host name, so it is checked here against
            // Account.getServer() with the default HTTPS verifier wrapped by the trust manager.
            if (!trustManager.wrapHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                    .verify(Account.getServer(), sslSocket.getSession())) {
                throw new SSLPeerUnverifiedException(Account.getServer());
            }
            // Installing the TLS socket also replaces the writer; openStream then builds a fresh
            // parser on its input, because the stream restarts after TLS.
            if (!setSocket(generation, sslSocket)) {
                return;
            }
            features = openStream();
        }

        // Without credentials the stream stays unauthenticated for registration and sign-in.
        final boolean login = !Account.isOptionSet(2) && Account.hasEnabledAccount()
                && Account.getUsername() != null;
        if (login) {
            // The PLAIN message is an empty authorization id, username and password separated by
            // NUL characters, sent as Base64 without line breaks.
            final String auth = "\0" + Account.getUsername() + "\0" + Account.getPassword();
            write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "</auth>");
            // A refusal sets status 3 and returns normally, so no reconnection job is scheduled
            // and run's finally closes the socket.
            if (!"success".equals(readElement().getName())) {
                changeStatus(generation, 3);
                return;
            }
            // After SASL success the stream restarts, and these features replace the ones sent
            // before authentication.
            features = openStream();
            final IqPacket bind = new IqPacket(IqPacket.TYPE.SET);
            bind.setId(nextId());
            bind.addChild("bind", "urn:ietf:params:xml:ns:xmpp-bind").addChild("resource")
                    .setContent(Account.getResource());
            write(bind.toString());
            final Element reply = readElement();
            // The bind reply is read here, before the read loop starts, so the very next element
            // must be a result with the same id; anything else, such as a stanza the server pushes
            // first, fails the attempt.
            if (!bind.getId().equals(reply.getAttribute("id")) || !"result".equals(reply.getAttribute("type"))) {
                throw new IOException("bind failed");
            }
        }

        // Holding mWriteLock keeps senders out until both mReady and mSmEnabled are set, so the
        // sent-stanza count starts with the first stanza after enable. The lock order is
        // mWriteLock, then this.
        synchronized (mWriteLock) {
            synchronized (this) {
                if (generation != mGeneration) {
                    return;
                }
                mFeatures = new Features(features);
                mReady = true;
                // The back-off resets only after a fully successful setup.
                mAttempt = 0;
            }
            // Stream management is requested only on authenticated streams.
            if (login && mFeatures.sm()) {
                write("<enable xmlns='" + NS_SM + "'/>");
                mSmEnabled = true;
            }
        }
        mSocket.setSoTimeout(0);
        // Runs on this thread with mReady already true, so the listener can send before the status
        // turns online.
        if (login && mBindListener != null) {
            mBindListener.onBind(this);
        }
        // An unauthenticated stream reports status 11 instead of 1.
        changeStatus(generation, login ? 1 : 11);

        while (true) {
            final Element element = readElement();
            // A bumped generation means interrupt closed or replaced the stream, so the element is
            // dropped.
            if (generation != mGeneration) {
                return;
            }
            if ("stream:error".equals(element.getName())) {
                // A stream error ends the attempt through run's catch: status -1 and a
                // reconnection job.
                throw new IOException(element.toString());
            }
            // Every element, acks included, counts as proof that the server is alive.
            mPingScheduler.updateLastReceived();
            try {
                process(element);
            } catch (RuntimeException ignored) {
                // a listener's fault must not end the stream
            }
            // a listener may have started the next attempt, whose stream this one must not read
            if (generation != mGeneration) {
                return;
            }
        }
    }

    private void process(Element element) {
        // Only message, presence and iq count toward h; r, a and enabled do not, and other names
        // are ignored.
        switch (element.getName()) {
            case "message":
                countReceived();
                if (mMessageListener != null) {
                    mMessageListener.onMessagePacketReceived((MessagePacket) element);
                }
                break;
            case "presence":
                countReceived();
                if (mPresenceListener != null) {
                    mPresenceListener.onPresencePacketReceived((PresencePacket) element);
                }
                break;
            case "iq":
                countReceived();
                processIq((IqPacket) element);
                break;
            case "r":
                // Answers with the handled count, e.g. after 3 messages and 1 iq since enabled:
                // h='4'.
                writeQuietly("<a xmlns='" + NS_SM + "' h='" + mStanzasReceived + "'/>");
                break;
            case "a":
                // A missing or non-numeric h throws NumberFormatException, which the read loop
                // swallows.
                acknowledge(Integer.parseInt(element.getAttribute("h")));
                break;
            case "enabled":
                // inbound stanzas count from here
                mStanzasReceived = 0;
                break;
        }
    }

    private void processIq(IqPacket packet) {
        final int type = packet.getType();
        OnIqPacketReceived callback = null;
        // Only a result or error with an id can claim a callback; a get or set that reuses a
        // pending id does not consume it.
        if ((type == IqPacket.TYPE_RESULT || type == IqPacket.TYPE_ERROR) && packet.getId() != null) {
            callback = mIqCallbacks.remove(packet.getId());
        }
        if (callback != null) {
            callback.onIqPacketReceived(packet);
        } else if (type == IqPacket.TYPE_GET && packet.hasChild("ping", "urn:xmpp:ping")) {
            sendIqPacket(packet.generateRespone(IqPacket.TYPE_RESULT), null);
        } else if (packet.hasChild("jingle", "urn:xmpp:jingle:1")) {
            // Rebuilds the packet as a JinglePacket with the received attributes and the same
            // child objects, because readElement produced a plain IqPacket.
            final JinglePacket jingle = new JinglePacket();
            jingle.getAttributes().clear();
            jingle.getAttributes().putAll(packet.getAttributes());
            for (Element child : packet.getChildren()) {
                jingle.addChild(child);
            }
            if (mJingleListener != null) {
                mJingleListener.onJinglePacketReceived(jingle);
            }
        } else if (mUnregisteredIqListener != null) {
            mUnregisteredIqListener.onIqPacketReceived(packet);
        }
    }

    private void countReceived() {
        // Counting starts only when this attempt has enabled stream management.
        if (mSmEnabled) {
            mStanzasReceived++;
        }
    }

    private void acknowledge(int handled) {
        final List<String> ids;
        synchronized (mWriteLock) {
            // headMap(handled + 1) holds every key up to handled: with {3:m1, 5:m2, 7:m3} and h=5,
            // m1 and m2 are reported and removed, while m3 stays. Clearing the view removes them
            // from the map; listeners run after the lock is released.
            final SortedMap<Integer, String> acked = mUnackedMessages.headMap(handled + 1);
            ids = new ArrayList<>(acked.values());
            acked.clear();
        }
        for (String id : ids) {
            if (mAcknowledgedListener != null) {
                mAcknowledgedListener.onMessageAcknowledged(id);
            }
        }
    }

    /**
     * Synchronized like interrupt, so a socket is either installed before interrupt reads mSocket,
     * and closed there, or refused here.
     */
    private synchronized boolean setSocket(int generation, Socket socket) throws IOException {
        if (generation != mGeneration) {
            close(socket);
            return false;
        }
        mSocket = socket;
        mWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        return true;
    }

    /**
     * Opens the stream (again, after TLS or SASL) and returns the server's stream features.
     */
    private Element openStream() throws Exception {
        // A new parser each time, because after TLS or SASL the server starts a new XML document.
        // With namespace processing off, names keep prefixes and xmlns stays an ordinary
        // attribute, as Element expects.
        mParser = Xml.newPullParser();
        mParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        mParser.setInput(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
        write("<stream:stream to='" + Account.getServer()
                + "' version='1.0' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
        int event;
        // Skips to the server's stream:stream start tag, which is consumed here; readElement then
        // reads its first child.
        while ((event = mParser.next()) != XmlPullParser.START_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new EOFException();
            }
        }
        final Element features = readElement();
        if (!"stream:features".equals(features.getName())) {
            throw new IOException("no stream features");
        }
        return features;
    }

    /**
     * The next child of the stream; message, presence and iq come as their packet classes.
     */
    private Element readElement() throws Exception {
        while (true) {
            // Text between top-level elements is skipped; an end tag at this level closes the
            // server's stream.
            switch (mParser.next()) {
                case XmlPullParser.START_TAG:
                    switch (mParser.getName()) {
                        case "message":
                            // Top-level stanzas get their packet classes; nested elements are
                            // always plain Element.
                            return readTree(new MessagePacket());
                        case "presence":
                            return readTree(new PresencePacket());
                        case "iq":
                            return readTree(new IqPacket());
                        default:
                            return readTree(new Element(mParser.getName()));
                    }
                case XmlPullParser.END_TAG:
                case XmlPullParser.END_DOCUMENT:
                    throw new EOFException("stream closed");
            }
        }
    }

    private Element readTree(Element element) throws Exception {
        // Expects the parser on the element's start tag, whose attributes must be copied before it
        // moves on.
        for (int i = 0; i < mParser.getAttributeCount(); i++) {
            element.setAttribute(mParser.getAttributeName(i), mParser.getAttributeValue(i));
        }
        final StringBuilder text = new StringBuilder();
        while (true) {
            switch (mParser.next()) {
                case XmlPullParser.START_TAG:
                    element.addChild(readTree(new Element(mParser.getName())));
                    break;
                case XmlPullParser.TEXT:
                    text.append(mParser.getText());
                    break;
                case XmlPullParser.END_TAG:
                    // whitespace between child elements is no content
                    if (text.length() > 0 && (element.getChildren().isEmpty() || text.toString().trim().length() > 0)) {
                        element.setContent(text.toString());
                    }
                    return element;
                case XmlPullParser.END_DOCUMENT:
                    throw new EOFException("stream closed");
            }
        }
    }

    private void write(String data) throws IOException {
        // Blocks the caller until the data is flushed to the socket, and throws if the stream is
        // broken.
        synchronized (mWriteLock) {
            mWriter.write(data);
            mWriter.flush();
        }
    }

    private void writeQuietly(String data) {
        try {
            write(data);
        } catch (IOException ignored) {
            // a broken stream is noticed by the read loop
        }
    }

    private void sendPacket(Element packet, String messageId) {
        synchronized (mWriteLock) {
            // Stanzas sent while not ready are dropped, not queued.
            if (!mReady) {
                return;
            }
            writeQuietly(packet.toString());
            if (mSmEnabled) {
                // E.g. a message with id X as the second stanza after enable is stored as {2:X},
                // followed by an ack request.
                mStanzasSent++;
                if (messageId != null) {
                    mUnackedMessages.put(mStanzasSent, messageId);
                    // asked at once, so the message moves to "sent" when the server has it
                    writeQuietly("<r xmlns='" + NS_SM + "'/>");
                }
            }
        }
    }

    private String nextId() {
        // 50 random bits as a base-32 string, at most 10 characters.
        return new BigInteger(50, mXmppConnectionService.getRNG()).toString(32);
    }

    public void sendIqPacket(IqPacket packet, OnIqPacketReceived callback) {
        if (packet.getId() == null) {
            packet.setId(nextId());
        }
        // The callback is registered before the send, so a fast reply finds it; when not ready it
        // is not registered, since sendPacket drops the packet.
        if (callback != null && mReady) {
            mIqCallbacks.put(packet.getId(), callback);
        }
        sendPacket(packet, null);
    }

    public void sendMessagePacket(MessagePacket packet) {
        // A message with a null id is sent but not tracked for acknowledgement.
        sendPacket(packet, packet.getId());
    }

    public void sendPresencePacket(PresencePacket packet) {
        sendPacket(packet, null);
    }

    public void sendActive() {
        // Client state indication is sent only if the current stream's features offer it.
        if (mReady && mFeatures.csi()) {
            writeQuietly("<active xmlns='" + NS_CSI + "'/>");
        }
    }

    public void sendInactive() {
        if (mReady && mFeatures.csi()) {
            writeQuietly("<inactive xmlns='" + NS_CSI + "'/>");
        }
    }

    /**
     * An ack request with stream management, else an XEP-0199 ping; any data received counts as
     * the answer.
     */
    public void sendPing() {
        if (mSmEnabled) {
            if (mReady) {
                writeQuietly("<r xmlns='" + NS_SM + "'/>");
            }
        } else {
            final IqPacket ping = new IqPacket(IqPacket.TYPE.GET);
            ping.addChild("ping", "urn:xmpp:ping");
            // Goes through sendPacket, so it is dropped while not ready.
            sendIqPacket(ping, null);
        }
    }

    public PingScheduler getPingScheduler() {
        return mPingScheduler;
    }

    public Features getFeatures() {
        return mFeatures;
    }

    /**
     * Closes the current attempt's socket; whatever that attempt still reports is ignored.
     */
    public void interrupt() {
        final Socket socket;
        synchronized (this) {
            // The bump makes every generation check of the old attempt fail; closing the socket
            // outside the lock unblocks the old thread's read with an exception, which is then
            // ignored.
            mGeneration++;
            mReady = false;
            mSmEnabled = false;
            socket = mSocket;
            mSocket = null;
        }
        close(socket);
    }

    public void prepareNewConnection() {
        // Interrupts first, so the old thread stops before the counters and callbacks are reset.
        interrupt();
        synchronized (this) {
            mLastConnect = SystemClock.elapsedRealtime();
            mAttempt++;
            mFeatures = new Features(new Element("stream:features"));
            mIqCallbacks.clear();
        }
        synchronized (mWriteLock) {
            mStanzasSent = 0;
            mStanzasReceived = 0;
            mUnackedMessages.clear();
        }
        // Reports status 0 for the new generation; run has to be called after this to claim it.
        changeStatus(mGeneration, 0);
    }

    /**
     * Closes the stream, unless forced after the server had a moment to acknowledge what was
     * sent, and goes offline.
     */
    public void disconnect(boolean force) {
        // With stream management, asks for an ack and waits up to 20 × 100 ms = 2 s for the
        // reading thread to empty the unacknowledged map.
        if (!force && mSmEnabled && mReady) {
            writeQuietly("<r xmlns='" + NS_SM + "'/>");
            for (int i = 0; i < 20 && !mUnackedMessages.isEmpty(); i++) {
                SystemClock.sleep(100);
            }
        }
        if (mReady) {
            writeQuietly("</stream:stream>");
        }
        interrupt();
        // Sent after interrupt, so the status goes to the new generation and is reported.
        changeStatus(mGeneration, -1);
    }

    /**
     * Seconds until the next attempt is due (backing off from 20 s to 5 min over failed
     * attempts); never due while the stream serves a registration.
     */
    public int getTimeToNextAttempt() {
        // 10 × 2^min(attempt, 5): attempt 1 gives 20, attempt 2 gives 40, attempt 5 or more gives
        // 320, capped at 300. Outside registration, the seconds since the last prepare are
        // subtracted, e.g. attempt 3 after 30 s gives 80 - 30 = 50; the result is negative once
        // overdue.
        final int interval = 10 * (1 << Math.min(mAttempt, 5));
        if (Account.getStatus() == 11) {
            return Math.min(interval, 300);
        }
        return Math.min(interval, 300) - (int) ((SystemClock.elapsedRealtime() - mLastConnect) / 1000);
    }

    public long getLastConnect() {
        return mLastConnect;
    }

    private boolean changeStatus(int generation, int status) {
        synchronized (this) {
            // The check and the update share the lock, so a stale attempt cannot overwrite a newer
            // status; the listener is called after the lock is released.
            if (generation != mGeneration) {
                return false;
            }
            Account.setStatus(status);
        }
        if (mStatusListener != null) {
            mStatusListener.onStatusChanged();
        }
        return true;
    }

    /**
     * Asks for a start of the service once a network is there again.
     */
    private void scheduleReconnectionJob() {
        final JobScheduler scheduler = (JobScheduler) mXmppConnectionService.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Always uses the same job id, so a new request replaces a pending one.
        scheduler.schedule(new JobInfo.Builder(ConnectionJobService.RECONNECTION_JOB_ID,
                new ComponentName(mXmppConnectionService, ConnectionJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    /**
     * Accepts null and ignores close errors.
     */
    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Listeners run on the reading thread; a null listener just skips that kind of event.
     */
    public void setOnMessagePacketReceivedListener(OnMessagePacketReceived listener) {
        this.mMessageListener = listener;
    }

    public void setOnStatusChangedListener(OnStatusChanged listener) {
        this.mStatusListener = listener;
    }

    public void setOnPresencePacketReceivedListener(OnPresencePacketReceived listener) {
        this.mPresenceListener = listener;
    }

    public void setOnUnregisteredIqPacketReceivedListener(OnIqPacketReceived listener) {
        this.mUnregisteredIqListener = listener;
    }

    public void setOnJinglePacketReceivedListener(OnJinglePacketReceived listener) {
        this.mJingleListener = listener;
    }

    public void setOnBindListener(OnBindListener listener) {
        this.mBindListener = listener;
    }

    public void setOnMessageAcknowledgeListener(OnMessageAcknowledged listener) {
        this.mAcknowledgedListener = listener;
    }

    /**
     * What the server offers on the current stream.
     */
    public static class Features {
        private final Element streamFeatures;

        Features(Element streamFeatures) {
            this.streamFeatures = streamFeatures;
        }

        public boolean sm() {
            // Matches the feature element by exact namespace; an empty features element gives
            // false.
            return streamFeatures.hasChild("sm", NS_SM);
        }

        public boolean csi() {
            return streamFeatures.hasChild("csi", NS_CSI);
        }
    }
}
