/*
 * Shows a chat's images full screen in a swipeable pager, with a caption and date for the current
 * page and buttons to delete, save to the gallery or go back. onCreate takes the chat id and
 * starting picture from a view intent or from saved state, builds the adapter from them and then
 * lays out the view, so the adapter must exist before createView runs. Page changes update the
 * caption and remember the current picture for saved state. Taps on other views toggle the overlay
 * controls. Deleting goes through a confirmation dialog, and its positive answer removes the page
 * and then the stored message.
 */
package com.evbevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.evbevik.R;
import com.evbevik.adapter.ImageViewerAdapter;
import com.evbevik.persistence.DataBaseUtils;
import com.evbevik.persistence.FileBackend;

import java.io.File;

public class ImageGalleryActivity extends XmppActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener, NoticeDialog.NoticeDialogListener {
    private static final String TAG = "ImageGalleryActivity";
    private ViewPager viewPager;

    private ImageView deleteButton;
    private ImageView backButton;
    private ImageView saveInGalButton;
    private TextView description;
    private TextView date;

    private ImageViewerAdapter adapter;
    private ActionBar actionBar;

    /**
     * Whether the delete, back and save buttons are shown. After the first toggle it also governs
     * the caption and date. It starts true and flips on each toggle.
     */
    private boolean buttonsVisible = true;

    /**
     * Name of the picture on screen. It starts as the requested picture and follows
     * onPageSelected, so saved state reopens the pager where the user left it.
     */
    private String currentPic;
    private Integer chatId;
    private boolean handledViewIntent = false;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("chatId", this.chatId);
        savedInstanceState.putString("currentPic", this.currentPic);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        this.chatId     = savedInstanceState.getInt("chatId", -1);
        this.currentPic = savedInstanceState.getString("currentPic");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // A view intent supplies the chat under "chatId" and its first picture under "startPic". A
        // missing chat id becomes -1.
        if (getIntent().getAction() != null) {
            if (getIntent().getAction().equals(Intent.ACTION_VIEW) && !handledViewIntent) {
                this.chatId     = intent.getIntExtra("chatId", -1);
                this.currentPic = intent.getStringExtra("startPic");
                this.handledViewIntent = true;
            }
        }

        // Saved state is read after the intent, so on recreation the picture last shown wins over
        // the intent's starting picture.
        if (savedInstanceState != null) {
            this.chatId     =  savedInstanceState.getInt("chatId", -1);
            this.currentPic =  savedInstanceState.getString("currentPic");
        }
        // The adapter is built before createView, because createView asks it for the start
        // position and caption.
        this.adapter = new ImageViewerAdapter(this, this.chatId, this.currentPic);
        this.adapter.setOnClickListener(this);
        createView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void createView(){
        setContentView(R.layout.image_viewer_layout);
        actionBar = getSupportActionBar();

        // The gallery draws its own controls over the images, so the action bar is hidden.
        if (actionBar.isShowing()) {
            actionBar.hide();
        }

        viewPager               = findViewById(R.id.image_view_pager);
        deleteButton            = findViewById(R.id.imageDelete);
        backButton              = findViewById(R.id.imageBack);
        saveInGalButton         = findViewById(R.id.imageSave);
        this.description        = findViewById(R.id.imageDescription);
        this.date               = findViewById(R.id.imageDate);

        // Only the three buttons follow the flag here. The caption and date keep their layout
        // visibility until the first toggle.
        deleteButton.setVisibility(this.buttonsVisible ? View.VISIBLE : View.GONE);
        backButton.setVisibility(this.buttonsVisible ? View.VISIBLE : View.GONE);
        saveInGalButton.setVisibility(this.buttonsVisible ? View.VISIBLE : View.GONE);

        deleteButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        saveInGalButton.setOnClickListener(this);
        // The caption is filled by hand for the start page, because the page-change listener is
        // added only after setCurrentItem and so gets no callback for it.
        int startPosition =  this.adapter.getStartPosition();

        this.description.setText(this.adapter.getItemDescription(startPosition));
        this.date.setText(this.adapter.getItemDate(startPosition));
        this.viewPager.setAdapter(this.adapter);
        this.viewPager.setCurrentItem(startPosition);
        this.viewPager.addOnPageChangeListener(this);
        // Keeps up to two pages on each side of the current one alive, with a 30-pixel gap between
        // pages.
        this.viewPager.setOffscreenPageLimit(2);
        this.viewPager.setPageMargin(30);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero gives the entering screen no animation, while the closing gallery fades out with
        // fade_out2.
        overridePendingTransition(0, R.anim.fade_out2);
    }

