/*
 * Robolectric tests of FileBackend with native graphics, so bitmaps are really encoded and
 * decoded. A picked image is copied into a chat's media folder and described in the message body.
 * A non-image file is refused with ImageCopyException, and a cut-off backup zip fails to restore
 * with an IOException.
 */
package com.evbevik.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.evbevik.R;
import com.evbevik.entities.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileBackendTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void copiesAPickedImageIntoItsChatAndDescribesItInTheBody() throws Exception {
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Message message = message();

        File stored = FileBackend.Companion.getInstance(app).copyImageToPrivateStorage(message, Uri.fromFile(picked));

        // The file is stored under chat id 7, set by message(), and named by the message uuid with
        // a jpg extension.
        assertTrue(stored.getPath().endsWith("app_mediastore/chats/7/" + message.getUuid() + ".jpg"));
        // The body lists size, width, height and file name; here the 2000x1000 source is scaled to
        // 1280x640, keeping its 2:1 ratio.
        assertEquals(stored.length() + ",1280,640," + message.getUuid() + ".jpg", message.getBody());
        assertEquals(1280, BitmapFactory.decodeByteArray(Files.readAllBytes(stored.toPath()), 0, (int) stored.length()).getWidth());
    }

    @Test
    public void refusesAFileThatIsNoImage() throws Exception {
        File picked = new File(app.getCacheDir(), "notes.txt");
        Files.write(picked.toPath(), "no image".getBytes());
        try {
            FileBackend.Companion.getInstance(app).copyImageToPrivateStorage(message(), Uri.fromFile(picked));
            fail("a text file was stored as an image");
        } catch (ImageCopyException e) {
            // The exception carries the string resource that names the reason.
            assertEquals(R.string.error_not_an_image_file, e.getResId());
        }
    }

    @Test
    public void aTruncatedBackupFailsToRestore() throws Exception {
        FileBackend files = FileBackend.Companion.getInstance(app);
        File image = new File(files.getChatDir("7"), "image.jpg");
        image.getParentFile().mkdirs();
        byte[] data = new byte[20000];
        // Seeded random bytes barely compress, so the zip stays above 10000 bytes and the cut
        // below falls inside the stored entry.
        new Random(1).nextBytes(data);
        Files.write(image.toPath(), data);
        files.zipMediaStoreToFiles();
        File zip = new File(files.backupDir(), "backup.zip");
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 10000));
        try {
            files.unzipToMediaStore();
            fail("a truncated backup was restored");
        } catch (IOException expected) {
        }
    }

    /**
     * Chat id 7 is the folder that the first test's stored path is checked against.
     */
    private static Message message() {
        Message message = new Message();
        message.setUuid();
        message.setChatId(7);
        message.setTimeStamp(System.currentTimeMillis());
        return message;
    }
}
