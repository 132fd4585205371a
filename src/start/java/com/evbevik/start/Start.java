/*
 * Runs the app under Robolectric as an interactive session. run() stores the server settings,
 * locks the keyguard, registers the service's binder and launches the launcher activity, then
 * reads commands until end of input or "quit". Each command goes through command() between two
 * calls to settle(). settle() advances the main looper to real time and turns started activities,
 * services and full-screen notifications into changes on stack, the activity back stack kept by
 * hand. print() then writes the top activity's fragments, views and menu, the showing dialogs, and
 * any toasts and notifications not yet printed, ending with "--". It also refills unnamed, so a
 * "#N" name in view() refers to the last screen printed.
 */
package com.evbevik.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.KeyguardManager;
import android.app.QueuedWork;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.evbevik.Common;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The app's start on this host: runs the launcher activity under Robolectric and reads one command a
 * line from standard input, printing the screen after each (see the README). Settings: system
 * properties start.profile (the folder that holds the app's data), start.xmppPort, start.httpsPort. A view
 * without an id is named #N in the last screen printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The app's own application, with its data folder moved to the profile so it outlives a run. */
    public static class App extends Common {
        /**
         * Once the base context is attached, the app's data directory is deleted and replaced by a
         * symbolic link to the profile folder, so preferences and files written under dataDir land
         * in the profile and are there on the next run.
         */
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            try {
                Path data = Paths.get(base.getApplicationInfo().dataDir);
                // Without start.profile the folder is target/profiles/default, taken relative to
                // the working directory and made absolute before the link is made.
                Path profile = Paths.get(System.getProperty("start.profile", "target/profiles/default")).toAbsolutePath();
                Files.createDirectories(profile);
                try (Stream<Path> s = Files.walk(data)) {
                    // Sorting the walk in reverse puts every child before its parent, so each
                    // directory is already empty when it is deleted; a failed delete returns false
                    // and is not reported here.
                    s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
                // The link can only be created once nothing is left at the data path; any IO
                // failure in this block is rethrown unchecked and stops the application from
                // starting.
                Files.createSymbolicLink(data, profile);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void main(String[] args) {
        // Only the run test is executed, so Robolectric builds its sandbox and application before
        // the session begins.
        Result r = new JUnitCore().run(Request.method(Start.class, "run"));
        r.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        // The exit status is 0 when run finished without a failure and 1 otherwise, after each
        // failure's trace has been printed.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * Controllers of the started activities, with the top activity at the head: push, peek and pop
     * all work on the front.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Toasts and Notification objects already printed; a notification that is posted again as a
     * new Notification object is printed again.
     */
    private final Set<Object> seen = new HashSet<>();
    /**
     * Views printed without a resource name; index N is the view called "#N". The list is cleared
     * and refilled by each print.
     */
    private final List<View> unnamed = new ArrayList<>();
    private ServiceController<XmppConnectionService> service;
    private Context app;
    /**
     * The System.nanoTime value up to which the main looper's clock has been advanced by settle.
     */
    private long synced = System.nanoTime();
    /**
     * The last intent that resolved to no activity of this app; the pick command answers it.
     */
    private Intent outside;
    /**
     * Notifications whose full-screen intent has already been sent, so each one is sent only once.
     */
    private final Set<Notification> fullScreen = new HashSet<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Common.APP_NAME, Context.MODE_PRIVATE).edit()
                .putString("xmpp_host", "127.0.0.1")
                .putInt("xmpp_port", Integer.getInteger("start.xmppPort", 5222))
                .putString("https_base", "https://127.0.0.1:" + Integer.getInteger("start.httpsPort", 8443))
                .commit();
        // the phone stands locked, so the system opens a notification's full-screen intent (a ringing call)
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // bindService under Robolectric hands over the binder registered here
        service = Robolectric.buildService(XmppConnectionService.class).create();
        // The binder comes from the service built just above, so bindService from the app reaches
        // that same service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, XmppConnectionService.class), service.get().onBind(null));
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
        // The launch is settled and printed before any input is read, so the first screen shows
        // without a command.
        settle();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop ends at end of input or at a line that reads "quit" once trimmed.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // A blank line is skipped with no settle and no print.
            if (line.isBlank()) continue;
            // Settling first runs the work that came due while input was awaited, so the command
            // sees the current screen.
            settle();
            try {
                // At most three parts are made, so the last keeps its spaces: "type input hello
                // there" yields the view "input" and the text "hello there".
                command(line.trim().split("\\s+", 3));
                settle();
            } catch (Throwable e) {
                System.out.println("error: " + e);
                for (Throwable c = e.getCause(); c != null; c = c.getCause()) System.out.println("  cause: " + c);
            }
            print();
        }
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        service.destroy();
        // This waits for queued background work, such as SharedPreferences apply writes, to finish
        // before run returns.
        QueuedWork.waitToFinish();
    }

    private void command(String[] a) throws Exception {
        switch (a[0]) {
            // Does nothing itself; run prints the screen after every command.
            case "show": break;
            case "tap": case "long": {
                // a touch goes to the innermost clickable view under it
                boolean tap = a[0].equals("tap");
                Predicate<View> takes = tap ? View::isClickable : View::isLongClickable;
                View v = view(a[1]);
                while (!takes.test(v) && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
                // The view itself is used when it takes the gesture or is not a row, even at the
                // root where nothing took it; a row is instead reported to its list with its
                // adapter position and item id.
                if (takes.test(v) || !(v.getParent() instanceof AdapterView)) {
                    if (tap) v.performClick(); else v.performLongClick();
                } else { // a row of a list
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int n = list.getPositionForView(v);
                    if (tap) list.performItemClick(v, n, list.getItemIdAtPosition(n));
                    else list.getOnItemLongClickListener().onItemLongClick(list, v, n, list.getItemIdAtPosition(n));
                }
                break;
            }
            case "swipe": {
                // a swipe to the left shows the pager's next page
                ViewPager pager = (ViewPager) view(a[1]);
                // Only the current item changes here; the page scroll it starts is advanced by
                // settle's scroll pass.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;
            }
            // The text replaces what the field held; with no text given the field is cleared.
            case "type": ((EditText) view(a[1])).setText(a.length > 2 ? a[2] : ""); break;
            case "item": case "longitem": {
                AdapterView<?> list = (AdapterView<?>) view(a[1]);
                // N is an adapter position; the row view is at N minus the first visible position,
                // e.g. N=12 with first visible 10 gives child 2, and a row not laid out gives
                // null.
                int n = Integer.parseInt(a[2]);
                View child = list.getChildAt(n - list.getFirstVisiblePosition());
                // A spinner takes a selection; other lists get an item click or long press, a long
                // press falling back to the row view when no listener is set.
                if (list instanceof Spinner) list.setSelection(n);
                else if (a[0].equals("item")) list.performItemClick(child, n, list.getItemIdAtPosition(n));
                else if (list.getOnItemLongClickListener() != null)
                    list.getOnItemLongClickListener().onItemLongClick(list, child, n, list.getItemIdAtPosition(n));
                else child.performLongClick();
                break;
            }
            case "menu":
                // The shown Toolbar with id action_bar is tried first; if there is none, or it
                // does not handle the item, the top activity's shadow clicks the menu item.
                if (menu() == null || !menu().performIdentifierAction(id(a[1]), 0)) shadowOf(top()).clickMenuItem(id(a[1]));
                break;
            case "dialog": dialog(a[1]); break;
            // "notification 3" sends the content intent of id 3, "notification 3 1" sends its
            // action at index 1; every active notification with that id is sent.
            case "notification": // a tap on the notification, or on its action N
                for (StatusBarNotification n : notifications().getActiveNotifications()) {
                    if (n.getId() != Integer.parseInt(a[1])) continue;
                    (a.length > 2 ? n.getNotification().actions[Integer.parseInt(a[2])].actionIntent : n.getNotification().contentIntent).send();
                }
                break;
            // "allow CAMERA" grants android.permission.CAMERA to the application.
            case "allow": shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + a[1]); break;
            case "pick": // answers the last outside picker with a file, as a gallery app would
                // The result goes to the top activity as the answer to the recorded outside
                // intent, carrying a file URI made absolute from the path given.
                shadowOf(top()).receiveResult(outside, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(a[1]).getAbsoluteFile())));
                break;
            case "back":
                // Back goes to the top dialog when one is showing, else to the top activity.
                if (dialog() != null) dialog().onBackPressed(); else top().onBackPressed();
                break;
            case "wait":
                // Seconds may be fractional: "wait 1.5" runs for 1.5e9 nanoseconds, settling every
                // 100 ms so timers fire close to their real time.
                long end = System.nanoTime() + (long) (Double.parseDouble(a[1]) * 1e9);
                while (System.nanoTime() < end) {
                    Thread.sleep(100);
                    settle();
                }
                break;
            case "shot": {
                View v = top().getWindow().getDecorView();
                // Each side is at least 1 pixel, since a bitmap cannot be created with a zero
                // width or height.
                Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                v.draw(canvas);
                Dialog d = dialog();
                // A showing dialog is drawn centred over the activity after a translucent black
                // wash, as the screen would show it.
                if (d != null) {
                    View w = d.getWindow().getDecorView();
                    // 0x99000000 in ARGB is black with alpha 0x99.
                    canvas.drawColor(0x99000000);
                    canvas.translate((v.getWidth() - w.getWidth()) / 2f, (v.getHeight() - w.getHeight()) / 2f);
                    w.draw(canvas);
                }
                try (OutputStream out = new FileOutputStream(a[1])) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                // The path printed is absolute, while the file was written at the path as given,
                // relative to the working directory.
                System.out.println("saved " + new File(a[1]).getAbsolutePath());
                break;
            }
            // a link or a share from another app, resolved through the manifest's filters as the system does
            case "intent": start(new Intent("android.intent.action." + a[1], Uri.parse(a[2]))); break;
            case "share": {
                // An image type sends the file as EXTRA_STREAM; any other type sends the third
                // word as EXTRA_TEXT.
                Intent i = new Intent(Intent.ACTION_SEND).setType(a[1]);
                if (a[1].startsWith("image/")) i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(a[2])));
                else i.putExtra(Intent.EXTRA_TEXT, a[2]);
                // Through start, a share that no activity of this app accepts is only printed and
                // recorded as outside.
                start(i);
                break;
            }
            default: System.out.println("unknown command: " + a[0]);
        }
    }

    private void dialog(String which) {
        Dialog d = dialog();
        if (d == null) throw new IllegalStateException("no dialog");
        // The button constants are all non-zero, so 0 marks a word that is not a button name,
        // which is then read as a list position.
        int button = which.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                : which.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
                : which.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : 0;
        if (button != 0) {
            View b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(button)
                    : ((androidx.appcompat.app.AlertDialog) d).getButton(button);
            b.performClick();
        } else {
            int n = Integer.parseInt(which);
            // The list comes from a platform or AppCompat alert dialog, or otherwise is the first
            // ListView in the dialog's views.
            ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView()
                    : d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                    : listIn(d.getWindow().getDecorView());
            // The same visible-child arithmetic as the item command: the row shown at position N
            // is handed to the item click.
            list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
        }
    }

    /** The first list inside a plain dialog's views. */
    private ListView listIn(View v) {
        // The search is depth-first in child order, returning the first ListView found.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** The dialog on top, if one is showing. */
    private Dialog dialog() {
        List<Dialog> shown = dialogs();
        // The last of the showing dialogs counts as the one on top.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** Showing dialogs, less those of activities no longer on top (their windows went with them). */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        // Each dialog's context is unwrapped through ContextWrapper layers until an Activity or a
        // plain context is reached.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            // a dialog shown twice is listed once
            if (d.isShowing() && (!(c instanceof Activity) || (!stack.isEmpty() && c == top())) && !shown.contains(d)) shown.add(d);
        }
        return shown;
    }

    /** The options menu of the top activity's action bar. */
    private Menu menu() {
        // id() looks in the app's ids and then the framework's, and a bar that is not a Toolbar,
        // or is not shown, gives no menu.
        View bar = top().findViewById(id("action_bar"));
        return bar instanceof Toolbar && bar.isShown() ? ((Toolbar) bar).getMenu() : null;
    }

    private ShadowNotificationManager notifications() {
        // Robolectric's shadow of the notification manager, which lists the notifications the app
        // has posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Activity top() {
        // Commands that need a screen fail through this when no activity is left; run prints the
        // error.
        if (stack.isEmpty()) throw new IllegalStateException("no activity");
        return stack.peek().get();
    }

    private int id(String name) {
        // The app's own ids are searched first, then the framework's, so an app id wins over a
        // framework id of the same name.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private View view(String name) {
        // "#3" is the fourth view printed without a name on the last screen; after the screen
        // changes, the index may point at a view no longer shown.
        if (name.startsWith("#")) return unnamed.get(Integer.parseInt(name.substring(1)));
        Dialog d = dialog();
        // "ID:N" counts shown views of that id, from 0 in printed order, inside the top dialog if
        // one is showing, else inside the top activity.
        if (name.contains(":")) { // ID:N, the Nth view of that id as printed, from 0
            List<View> found = new ArrayList<>();
            collect(d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView(), id(name.split(":")[0]), found);
            return found.get(Integer.parseInt(name.split(":")[1]));
        }
        int id = id(name);
        // The dialog is searched first, so an id found in both the dialog and the activity
        // resolves to the dialog's view.
        View v = d != null ? d.findViewById(id) : null;
        if (v == null) v = top().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on screen");
        return v;
    }

    /** The shown views of that id, in the order they are printed. */
    private void collect(View v, int id, List<View> found) {
        // A view that is not visible or has no visible area is skipped with its whole subtree, the
        // same rule views() uses, so the indices match the printed order.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        if (v.getId() == id) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
    }

    /** Runs what is due on the main looper, keeping its clock with real time, and follows activities and services started meanwhile. */
    private void settle() {
        // At most 20 rounds are run; a round that starts no activity or service and pops no
        // activity ends the loop, since nothing new was posted.
        for (int round = 0; round < 20; round++) {
            long now = System.nanoTime();
            // The looper runs every task due within the real time passed since the last sync, so
            // posted delays last about as long as they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(now - synced, TimeUnit.NANOSECONDS);
            synced = now;
            // no frame is drawn here, so scrolls (a pager's page change) advance as a frame would advance them
            if (!stack.isEmpty()) scroll(top().getWindow().getDecorView());
            boolean changed = false;
            // Each new full-screen intent is sent once, as the system would for a locked phone; a
            // cancelled intent is ignored, and an activity it starts is picked up below in the
            // same round.
            for (StatusBarNotification n : notifications().getActiveNotifications()) {
                PendingIntent full = n.getNotification().fullScreenIntent;
                if (full != null && fullScreen.add(n.getNotification())) {
                    try {
                        full.send();
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                }
            }
            // Every started service is drained; only intents naming XmppConnectionService reach
            // its onStartCommand, with flags and start id 0, but any started service marks the
            // round as changed.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; changed = true) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(XmppConnectionService.class.getName()))
                    service.withIntent(i).startCommand(0, 0);
            }
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; changed = true) start(i);
            // A finishing top activity is destroyed and the one below restarted and resumed,
            // repeating while the new top is finishing too.
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
                changed = true;
            }
            // Finishing activities below the top are destroyed and removed without resuming
            // anything.
            stack.removeIf(c -> {
                if (!c.get().isFinishing()) return false;
                c.destroy();
                return true;
            });
            if (!changed) return;
        }
    }

    /**
     * computeScroll is called on every view of the tree in pre-order, which moves running
     * scrollers forward as a drawn frame would.
     */
    private void scroll(View v) {
        v.computeScroll();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) scroll(((ViewGroup) v).getChildAt(i));
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // An intent with no matching activity of this package is printed and kept as outside, for
        // the pick command.
        ComponentName c = intent.resolveActivity(app.getPackageManager());
        if (c == null || !c.getPackageName().equals(app.getPackageName())) {
            System.out.println("started outside the app: " + intent);
            outside = intent;
            return;
        }
        int flags = intent.getFlags();
        // Single-top comes from the intent flag or from the manifest's launch mode; a lookup
        // failure leaves only the flag.
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        try {
            singleTop |= app.getPackageManager().getActivityInfo(c, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (Exception ignored) {
        }
        // CLEAR_TASK destroys the whole stack before the new activity is pushed.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(a -> a.get().getClass().getName().equals(c.getClassName()))) {
            while (!stack.peek().get().getClass().getName().equals(c.getClassName())) stack.pop().pause().stop().destroy();
            if (!singleTop) stack.pop().pause().stop().destroy();
        }
        // A single-top start of the class already on top delivers the intent through newIntent
        // instead of pushing a new instance.
        if (!stack.isEmpty() && singleTop && top().getClass().getName().equals(c.getClassName())) {
            stack.peek().newIntent(intent);
            return;
        }
        // The old top is only paused and stopped; a finishing one is left to settle, which
        // destroys it.
        if (!stack.isEmpty() && !top().isFinishing()) stack.peek().pause().stop();
        try {
            // setup takes the new activity through create, start, post-create, resume and becoming
            // visible before it is pushed.
            stack.push(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(c.getClassName()), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void print() {
        StringBuilder s = new StringBuilder();
        // Clearing here restarts the "#N" numbering, so names refer only to this screen.
        unnamed.clear();
        if (stack.isEmpty()) {
            s.append("no activity\n");
        } else {
            Activity a = top();
            s.append("activity ").append(a.getClass().getSimpleName()).append('\n');
            // The support fragments are listed, with nested children, before the view tree.
            if (a instanceof FragmentActivity)
                for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) fragment(s, f, "  ");
            views(s, a.getWindow().getDecorView(), "  ");
            Menu m = menu();
            // Only visible items are listed, by resource entry name, which is the name the menu
            // command takes.
            for (int i = 0; m != null && i < m.size(); i++)
                if (m.getItem(i).isVisible())
                    s.append("  menu ").append(app.getResources().getResourceEntryName(m.getItem(i).getItemId()))
                            .append(" \"").append(m.getItem(i).getTitle()).append("\"\n");
        }
        // Dialogs come after the activity, in the order dialogs() gives.
        for (Dialog d : dialogs()) {
            s.append("dialog ").append(d.getClass().getName()).append('\n');
            views(s, d.getWindow().getDecorView(), "  ");
        }
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast text is read from the shadow's "text" field; each Toast object is printed
            // once.
            if (seen.add(t)) s.append("toast \"").append((String) ReflectionHelpers.getField(Shadow.extract(t), "text")).append("\"\n");
        }
        for (StatusBarNotification n : notifications().getActiveNotifications()) {
            // A notification is printed once per Notification object, with its title and text
            // extras.
            if (!seen.add(n.getNotification())) continue;
            s.append("notification ").append(n.getId()).append(" \"").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append("\" \"").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
        }
        // "--" ends each screen, so a reader of the output knows the screen is complete.
        System.out.print(s.append("--\n"));
        System.out.flush();
    }

    private void fragment(StringBuilder s, Fragment f, String indent) {
        s.append(indent).append("fragment ").append(f.getClass().getSimpleName())
                .append(f.getTag() != null ? " tag=" + f.getTag() : "").append(f.isVisible() ? "" : " (not visible)").append('\n');
        // Child fragments are read only while the fragment has a host, since an unattached
        // fragment has no child manager to read.
        if (f.getHost() != null)
            for (Fragment c : f.getChildFragmentManager().getFragments()) fragment(s, c, indent + "  ");
    }

    /** Visible views with an id or a text, indented by nesting. */
    private void views(StringBuilder s, View v, String indent) {
        // The same visibility rule as collect(), so "ID:N" and "#N" count the same views.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        String name = null;
        if (v.getId() != View.NO_ID) {
            try {
                // An id with no resource entry, such as a generated one, makes the lookup throw;
                // the view is then treated as having no name.
                name = app.getResources().getResourceEntryName(v.getId());
            } catch (Exception ignored) {
            }
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        // A view gets a line when it has a name, non-empty text, or is an EditText, so empty input
        // fields still appear.
        boolean line = name != null || (text != null && text.length() > 0) || v instanceof EditText;
        if (line) {
            if (name == null) {
                // Unnamed views are numbered in print order, the index view() uses for "#N".
                name = "#" + unnamed.size();
                unnamed.add(v);
            }
            s.append(indent).append(name).append(' ').append(v.getClass().getSimpleName());
            if (text != null) s.append(" \"").append(text).append('"');
            // A hint is shown only for an empty EditText, and a content description only when the
            // view has no text.
            if (v instanceof EditText && text.length() == 0 && ((EditText) v).getHint() != null)
                s.append(" hint=\"").append(((EditText) v).getHint()).append('"');
            else if ((text == null || text.length() == 0) && v.getContentDescription() != null)
                s.append(" desc=\"").append(v.getContentDescription()).append('"');
            if (v instanceof Checkable) s.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
            if (!v.isEnabled()) s.append(" [disabled]");
            if (v.isSelected()) s.append(" [selected]");
            if (v instanceof AdapterView) s.append(" (").append(((AdapterView<?>) v).getCount()).append(" items)");
            s.append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                views(s, ((ViewGroup) v).getChildAt(i), line ? indent + "  " : indent);
    }
}
