/*
 * A preview screen for an image. The arguments carry the image URI and either a chat id or an
 * own-number id. onCreateView decodes the image once, crops it if asked, and keeps it in the
 * bitmap field. For the avatar path, saveAvatar stores that field's bitmap. For the chat path, the
 * original URI is passed on, so cropping only changes the preview. OK runs one of the two paths;
 * Cancel and a successful OK both close the screen.
 */
package com.evbevik.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.evbevik.R;
import com.evbevik.entities.Number;
import com.evbevik.persistence.Cache;
import com.evbevik.persistence.ImageCopyException;
import com.evbevik.utils.UIUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a picked or taken image ("imageUri") before it is used: sent into the chat "chat_id", or
 * made the avatar of the own number "lnum_id". With crop enabled (the default, for avatars) the
 * image is cut to its centred square.
 */
public class ShowSelectedImageFragment extends BaseFragment implements View.OnClickListener {

    private MainActivity activity;
    /**
     * Set through setCropEnabled before the fragment is created; onSaveInstanceState keeps it
     * across recreation.
     */
    private boolean cropEnabled = true;
    private Bitmap bitmap;

    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept from onAttach so that click and menu handlers can reach the MainActivity members.
        activity = (MainActivity) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("cropEnabled", cropEnabled);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // Falls back to cropping if the saved state lacks the key.
            cropEnabled = savedInstanceState.getBoolean("cropEnabled", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.show_selected_image_fragment, container, false);
        // A decode failure leaves bitmap null, which the checks below rely on.
        bitmap = decode(Uri.parse(getArguments().getString("imageUri")));
        if (bitmap != null && cropEnabled) {
            // Example: a 3000x2000 bitmap gives size 2000 and x offset (3000-2000)/2 = 500, y
            // offset 0, so the middle 2000x2000 square is kept.
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        }
        if (bitmap != null) {
            ((ImageView) rootView.findViewById(R.id.selectedimage_image)).setImageBitmap(bitmap);
        } else {
            // Disabling OK means saveAvatar is never reached with a null bitmap; Cancel still
            // closes the screen.
            rootView.findViewById(R.id.selectedimage_ok).setEnabled(false);
            Toast.makeText(activity.getApplicationContext(), R.string.error_not_an_image_file, Toast.LENGTH_LONG).show();
        }
        rootView.findViewById(R.id.selectedimage_ok).setOnClickListener(this);
        rootView.findViewById(R.id.selectedimage_cancel).setOnClickListener(this);
        return rootView;
    }

    /**
     * Decodes the image at no more than 2048 px on its longer side; null if it can't be read.
     */
    private Bitmap decode(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // The first pass reads only the width and height, with no pixels. The stream is then
            // reopened because this pass has used it up.
            options.inJustDecodeBounds = true;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side fits. Example: a 5000 px side gives
            // 5000 > 2048, then 2500 > 2048, then 1250, so inSampleSize ends at 4.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            // A SecurityException comes when the app may not read the URI; both failures give null
            // and the "not an image" path.
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.selectedimage_ok) {
            Bundle args = getArguments();
            // A chat_id key selects the chat path; without it the own-number id is read from
            // lnum_id.
            if (args.containsKey("chat_id")) {
                activity.attachImageToChat(args.getInt("chat_id"), Uri.parse(args.getString("imageUri")),
                        activity.getBubbleTypeOfImage());
            } else if (!saveAvatar(args.getInt("lnum_id"))) {
                // On a failed save the toast has already been shown, and the screen stays open so
                // the user can retry or cancel.
                return;
            }
        }
        activity.onBackPressed();
    }

    private boolean saveAvatar(int lnumId) {
        // Looked up before the copy; the avatar file is named after this same id.
        Number number = Cache.getNumber(lnumId);
        try {
            activity.fileBackend.copyAvatarToPrivateStorage(String.valueOf(lnumId), bitmap, true);
        } catch (ImageCopyException e) {
            Toast.makeText(activity.getApplicationContext(), e.getResId(), Toast.LENGTH_LONG).show();
            return false;
        }
        number.setHasAvatar(true);
        // The number is marked as having an unsynced avatar and stored before the upload starts.
        number.setAvatarSyncd(false);
        activity.xmppConnectionService.persistenceService.updateNumber(number);
        activity.xmppConnectionService.uploadAvatar(number.getLNum());
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the fragment on top changes the menu.
        if (!activity.isTopMostFragment(this)) return;
        UIUtils.Companion.hideMenuItems(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
