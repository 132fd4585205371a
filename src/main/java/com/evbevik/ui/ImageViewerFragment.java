/*
 * Shows a chat's images in a swipeable pager inside MainActivity, hiding the activity's action bar
 * while attached and showing it again on detach. The chat id and starting picture arrive through
 * setArguments, or from saved state after recreation. onCreate builds the adapter from them and
 * onCreateView binds it to the pager, so arguments must be set before the fragment is created.
 * Page changes refresh the caption and track the current picture, which is saved so a recreated
 * fragment reopens there. The delete button removes the current image at once, with no
 * confirmation dialog.
 */
package com.evbevik.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.evbevik.R;
import com.evbevik.adapter.ImageViewerAdapter;
import com.evbevik.persistence.DataBaseUtils;
import com.evbevik.persistence.FileBackend;

import java.io.File;

public class ImageViewerFragment extends BaseFragment
        implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "ImageViewerFragment";
    private ViewPager viewPager;

    private ImageView deleteButton;
    private ImageView backButton;
    private ImageView saveInGalButton;
    private TextView description;
    private TextView date;

    private ImageViewerAdapter adapter;
    private ActionBar actionBar;
    private View rootView;
    private String startPic;
    private String currentPic;
    /**
     * Stays 0 if setArguments is never called, and becomes -1 when the bundle lacks the key.
     */
    private int chatId;

    private boolean buttonsVisible = true;
    private MainActivity mainActivity;

    public ImageViewerFragment() {}

    @Override
    public void setArguments(Bundle bundle) {
        // A null bundle leaves chatId at 0 and both picture names null.
        if (bundle == null) {
            return;
        }
        this.chatId = bundle.getInt("chatId", -1);
        // The values are held only in these fields. After recreation, onCreate reads them from
        // saved state instead.
        this.startPic = this.currentPic = bundle.getString("start", null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, or this cast fails.
        this.mainActivity = (MainActivity) getActivity();

        this.actionBar = mainActivity.getSupportActionBar();

        if (this.actionBar.isShowing()) {
            this.actionBar.hide();
        }
    }

    @Override
    public void onDetach() {
        // Undoes the hide done in onAttach.
        this.actionBar.show();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view is found by its adapter position at the current item. If nothing is found, no
        // fade is run.
        View currentView = this.adapter.getPageView(this.viewPager, this.viewPager.getCurrentItem());

        // The fade-in runs on every resume, including the first. Its listener callbacks do
        // nothing.
        if (currentView != null) {
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_in);
            myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            currentView.startAnimation(myFadeInAnimation);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("chatId", this.chatId);
        // The current picture is written under the start key, so a recreated fragment opens on the
        // picture last viewed rather than the original start.
        savedInstanceState.putString("startPic", this.currentPic);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        if (savedInstanceState != null) {
            this.chatId     =  savedInstanceState.getInt("chatId", -1);
            this.startPic   =  savedInstanceState.getString("startPic");
            this.currentPic =  this.startPic;
            this.mainActivity = (MainActivity) getActivity();
            this.actionBar = this.mainActivity.getSupportActionBar();
        }
        // Needs mainActivity, which onAttach sets before onCreate runs.
        this.adapter = new ImageViewerAdapter(mainActivity, this.chatId, this.startPic);
        this.adapter.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.image_viewer_layout, container, false);

        this.viewPager          = this.rootView.findViewById(R.id.image_view_pager);
        this.deleteButton       = this.rootView.findViewById(R.id.imageDelete);
        this.backButton         = this.rootView.findViewById(R.id.imageBack);
        this.saveInGalButton    = this.rootView.findViewById(R.id.imageSave);
        this.description        = this.rootView.findViewById(R.id.imageDescription);
        this.date               = this.rootView.findViewById(R.id.imageDate);

        this.deleteButton.setVisibility(this.buttonsVisible ? View.VISIBLE : View.GONE);
        this.backButton.setVisibility(this.buttonsVisible ? View.VISIBLE : View.GONE);
        this.saveInGalButton.setVisibility(this.buttonsVisible ? View.VISIBLE : View.GONE);

        this.deleteButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.saveInGalButton.setOnClickListener(this);
        // The caption is set by hand for the start page, because the page-change listener is added
        // only after setCurrentItem.
        int startPosition =  this.adapter.getStartPosition();

        this.description.setText(this.adapter.getItemDescription(startPosition));
        this.date.setText(this.adapter.getItemDate(startPosition));
        this.viewPager.setAdapter(this.adapter);
        this.viewPager.setCurrentItem(startPosition);
        this.viewPager.addOnPageChangeListener(this);
        this.viewPager.setOffscreenPageLimit(2);
        this.viewPager.setPageMargin(30);

        return  this.rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imageDelete:{
                int currentPosition     = this.viewPager.getCurrentItem();
                String currentId        = this.adapter.getImageId(currentPosition);
                // With one image left, the viewer is closed through the activity and then the
                // message is deleted.
                if (this.adapter.getCount() == 1) {
                    mainActivity.onBackPressed();
                    DataBaseUtils.deleteMessage(getActivity().getApplicationContext(),
                            FileBackend.Companion.getInstance(getActivity().getApplicationContext()),
                            currentId);
                } else {
                    // Same step back as in the gallery. Deleting index 2 of 0..2 shows index 1,
                    // while deleting index 0 stays at 0, which then holds the former index 1.
                    int newPosition = currentPosition == 0 ? 0 : currentPosition - 1;

                    this.viewPager.setCurrentItem(newPosition);
                    // The id was read before removal, so the stored message deleted next matches
                    // the removed page.
                    this.adapter.deleteItem(this.viewPager, currentPosition, this.adapter.getPageView(this.viewPager, currentPosition));
                    DataBaseUtils.deleteMessage(getActivity().getApplicationContext(),
                            FileBackend.Companion.getInstance(getActivity().getApplicationContext()),
                            currentId);

                    this.description.setText(this.adapter.getItemDescription(newPosition));
                    this.date.setText(this.adapter.getItemDate(newPosition));
                }
                break;
            }
            case R.id.imageSave:{
                int currentPosition     = this.viewPager.getCurrentItem();
                String currentId        = this.adapter.getImageId(currentPosition);
                // The file is expected at the chat directory plus "/<image id>.jpg".
                File dir                = this.mainActivity.fileBackend.getChatDir(String.valueOf(this.chatId));
                String path             = dir.getAbsolutePath() + "/" + currentId + ".jpg";
                boolean saved           = this.mainActivity.fileBackend.savePictureInGallery(path);
                String message;

                if (saved) {
                    // Fixed English texts are used here rather than string resources.
                    message = "Picture saved in gallery.";
                } else {
                    message = "Could not save picture in gallery.";
                }
                Toast.makeText(this.mainActivity, message, Toast.LENGTH_SHORT).show();

                break;
            }
            case R.id.imageBack: {
                this.mainActivity.onBackPressed();
                break;
            }
            default:{
                // Any other view given this listener toggles the buttons, caption and date
                // together.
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
        // Keeps the caption in step with the shown page and records its name for saved state.
        this.description.setText(this.adapter.getItemDescription(position));
        this.date.setText(this.adapter.getItemDate(position));
        this.currentPic = this.adapter.getItemName(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
