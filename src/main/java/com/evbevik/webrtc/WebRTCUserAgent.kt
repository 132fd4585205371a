/*
 * Adapts a WebRTC peer connection delegate to the ICEAgent interface by forwarding each call to
 * that delegate. Both start overloads create a connection for the given media, register a handler
 * that converts gathered local ICE candidates into Candidate lists, and then begin negotiation.
 * One answers a remote offer and the other makes a local offer, with the resulting SDP delivered
 * through onReady. Remote SDP and candidates arrive later through addRemoteInfo and
 * addRemoteCandidates.
 */
package com.evbevik.webrtc

import android.content.Context

class WebRTCUserAgent(private val peerConnectionDelegate: WebRTCPeerConnectionDelegate): ICEAgent {
    /**
     * Maps the delegate's boolean negotiation result onto the listener's completed or failed
     * callback, always passing 0 as the argument.
     */
    constructor(context: Context, listener: ICEProcessingListener) : this(WebRTCPeerConnectionDelegate(context)) {
        peerConnectionDelegate.setIceNegotiationCompletion { success ->
            if (success) { listener.onIceNegotiationCompleted(0) }
            else { listener.onIceNegotiationFailed(0) }
        }
    }

    private val TAG = "WebRTCUserAgent"

    override fun start(media: MediaType, remoteInfo: SdpInfo, onReady: Completion<SdpInfo>, onCandidatesGathered: Completion<List<Candidate>>) {
        peerConnectionDelegate.createConnection(media)
        // The candidate handler is set after createConnection and before negotiation starts.
        peerConnectionDelegate.setLocalCandidatesCompletion { candidates ->
            val iceCandidates = WebRTCUtils.iceCandidatesToCandidates(candidates)
            onCandidatesGathered.completed(iceCandidates)
        }
        peerConnectionDelegate.startConnectionWithRemoteOffer(remoteInfo, onReady)
    }

    override fun start(media: MediaType, onReady: Completion<SdpInfo>, onCandidatesGathered: Completion<List<Candidate>>) {
        peerConnectionDelegate.createConnection(media)
        peerConnectionDelegate.setLocalCandidatesCompletion { candidates ->
            val iceCandidates = WebRTCUtils.iceCandidatesToCandidates(candidates)
            onCandidatesGathered.completed(iceCandidates)
        }
        peerConnectionDelegate.startConnectionWithLocalOffer(onReady)
    }

    override fun addRemoteInfo(info: SdpInfo, completion: Completion<Boolean>) {
        peerConnectionDelegate.addRemoteInfo(info, completion)
    }

    override fun addRemoteCandidates(remoteCandidates: List<Candidate>, ufrag: String) {
        // The ufrag is handed to the conversion together with every candidate in the list.
        val iceCandidates = WebRTCUtils.candidatesToIceCandidates(remoteCandidates, ufrag)
        peerConnectionDelegate.addRemoteCandidates(iceCandidates)
    }

    /**
     * Returns true no matter what the delegate does; stopMedia below behaves the same way.
     */
    override fun startMedia(): Boolean {
        peerConnectionDelegate.startMedia()
        return true
    }

    override fun stopMedia(): Boolean {
        peerConnectionDelegate.stopMedia()
        return true
    }

    override fun free() {
        peerConnectionDelegate.free()
    }

    override fun getVideoFrontEnd(): VideoFrontEnd? {
        return peerConnectionDelegate.getVideoFrontEnd()
    }

    override fun addVideo(): Boolean {
        return peerConnectionDelegate.addVideo()
    }

    /**
     * Muted means RTP audio sending is suspended on the delegate, which pauseAudioSending toggles.
     */
    override fun isMuted(): Boolean {
        return peerConnectionDelegate.isRtpAudioSendingSuspended()
    }

    override fun isVideoPaused(): Boolean {
        return peerConnectionDelegate.isRtpVideoSendingSuspended()
    }

    override fun pauseAudioSending(pause: Boolean): Boolean {
        return peerConnectionDelegate.suspendRtpAudioSending(pause)
    }

    override fun pauseVideoSending(pause: Boolean): Boolean {
        return peerConnectionDelegate.suspendRtpVideoSending(pause)
    }
}
