/*
 * Holds the data of one call: both numbers, initiator, sid, media kind, local and remote ICE
 * credentials, candidates and flags about the negotiation. The State enum maps to integer codes,
 * which are passed as intent extras and parsed back with from. The creation time marks a session
 * as deprecated 10 s after creation unless ICE negotiation has succeeded.
 */
package com.evbevik.phone;

import android.os.SystemClock;

import com.evbevik.webrtc.Candidate;
import com.evbevik.webrtc.MediaType;
import com.evbevik.xmpp.jingle.stanzas.JinglePacket;

import java.util.List;

public class Session {
    public final static String TAG           	 = "Session";
    private final static long DEPRECATION_TIMEOUT = 10000; // 10s



    public enum Media { AUDIO_ONLY, AUDIO, VIDEO}

    public enum State {
        Incoming, Outgoing, InCall, Ended;

        /**
         * Code 2 is never produced, and 0 is returned only for the default branch.
         */
        public int toInt(){
            switch (this) {
                case Incoming:
                    return 1;
                case Outgoing:
                    return 3;
                case InCall:
                    return 4;
                case Ended:
                    return 5;
                default:
                    return 0;
            }
        }

        /**
         * Returns null for 0, 2 or any other unknown code, so callers must handle null.
         */
        public static State from(int i) {
            switch (i) {
                case 1:
                    return Incoming;
                case 3:
                    return Outgoing;
                case 4:
                    return InCall;
                case 5:
                    return Ended;
                default:
                    return null;
            }
        }
    }

    protected boolean hasLocalCandidates = false;
    protected boolean hasRemoteCandidates = false;

    protected long  lnum_own;             // the own number
    protected long  lnum_third;           // the third party number

    protected String  initiator;          // the number of the session initiator
    protected String  creator;
    protected String  sid;                // the session sid

    protected boolean addVideoInvitationSent;
    protected Media media;

    public List<Candidate> localCandidates = null;

    protected String  localUfrag;
    protected String  localPwd;
    protected String  localCrypto;

    protected String  remoteUfrag;
    protected String  remotePwd;
    protected String  remoteCrypto;

    protected boolean sessionAccepted = false;
    /**
     * Stays 0 until set, and must use the SystemClock.elapsedRealtime clock, because
     * getCallDuration subtracts it from that clock.
     */
    private  long    callStartTime;

    private long     timestamp;           // used for deprecation

    protected State state;
    protected String callDBUuid ;
    protected boolean callInAbsenceMsgWasSend = false;

    protected boolean iceNegSuccessfull = false;

    protected boolean end2endEncryption = true;

    protected JinglePacket invitation = null; //original invitation packet


    public Session(long lnum_own, long lnum_third, String initiator, String sid, String creator, Media media) {
        this.lnum_own     = lnum_own;
        this.lnum_third   = lnum_third;
        this.initiator    = initiator;
        this.sid          = sid;
        this.creator      = creator;
        this.media        = media;
        this.timestamp    = SystemClock.elapsedRealtime();
    }

    /**
     * check, whether the session belonged to incoming or outgoing call
     */
    public boolean isInitiator(){
        // Compares the initiator string with lnum_own in decimal, so an own number of 4711 matches
        // only "4711". The initiator must be non-null.
        return initiator.equals(String.valueOf(this.lnum_own));
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    public void setCallStartTime(long callStartTime) {
        this.callStartTime = callStartTime;
    }

    public long getCallDuration() {
        // Negative differences are clamped to 0. If the start time was never set, the result is
        // the whole time since boot.
        return Math.max(0, SystemClock.elapsedRealtime() - callStartTime);
    }

    protected boolean isDeprecated() {
        // Example: a session created at 5000 ms is deprecated from 15001 ms on while
        // iceNegSuccessfull is false. Once ICE succeeds, it never is.
        return !iceNegSuccessfull && SystemClock.elapsedRealtime() - timestamp > DEPRECATION_TIMEOUT;
    }

    protected boolean hasLocalInfo() {
        // True only when all three values are non-null; the same rule applies to hasRemoteInfo.
        return localUfrag != null &&  localPwd != null && localCrypto != null;
    }

    protected boolean hasRemoteInfo() {
        return remoteUfrag != null && remotePwd != null && remoteCrypto != null;
    }

    /**
     * Any unrecognised type, including null, falls back to AUDIO_ONLY.
     */
    protected static Media parseMedia(final MediaType xmppmedia) {
        if (xmppmedia instanceof MediaType.AudioOnly) {
            return  Session.Media.AUDIO_ONLY;
        } else if (xmppmedia instanceof MediaType.Audio) {
            return Session.Media.AUDIO;
        } else if (xmppmedia instanceof MediaType.Video) {
            return Session.Media.VIDEO;
        } else {
            return Session.Media.AUDIO_ONLY;
        }
    }

    protected String mediaDescription(){
        // AUDIO_ONLY falls to the default case and gives "audio". Media must be non-null, or the
        // switch throws.
        switch(media) {
            case AUDIO  :  return "audio+";
            case VIDEO  :  return  "audio+video";
            default     :  return  "audio";
        }
    }
}
