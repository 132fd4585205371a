/*
 * Shows one button that opens a ShakeThePalmtreeDialog when Account.getStatus() is 1, and an
 * ErrorDialog otherwise. The shake dialog is given mHandler, which runs on the main looper and
 * turns each Message bundle ("result", "type", "lnum", and "activationCode" when present) into one
 * of three alert dialogs. The root view is inflated once and kept in a field, so it is reused each
 * time the fragment's view is recreated. animateButton plays the pop animation on the button once
 * it exists.
 */
package com.evbevik.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evbevik.R;
import com.evbevik.entities.Account;
import com.evbevik.gui.StyleButton;
import com.evbevik.utils.CoconutUtils;
import com.evbevik.utils.ShareUtils;
import com.evbevik.utils.UIUtils;

public class NumberFactoryFragment extends BaseFragment implements View.OnClickListener{

    private View rootView;
    private StyleButton button_shakeThePalmtree;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and StyleButton are built only on the first call, so the click listener is
        // registered once and later calls return the same cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.numberfactory_layout, container, false);

            button_shakeThePalmtree = new StyleButton(rootView.findViewById(R.id.button_shake_the_palmtree), getActivity().getApplicationContext(), R.drawable.bg_circle_dark, R.drawable.bg_circle, R.drawable.bg_circle_light);
            button_shakeThePalmtree.setOnClickListener(this);
        }
        // The cached root view may still be attached to a previous parent; detach it before reusing it.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    // Handler for the "Shake the palmtree" result => this will show a dialog with the number won, or "sorry...", or an error if activation code is not valid.
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Bundle.getLong yields 0 when "lnum" is absent, so a message without a number is
            // formatted as number 0.
            final Long lnum = data.getLong("lnum");
            String result = data.getString("result");
            String type = data.getString("type");
            // Each message must carry a "result" string; a value other than "success" or "failure"
            // shows no dialog at all.
            if (result.equals("success")){
                new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.congrats))
                .setMessage(Html.fromHtml(getResources().getString(R.string.evbevik_received, com.evbevik.entities.Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum)))))
                .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
                    // The keyboard is hidden before dismissing, using the decor view's window
                    // token of the host activity.
                    UIUtils.Companion.hideKeyboard(getActivity(), getActivity().getWindow().getDecorView().getWindowToken());
                    dialog.dismiss();
                })
                .setNegativeButton(getResources().getString(R.string.share), (dialog, which) -> {
                    UIUtils.Companion.hideKeyboard(getActivity(), getActivity().getWindow().getDecorView().getWindowToken());
                    // The dialog is dismissed first, then sharing is started with the raw lnum
                    // rather than the hyphenated text shown in the message.
                    dialog.dismiss();
                    ShareUtils.Companion.startShareNumberIntent(getActivity(), lnum);
                })
                .show();
            }
            else if (result.equals("failure") && !type.equals("activationCode")) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.sorry))
                        .setMessage(Html.fromHtml(getResources().getString(R.string.evbevik_not_available, com.evbevik.entities.Number.hyphenStyle(CoconutUtils.lnum_to_snum(lnum)))))
                        .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> dialog.dismiss()).show();
            }
            else if (result.equals("failure") && type.equals("activationCode")){
                // The activation code is read only in this branch and is inserted into the error
                // message as sent.
                String activationCode= data.getString("activationCode");
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.sorry))
                        .setMessage(Html.fromHtml(getResources().getString(R.string.activation_code_not_valid, activationCode)))
                        .setPositiveButton("ok", (dialog, which) -> dialog.dismiss()).show();
            }
        }
    };

    // Open the "Shake the palmtree" dialog when the button is clicked
    @Override
    public void onClick(View button){
        if (button.getId() == R.id.button_shake_the_palmtree){
            maybeShowShakeThePalmtreeDialog();
        }
    }

    public void animateButton(){
        // The button is null until onCreateView has run, so a call before the view exists does
        // nothing.
        if (button_shakeThePalmtree!=null) {
            Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.pop);
            button_shakeThePalmtree.getView().startAnimation(anim);
        }
    }

    // If connection is alive, show "Shake the palmtree" Dialog. Otherwise, just say "no Connection".
    protected void maybeShowShakeThePalmtreeDialog(){
        // Only status 1 leads to the shake dialog; every other status shows the no-connection
        // error instead.
        if (Account.getStatus() == 1){
            ShakeThePalmtreeDialog shakeDialog = new ShakeThePalmtreeDialog();
            // The handler is set before show so that results handed to it are processed on the
            // main thread by mHandler.
            shakeDialog.setHandler(mHandler);
            shakeDialog.show(getActivity().getSupportFragmentManager(), "Shake the palmtree");
        }
        else {
            new ErrorDialog()
            .setTitle(getResources().getString(R.string.no_connection))
            .setMessage(getResources().getString(R.string.connect_and_retry))
            .show(getActivity().getSupportFragmentManager(), "No internet");
        }
    }
}