    @Override
    protected void onConnectionStatusChanged(final int connection_status) {

    }

    @Override
    protected void onBackendConnected() {
        if (getIntent().getAction() != null) {
            if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {

            }
        }

    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {

        }

        setIntent(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imageDelete:{
                Bundle args = new Bundle();
                // The action travels in the arguments as for MainActivity's dialogs; this
                // activity, as the listener, deletes the image without reading it.
                args.putInt("action", MainActivity.DialogAction.DELETE_MESSAGE);
                args.putString("title",
                        getString(R.string.dialog_delete_image));
                args.putString("positiveButton",
                        getString(R.string.dialog_delete));
                args.putString("negativeButton",
                        getString(R.string.dialog_cancel));

                NoticeDialog noticeDialog = new NoticeDialog();
                noticeDialog.setListener(this);
                noticeDialog.setArguments(args);
                noticeDialog.show(getSupportFragmentManager(), "Delete image");


                break;
            }
            case R.id.imageSave:{
                int currentPosition     = this.viewPager.getCurrentItem();
                String currentId        = this.adapter.getImageId(currentPosition);
                // The image is expected at the chat directory plus "/<image id>.jpg". For image id
                // "abc" the path ends in "/abc.jpg".
                File dir                = this.fileBackend.getChatDir(String.valueOf(this.chatId));
                String path             = dir.getAbsolutePath() + "/" + currentId + ".jpg";
                // The result only chooses which toast string is shown.
                boolean saved           = this.fileBackend.savePictureInGallery(path);
                int message;

                if (saved) {
                    message = R.string.picture_saved;
                } else {
                    message = R.string.could_not_save_picture;
                }
                Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();

                break;
            }
            case R.id.imageBack: {
                this.onBackPressed();
                break;
            }
            default:{
                // Any other view passed to this listener toggles all five overlay views together,
                // so the caption and date hide and show with the buttons.
                this.buttonsVisible = !this.buttonsVisible;

                this.deleteButton.setVisibility(this.buttonsVisible ? View.VISIBLE : View.GONE);
                this.backButton.setVisibility(this.buttonsVisible ? View.VISIBLE : View.GONE);
                this.saveInGalButton.setVisibility(this.buttonsVisible ? View.VISIBLE : View.GONE);
                this.description.setVisibility(this.buttonsVisible ? View.VISIBLE : View.GONE);
                this.date.setVisibility(this.buttonsVisible ? View.VISIBLE : View.GONE);
                break;
            }
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the caption and date in step with the swiped-to page, and records its name so
        // saved state reopens on it.
        this.description.setText(this.adapter.getItemDescription(position));
        this.date.setText(this.adapter.getItemDate(position));
        this.currentPic = this.adapter.getItemName(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        deleteImage();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Cancel only closes the dialog, and nothing is deleted.
        dialog.dismiss();
    }

    private void deleteImage(){
        int currentPosition     = this.viewPager.getCurrentItem();
        String currentId        = this.adapter.getImageId(currentPosition);

        // With one image left no page would remain, so the gallery is closed and then the message
        // is deleted.
        if (this.adapter.getCount() == 1) {
            onBackPressed();
            DataBaseUtils.deleteMessage(getApplicationContext(),
                    FileBackend.Companion.getInstance(getApplicationContext()),
                    currentId);
        } else {
            // The pager steps back one page, or stays at 0. Deleting index 3 of 0..4 shows index
            // 2, which keeps that index after removal. Deleting index 0 leaves the pager at 0,
            // which then shows the former index 1.
            int newPosition = currentPosition == 0 ? 0 : currentPosition - 1;

            this.viewPager.setCurrentItem(newPosition);
            // The page view is looked up by its adapter position, since pager children are not in
            // position order.
            this.adapter.deleteItem(this.viewPager, currentPosition, this.adapter.getPageView(this.viewPager, currentPosition));
            // The id was read before the page was removed, so the deleted message matches the
            // removed image.
            DataBaseUtils.deleteMessage(getApplicationContext(),
                    FileBackend.Companion.getInstance(getApplicationContext()),
                    currentId);

            // After removal, newPosition refers to the updated list, so the caption is refreshed
            // by hand here.
            this.description.setText(this.adapter.getItemDescription(newPosition));
            this.date.setText(this.adapter.getItemDate(newPosition));
        }
    }
}
