/*
 * Starts the StubServer class in a child JVM, reads the two ports it prints, and points the app's
 * shared preferences at them. It then helps tests drive the app's XmppConnectionService under
 * Robolectric. A daemon thread keeps reading the child's standard output and records each "CODE
 * <email> <code>" line in codes; code(email) polls that map, and register uses it to finish the
 * app's registration. await is the common wait: it idles the main looper between checks, so work
 * the service posts there runs while a test waits. Client is a second account that performs
 * STARTTLS, in-band registration, SASL PLAIN and a number request on its own.
 */
package com.evbevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evbevik.entities.Account;
import com.evbevik.persistence.Cache;
import com.evbevik.services.RegistrationService.RegistrationResponse;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.ui.Callback;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The stand-in server as a child JVM on loopback, the app's settings pointed at it, and the app's
 * service started and bindable under Robolectric.
 */
public final class StandIn implements AutoCloseable {
    /**
     * Parsed from the second and third words of the child's first output line.
     */
    public final int xmppPort;
    public final int httpsPort;
    private final Process process;
    /**
     * Concurrent because the reader thread writes entries while the test thread polls them; a
     * later code for the same email overwrites the earlier one.
     */
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    public StandIn(Context app) throws IOException {
        // Uses the JVM running the tests, with target/test-classes as the classpath. The relative
        // path resolves against the working directory, so tests must run from the module root.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                new File("target/test-classes").getAbsolutePath(), "com.evbevik.stubs.StubServer", "0", "0").start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the child prints its first line, for example "X 5222 8443", which gives
        // xmppPort 5222 and httpsPort 8443. If the child exits first, readLine returns null and
        // split throws.
        String[] listening = out.readLine().split(" ");
        xmppPort = Integer.parseInt(listening[1]);
        httpsPort = Integer.parseInt(listening[2]);
        // Draining the output keeps the child from blocking once the pipe buffer fills; lines that
        // do not start with CODE are read and dropped.
        final Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    String[] words = line.split(" ");
                    if (words[0].equals("CODE")) codes.put(words[1], words[2]);
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so the reader never keeps the JVM alive; the loop ends when the child's output
        // closes.
        reader.setDaemon(true);
        reader.start();
        point(app);
        // commit writes synchronously, so the welcome-screen flag and the address are stored
        // before any activity or service reads them.
        app.getSharedPreferences(Common.APP_NAME, Context.MODE_PRIVATE).edit().putBoolean("showWelcomeScreen", false).commit();
    }

    /** Points the app's settings at this stand-in. */
    public void point(Context app) {
        app.getSharedPreferences(Common.APP_NAME, Context.MODE_PRIVATE).edit()
                .putString("xmpp_host", "127.0.0.1").putInt("xmpp_port", xmppPort)
                .putString("https_base", "https://127.0.0.1:" + httpsPort).commit();
    }

    /** A random number got from the server and stored as the app's own, as the palm tree's random choice does. */
    public static long newNumber(XmppConnectionService service) {
        // One-element array so the callback can write it; -1 means no answer yet.
        long[] own = {-1};
        service.sendIqPacket(CoconutStanzas.regRandomNumberIq(), packet -> {
            // Takes the number from the evbevik child of the reply's query and stores it as the
            // app's own, with 0 as the second argument.
            own[0] = Long.parseLong(packet.query().findChild("evbevik").getContent());
            service.persistenceService.maybeInsertNumber(own[0], 0);
        });
        // Waits for both the reply and the Cache entry, since the insert may be seen later than
        // the reply.
        await(() -> own[0] != -1 && Cache.getActiveNumber(own[0]) != null);
        return own[0];
    }

    /** The code the stand-in mailed to email. */
    public String code(String email) {
        // The reader thread fills codes once the server has mailed the code; await keeps the main
        // looper running meanwhile.
        await(() -> codes.containsKey(email));
        return codes.get(email);
    }

