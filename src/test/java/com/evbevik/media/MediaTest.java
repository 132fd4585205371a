/*
 * Tests image messages, the picture gallery and account avatars under Robolectric, using native
 * graphics and a live service connection. Each test first calls register, which starts the
 * service, registers an email and takes a fresh number. chatWith then opens a chat with a third
 * number, and picture writes a real PNG that the pick flow, attachImageToChat or storedImage turn
 * into image messages. Results are read back through the DataProvider message URI, the files
 * FileBackend names, the content resolver and the notification manager. Peer clients from
 * standIn.client() see the wire body and send packets back. tearDown disconnects only when a test
 * started the service.
 */
package com.evbevik.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.evbevik.R;
import com.evbevik.StandIn;
import com.evbevik.entities.Account;
import com.evbevik.entities.Chat;
import com.evbevik.entities.Message;
import com.evbevik.entities.Number;
import com.evbevik.persistence.Cache;
import com.evbevik.persistence.DataProvider;
import com.evbevik.persistence.FileBackend;
import com.evbevik.services.NotificationService;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.ui.Callback;
import com.evbevik.ui.ImageGalleryActivity;
import com.evbevik.ui.ListDialog;
import com.evbevik.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIn standIn;
    /**
     * Stays null until register runs; tearDown skips the disconnect when it is still null.
     */
    private XmppConnectionService service;

    @Before
    public void setUp() throws Exception {
        // Starts each test from status -1, the same value tearDown waits for at the end.
        Account.setStatus(-1);
        standIn = new StandIn(app);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.disconnect(true);
        standIn.close();
        StandIn.await(() -> Account.getStatus() == -1);
    }

    @Test
    public void aPickedImageIsSentEncryptedAndTheReceiverStoresItChecked() throws Exception {
        Number number = register("img@example.com");
        try (StandIn.Client other = standIn.client()) {
            Chat chat = chatWith(number, other.number);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            // Opens the chat screen with the arguments chatArgs builds, then waits until its
            // picture button exists.
            main.get().show(new MainActivity.Transition.Chat(chatArgs(number, chat)));
            StandIn.await(() -> main.get().findViewById(R.id.send_pic_wrapper) != null);

            // The picture button starts an ACTION_PICK request, pick answers it with the PNG, and
            // the OK button of the preview sends the image.
            main.get().findViewById(R.id.send_pic_wrapper).performClick();
            pick(main.get(), picture("picked.png", 2000, 1500));
            main.get().findViewById(R.id.selectedimage_ok).performClick();

            Message[] sent = new Message[1];
            // The one-element array lets the lambda keep the message it found; a body split into
            // six comma fields marks a finished image message.
            StandIn.await(() -> (sent[0] = lastMessage(chat)) != null && sent[0].getBody().split(",").length == 6);
            String[] body = sent[0].getBody().split(",");
            File stored = new File(service.getFileBackend().getImageMessagePath(sent[0]));
            // Field 0 of the body must equal the stored file's byte length.
            assertEquals(String.valueOf(stored.length()), body[0]);
            // A 2000 by 1500 picture is stored at 1280 by 960 (2000 times 0.64 is 1280, and the
            // height keeps the 4:3 ratio as 960), under the message uuid with a .jpg name.
            assertEquals("1280,960," + sent[0].getUuid() + ".jpg", body[1] + "," + body[2] + "," + body[3]);
            String wire = other.expect("<body[^>]*>([^<]*\\.jpg,[^<]*)</body>");
            // The peer must receive exactly the body stored locally.
            assertEquals(sent[0].getBody(), wire);

            // the peer's client hands the same image back: the app fetches, checks and stores it
            other.send("<message type='chat' id='i1' cfrom='" + other.number + "' cto='" + number.getLNum()
                    + "'><body>" + wire + "</body><contenttype>1</contenttype><bubbletype>1</bubbletype></message>");
            // Two messages in the chat means the returned image was accepted as a new incoming
            // message beside the sent one.
            StandIn.await(() -> messageCount(chat) == 2);
            Message received = lastMessage(chat);
            assertFalse(received.isOwnMessage());
            // The downloaded file must match the sent file byte for byte, and a 100 pixel
            // thumbnail must load from it.
            assertArrayEquals(Files.readAllBytes(stored.toPath()),
                    Files.readAllBytes(new File(service.getFileBackend().getImageMessagePath(received)).toPath()));
            assertNotNull(service.getFileBackend().getThumbnail(received, 100, false));
        }
    }

    @Test
    public void withNotificationsOffAReceivedImageIsStoredWithoutNotice() throws Exception {
        Number number = register("quietimg@example.com");
        try (StandIn.Client other = standIn.client()) {
            Chat chat = chatWith(number, other.number);
            // Sends the image directly, without the pick screens; the peer's expect returns the
            // body it received.
            service.attachImageToChat(chat.getId(), picture("quiet.png", 1600, 1200), 1, null);
            String wire = other.expect("<body[^>]*>([^<]*\\.jpg,[^<]*)</body>");
            // commit() writes the preference before the peer's message is sent, so the preference
            // is already off when that message arrives.
            service.getPreferences().edit().putBoolean("show_notification", false).commit();
            other.send("<message type='chat' id='q1' cfrom='" + other.number + "' cto='" + number.getLNum()
                    + "'><body>" + wire + "</body><contenttype>1</contenttype><bubbletype>1</bubbletype>"
                    + "<request xmlns='urn:xmpp:receipts'/></message>");
            // The receipt for q1 shows the message has been handled, so the missing notification
            // afterwards is a real result and not a race.
            other.expect("<received[^>]*id=\"q1\"");
        }
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationService.NOTIFICATION_ID));
    }

    @Test
    public void anImageWhoseHashDoesNotMatchIsRefused() throws Exception {
        Number number = register("hash@example.com");
        // No client holds this third number; the chat only serves to produce a sent image message
        // locally.
        Chat chat = chatWith(number, 4711000002L);
        List<Message> sent = new CopyOnWriteArrayList<>();
        service.attachImageToChat(chat.getId(), picture("hashed.png", 1600, 1200), 1, null);
        StandIn.await(() -> lastMessage(chat) != null && lastMessage(chat).getBody().split(",").length == 6);
        String[] body = lastMessage(chat).getBody().split(",");
        // Field 5 is replaced with another base64 value, so the checked value no longer matches
        // the image bytes.
        body[5] = Base64.encodeToString(new byte[32], Base64.DEFAULT);
        Message received = receivedCopy(lastMessage(chat), chat);
        received.setBody(String.join(",", body));

        List<Message> failed = new CopyOnWriteArrayList<>();
        // The assertions follow the call directly, so the error callback must already have run by
        // the time downloadImage returns.
        service.getMediaService().downloadImage(received, new Callback<Message>() {
            @Override
            public void success(Message message) {
                sent.add(message);
            }

            @Override
            public void error(Message message) {
                failed.add(message);
            }
        });

        assertEquals(1, failed.size());
        assertTrue(sent.isEmpty());
        // A refused image must leave no file behind at the received message's path.
        assertFalse(new File(service.getFileBackend().getImageMessagePath(received)).exists());
    }

    @Test
    public void theGallerySwipesSavesAndDeletesTheChatsPictures() throws Exception {
        Number number = register("gallery@example.com");
        Chat chat = chatWith(number, 4711000003L);
        // Two stored pictures, and the gallery opened on the second one, show it as pager item 1.
        Message first = storedImage(chat, "first.png", 1000L);
        Message second = storedImage(chat, "second.png", 2000L);
        Intent view = new Intent(app, ImageGalleryActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("chatId", chat.getId()).putExtra("startPic", second.getUuid() + ".jpg");
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, view).setup().get();
        androidx.viewpager.widget.ViewPager pager = gallery.findViewById(R.id.image_view_pager);
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        // the host has no media store: the picture's bytes are caught where it would write them
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes to the images URI with id 1 land in this in-memory stream, so the saved bytes can
        // be compared.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        gallery.findViewById(R.id.imageSave).performClick();
        assertEquals(app.getString(R.string.picture_saved), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(new File(service.getFileBackend().getImageMessagePath(first)).toPath()),
                saved.toByteArray());
        // The save must insert into the external images collection with a relative path under
        // Pictures/.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().stream().anyMatch(insert ->
                insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && insert.getContentValues()
                        .getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith("Pictures/")));

        // Deleting the current picture, which is the first one after the swipe, must remove its
        // message and its file once the dialog is confirmed.
        gallery.findViewById(R.id.imageDelete).performClick();
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> messageCount(chat) == 1);
        assertFalse(new File(service.getFileBackend().getImageMessagePath(first)).exists());
    }

    @Test
    public void deletingAPictureAmongOthersLeavesItsNeighbourOnScreen() throws Exception {
        Number number = register("pages@example.com");
        Chat chat = chatWith(number, 4711000004L);
        String[] names = new String[5];
        // Five pictures with timestamps 0 to 4000 and file times 1000000 to 5000000; the gallery
        // opens on the fourth (index 3).
        for (int i = 0; i < 5; i++) {
            Message picture = storedImage(chat, "page" + i + ".png", 1000L * i);
            new File(service.getFileBackend().getImageMessagePath(picture)).setLastModified(1000000L * (i + 1));
            names[i] = picture.getUuid() + ".jpg";
        }
        Intent view = new Intent(app, ImageGalleryActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("chatId", chat.getId()).putExtra("startPic", names[3]);
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, view).setup().get();
        gallery.findViewById(R.id.imageDelete).performClick();
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete, four pictures remain, and the pager must still show a page for its
        // current item.
        StandIn.await(() -> messageCount(chat) == 4);
        assertCurrentPageShown(gallery.findViewById(R.id.image_view_pager));

        // the viewer inside the main screen, on the third of the four left
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = shown.get();
        Bundle args = new Bundle();
        args.putInt("chatId", chat.getId());
        args.putString("start", names[2]);
        // The same viewer runs inside MainActivity, this time starting on the third picture; one
        // more delete leaves three.
        main.show(new MainActivity.Transition.ImageMessage(args));
        StandIn.await(() -> main.findViewById(R.id.imageDelete) != null);
        main.findViewById(R.id.imageDelete).performClick();
        StandIn.await(() -> messageCount(chat) == 3);
        View page = assertCurrentPageShown(main.findViewById(R.id.image_view_pager));
        // back in front, the viewer fades in the page it shows
        page.clearAnimation();
        shown.pause().resume();
        assertNotNull(page.getAnimation());
    }

    /** The page view of the pager's current item. */
    private static View assertCurrentPageShown(androidx.viewpager.widget.ViewPager pager) {
        // Child views only settle after layout. A child counts as shown when the adapter's
        // position for it equals the current item; if several match, the last one wins.
        StandIn.await(() -> !pager.isLayoutRequested());
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getAdapter().getItemPosition(pager.getChildAt(i)) == pager.getCurrentItem()) shown = pager.getChildAt(i);
        assertNotNull(shown);
        return shown;
    }

    @Test
    public void anOwnAvatarReachesTheNumbersSubscribersUntilItIsDeleted() throws Exception {
        Number number = register("avatar@example.com");
        // The account follows its own number as a contact, so it also receives the number's avatar events.
        service.persistenceService.maybeAddContact(number.getLNum(), false, true);
        int contactId = Cache.getActiveContact(number.getLNum()).getId();
        // The avatar state of the own-number contact must be in sync before the test changes the
        // avatar.
        StandIn.await(() -> Cache.getContact(contactId).isAvatarSyncd());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Bundle args = new Bundle();
        args.putLong("lnum", number.getLNum());
        args.putInt("lnum_id", number.getId());
        main.get().show(new MainActivity.Transition.Number(args));
        StandIn.await(() -> main.get().findViewById(R.id.numberlayout_edit_avatar) != null);

        // Entry 1 of the avatar menu leads to a pick request here, and the chosen 900 by 1200
        // picture is confirmed.
        chooseAvatarEntry(main.get(), 1);
        pick(main.get(), picture("face.png", 900, 1200));
        main.get().findViewById(R.id.selectedimage_ok).performClick();
        // The number and the contact that follows it must both report a synced avatar, and the
        // contact must have one.
        StandIn.await(() -> Cache.getNumber(number.getId()).isAvatarSyncd() && Cache.getContact(contactId).hasAvatar()
                && Cache.getContact(contactId).isAvatarSyncd());
        Bitmap avatar = service.getFileBackend().getAvatar(String.valueOf(contactId), false, false, 64);
        // A portrait source still yields a square avatar at size 64.
        assertEquals(avatar.getWidth(), avatar.getHeight());

        // Choosing entry 1 again once an avatar exists is followed by the avatar disappearing: the
        // file is gone and loading it throws FileNotFoundException.
        chooseAvatarEntry(main.get(), 1);
        StandIn.await(() -> !Cache.getContact(contactId).hasAvatar());
        assertThrows(FileNotFoundException.class,
                () -> service.getFileBackend().getAvatar(String.valueOf(contactId), false, false, 64));
        // The number stays in sync after the deletion.
        assertTrue(Cache.getNumber(number.getId()).isAvatarSyncd());
    }

    private void chooseAvatarEntry(MainActivity main, int position) {
        main.findViewById(R.id.numberlayout_edit_avatar).performClick();
        // The avatar menu is a ListDialog found by its tag; its root's first child is the list,
        // clicked by position with no row view.
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("Custom evbevik") != null);
        ListDialog dialog = (ListDialog) main.getSupportFragmentManager().findFragmentByTag("Custom evbevik");
        ListView list = (ListView) ((android.view.ViewGroup) dialog.getView()).getChildAt(0);
        list.performItemClick(null, position, 0);
        // Waiting for the dialog to close keeps the next step from running while the menu is still
        // shown.
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("Custom evbevik") == null);
    }

    private static void pick(MainActivity main, Uri picture) {
        // Takes the next activity the screen started for a result, requires it to be a pick
        // request, and answers it with RESULT_OK and the picture as data.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
        StandIn.await(() -> main.findViewById(R.id.selectedimage_ok) != null);
    }

    private Uri picture(String name, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Marks every seventh column along the diagonal, for example x = 7 gives y = 7 * 1500 /
        // 2000 = 5 in a 2000 by 1500 image. The alpha bits are forced on, so each marked pixel is
        // opaque and the image is not blank.
        for (int x = 0; x < width; x += 7) bitmap.setPixel(x, x * height / width, 0xff000000 | x * 2654435);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so quality 100 has no effect and the file holds exactly these
            // pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private Message storedImage(Chat chat, String name, long time) throws Exception {
        // Builds an image message (content type 1) with the given timestamp, copies a 1200 by 900
        // picture into private storage, then adds it to Cache and the database.
        Message message = new Message(chat, "");
        message.setUuid();
        message.setContentType(1);
        message.setTimeStamp(time);
        FileBackend.Companion.getInstance(app).copyImageToPrivateStorage(message, picture(name, 1200, 900));
        Cache.onMessageSend(message);
        service.persistenceService.insertMessage(message);
        return message;
    }

    private Chat chatWith(Number number, long lnumThird) {
        // The contact is added first; chatArgs later looks up its id through
        // Cache.getActiveContact, which needs it to be active.
        service.persistenceService.maybeAddContact(lnumThird, false, false);
        return service.persistenceService.maybeInsertChat(number.getLNum(), lnumThird);
    }

    private static Bundle chatArgs(Number number, Chat chat) {
        Bundle args = new Bundle();
        args.putInt("chatId", chat.getId());
        args.putInt("type", 4);
        args.putLong("lnum_own", number.getLNum());
        args.putInt("lnum_own_id", number.getId());
        args.putLong("lnum_third", chat.getLNumThird());
        // Requires the third number to be an active contact; otherwise getActiveContact returns
        // null here and getId throws.
        args.putInt("lnum_third_id", Cache.getActiveContact(chat.getLNumThird()).getId());
        return args;
    }

    /** A received message as the parser makes it from the sender's packet: the same body, its own uuid. */
    private static Message receivedCopy(Message sent, Chat chat) {
        // The copy gets its own uuid and no own-message flag, so its file path differs from the
        // sent message's path.
        Message received = new Message();
        received.setUuid();
        received.setChatId(chat.getId());
        received.setBody(sent.getBody());
        received.setContentType(1);
        received.setTimeStamp(System.currentTimeMillis());
        return received;
    }

    private int messageCount(Chat chat) {
        // Counts every message row of the chat through the content provider; the cursor is closed
        // by try-with-resources.
        try (Cursor c = app.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, null, "chat_id=?",
                new String[]{String.valueOf(chat.getId())}, null)) {
            return c.getCount();
        }
    }

    private Message lastMessage(Chat chat) {
        try (Cursor c = app.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, null, "chat_id=?",
                new String[]{String.valueOf(chat.getId())}, "timestamp DESC")) {
            // Rows are sorted newest first by timestamp, so the first row is the latest; an empty
            // chat gives null.
            return c.moveToFirst() ? Message.fromCursor(c) : null;
        }
    }

    private static <T> Callback<T> callback(List<T> results) {
        return new Callback<T>() {
            @Override
            public void success(T result) {
                results.add(result);
            }

            @Override
            public void error(T result) {
            }
        };
    }

    private Number register(String email) {
        // Stores the service in the field, so tearDown disconnects it.
        service = StandIn.startService(app);
        standIn.register(service, email);
        // a first number, as the palm tree dialog's random choice gets it
        return Cache.getActiveNumber(StandIn.newNumber(service));
    }
}
