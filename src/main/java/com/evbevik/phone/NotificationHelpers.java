/*
 * Builds the ongoing-call notification that a service can post while a call runs, and the two
 * PendingIntents it uses, both aimed at InCallActivity. The main builder picks a channel from the
 * call direction and SDK level. Incoming calls on API 29+ get call category, a full-screen intent
 * and a rounded contact avatar. Every other case only gets a tap-to-open content intent. Both
 * intents carry a snapshot of the Session and CallAgent as extras, so the notification has to be
 * rebuilt for those extras to show later changes.
 */
package com.evbevik.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.evbevik.R;
import com.evbevik.RoundCornerDrawable;
import com.evbevik.entities.CocoContact;
import com.evbevik.persistence.Cache;
import com.evbevik.persistence.FileBackend;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.ui.InCallActivity;
import com.evbevik.utils.CoconutUtils;

import java.io.FileNotFoundException;

public class NotificationHelpers {

    public static Notification ongoingCallForegroundNotification(final XmppConnectionService service, final Session session, final CallAgent agent) {
        // May be null when the number has no cached contact; avatar() returns null for that case.
        final CocoContact contact = Cache.getActiveContact(session.lnum_third);
        String msg;
        // The cached contact's readable name is shown if there is one; otherwise the number is
        // passed through lnum_to_snum and hyphenStyle.
        if (Cache.hasActiveContact(session.lnum_third)){ msg = Cache.getActiveContact(session.lnum_third).getReadableName();  }else{ msg = com.evbevik.entities.Number.hyphenStyle(CoconutUtils.lnum_to_snum(session.lnum_third));}
        int color = ContextCompat.getColor(service, R.color.main_theme_dark);

        // Outgoing calls stay on the foreground channel; incoming calls use the high-priority
        // channel on API 29+ and the low-priority one below it.
        String channel = "com.evbevik.coconut.foreground";
        if (!session.isInitiator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                channel = "com.evbevik.coconut.high_prio_call";
            } else {
                channel = "com.evbevik.coconut.low_prio_call";
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(color)
                .setContentTitle(service.getString(session.media == Session.Media.VIDEO ? R.string.video_call : R.string.call))
                .setContentText(msg)
                .addAction(R.drawable.ic_call_end_white_24dp, service.getString(R.string.reject), hangUpIntent(service, session, service.getCallAgent()))
                .setOngoing(true);
        // Only incoming calls on API 29+ get a full-screen intent, so the call screen can open
        // over the lock screen; outgoing calls fall through to the content intent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !session.isInitiator()) {
            builder.setPriority(4)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setFullScreenIntent(showOngoingCallPendingIntent(service, session, agent), true);

            final Bitmap avatar = avatar(contact, service.getFileBackend());
            if (avatar != null) {
                builder.setLargeIcon(avatar);
            }

        } else {
            // Tapping the notification opens the call screen with the current session extras.
            builder.setContentIntent(showOngoingCallPendingIntent(service, session, agent));
        }
        final Notification notification = builder.build();
        // Added after build() so that, together with setOngoing, the user cannot clear the
        // notification while the call lasts.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;

    }
    /**
     * Request code 1 keeps this PendingIntent apart from the hang-up one, which uses code 0. Both
     * target the same activity and action, and extras are not part of PendingIntent identity. With
     * FLAG_UPDATE_CURRENT, a shared code would let one overwrite the other's extras.
     */
    public static PendingIntent showOngoingCallPendingIntent(final XmppConnectionService service, final Session session, final CallAgent agent) {
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
        stackBuilder.addParentStack(InCallActivity.class);
        stackBuilder.addNextIntent(showOngoingCallIntent(service, session, agent));
        return stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent showOngoingCallIntent(final XmppConnectionService service, final Session session, final CallAgent agent) {
        Intent ongoingIntent = new Intent(service, InCallActivity.class);
        ongoingIntent.setAction(Intent.ACTION_VIEW);

        ongoingIntent.putExtra("extra_session_id", session.sid);
        ongoingIntent.putExtra("lnum_own", session.lnum_own);
        ongoingIntent.putExtra("lnum_third", session.lnum_third);
        // Stored as the Session.State.toInt code; the receiver can turn it back with State.from.
        ongoingIntent.putExtra("state", session.state.toInt());
        ongoingIntent.putExtra("hasVideo", session.media == Session.Media.VIDEO);
        ongoingIntent.putExtra("start_time", session.getCallStartTime());
        ongoingIntent.putExtra("speaker", agent.getPhone().isSpeakerOn());
        ongoingIntent.putExtra("mute", agent.isMuted());
        ongoingIntent.putExtra("videoPaused", agent.isVideoPaused());

        // Needed because the intent is started from a service context rather than an activity.
        // NO_HISTORY also keeps the opened screen out of the back history.
        ongoingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        return ongoingIntent;
    }

    /**
     * Carries the same extras as showOngoingCallIntent, plus "perform" set to HANG_UP, which asks
     * the activity to end the call.
     */
    public static PendingIntent hangUpIntent(final XmppConnectionService service, final Session session, final CallAgent agent) {
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
        stackBuilder.addParentStack(InCallActivity.class);

        Intent ongoingIntent = new Intent(service, InCallActivity.class);
        ongoingIntent.setAction(Intent.ACTION_VIEW);
        // setFlags replaces all flags, so it has to run before the addFlags call below. Reversing
        // the order would drop NEW_TASK and NO_HISTORY. SINGLE_TOP lets an InCallActivity already
        // on top receive this intent instead of a new instance starting.
        ongoingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        ongoingIntent.putExtra("perform", InCallActivity.IntentExtra.HANG_UP.toString());
        ongoingIntent.putExtra("extra_session_id", session.sid);
        ongoingIntent.putExtra("lnum_own", session.lnum_own);
        ongoingIntent.putExtra("lnum_third", session.lnum_third);
        ongoingIntent.putExtra("state", session.state.toInt());
        ongoingIntent.putExtra("hasVideo", session.media == Session.Media.VIDEO);
        ongoingIntent.putExtra("start_time", session.getCallStartTime());
        ongoingIntent.putExtra("speaker", agent.getPhone().isSpeakerOn());
        ongoingIntent.putExtra("mute", agent.isMuted());
        ongoingIntent.putExtra("videoPaused", agent.isVideoPaused());

        ongoingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        stackBuilder.addNextIntent(ongoingIntent);

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Returns null when the contact is null, when it has no stored small avatar, or when the file
     * is missing. Otherwise the avatar is painted through a RoundCornerDrawable onto a new bitmap
     * of the same size.
     */
    private static Bitmap avatar(CocoContact contact, FileBackend fileBackend) {

        if (contact ==null) {return null;}
        try{
            final Bitmap raw = fileBackend.getAvatar(contact.getId().toString(),false, false,FileBackend.AVATAR_SIZE_SMALL);
            if (raw != null) {
                final RoundCornerDrawable rcd = new RoundCornerDrawable(raw, raw.getWidth(), 0);
                // A Drawable draws only within its bounds, and these start empty, so without this
                // call the target bitmap would stay blank.
                rcd.setBounds(0, 0, raw.getWidth(), raw.getHeight());
                // ARGB_8888 keeps an alpha channel, so pixels the drawable does not paint stay
                // transparent.
                final Bitmap target = Bitmap.createBitmap(raw.getWidth(), raw.getHeight(), Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(target);
                rcd.draw(canvas);
                return target;
            }
        } catch (FileNotFoundException ignored) {}
        return null;

    }


}
