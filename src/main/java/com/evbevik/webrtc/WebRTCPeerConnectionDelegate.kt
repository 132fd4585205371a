/*
 * Drives one call's peer connection from creation to teardown. createConnection() must come first.
 * The caller then either offers, and later passes the answer's crypto to addRemoteInfo(), or
 * answers a received offer through startConnectionWithRemoteOffer(). Remote ICE candidates are
 * queued until a remote description is set, local ones are collected until gathering completes,
 * and the ICE result is reported once. Sending depends on three conditions combined in
 * applyTrackStates(): media started, video turned on, and suspension per kind.
 */
package com.evbevik.webrtc

import android.content.Context
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * One peer connection. Only ufrag, pwd and the DTLS fingerprint (the crypto) travel between the
 * peers, so the remote description is rebuilt from them with the same m-lines as the local one:
 * audio, plus a video line for Audio and Video media (disabled until addVideo() for Audio).
 * Failures while setting up the descriptions complete onReady with null.
 */
open class WebRTCPeerConnectionDelegate(private val context: Context) : PeerConnection.Observer {
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var media: MediaType? = null
    private var audioTrack: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    private var videoSource: VideoSource? = null
    /**
     * Set only by startVideo() and never cleared here.
     */
    private var videoActive = false
    private var mediaStarted = false
    private var audioSuspended = false
    private var videoSuspended = false

    private var iceNegotiationCompletion: ((Boolean) -> Unit)? = null
    private var localCandidatesCompletion: ((List<IceCandidate>) -> Unit)? = null
    /**
     * Filled by onIceCandidate and copied by onIceGatheringChange, both under the lock on this.
     */
    private val localCandidates = ArrayList<IceCandidate>()
    // remote candidates wait here until the remote description is set
    private var pendingRemoteCandidates: ArrayList<IceCandidate>? = ArrayList()

    fun setIceNegotiationCompletion(completion: (Boolean) -> Unit) {
        iceNegotiationCompletion = completion
    }

    fun setLocalCandidatesCompletion(completion: (List<IceCandidate>) -> Unit) {
        localCandidatesCompletion = completion
    }

