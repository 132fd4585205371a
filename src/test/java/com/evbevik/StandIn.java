package com.evbevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evbevik.services.XmppConnectionService;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The stand-in server as a child JVM on loopback, the app's settings pointed at it, and the app's
 * service started and bindable under Robolectric.
 */
public final class StandIn implements AutoCloseable {
    public final int xmppPort;
    public final int httpsPort;
    private final Process process;
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    public StandIn(Context app) throws IOException {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                new File("target/test-classes").getAbsolutePath(), "com.evbevik.stubs.StubServer", "0", "0").start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String[] listening = out.readLine().split(" ");
        xmppPort = Integer.parseInt(listening[1]);
        httpsPort = Integer.parseInt(listening[2]);
        final Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    String[] words = line.split(" ");
                    if (words[0].equals("CODE")) codes.put(words[1], words[2]);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        app.getSharedPreferences(Common.APP_NAME, Context.MODE_PRIVATE).edit()
                .putString("xmpp_host", "127.0.0.1").putInt("xmpp_port", xmppPort)
                .putString("https_base", "https://127.0.0.1:" + httpsPort).commit();
    }

    /** The code the stand-in mailed to email. */
    public String code(String email) {
        await(() -> codes.containsKey(email));
        return codes.get(email);
    }

    /** Creates the app's service, makes bindService hand out its binder and starts it as the UI does. */
    public static XmppConnectionService startService(Application app) {
        Intent intent = new Intent(app, XmppConnectionService.class).setAction("ui");
        XmppConnectionService service = Robolectric.buildService(XmppConnectionService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, XmppConnectionService.class), service.onBind(intent));
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Runs the main looper until condition holds, for at most 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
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
        process.getOutputStream().close();
        process.waitFor();
    }

    /** Stops (or resumes) the stand-in's process, so that it takes connections but answers nothing. */
    public void pause(boolean paused) throws Exception {
        new ProcessBuilder("kill", paused ? "-STOP" : "-CONT", String.valueOf(process.pid())).start().waitFor();
    }
}
