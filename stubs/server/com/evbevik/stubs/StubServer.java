/*
 * Runs an XMPP server and an HTTPS file server on the loopback address for the app to talk to.
 * main loads the PKCS12 key into one SSLContext that both listeners share, starts the HTTPS
 * handler, and starts an acceptor that gives each XMPP connection its own Session thread; it then
 * blocks reading standard input. A Session goes through a fixed order: STARTTLS, then SASL PLAIN
 * or in-band register, then bind and initial presence. It reopens the XML reader and writer at
 * each stream restart. After TLS, every element other than auth is handled under the single LOCK,
 * which guards the static account, owner, subscriber, challenge and call maps. Messages and events
 * for an account with no available session are queued on that Account and sent when it next sends
 * initial presence, while uploaded files sit in a concurrent map outside the lock.
 */
package com.evbevik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Stands in for the product's own server, which can't be had here: its XMPP service for the domain
 * "evbevik.com" (STARTTLS, jabber:iq:register before login, SASL PLAIN, bind, stream management,
 * CSI, ping, the "coconut:" IQs, routing by cto/cfrom, offline storage) and its HTTPS file service
 * (backups, avatars, images). State is kept in memory; verification codes it would mail are
 * printed.
 *
 * Start (from the project root, after mvn test-compile):
 *   java -cp target/test-classes com.evbevik.stubs.StubServer [XMPP_PORT [HTTPS_PORT]]
 * Defaults 5222 and 8443, 0 = any free port. Listens on 127.0.0.1 only, prints
 * "LISTENING xmppPort httpsPort" when ready and "CODE email code" for each code it would mail,
 * "CODE activation code" for the one activation code on sale (a new one once it is redeemed),
 * and stops when its standard input closes. TLS for both uses stubs/server/server.p12 (password
 * "evbevik"), whose certificate is src/main/assets/servercert.pem.
 *
 * Forms agreed with the app where its code leaves them open:
 * - JIDs are username@evbevik.com/mobile; the domain is accepted whatever host the client reached.
 * - Avatar publish: iq set, pubsub/publish node="urn:xmpp:avatar:metadata", item
 *   xmlns="urn:xmpp:avatar" with lnum@val and action@val ("update"|"delete") -> result if the
 *   sender owns lnum, else error 403. Relayed to every account subscribed to lnum as
 *   message type="headline" cfrom=lnum, event(pubsub#event)/items(same node)/item(same), stored
 *   offline like any message.
 * - Calls: iq set cfrom cto with jingle xmlns="urn:xmpp:jingle:1" action sid initiator. The sender
 *   must own cfrom; the iq goes unchanged to the full JID owning cto (from = sender's full JID, a
 *   new id) and the sender gets a result; error cancel/item-not-found if nobody owns cto, error
 *   wait/recipient-unavailable if its owner is offline. A call (by sid) that ends without a
 *   session-accept (the caller's session-terminate, or a session-initiate to an offline callee)
 *   gives the callee a headline event, node "coconut:calls", item xmlns "coconut:calls-missed"
 *   (or "coconut:video-calls-missed" when the initiate's description media was "audio+video")
 *   with cto@val cfrom@val timestamp@val (ms). Results and errors from clients are dropped.
 * - Messages: routed by cto to the account owning it (from = sender's full JID, to = the
 *   recipient's full JID, all else kept), stored with delay stamp yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
 *   (UTC) while the recipient is offline, delivered after its next bind (on its initial presence);
 *   a message to a number nobody owns (or whose owner blocked the sender) bounces as type="error"
 *   with the same id.
 * - HTTPS (no auth): POST /backup/upload/password/TOKEN, GET /backup/download/password/TOKEN;
 *   POST /avatar/upload/LNUM (multipart, file field someFile), GET /avatar/download/LNUM,
 *   POST /avatar/delete/LNUM; POST /image/upload (multipart, someFile, filename kept),
 *   GET /image/download/FILENAME. Downloads answer 404 when nothing is stored.
 */
public class StubServer {

    static final String DOMAIN = "evbevik.com", CLIENT = "jabber:client",
            STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas", EVENT = "http://jabber.org/protocol/pubsub#event";
    /** Numbers are 3 letters and 6 digits: 26^3 * 10^6 of them. */
    static final long NUMBERS = 17_576_000_000L;
    static final long GREGORIAN_OFFSET_SECS = 62167219200L;
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    static final Object LOCK = new Object();
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<Long, Account> owners = new HashMap<>();
    static final Map<Long, Set<Account>> subscribers = new HashMap<>();
    static final Map<String, Challenge> challenges = new HashMap<>();
    static final Map<String, Call> calls = new HashMap<>();
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static final SecureRandom rng = new SecureRandom();
    static int nextId;
    /** The activation code the product's shop would sell next; redeeming it gives a random number. */
    static String activationCode;
    static SSLContext ssl;

    static class Account {
        final String username;
        String password, email, pushToken, backupKey;
        final Set<Long> numbers = new LinkedHashSet<>(), noBroadcast = new HashSet<>();
        final Map<String, Long> blocked = new LinkedHashMap<>();
        final List<El> offline = new ArrayList<>();
        Session session;
        boolean online;
        long lastOnline = System.currentTimeMillis();

        Account(String username, String password, String email) {
            this.username = username;
            this.password = password;
            this.email = email;
        }
    }

    static class Challenge {
        final String code = String.format("%06d", rng.nextInt(1_000_000));
        int wrong;
    }

    static class Call {
        final long caller, callee;
        final boolean video;
        boolean accepted;

        Call(long caller, long callee, boolean video) {
            this.caller = caller;
            this.callee = callee;
            this.video = video;
        }
    }

    public static void main(String[] args) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/server.p12")) {
            keyStore.load(in, "evbevik".toCharArray());
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "evbevik".toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, rng);

        final InetAddress loopback = InetAddress.getByName("127.0.0.1");
        final ServerSocket xmpp = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 5222, 50, loopback);
        final HttpsServer https = HttpsServer.create(
                new InetSocketAddress(loopback, args.length > 1 ? Integer.parseInt(args[1]) : 8443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StubServer::serveFile);
        https.start();
        final Thread acceptor = new Thread(() -> {
            try {
                while (true) new Thread(new Session(xmpp.accept())).start();
            } catch (IOException ignored) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("LISTENING " + xmpp.getLocalPort() + " " + https.getAddress().getPort());
        sellActivationCode();
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    // ---------------------------------------------------------------------------------------
    // XMPP: one thread per connection

    static class Session implements Runnable {
        Socket socket;
        Writer out;
        XMLStreamReader in;
        boolean tls, available, sm;
        Account account;
        String jid;
        int handled;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                open();
                El el;
                while ((el = next()) != null) {
                    if (!tls) {
                        if (!el.name.equals("starttls")) break;
                        send("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                        final SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(socket,
                                null, socket.getPort(), true);
                        s.setUseClientMode(false);
                        s.startHandshake();
                        socket = s;
                        tls = true;
                        open();
                    } else if (el.name.equals("auth")) {
                        authenticate(el);
                    } else {
                        if (sm && (el.name.equals("iq") || el.name.equals("message") || el.name.equals("presence")))
                            handled++;
                        synchronized (LOCK) {
                            handle(el);
                        }
                    }
                }
                send("</stream:stream>");
            } catch (Exception ignored) {
            } finally {
                close();
            }
        }

        /** A new stream (at the start, after STARTTLS and after SASL): a new reader and writer. */
        void open() throws IOException, XMLStreamException {
            final XMLInputFactory f = XMLInputFactory.newFactory();
            f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            in = f.createXMLStreamReader(socket.getInputStream(), "UTF-8");
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        /** The next stanza or nonza; answers stream headers on the way; null at the stream's end. */
        El next() throws XMLStreamException {
            while (in.hasNext()) {
                final int event = in.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    if (in.getLocalName().equals("stream")) {
                        send("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
                                + " xmlns:stream='http://etherx.jabber.org/streams' from='" + DOMAIN
                                + "' id='" + newId() + "' version='1.0'><stream:features>" + features()
                                + "</stream:features>");
                        continue;
                    }
                    return read();
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    return null;
                }
            }
            return null;
        }

        String features() {
            if (!tls)
                return "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'><required/></starttls>";
            if (account == null)
                return "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism>"
                        + "</mechanisms><register xmlns='http://jabber.org/features/iq-register'/>";
            return "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'>"
                    + "<optional/></session><sm xmlns='urn:xmpp:sm:3'/><csi xmlns='urn:xmpp:csi:0'/>";
        }

        El read() throws XMLStreamException {
            final El el = new El(in.getLocalName(), in.getNamespaceURI());
            for (int i = 0; i < in.getAttributeCount(); i++) {
                final String prefix = in.getAttributePrefix(i);
                el.attrs.put((prefix == null || prefix.isEmpty() ? "" : prefix + ":") + in.getAttributeLocalName(i),
                        in.getAttributeValue(i));
            }
            while (true) {
                final int event = in.next();
                if (event == XMLStreamConstants.START_ELEMENT) el.kids.add(read());
                else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)
                    el.text += in.getText();
                else if (event == XMLStreamConstants.END_ELEMENT) return el;
            }
        }

        /** SASL PLAIN: base64("authzid\0username\0password"). */
        void authenticate(El auth) throws IOException, XMLStreamException {
            final String[] parts = "PLAIN".equals(auth.attr("mechanism"))
                    ? new String(Base64.getDecoder().decode(auth.text.trim()), StandardCharsets.UTF_8).split("\0", -1)
                    : new String[0];
            synchronized (LOCK) {
                // The authzid in parts[0] is ignored, so any value logs in as the named account,
                // whereas SASL PLAIN has the server check that the user may act as that identity.
                final Account a = parts.length == 3 ? accounts.get(parts[1].toLowerCase()) : null;
                if (a != null && a.password != null && a.password.equals(parts[2])) account = a;
            }
            if (account == null) {
                send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                return;
            }
            send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            open();
        }

        void handle(El el) {
            switch (el.name) {
                case "iq":
                    iq(el);
                    break;
                case "message":
                    if (jid != null) route(el);
                    break;
                case "presence":
                    // The initial presence after bind makes the session available: stored stanzas go out.
                    if (jid != null && !available && el.attr("to") == null) {
                        available = true;
                        for (El m : account.offline) send(m.attr("to", jid));
                        account.offline.clear();
                    }
                    break;
                case "enable":
                    sm = true;
                    send(new El("enabled", el.ns));
                    break;
                case "r":
                    send(new El("a", el.ns).attr("h", handled));
                    break;
                default:
                    // "a" acknowledgements and CSI active/inactive need no answer.
                    break;
            }
        }

        void iq(El iq) {
            final String type = iq.attr("type");
            if (!"get".equals(type) && !"set".equals(type)) return;
            final El q = iq.kids.isEmpty() ? new El("none", "") : iq.kids.get(0);
            if (q.ns.equals("jabber:iq:register")) {
                register(iq, q);
            } else if (account == null) {
                send(error(iq, 401));
            } else if (q.name.equals("bind")) {
                if (account.session != null && account.session != this) account.session.close();
                account.session = this;
                final String resource = q.text("resource");
                jid = account.username + "@" + DOMAIN + "/" + (resource == null || resource.isEmpty() ? "mobile" : resource);
                final El reply = result(iq);
                reply.add("bind", q.ns).add("jid").set(jid);
                send(reply);
            } else if (q.name.equals("session") || q.name.equals("ping")) {
                send(result(iq));
            } else if (jid == null) {
                send(error(iq, 401));
            } else if (q.name.equals("jingle")) {
                jingle(iq, q);
            } else if (q.name.equals("pubsub")) {
                publishAvatar(iq, q);
            } else {
                coconut(iq, q);
            }
        }

        /** jabber:iq:register: codes, register and sign-in before login; email update and removal after. */
        void register(El iq, El q) {
            final El verification = q.child("verification-code");
            final El signIn = q.child("sign-in"), update = q.child("update"), remove = q.child("remove");
            if (jid == null && (update != null || remove != null
                    || verification != null && "update".equals(verification.attr("mode")))) {
                send(error(iq, 401));
            } else if (verification != null) {
                final String mode = verification.attr("mode"), email = verification.text("email");
                if (email == null) {
                    send(error(iq, 400));
                    return;
                }
                final Challenge c = new Challenge();
                challenges.put(mode + " " + email.toLowerCase(), c);
                if (!"sign-in".equals(mode) || byEmail(email) != null)
                    System.out.println("CODE " + email + " " + c.code);
                System.out.flush();
                send(result(iq));
            } else if (signIn != null) {
                final String email = signIn.text("email");
                final Account a = byEmail(email);
                final int failed = a == null ? 404 : check("sign-in", email, signIn.text("code"));
                if (failed != 0) {
                    send(error(iq, failed));
                    return;
                }
                a.password = q.text("password");
                final El reply = result(iq);
                final El query = reply.add("query", q.ns);
                query.add("username").set(a.username);
                query.add("password").set(a.password);
                final El numbers = query.add("numbers");
                for (long n : a.numbers) numbers.add("evbevik").set(String.valueOf(n));
                if (a.backupKey != null) query.add("backup-encryption-key").set(a.backupKey);
                send(reply);
            } else if (update != null) {
                final String email = update.text("email");
                final Account other = byEmail(email);
                final int failed = other != null && other != account ? 409 : check("update", email, update.text("code"));
                if (failed != 0) {
                    send(error(iq, failed));
                    return;
                }
                account.email = email;
                send(result(iq));
            } else if (remove != null) {
                for (long n : new ArrayList<>(account.numbers)) dropNumber(n);
                for (Map.Entry<Long, Set<Account>> e : subscribers.entrySet())
                    if (e.getValue().remove(account)) subscriberUpdate(e.getKey());
                accounts.remove(account.username);
                send(result(iq));
            } else if (jid == null) {
                final String email = q.text("email");
                final int failed = email == null ? 0 : byEmail(email) != null ? 409 : check("register", email, q.text("code"));
                if (failed != 0) {
                    send(error(iq, failed));
                    return;
                }
                final Account a = new Account("u" + new BigInteger(75, rng).toString(32), q.text("password"), email);
                accounts.put(a.username, a);
                final El reply = result(iq);
                final El query = reply.add("query", q.ns);
                query.add("username").set(a.username);
                query.add("password").set(a.password);
                send(reply);
            } else {
                send(error(iq, 400));
            }
        }

        /** The product's own IQs, told apart by their query namespace. */
        void coconut(El iq, El q) {
            final El reply = result(iq);
            final long n = parse(q.text("evbevik"));
            switch (q.ns) {
                case "coconut:iq:register_evbevik": {
                    final String mode = q.text("mode");
                    long number = -1;
                    if ("random".equals(mode)) {
                        do number = rng.nextLong(NUMBERS); while (owners.containsKey(number));
                    } else if ("custom".equals(mode)) {
                        if (n < 0 || n >= NUMBERS || owners.containsKey(n)) {
                            send(error(iq, 409));
                            return;
                        }
                        number = n;
                    } else if (activationCode.equals(q.text("activation-code"))) {
                        do number = rng.nextLong(NUMBERS); while (owners.containsKey(number));
                        sellActivationCode();
                    } else {
                        send(error(iq, 404));
                        return;
                    }
                    owners.put(number, account);
                    account.numbers.add(number);
                    reply.add("query", q.ns).add("evbevik").set(String.valueOf(number));
                    break;
                }
                case "coconut:iq:unregister_evbevik":
                    if (owners.containsKey(n) && owners.get(n) != account) {
                        send(error(iq, 403));
                        return;
                    }
                    dropNumber(n);
                    reply.add("query", q.ns).add("evbevik").set(String.valueOf(n));
                    break;
                case "coconut:iq:evbevik-available":
                    if (n < 0 || n >= NUMBERS || owners.containsKey(n)) {
                        send(error(iq, 409));
                        return;
                    }
                    reply.add("query", q.ns).add("evbevik").set(String.valueOf(n));
                    break;
                case "coconut:iq:cocoroster": {
                    final El query = reply.add("query", q.ns);
                    query.add("evbevik").set(String.valueOf(n));
                    if (!owners.containsKey(n)) {
                        final El error = error(iq, 404);
                        error.kids.add(0, query);
                        send(error);
                        return;
                    }
                    final Set<Account> subs = subscribers.computeIfAbsent(n, k -> new LinkedHashSet<>());
                    if ("subscribe".equals(q.text("type")) ? subs.add(account) : subs.remove(account))
                        subscriberUpdate(n);
                    break;
                }
                case "coconut:iq:activation-probe":
                    reply.add("query", q.ns).add("status").set(owners.containsKey(n) ? "active" : "inactive");
                    break;
                case "coconut:iq:privacy": {
                    final El query = reply.add("query", q.ns);
                    if (q.child("blocked") != null) {
                        final El list = query.add("blocked");
                        for (Map.Entry<String, Long> e : account.blocked.entrySet())
                            list.add("block").attr("hash", e.getKey()).attr("lnum", e.getValue());
                    } else if (q.child("block") != null) {
                        final long blocked = parse(q.text("block"));
                        final String hash = hash(account.username + "/" + blocked);
                        account.blocked.put(hash, blocked);
                        query.add("block").set(hash);
                    } else {
                        final String hash = q.text("unblock");
                        if (account.blocked.remove(hash) != null) query.add("unblock").set(hash);
                    }
                    break;
                }
                case "coconut:iq:presence:online":
                case "coconut:iq:presence:offline":
                    setOnline(account, q.ns.endsWith(":online"));
                    break;
                case "coconut:iq:presence": {
                    final Account owner = owners.get(n);
                    if (owner == null || owner.noBroadcast.contains(n)) {
                        send(error(iq, owner == null ? 404 : 403));
                        return;
                    }
                    reply.kids.add(presence(owner, n));
                    break;
                }
                case "coconut:iq:options": {
                    final El options = q.child("options");
                    final long number = options == null ? -1 : parse(options.attr("evbevik"));
                    final El mode = options == null ? null : options.child("broadcast_mode");
                    if (!account.numbers.contains(number) || mode == null) {
                        send(error(iq, 403));
                        return;
                    }
                    if ("nobroadcast".equals(mode.attr("val"))) account.noBroadcast.add(number);
                    else account.noBroadcast.remove(number);
                    break;
                }
                case "coconut:offline-push":
                    account.pushToken = q.text("token");
                    break;
                case "coconut:iq:encryption-keys": {
                    final El key = q.child("key");
                    if (key == null || key.attr("candidate") == null) {
                        send(error(iq, 400));
                        return;
                    }
                    if (account.backupKey == null) account.backupKey = key.attr("candidate");
                    reply.add("query", q.ns).add("key").set(account.backupKey);
                    break;
                }
                default:
                    send(error(iq, 501));
                    return;
            }
            send(reply);
        }

        /** Call signalling: relayed to the callee's session; unanswered calls become missed-call events. */
        void jingle(El iq, El jingle) {
            final long from = parse(iq.attr("cfrom")), to = parse(iq.attr("cto"));
            if (!account.numbers.contains(from)) {
                send(error(iq, 403));
                return;
            }
            final Account callee = ownerFor(to, from);
            if (callee == null) {
                send(error(iq, 0, "cancel", "item-not-found"));
                return;
            }
            final String action = jingle.attr("action"), sid = String.valueOf(jingle.attr("sid"));
            if ("session-initiate".equals(action)) {
                final El content = jingle.child("content");
                final El description = content == null ? null : content.child("description");
                calls.put(sid, new Call(from, to, description != null && "audio+video".equals(description.attr("media"))));
            } else if ("session-accept".equals(action) && calls.containsKey(sid)) {
                calls.get(sid).accepted = true;
            }
            final Call call = calls.get(sid);
            final boolean ends = "session-terminate".equals(action);
            if (callee.session == null || !callee.session.available) {
                send(error(iq, 0, "wait", "recipient-unavailable"));
                if (call != null && call.caller == from && !call.accepted
                        && (ends || "session-initiate".equals(action))) {
                    missedCall(calls.remove(sid));
                }
                return;
            }
            final El reply = result(iq);
            callee.session.send(iq.attr("id", newId()).attr("from", jid).attr("to", callee.session.jid));
            send(reply);
            if (ends && call != null) {
                calls.remove(sid);
                if (!call.accepted && call.caller == from) missedCall(call);
            }
        }

        void publishAvatar(El iq, El pubsub) {
            final El publish = pubsub.child("publish");
            final El item = publish == null ? null : publish.child("item");
            final El lnum = item == null ? null : item.child("lnum"), action = item == null ? null : item.child("action");
            final long n = lnum == null ? -1 : parse(lnum.attr("val"));
            if (!account.numbers.contains(n) || action == null) {
                send(error(iq, 403));
                return;
            }
            send(result(iq));
            for (Account sub : subscribers.getOrDefault(n, Set.of())) {
                final El m = new El("message", CLIENT).attr("type", "headline").attr("from", DOMAIN).attr("cfrom", n);
                final El it = m.add("event", EVENT).add("items").attr("node", publish.attr("node"))
                        .add("item", "urn:xmpp:avatar");
                it.add("lnum").attr("val", n);
                it.add("action").attr("val", action.attr("val"));
                deliver(sub, m);
            }
        }

        void route(El m) {
            if ("error".equals(m.attr("type"))) return;
            final long from = parse(m.attr("cfrom"));
            final Account dest = account.numbers.contains(from) ? ownerFor(parse(m.attr("cto")), from) : null;
            if (dest == null) {
                final El bounce = new El("message", CLIENT).attr("type", "error").attr("from", DOMAIN).attr("to", jid);
                if (m.attr("id") != null) bounce.attr("id", m.attr("id"));
                bounce.add("error").attr("type", "cancel").add("item-not-found", STANZAS);
                send(bounce);
                return;
            }
            deliver(dest, m.attr("from", jid));
        }

        El result(El iq) {
            final El reply = new El("iq", CLIENT).attr("type", "result").attr("from", DOMAIN);
            if (iq.attr("id") != null) reply.attr("id", iq.attr("id"));
            if (jid != null) reply.attr("to", jid);
            return reply;
        }

        /** An error reply with the legacy code the client parses and its matching condition. */
        El error(El iq, int code) {
            final String condition = code == 400 ? "bad-request" : code == 401 ? "not-authorized"
                    : code == 403 ? "forbidden" : code == 404 ? "item-not-found" : code == 405 ? "not-allowed"
                    : code == 409 ? "conflict" : "feature-not-implemented";
            return error(iq, code, code == 400 ? "modify" : code == 401 || code == 403 ? "auth" : "cancel", condition);
        }

        /** An error reply; code 0 leaves out the code attribute. */
        El error(El iq, int code, String type, String condition) {
            final El reply = result(iq).attr("type", "error");
            final El error = reply.add("error").attr("type", type);
            if (code != 0) error.attr("code", code);
            error.add(condition, STANZAS);
            return reply;
        }

        void send(El el) {
            send(el.xml(CLIENT));
        }

        synchronized void send(String s) {
            try {
                out.write(s);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (LOCK) {
                if (account != null && account.session == this) {
                    account.session = null;
                    setOnline(account, false);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Shared state (callers hold LOCK)

    static Account byEmail(String email) {
        for (Account a : accounts.values())
            if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    /** 0 when the code matches the last one mailed for this mode and address, else 405; 403 after three misses. */
    static int check(String mode, String email, String code) {
        final String key = mode + " " + String.valueOf(email).toLowerCase();
        final Challenge c = challenges.get(key);
        if (c == null) return 405;
        if (c.wrong >= 3) return 403;
        if (!c.code.equals(code)) {
            c.wrong++;
            return 405;
        }
        challenges.remove(key);
        return 0;
    }

    /** The account owning number to, unless it blocked from. */
    static Account ownerFor(long to, long from) {
        final Account a = owners.get(to);
        return a == null || a.blocked.containsValue(from) ? null : a;
    }

    /** Gives the number up; its subscribers learn that the contact is gone. */
    static void dropNumber(long n) {
        final Account owner = owners.remove(n);
        if (owner != null) owner.numbers.remove(n);
        for (Account sub : subscribers.getOrDefault(n, Set.of()))
            deliver(sub, coreEvent(n, "unregister", "mode", "forward"));
        subscribers.remove(n);
    }

    static void sellActivationCode() {
        activationCode = String.format("%010d", rng.nextLong(10_000_000_000L));
        System.out.println("CODE activation " + activationCode);
        System.out.flush();
    }

    static void subscriberUpdate(long n) {
        final Account owner = owners.get(n);
        if (owner != null)
            deliver(owner, coreEvent(n, "subscriber_update", "num_subscribers", subscribers.get(n).size()));
    }

    /** A coconut:core event message: action, lnum and one more child with its value. */
    static El coreEvent(long n, String action, String child, Object value) {
        final El m = new El("message", CLIENT).attr("type", "headline").attr("from", DOMAIN);
        final El item = m.add("event", EVENT).add("items").attr("node", "coconut:core").add("item", "coconut:core");
        item.add("action").attr("val", action);
        item.add("lnum").attr("val", n);
        item.add(child).attr("val", value);
        return m;
    }

    static void missedCall(Call call) {
        final Account callee = owners.get(call.callee);
        if (callee == null) return;
        final El m = new El("message", CLIENT).attr("type", "headline").attr("from", DOMAIN);
        final El item = m.add("event", EVENT).add("items").attr("node", "coconut:calls")
                .add("item", call.video ? "coconut:video-calls-missed" : "coconut:calls-missed");
        item.add("cto").attr("val", call.callee);
        item.add("cfrom").attr("val", call.caller);
        item.add("timestamp").attr("val", System.currentTimeMillis());
        deliver(callee, m);
    }

    static void setOnline(Account a, boolean online) {
        if (a.online == online) return;
        a.online = online;
        if (!online) a.lastOnline = System.currentTimeMillis();
        for (long n : a.numbers) {
            if (a.noBroadcast.contains(n)) continue;
            for (Account sub : subscribers.getOrDefault(n, Set.of())) {
                if (sub.session == null || !sub.session.available) continue;
                final El push = new El("iq", CLIENT).attr("type", "set").attr("id", newId()).attr("from", DOMAIN)
                        .attr("to", sub.session.jid);
                push.kids.add(presence(a, n));
                sub.session.send(push);
            }
        }
    }

    static El presence(Account a, long n) {
        final El query = new El("query", "coconut:iq:presence");
        query.add("evbevik").attr("val", n);
        query.add("presence").attr("val", a.online ? "online" : "offline");
        if (!a.online) query.add("last_online").attr("val", a.lastOnline / 1000 + GREGORIAN_OFFSET_SECS);
        return query;
    }

    /** Sends m to a's session, or keeps it with a delay stamp until a's next session. */
    static void deliver(Account a, El m) {
        if (a.session != null && a.session.available) {
            a.session.send(m.attr("to", a.session.jid));
        } else {
            if (m.child("delay") == null) m.add("delay", "urn:xmpp:delay").attr("stamp", STAMP.format(Instant.now()));
            a.offline.add(m);
        }
    }

    static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String newId() {
        synchronized (LOCK) {
            return "s" + (++nextId);
        }
    }

    static String hash(String s) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8)))).substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTPS: backups, avatars and images, kept by path

    static void serveFile(HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        final byte[] body = ex.getRequestBody().readAllBytes();
        byte[] answer = new byte[0];
        int status = 200;
        if (path.startsWith("/backup/upload/password/")) {
            files.put("backup/" + path.substring(24), body);
        } else if (path.startsWith("/avatar/upload/")) {
            final String[] part = filePart(ex, body);
            if (part == null) status = 400;
            else files.put("avatar/" + path.substring(15), part[1].getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.equals("/image/upload")) {
            final String[] part = filePart(ex, body);
            if (part == null || part[0] == null) status = 400;
            else files.put("image/" + part[0], part[1].getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.startsWith("/avatar/delete/")) {
            files.remove("avatar/" + path.substring(15));
        } else {
            final String key = path.startsWith("/backup/download/password/") ? "backup/" + path.substring(26)
                    : path.startsWith("/avatar/download/") ? "avatar/" + path.substring(17)
                    : path.startsWith("/image/download/") ? "image/" + path.substring(16) : null;
            answer = key == null ? null : files.get(key);
            if (answer == null) {
                answer = new byte[0];
                status = 404;
            }
        }
        ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer);
        }
    }

    /** The multipart/form-data field "someFile": its filename and bytes (as ISO-8859-1 text). */
    static String[] filePart(HttpExchange ex, byte[] body) {
        final String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        final int b = type.indexOf("boundary=");
        if (b < 0) return null;
        final String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
        final String all = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = all.indexOf(boundary); start >= 0; ) {
            final int next = all.indexOf("\r\n" + boundary, start + boundary.length());
            final int headersEnd = all.indexOf("\r\n\r\n", start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) return null;
            final String headers = all.substring(start, headersEnd);
            if (headers.contains("name=\"someFile\"")) {
                final int f = headers.indexOf("filename=\"");
                final String filename = f < 0 ? null : headers.substring(f + 10, headers.indexOf('"', f + 10));
                return new String[]{filename, all.substring(headersEnd + 4, next)};
            }
            start = next + 2;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------

    /** A parsed or built XML element; xml() writes xmlns only where it changes. */
    static class El {
        final String name, ns;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<El> kids = new ArrayList<>();
        String text = "";

        El(String name, String ns) {
            this.name = name;
            this.ns = ns == null ? "" : ns;
        }

        String attr(String key) {
            return attrs.get(key);
        }

        El attr(String key, Object value) {
            attrs.put(key, String.valueOf(value));
            return this;
        }

        El set(String text) {
            this.text = text == null ? "" : text;
            return this;
        }

        El add(String name) {
            return add(name, ns);
        }

        El add(String name, String ns) {
            final El el = new El(name, ns);
            kids.add(el);
            return el;
        }

        El child(String name) {
            for (El el : kids) if (el.name.equals(name)) return el;
            return null;
        }

        /** The text of the first child so named, or null. */
        String text(String child) {
            final El el = child(child);
            return el == null ? null : el.text.trim();
        }

        String xml(String parentNs) {
            final StringBuilder b = new StringBuilder("<").append(name);
            if (!ns.equals(parentNs)) b.append(" xmlns=\"").append(escape(ns)).append('"');
            for (Map.Entry<String, String> e : attrs.entrySet())
                b.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
            if (kids.isEmpty() && text.isEmpty()) return b.append("/>").toString();
            b.append('>').append(escape(text));
            for (El el : kids) b.append(el.xml(ns));
            return b.append("</").append(name).append('>').toString();
        }

        static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
