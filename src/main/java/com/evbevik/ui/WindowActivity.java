/*
 * Shows a card for a single number taken from a link's path. The card takes one of three forms:
 * the user's own active number, an active non-silent contact, or an unknown number. onCreate
 * parses the number from the second path segment of the launch intent. Later VIEW intents are
 * handled once the backend service is bound, or in onResumeFragments when fragment commits were
 * blocked at that point. The add and message buttons rebuild the current intent's URI with its
 * first segment swapped and forward it to MainActivity, and the call button hands the number to
 * StartCallFragment. Every setup and click path reads the shared lnum field.
 */
package com.evbevik.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evbevik.R;
import com.evbevik.RoundCornerDrawable;
import com.evbevik.entities.Account;
import com.evbevik.entities.CocoContact;
import com.evbevik.entities.Number;
import com.evbevik.gui.StyleButton;
import com.evbevik.persistence.Cache;
import com.evbevik.utils.CoconutUtils;
import com.evbevik.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class WindowActivity extends XmppActivity implements View.OnClickListener {
    private static final String TAG = "WindowActivity";
    /**
     * -1 means no valid number was found. The add, message and call buttons do nothing while it
     * holds.
     */
    private long lnum = -1L;
    /**
     * Makes the launch VIEW intent handled at most once. onNewIntent clears it when a new intent
     * arrives while unbound, so onBackendConnected handles that one after binding.
     */
    private boolean handledViewIntent = false;
    /**
     * Set when a VIEW intent arrives while fragment commits are not allowed, so that it is held
     * instead of handled at once; onResumeFragments handles it.
     */
    private boolean unhandledIntentWaitingForFragmentsCommitable = false;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getData() != null) {
            try {
                // Example: a path /do/123-456 gives "123456". When snum_to_lnum returns -1, the
                // text is read as a plain decimal long instead. A missing segment or non-numeric
                // text throws, the exception is swallowed, and lnum stays -1.
                String snum = getIntent().getData().getPathSegments().get(1);
                snum = snum.replace("-", "");
                snum = snum.replace(".", "");
                long value = CoconutUtils.snum_to_lnum(snum);
                if (value == -1) {
                    value = Long.valueOf(snum);
                }
                if (CoconutUtils.is_valid_lnum(value)) {
                    this.lnum = value;
                }
            } catch (Exception ex) {}
        }
        
        // The cache and account are initialised before createView, because createView picks the
        // card layout from the cache.
        Cache.reinit(getApplicationContext());
        Account.init(getApplicationContext());
        this.createView();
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
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The flag is cleared before handling, so a deferred intent is processed only once. An
        // IllegalStateException thrown here is dropped.
        if (unhandledIntentWaitingForFragmentsCommitable) {
            unhandledIntentWaitingForFragmentsCommitable = false;
            try {
                handleIntent(getIntent());
            } catch (IllegalStateException e) {}
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void finish() {
        super.finish();
        // Replaces the default close transition with a fade-out.
        overridePendingTransition(0, R.anim.fade_out2);
    }    
    
    private void createView() {
        setContentView(R.layout.window_activity);
        
        StyleButton btnAdd = new StyleButton(findViewById(R.id.add_button), getApplicationContext(), R.drawable.bg_circle_dark, R.drawable.bg_circle, R.drawable.bg_circle_light);
        StyleButton btnMsg = new StyleButton(findViewById(R.id.msg_button), getApplicationContext(), R.drawable.bg_circle_dark, R.drawable.bg_circle, R.drawable.bg_circle_light);
        StyleButton btnCall = new StyleButton(findViewById(R.id.call_button), getApplicationContext(), R.drawable.bg_circle_dark, R.drawable.bg_circle, R.drawable.bg_circle_light);
        ImageView videoButton = (ImageView) this.findViewById(R.id.video_call_button);
        videoButton.setVisibility(View.GONE);

        // Precedence is own active number first, then active contact, then unknown. A silent
        // contact is shown as unknown, and handleIntent repeats the same chain.
        if (Cache.hasActiveNumber(lnum)) {
            this.setupOwnNumber(Cache.getActiveNumber(lnum));
        } else if (Cache.hasActiveContact(lnum) && !Cache.getActiveContact(lnum).isSilent()) {
            this.setupContact(Cache.getActiveContact(lnum));
        } else {
            this.setupUnknown();
        }

        btnAdd.setOnClickListener(this);
        btnMsg.setOnClickListener(this);
        btnCall.setOnClickListener(this);
    }
    
    @Override
    protected void onBackendConnected() {
        // The contact avatar is loaded again now that the service is bound, because
        // setupContactAvatar only starts a download when bound. The own-number card skips this.
        if (!Cache.hasActiveNumber(lnum)) {
            setupContactAvatar();
        }
        if ((getIntent().getAction() != null) && (getIntent().getAction().equals(Intent.ACTION_VIEW))) {
            if (!handledViewIntent) {
                handledViewIntent = true;
                // With data present the intent is handled now if fragment commits are allowed, or
                // otherwise left for onResumeFragments.
                if ((getIntent().getData() != null) && (allowFragmentCommit())) {
                    try {
                        handleIntent(getIntent());
                    } catch (IllegalStateException e) {}
                } else if (getIntent().getData() != null) {
                    this.unhandledIntentWaitingForFragmentsCommitable = true;
                }

            }
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // When bound, the intent is handled at once, or stored with setIntent so that
        // onResumeFragments reads it later. When unbound, it is stored and handledViewIntent is
        // reset so onBackendConnected picks it up after binding.
        if (xmppConnectionServiceBound) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                if (intent.getData() != null) {
                    if (allowFragmentCommit()) {
                        try {
                            handleIntent(intent);
                        } catch (IllegalStateException e) {}
                    } else {
                        this.unhandledIntentWaitingForFragmentsCommitable = true;
                        setIntent(intent);
                    }
                }
            }
        } else {
            handledViewIntent = false;
            setIntent(intent);
        }
    }
    
    /**
     * Acts only on links to numbershare.example or its www host that have at least two path
     * segments. IllegalStateException is rethrown so callers can catch it. Any other failure, such
     * as a null host or an unparsable number, ends handling silently.
     */
    private void handleIntent(Intent viewIntent) throws IllegalStateException {
        try {
            Uri uri = viewIntent.getData();
            String host = uri.getHost();
            if (host.equals("numbershare.example") || host.equals("www.numbershare.example")) {
                List<String> pathSegments = uri.getPathSegments();
                if (pathSegments.size() < 2) {
                    return;
                }
                String action = pathSegments.get(0);
                String value = pathSegments.get(1);
                value = value.replace("-", "");
                value = value.replace(".", "");
                long lnum = CoconutUtils.snum_to_lnum(value);
                if (lnum == -1) {
                    lnum = Long.valueOf(value);
                }
                // The number is cleaned and parsed the same way as in onCreate, and nothing
                // happens when it is invalid.
                if (CoconutUtils.is_valid_lnum(lnum)) {
                    // Only a "do" link changes the number shown; the others are passed on to
                    // MainActivity and leave the card, and the number its buttons act on, as it is.
                    if (action.equals("do")) {
                        this.lnum = lnum;
                        setIntent(viewIntent);
                        if (Cache.hasActiveNumber(lnum)) {
                            this.setupOwnNumber(Cache.getActiveNumber(lnum));
                        } else if (Cache.hasActiveContact(lnum) && !Cache.getActiveContact(lnum).isSilent()) {
                            this.setupContact(Cache.getActiveContact(lnum));
                        } else {
                            this.setupUnknown();
                        }
                    } else if (action.equals("add") | action.equals("message") | action.equals("call")) {
                        // Forwards the link to MainActivity with the same data, type and action.
                        final Intent intent = new Intent(xmppConnectionService, MainActivity.class);
                        intent.setDataAndType(viewIntent.getData(), viewIntent.getType());
                        intent.setAction(viewIntent.getAction());
                        startActivity(intent);
                    }
                }
            }
        } catch (IllegalStateException ex) {
            throw ex;
        } catch (Exception ex) {}
    }
    
    private void setupOwnNumber(Number num) {
        // On the own-number card the contact buttons are hidden, and the R.id.view panel is shown;
        // clicking it opens the "add" form of the link in MainActivity.
        Button btn = (Button) this.findViewById(R.id.add_button2);
        btn.setVisibility(View.GONE);
        this.findViewById(R.id.buttons_wrapper).setVisibility(View.GONE);
        this.findViewById(R.id.view).setVisibility(View.VISIBLE);
        
        TextView txtView = (TextView) this.findViewById(R.id.number);

        String category = num.getCategory();
        // A non-empty category is shown in capitals. Otherwise the card shows the hyphen-styled
        // short form of lnum.
        if (!category.equals("")) {
            txtView.setText(category);
            txtView.setAllCaps(true);
        } else {
            txtView.setText(Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum)));
        }

        this.setupOwnAvatar();

        this.findViewById(R.id.view).setOnClickListener(this);
    }

    private void setupContact(CocoContact contact) {
        TextView txtView = (TextView) this.findViewById(R.id.number);
        String name = contact.getFullName();
        // An empty full name falls back to the hyphen-styled number.
        if (name.equals("")) {
            txtView.setText(Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum)));
        } else {
            txtView.setText(name);
        }
        this.setupContactAvatar();
        this.findViewById(R.id.view).setVisibility(View.GONE);
        this.findViewById(R.id.buttons_wrapper).setVisibility(View.VISIBLE);
        ImageView btnAdd = (ImageView) this.findViewById(R.id.add_button);
        btnAdd.setVisibility(View.GONE);
        this.findViewById(R.id.add_button2).setVisibility(View.GONE);
    }
    
    private void setupUnknown() {
        TextView txtView = (TextView) this.findViewById(R.id.number);
        txtView.setText(Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum)));
        this.findViewById(R.id.view).setVisibility(View.GONE);
        this.findViewById(R.id.buttons_wrapper).setVisibility(View.VISIBLE);
        ImageView btnAdd = (ImageView) this.findViewById(R.id.add_button);
        btnAdd.setVisibility(View.VISIBLE);
        this.findViewById(R.id.add_button2).setVisibility(View.GONE);
        this.setupContactAvatar();
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_button2: {
                // This case does the same as add_button: both forward the current link with its
                // first segment replaced by "add".
                if (this.lnum != -1L) {
                    Intent intent = this.getIntent();
                    final Intent sendIntent = new Intent(xmppConnectionService, MainActivity.class);
                    sendIntent.setDataAndType(replaceSegment(intent.getData(), 0, "add"), intent.getType());
                    sendIntent.setAction(intent.getAction());
                    startActivity(sendIntent);
                }
                break;
            }
            case R.id.add_button: {
                if (this.lnum != -1L) {
                    Intent intent = this.getIntent();
                    final Intent sendIntent = new Intent(xmppConnectionService, MainActivity.class);
                    sendIntent.setDataAndType(replaceSegment(intent.getData(), 0, "add"), intent.getType());
                    sendIntent.setAction(intent.getAction());
                    startActivity(sendIntent);
                }
                break;
            }
            case R.id.msg_button: {
                if (this.lnum != -1L) {
                    Intent intent = this.getIntent();
                    final Intent sendIntent = new Intent(xmppConnectionService, MainActivity.class);
                    sendIntent.setDataAndType(replaceSegment(intent.getData(), 0, "message"), intent.getType());
                    sendIntent.setAction(intent.getAction());
                    startActivity(sendIntent);
                }
                break;
            }
            case R.id.call_button: {
                // The call path passes lnum straight to StartCallFragment instead of building a
                // link.
                if (this.lnum != -1L) StartCallFragment.onCallButtonPressed(this, this.lnum);
                break;
            }
            case R.id.view: {
                // This case has no -1 check. Its click listener is only attached in
                // setupOwnNumber.
                Intent intent = this.getIntent();
                final Intent sendIntent = new Intent(xmppConnectionService, MainActivity.class);
                sendIntent.setDataAndType(replaceSegment(intent.getData(), 0, "add"), intent.getType());
                sendIntent.setAction(intent.getAction());
                startActivity(sendIntent);
                break;
            }
        }
    }

    private Uri replaceSegment(Uri oldUri, int segment, String value) {
        List<String> segments = oldUri.getPathSegments();
        if (segments.size() < segment) return oldUri;
        segments = new ArrayList<>(segments);
        segments.set(segment, value);
        String result = oldUri.getScheme() + "://numbershare.example/";
        for (String string : segments) {
            result += string + "/";
        }
        return Uri.parse(result);
    }

    /**
     * Uses the locally stored bitmap when the active contact has an avatar. Otherwise it asks the
     * media service to download one, which happens only while the service is bound. A failed
     * download leaves the view unchanged.
     */
    private void setupContactAvatar() {
        ImageView avatarContainer = (ImageView) this.findViewById(R.id.imageView1);
        avatarContainer.setVisibility(View.VISIBLE);

        setAvatarDimensions(avatarContainer);

        if (Cache.hasActiveContact(lnum) && Cache.getActiveContact(lnum).hasAvatar()) {
            setAvatarDimensions(avatarContainer);
            MediaUtils.loadBitmap(this, Cache.getActiveContact(lnum).getId().toString(), avatarContainer, ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_contact_white_big), 2);
        } else if (xmppConnectionServiceBound) {
            xmppConnectionService.getMediaService().downloadAvatar(lnum, new Callback<Bitmap>() {
                @Override
                public void success(final Bitmap bitmap) {
                    // The bitmap is resized and circled before switching threads, and only the
                    // view update and fade-in run on the UI thread.
                    final RoundCornerDrawable avatar = MediaUtils.resizeAndCircle(bitmap, 64, metrics);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (avatarContainer != null) {
                                avatarContainer.setImageDrawable(avatar);
                                Animation fadeIn = AnimationUtils.loadAnimation(xmppConnectionService, R.anim.fade_in_medium);
                                avatarContainer.startAnimation(fadeIn);
                            }
                        }
                    });
                }
                @Override
                public void error(Bitmap bitmap) {}
            });
        }
    }

    private void setAvatarDimensions(ImageView avatarContainer) {
        // Converts 64 dp to pixels with the stored display metrics; for example, a density of 2.0
        // gives 128 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getDisplayMetrics());
        avatarContainer.setMinimumHeight(px);
        avatarContainer.setMinimumWidth(px);
    }

    private void setupOwnAvatar() {
        ImageView avatarContainer = (ImageView) this.findViewById(R.id.imageView1);
        // With no own avatar the image view is hidden entirely instead of keeping a placeholder.
        if (Cache.getActiveNumber(lnum).hasAvatar()) {
            setAvatarDimensions(avatarContainer);
            MediaUtils.loadBitmap(this, Cache.getActiveNumber(lnum).getId().toString(), avatarContainer, ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_contact_white_big), 5);
        } else {
            avatarContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onConnectionStatusChanged(int xmppConnectionStatus) {
    }
}
