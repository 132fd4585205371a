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
import java.nio.file.Files;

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

        assertTrue(stored.getPath().endsWith("app_mediastore/chats/7/" + message.getUuid() + ".jpg"));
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
            assertEquals(R.string.error_not_an_image_file, e.getResId());
        }
    }

    private static Message message() {
        Message message = new Message();
        message.setUuid();
        message.setChatId(7);
        message.setTimeStamp(System.currentTimeMillis());
        return message;
    }
}