    fun createConnection(media: MediaType) {
        this.media = media
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        val f = PeerConnectionFactory.builder().createPeerConnectionFactory()
        // No ICE servers are configured, so candidates come only from the device's own interfaces.
        val pc = f.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)
        val audio = f.createAudioTrack("audio0", f.createAudioSource(MediaConstraints()))
        pc.addTrack(audio, listOf("stream0"))
        audioTrack = audio
        val vfe = getVideoFrontEnd()
        // Audio media gets a video track up front too, so its video line is negotiated now and
        // addVideo() needs no renegotiation; only Video starts the camera at once.
        if (vfe != null) {
            val source = f.createVideoSource(false)
            val video = f.createVideoTrack("video0", source)
            video.addSink(vfe.localRenderer)
            pc.addTrack(video, listOf("stream0"))
            videoSource = source
            videoTrack = video
            if (media is MediaType.Video) startVideo()
        }
        factory = f
        peerConnection = pc
        // mediaStarted is still false here, so every track begins disabled until startMedia().
        applyTrackStates()
    }

    fun startConnectionWithLocalOffer(onReady: Completion<SdpInfo>) {
        val pc = peerConnection!!
        val fail = { onReady.completed(null) }
        // The offer is created and then set locally; onReady fires only after both succeed, and it
        // gets null if the offer lacks ufrag, pwd or fingerprint.
        pc.createOffer(Sdp({ offer ->
            pc.setLocalDescription(Sdp({ onReady.completed(sdpInfo(offer!!.description)) }, fail), offer)
        }, fail), MediaConstraints())
    }

    fun startConnectionWithRemoteOffer(remote: SdpInfo, onReady: Completion<SdpInfo>) {
        val pc = peerConnection!!
        val fail = { onReady.completed(null) }
        // actpass lets this side choose its DTLS role in the answer it creates.
        val offer = SessionDescription(SessionDescription.Type.OFFER, remoteSdp(remote, "actpass"))
        pc.setRemoteDescription(Sdp({
            // Queued remote candidates are applied before the answer is created, now that their
            // description exists.
            remoteDescriptionSet()
            pc.createAnswer(Sdp({ answer ->
                pc.setLocalDescription(Sdp({ onReady.completed(sdpInfo(answer!!.description)) }, fail), answer)
            }, fail), MediaConstraints())
        }, fail), offer)
    }

    fun addRemoteInfo(info: SdpInfo, completion: Completion<Boolean>) {
        // The answerer is described as active, so this offering side takes the passive DTLS role.
        val answer = SessionDescription(SessionDescription.Type.ANSWER, remoteSdp(info, "active"))
        peerConnection!!.setRemoteDescription(Sdp({
            remoteDescriptionSet()
            completion.completed(true)
        }, { completion.completed(false) }), answer)
    }

    fun addRemoteCandidates(candidates: List<IceCandidate?>) {
        // The check and the append share one lock with the swap in remoteDescriptionSet(), so no
        // candidate is queued after the flush and then lost.
        synchronized(this) {
            val pending = pendingRemoteCandidates
            if (pending != null) {
                pending.addAll(candidates.filterNotNull())
                return
            }
        }
        // After the flush, candidates go straight to the connection; null entries are dropped in
        // both paths.
        candidates.filterNotNull().forEach { peerConnection?.addIceCandidate(it) }
    }

    fun startMedia() {
        mediaStarted = true
        applyTrackStates()
    }

    fun stopMedia() {
        mediaStarted = false
        applyTrackStates()
        // startMedia() re-enables the tracks but does not call camera.start() again.
        getVideoFrontEnd()?.camera?.stop()
    }

    fun free() {
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
        audioTrack?.dispose()
        videoTrack?.dispose()
        videoSource?.dispose()
        factory?.dispose()
        factory = null
        getVideoFrontEnd()?.release()
    }

    fun getVideoFrontEnd(): VideoFrontEnd? = when (val m = media) {
        is MediaType.Audio -> m.videoFrontEnd
        is MediaType.Video -> m.videoFrontEnd
        else -> null
    }

    /** Turns on the video line negotiated up front; false when there is none (AudioOnly). */
    fun addVideo(): Boolean {
        // Only Audio and Video media create a video track, so AudioOnly returns false here.
        if (videoTrack == null) return false
        startVideo()
        applyTrackStates()
        return true
    }

    fun isRtpAudioSendingSuspended(): Boolean = audioSuspended

    fun isRtpVideoSendingSuspended(): Boolean = videoSuspended

    fun suspendRtpAudioSending(suspend: Boolean): Boolean {
        if (audioTrack == null) return false
        audioSuspended = suspend
        applyTrackStates()
        return true
    }

    fun suspendRtpVideoSending(suspend: Boolean): Boolean {
        // Suspending video before it was turned on changes nothing and returns false.
        if (!videoActive) return false
        videoSuspended = suspend
        applyTrackStates()
        return true
    }

    private fun startVideo() {
        videoActive = true
        // This is reached only when a front end exists: createConnection() checks for one, and
        // addVideo() finds a track only if it did.
        val vfe = getVideoFrontEnd()!!
        vfe.camera.start(videoSource!!.capturerObserver, vfe.eglBase)
    }

    private fun applyTrackStates() {
        // Audio needs started and not suspended, and video also needs videoActive. Started, with
        // video active but suspended, gives audio on and video off.
        audioTrack?.setEnabled(mediaStarted && !audioSuspended)
        videoTrack?.setEnabled(mediaStarted && videoActive && !videoSuspended)
    }

    private fun remoteDescriptionSet() {
        // Swapping in null under the lock marks the description as set, so later
        // addRemoteCandidates() calls go straight through.
        val pending = synchronized(this) {
            val p = pendingRemoteCandidates
            pendingRemoteCandidates = null
            p
        }
        pending?.forEach { peerConnection?.addIceCandidate(it) }
    }

    private fun sdpInfo(sdp: String): SdpInfo? {
        // Takes the first matching line, so with several media sections the first section's values
        // are used.
        fun value(prefix: String) = sdp.lineSequence().map { it.trim() }.firstOrNull { it.startsWith(prefix) }?.substring(prefix.length)
        val ufrag = value("a=ice-ufrag:")
        val pwd = value("a=ice-pwd:")
        val fingerprint = value("a=fingerprint:")
        return if (ufrag == null || pwd == null || fingerprint == null) null else SdpInfo(ufrag, pwd, fingerprint)
    }

    private fun remoteSdp(info: SdpInfo, setup: String): String {
        val sdp = StringBuilder("v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        // The media sections match the local ones: with a video track both audio and video,
        // otherwise audio alone.
        val lines = if (videoTrack != null) listOf("audio 9 UDP/TLS/RTP/SAVPF 111" to "111 opus/48000/2", "video 9 UDP/TLS/RTP/SAVPF 96" to "96 VP8/90000")
                    else listOf("audio 9 UDP/TLS/RTP/SAVPF 111" to "111 opus/48000/2")
        for ((m, rtpmap) in lines) {
            sdp.append("m=$m\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:${info.ufrag}\r\na=ice-pwd:${info.pwd}\r\n")
               .append("a=fingerprint:${info.crypto}\r\na=setup:$setup\r\na=mid:${m.substringBefore(' ')}\r\n")
               .append("a=sendrecv\r\na=rtcp-mux\r\na=rtpmap:$rtpmap\r\n")
        }
        return sdp.toString()
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        synchronized(this) { localCandidates.add(candidate) }
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        if (newState == PeerConnection.IceGatheringState.COMPLETE) {
            // The callback gets a copy, so later additions cannot change the list it holds.
            val gathered = synchronized(this) { ArrayList(localCandidates) }
            localCandidatesCompletion?.invoke(gathered)
        }
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        val success = when (newState) {
            // CONNECTED or COMPLETED counts as success and FAILED as failure; every other state,
            // DISCONNECTED included, returns without reporting.
            PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> true
            PeerConnection.IceConnectionState.FAILED -> false
            else -> return
        }
        // reported once
        val completion = iceNegotiationCompletion ?: return
        // The completion is cleared before it runs, so a later state change cannot report a second
        // time.
        iceNegotiationCompletion = null
        completion(success)
    }

    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
        // Only remote video tracks get a sink; audio tracks are skipped.
        val track = receiver.track() as? VideoTrack ?: return
        getVideoFrontEnd()?.let { track.addSink(it.remoteRenderer) }
    }

    /**
     * One adapter serves both create and set callbacks: creation passes the description, and a set
     * passes null, so callers dereference it only on the create path.
     */
    private class Sdp(private val success: (SessionDescription?) -> Unit, private val failure: () -> Unit) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = success(sdp)
        override fun onSetSuccess() = success(null)
        override fun onCreateFailure(error: String?) = failure()
        override fun onSetFailure(error: String?) = failure()
    }
}