    /** Creates the app's service, makes bindService hand out its binder and starts it as the UI does. */
    public static XmppConnectionService startService(Application app) {
        // The same intent is used to create, bind and start, so the bindService registration below
        // answers bind requests made with an equal intent.
        Intent intent = new Intent(app, XmppConnectionService.class).setAction("ui");
        XmppConnectionService service = Robolectric.buildService(XmppConnectionService.class, intent).create().get();
        // Makes bindService hand out this very instance's binder instead of Robolectric providing
        // none.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, XmppConnectionService.class), service.onBind(intent));
        // Robolectric's create() does not start the service, so onStartCommand is called directly
        // with flags 0 and startId 1.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /**
     * Registers a new account through the app's RegistrationService, once service is connected for it,
     * with the code the stand-in mailed to email (none, as Skip does, when email is null), and waits until it is
     * online; returns the answers.
     */
    public List<RegistrationResponse> register(XmppConnectionService service, String email) {
        // Status 11 must be reached before any request is sent; status 1 is awaited after the
        // request.
        await(() -> Account.getStatus() == 11);
        // Copy-on-write list, because the callbacks can add answers while await reads the list
        // from the test thread.
        List<RegistrationResponse> responses = new CopyOnWriteArrayList<>();
        Callback<RegistrationResponse> callback = new Callback<RegistrationResponse>() {
            @Override
            public void success(RegistrationResponse response) {
                responses.add(response);
            }

            @Override
            public void error(RegistrationResponse response) {
                responses.add(response);
            }
        };
        // A null email skips the challenge and later sends a null code.
        if (email != null) {
            service.getRegistrationService().sendRegisterChallengeRequest(email, callback);
            await(() -> responses.contains(RegistrationResponse.DID_SEND_REGISTER_CHALLENGE));
        }
        // code(email) blocks here until the server has mailed the code for this email.
        service.getRegistrationService().sendRegisterRequest(email, email == null ? null : code(email), callback);
        try {
            await(() -> Account.getStatus() == 1);
        } catch (AssertionError e) {
            throw new AssertionError("status " + Account.getStatus() + " " + responses, e);
        }
        return responses;
    }

    /** Runs the main looper until condition holds, for at most 60 s. */
    public static void await(BooleanSupplier condition) {
        // Deadline of 60000 ms. The condition is checked first, so one that already holds returns
        // without idling the looper.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idle runs only tasks already queued on the main looper; background threads keep
            // working during the 20 ms sleep.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Closing the child's standard input is the only stop request sent; waitFor then blocks
        // until the child exits.
        process.getOutputStream().close();
        process.waitFor();
    }

    /** A second account on the stand-in with a number of its own, spoken to in raw XMPP. */
    public Client client() throws Exception {
        // Each call registers a fresh account on the server, with its own number.
        return new Client(xmppPort);
    }

    public static final class Client implements AutoCloseable {
        public final long number;
        /**
         * Text received but not yet consumed; each successful expect deletes everything up to the
         * end of its match.
         */
        private final StringBuilder seen = new StringBuilder();
        private Socket socket;
        private Reader in;
        private Writer out;

        Client(int port) throws Exception {
            // Plain TCP first; after <proceed the same socket is wrapped in TLS.
            use(new Socket("127.0.0.1", port));
            // Sends a stream header and reads through </stream:features>.
            open();
            send("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
            expect("<proceed");
            // An in-memory key store holding only the certificate from the app's assets, so the
            // TLS handshake trusts that certificate alone.
            KeyStore pinned = KeyStore.getInstance(KeyStore.getDefaultType());
            pinned.load(null, null);
            pinned.setCertificateEntry("evbevik.com", CertificateFactory.getInstance("X.509")
                    .generateCertificate(new FileInputStream("src/main/assets/servercert.pem")));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(pinned);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            // autoClose true lets closing the TLS socket also close the plain socket underneath.
            // use swaps the reader and writer, so every later byte goes through TLS.
            use(tls.getSocketFactory().createSocket(socket, "evbevik.com", port, true));
            // XMPP restarts the stream after TLS and again after SASL success, hence the repeated
            // open calls.
            open();
            // In-band registration that sends only a password; the server answers with the
            // username.
            send("<iq type='set' id='r'><query xmlns='jabber:iq:register'><password>pw</password></query></iq>");
            // SASL PLAIN payload: empty authorization id, NUL, username, NUL, password; for
            // example "\0u7\0pw".
            String auth = "\0" + expect("<username>([^<]+)</username>") + "\0pw";
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)) + "</auth>");
            expect("<success");
            open();
            // Bind, presence and the number request go out together and only the number reply is
            // awaited. Replies arriving after it stay in seen for later expects.
            send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq><presence/>"
                    + "<iq type='set' id='n'><query xmlns='coconut:iq:register_evbevik'><mode>random</mode></query></iq>");
            // Parsed as a long; a non-numeric reply would fail the regex, and expect would keep
            // reading until the read timeout.
            number = Long.parseLong(expect("<evbevik>(\\d+)</evbevik>"));
        }

        private void use(Socket socket) throws IOException {
            // A 20 s read timeout makes a stalled expect fail with an exception instead of
            // blocking forever.
            socket.setSoTimeout(20000);
            this.socket = socket;
            in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        private void open() throws IOException {
            send("<stream:stream to='evbevik.com' version='1.0' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams'>");
            expect("</stream:features>");
        }

        public void send(String xml) throws IOException {
            // Sent as given, without escaping; callers pass complete XML.
            out.write(xml);
            out.flush();
        }

        /** Reads until regex (dot matching all) matches what came since the last match; its first group, or the match. */
        public String expect(String regex) throws IOException {
            // DOTALL lets "." cross line breaks inside stanzas.
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
            char[] buffer = new char[4096];
            while (true) {
                Matcher m = pattern.matcher(seen);
                if (m.find()) {
                    // Returns group 1 when the regex has groups, otherwise the whole match;
                    // "<username>([^<]+)</username>" yields just the name.
                    String found = m.groupCount() > 0 ? m.group(1) : m.group();
                    // Unmatched text before the match is discarded too, so a later expect cannot
                    // match it again; text after the match is kept.
                    seen.delete(0, m.end());
                    return found;
                }
                // Blocks until data arrives or the timeout fires; the regex is then retried on the
                // whole buffer.
                int n = in.read(buffer);
                // End of stream with no match ends the wait with an exception.
                if (n < 0) throw new IOException("stream closed");
                seen.append(buffer, 0, n);
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** Stops (or resumes) the stand-in's process, so that it takes connections but answers nothing. */
    public void pause(boolean paused) throws Exception {
        // Runs the system kill command, so a Unix-like host is needed. SIGSTOP freezes the child
        // while its sockets stay open, and SIGCONT resumes it.
        new ProcessBuilder("kill", paused ? "-STOP" : "-CONT", String.valueOf(process.pid())).start().waitFor();
    }

    /** Drops the code last mailed to email, so that code(email) waits for the next one. */
    public void forget(String email) {
        // Only the local map changes; the server is not told.
        codes.remove(email);
    }
}
