package com.evbevik.phone

import android.content.ContentValues
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.evbevik.CoconutNS
import com.evbevik.CoconutStanzas
import com.evbevik.entities.Account
import com.evbevik.entities.CocoCall
import com.evbevik.persistence.Cache
import com.evbevik.services.NotificationService
import com.evbevik.services.XmppConnectionService
import com.evbevik.utils.AppUtils
import com.evbevik.webrtc.Candidate
import com.evbevik.webrtc.Completion
import com.evbevik.webrtc.ICEAgent
import com.evbevik.webrtc.ICEProcessingListener
import com.evbevik.webrtc.MediaType
import com.evbevik.webrtc.PreviewSession
import com.evbevik.webrtc.SdpInfo
import com.evbevik.webrtc.VideoFrontEnd
import com.evbevik.webrtc.WebRTCUserAgent
import com.evbevik.webrtc.WebRTCUtils
import com.evbevik.xml.Element
import com.evbevik.xmpp.jingle.stanzas.JinglePacket
import com.evbevik.xmpp.stanzas.IqPacket
import java.math.BigInteger

/**
 * One call at a time: the jingle signalling with the peer (through the server, by cfrom/cto),
 * the peer connection, the phone's sounds and state, the ongoing-call notification, the call
 * history and the events the call screen follows. Everything runs on the main thread.
 */
class CallAgent(private val service: XmppConnectionService) : ICEProcessingListener {

    /** A caller's call that reached this device by push: ask the caller (cfrom) to resend it. */
    class ResendRequest(val cto: Long, val cfrom: Long, val sessionId: String) {
        internal val time = SystemClock.elapsedRealtime()
    }

    /** Broadcast as "extra_call_event" of "action_call_event"; toString() round-trips through from(). */
    sealed class CallEvent {
        object Accepted : CallEvent()
        object Connecting : CallEvent()
        object VideoNotSupported : CallEvent()
        object VideoInvitation : CallEvent()
        object VideoInvitationCanceled : CallEvent()
        object VideoInvitationAccepted : CallEvent()
        object VideoInvitationDeclined : CallEvent()
        class Ended(val reason: EndCallReason) : CallEvent() {
            override fun toString() = "Ended:" + reason.name
        }

        override fun toString(): String = javaClass.simpleName

        companion object {
            /** Throws for a name no event gives. */
            fun from(name: String): CallEvent =
                if (name.startsWith("Ended:")) Ended(EndCallReason.valueOf(name.substring(6)))
                else listOf(Accepted, Connecting, VideoNotSupported, VideoInvitation, VideoInvitationCanceled,
                        VideoInvitationAccepted, VideoInvitationDeclined).first { it.toString() == name }
        }
    }

    enum class EndCallReason {
        LocalHangup, RemoteHangup, LocalDeclined, RemoteDeclined, RemoteBusy, Timeout, IceFailed,
        CallsNotSupported, MediaInitializationError
    }

    companion object {
        private const val NS_JINGLE = "urn:xmpp:jingle:1"
        private const val NS_RTP = "urn:xmpp:jingle:apps:rtp:1"
        private const val NS_ICE_UDP = "urn:xmpp:jingle:transports:ice-udp:1"
        // the callee gives up ringing before the caller stops waiting for an answer
        private const val RING_TIMEOUT = 45000L
        private const val ANSWER_TIMEOUT = 60000L
        private const val CONNECT_TIMEOUT = 30000L
        private const val RESEND_MAX_AGE = 60000L
    }

    val phone = Phone(service)
    var runningSession: Session? = null
        private set
    var previewSession: PreviewSession? = null
    val videoFrontEnd: VideoFrontEnd?
        get() = iceAgent?.videoFrontEnd

    private var iceAgent: ICEAgent? = null
    private var remoteCandidates: List<Candidate> = emptyList()
    private var videoInvitationReceived = false
    private var resendRequest: ResendRequest? = null
    private val handler = Handler(Looper.getMainLooper())

    fun isMuted(): Boolean = iceAgent?.isMuted ?: false

    fun isVideoPaused(): Boolean = iceAgent?.isVideoPaused ?: false

    /*=================================================================*/
    /* outgoing                                                        */
    /*=================================================================*/

    fun makeAudioCall(lnumFrom: Long, lnumTo: Long) = makeCall(lnumFrom, lnumTo, Session.Media.AUDIO)

    fun makeVideoCall(lnumFrom: Long, lnumTo: Long) = makeCall(lnumFrom, lnumTo, Session.Media.VIDEO)

    private fun makeCall(own: Long, third: Long, media: Session.Media) {
        if (runningSession != null || !phone.isIdle) return
        val number = Cache.getActiveNumber(own) ?: return
        service.persistenceService.maybeAddContact(third, true, true)
        val contact = Cache.getActiveContact(third) ?: return
        val session = Session(own, third, own.toString(), BigInteger(50, service.rng).toString(32), "initiator", media)
        session.state = Session.State.Outgoing
        val call = CocoCall(own, number.id, third, contact.id, CocoCall.Type.OUTGOING, historyMedia(session))
        session.callDBUuid = call.uuid
        service.persistenceService.insertCall(call)
        runningSession = session

        phone.setState(Phone.STATE_OUTGOING_CALL)
        phone.ringback(true)
        val vfe = VideoFrontEnd(service, null)
        val agent = WebRTCUserAgent(service, this)
        iceAgent = agent
        updateNotification(session)
        showCall()
        agent.start(if (media == Session.Media.VIDEO) MediaType.Video(vfe) else MediaType.Audio(vfe),
                localInfoCompletion(session), localCandidatesCompletion(session))
        handler.postDelayed({ end(EndCallReason.Timeout, "timeout") }, ANSWER_TIMEOUT)
    }

    /*=================================================================*/
    /* incoming                                                        */
    /*=================================================================*/

    fun handlePacket(packet: JinglePacket) {
        AppUtils.runOnMain(Runnable {
            try {
                process(packet)
            } catch (e: Exception) {
            }
        })
    }

    private fun process(packet: JinglePacket) {
        val jingle = packet.findChild("jingle") ?: return
        if (jingle.getAttribute("xmlns") != NS_JINGLE) return
        val own = packet.getAttribute("cto")?.toLongOrNull() ?: return
        val third = packet.getAttribute("cfrom")?.toLongOrNull() ?: return
        val sid = jingle.getAttribute("sid") ?: return
        val action = jingle.getAttribute("action")
        if (action == "session-initiate") {
            onInitiate(packet, jingle, own, third, sid)
            return
        }
        val session = runningSession
        if (session == null || session.sid != sid || session.lnum_third != third) return
        when (action) {
            "session-accept" -> onAccept(session, jingle)
            "transport-info" -> addRemoteCandidates(session, jingle.findChild("content")?.findChild("transport"))
            "session-terminate" -> end(remoteReason(jingle), null)
            "session-info" -> if (jingle.findChild("resend") != null && session.isInitiator && !session.sessionAccepted) {
                resendInvitation(session)
            }
            "content-add" -> onContentAdd(session)
            "content-accept" -> if (session.addVideoInvitationSent) {
                session.addVideoInvitationSent = false
                iceAgent?.addVideo()
                session.media = Session.Media.VIDEO
                updateNotification(session)
                broadcast(CallEvent.VideoInvitationAccepted)
            }
            "content-reject" -> if (session.addVideoInvitationSent) {
                session.addVideoInvitationSent = false
                broadcast(if (reasonName(jingle) == "unsupported-applications") CallEvent.VideoNotSupported
                          else CallEvent.VideoInvitationDeclined)
            }
            "content-remove" -> if (videoInvitationReceived) {
                videoInvitationReceived = false
                broadcast(CallEvent.VideoInvitationCanceled)
            }
        }
    }

    private fun onInitiate(packet: JinglePacket, jingle: Element, own: Long, third: Long, sid: String) {
        if (!Cache.hasActiveNumber(own) || Cache.getActiveContact(third)?.isBlocked == true) return
        val initiator = jingle.getAttribute("initiator") ?: return
        val running = runningSession
        if (running != null) {
            // the same call again (a resent invitation) changes nothing
            if (running.sid == sid) return
            if (running.isDeprecated) end(EndCallReason.Timeout, "timeout")
        }
        if (runningSession != null || !phone.isIdle) {
            val busy = CoconutStanzas.callJingle(own, third, "session-terminate")
            busy.findChild("jingle").setAttribute("sid", sid).setAttribute("initiator", initiator)
                    .addChild(reasonElement("busy"))
            service.sendIqPacket(busy, null)
            return
        }
        val content = jingle.findChild("content") ?: return
        val transport = content.findChild("transport") ?: return
        service.persistenceService.maybeAddContact(third, true, true)
        val session = Session(own, third, initiator, sid, content.getAttribute("creator") ?: "initiator",
                parseMedia(content.findChild("description")?.getAttribute("media")))
        session.state = Session.State.Incoming
        session.invitation = packet
        if (!takeRemoteTransport(session, transport)) {
            send(session, "session-terminate", reasonElement("media-error"))
            return
        }
        runningSession = session

        phone.setState(Phone.STATE_INCOMING_CALL)
        phone.ringing(true)
        phone.vibrate(true)
        updateNotification(session)
        // from API 29 the notification's full-screen intent opens the call screen
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) showCall()
        handler.postDelayed({ end(EndCallReason.Timeout, "timeout") }, RING_TIMEOUT)
    }

    fun answerPhone(media: MediaType) {
        val session = runningSession ?: return
        if (session.state != Session.State.Incoming) return
        handler.removeCallbacksAndMessages(null)
        phone.ringing(false)
        phone.vibrate(false)
        // a caller that can't take video gets an answer without a video line
        val answer = if (session.media == Session.Media.AUDIO_ONLY) MediaType.AudioOnly else media
        session.media = Session.parseMedia(answer)
        session.sessionAccepted = true
        session.state = Session.State.InCall
        phone.setState(Phone.STATE_INCALL)
        val number = Cache.getActiveNumber(session.lnum_own)
        val contact = Cache.getActiveContact(session.lnum_third)
        if (number != null && contact != null) {
            val call = CocoCall(session.lnum_own, number.id, session.lnum_third, contact.id, CocoCall.Type.INCOMING, historyMedia(session))
            session.callDBUuid = call.uuid
            service.persistenceService.insertCall(call)
        }

        val agent = WebRTCUserAgent(service, this)
        iceAgent = agent
        agent.start(answer, SdpInfo(session.remoteUfrag, session.remotePwd, session.remoteCrypto),
                localInfoCompletion(session), localCandidatesCompletion(session))
        agent.addRemoteCandidates(remoteCandidates, session.remoteUfrag)
        updateNotification(session)
        broadcast(CallEvent.Connecting)
        handler.postDelayed({ end(EndCallReason.IceFailed, "failed-transport") }, CONNECT_TIMEOUT)
    }

    fun rejectIncomingCall(reason: EndCallReason) {
        val session = runningSession ?: return
        // a reject from a notification built before the call was answered hangs up
        if (session.state != Session.State.Incoming) {
            endCurrentCall()
            return
        }
        end(reason, "decline")
    }

    fun endCurrentCall() {
        val session = runningSession ?: return
        end(EndCallReason.LocalHangup, if (session.isInitiator && !session.iceNegSuccessfull) "cancel" else "success")
    }

    /*=================================================================*/
    /* signalling                                                      */
    /*=================================================================*/

    private fun onAccept(session: Session, jingle: Element) {
        if (!session.isInitiator || session.sessionAccepted) return
        val content = jingle.findChild("content") ?: return
        val transport = content.findChild("transport") ?: return
        if (!takeRemoteTransport(session, transport)) {
            end(EndCallReason.MediaInitializationError, "media-error")
            return
        }
        if (parseMedia(content.findChild("description")?.getAttribute("media")) == Session.Media.AUDIO_ONLY) {
            session.media = Session.Media.AUDIO_ONLY
        }
        session.sessionAccepted = true
        phone.ringback(false)
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ end(EndCallReason.IceFailed, "failed-transport") }, CONNECT_TIMEOUT)
        broadcast(CallEvent.Connecting)
        val agent = iceAgent ?: return
        agent.addRemoteInfo(SdpInfo(session.remoteUfrag, session.remotePwd, session.remoteCrypto), Completion { ok ->
            AppUtils.runOnMain(Runnable {
                if (runningSession !== session) return@Runnable
                if (ok) agent.addRemoteCandidates(remoteCandidates, session.remoteUfrag)
                else end(EndCallReason.MediaInitializationError, "media-error")
            })
        })
    }

    /** Reads the peer's ufrag, pwd, crypto and candidates; false when they are unusable. */
    private fun takeRemoteTransport(session: Session, transport: Element): Boolean {
        session.remoteUfrag = transport.getAttribute("ufrag")
        session.remotePwd = transport.getAttribute("pwd")
        session.remoteCrypto = remoteCrypto(session, transport.findChild("crypto"))
        remoteCandidates = WebRTCUtils.elementsToCandidates(transport.children.filter { it.name == "candidate" })
        session.hasRemoteCandidates = remoteCandidates.isNotEmpty()
        return session.hasRemoteInfo()
    }

    private fun addRemoteCandidates(session: Session, transport: Element?) {
        transport ?: return
        val candidates = WebRTCUtils.elementsToCandidates(transport.children.filter { it.name == "candidate" })
        session.hasRemoteCandidates = true
        val agent = iceAgent
        if (agent != null && session.sessionAccepted) agent.addRemoteCandidates(candidates, session.remoteUfrag)
        else remoteCandidates = remoteCandidates + candidates
    }

    private fun localInfoCompletion(session: Session) = Completion<SdpInfo> { info ->
        AppUtils.runOnMain(Runnable {
            if (runningSession !== session) return@Runnable
            if (info == null) {
                end(EndCallReason.MediaInitializationError, "media-error")
                return@Runnable
            }
            session.localUfrag = info.ufrag
            session.localPwd = info.pwd
            session.localCrypto = info.crypto
            maybeSendLocalInfo(session)
        })
    }

    private fun localCandidatesCompletion(session: Session) = Completion<List<Candidate>> { candidates ->
        AppUtils.runOnMain(Runnable {
            if (runningSession !== session) return@Runnable
            session.localCandidates = candidates
            session.hasLocalCandidates = true
            maybeSendLocalInfo(session)
        })
    }

    /** The invitation (caller) or the answer (callee) goes out once the own transport is complete. */
    private fun maybeSendLocalInfo(session: Session) {
        if (!session.hasLocalInfo() || !session.hasLocalCandidates) return
        val content = contentElement(session, session.mediaDescription())
        val transport = Element("transport").setAttribute("xmlns", NS_ICE_UDP)
                .setAttribute("ufrag", session.localUfrag).setAttribute("pwd", session.localPwd)
        transport.addChild(cryptoElement(session))
        WebRTCUtils.candidatesToElements(session.localCandidates).forEach { transport.addChild(it) }
        content.addChild(transport)
        if (session.isInitiator) {
            session.invitation = send(session, "session-initiate", content)
        } else {
            send(session, "session-accept", content)
        }
    }

    private fun resendInvitation(session: Session) {
        val invitation = session.invitation ?: return
        val packet = CoconutStanzas.callJingle(session.lnum_own, session.lnum_third, "session-initiate")
        val jingle = packet.findChild("jingle").setAttribute("sid", session.sid).setAttribute("initiator", session.initiator)
        invitation.findChild("jingle")?.children?.forEach { jingle.addChild(it) }
        sendInvitation(session, packet)
    }

    private fun send(session: Session, action: String, child: Element? = null): JinglePacket {
        val packet = CoconutStanzas.callJingle(session.lnum_own, session.lnum_third, action)
        val jingle = packet.findChild("jingle").setAttribute("sid", session.sid).setAttribute("initiator", session.initiator)
        if (child != null) jingle.addChild(child)
        if (action == "session-initiate") sendInvitation(session, packet) else service.sendIqPacket(packet, null)
        return packet
    }

    /**
     * A number nobody owns or a peer that can't take calls ends the call; an offline callee keeps
     * it ringing until the answer timeout, as the callee may still come online and ask for it again.
     */
    private fun sendInvitation(session: Session, packet: JinglePacket) {
        service.sendIqPacket(packet) { reply ->
            if (reply.type == IqPacket.TYPE_ERROR && reply.findChild("error")?.findChild("recipient-unavailable") == null) {
                AppUtils.runOnMain(Runnable {
                    if (runningSession === session) end(EndCallReason.CallsNotSupported, null)
                })
            }
        }
    }

    private fun contentElement(session: Session, media: String): Element {
        val content = Element("content").setAttribute("creator", session.creator)
                .setAttribute("name", "av").setAttribute("senders", "both")
        content.addChild(Element("description").setAttribute("xmlns", NS_RTP).setAttribute("media", media))
        return content
    }

    private fun reasonElement(reason: String): Element {
        val element = Element("reason")
        element.addChild(Element(reason))
        return element
    }

    private fun reasonName(jingle: Element): String? = jingle.findChild("reason")?.children?.firstOrNull()?.name

    private fun remoteReason(jingle: Element) = when (reasonName(jingle)) {
        "decline" -> EndCallReason.RemoteDeclined
        "busy" -> EndCallReason.RemoteBusy
        "timeout" -> EndCallReason.Timeout
        "failed-transport" -> EndCallReason.IceFailed
        "media-error" -> EndCallReason.MediaInitializationError
        "unsupported-applications" -> EndCallReason.CallsNotSupported
        else -> EndCallReason.RemoteHangup
    }

    private fun parseMedia(description: String?) = when (description) {
        "audio+" -> Session.Media.AUDIO
        "audio+video" -> Session.Media.VIDEO
        else -> Session.Media.AUDIO_ONLY
    }

    /** The DTLS fingerprint, end-to-end encrypted for the peer when the session asks for it. */
    private fun cryptoElement(session: Session): Element {
        val crypto = Element("crypto")
        crypto.setContent(session.localCrypto)
        val e2e = e2eSessionId(session)
        if (session.end2endEncryption && e2e != null) {
            try {
                service.end2EndEncryptionService.processOutgoing(crypto, e2e)
            } catch (e: Exception) {
            }
        }
        return crypto
    }

    private fun remoteCrypto(session: Session, crypto: Element?): String? {
        crypto ?: return null
        val e2e = e2eSessionId(session)
        if (session.end2endEncryption && e2e != null) {
            try {
                service.end2EndEncryptionService.processIncoming(crypto, e2e)
            } catch (e: Exception) {
                return null
            }
        }
        return crypto.getContent()
    }

    private fun e2eSessionId(session: Session): String? {
        val number = Cache.getActiveNumber(session.lnum_own) ?: return null
        val contact = Cache.getActiveContact(session.lnum_third) ?: return null
        return service.end2EndEncryptionService.sessionId(number, contact)
    }

    /*=================================================================*/
    /* connection                                                      */
    /*=================================================================*/

    override fun onIceNegotiationCompleted(componentID: Int) {
        AppUtils.runOnMain(Runnable {
            val session = runningSession ?: return@Runnable
            val agent = iceAgent ?: return@Runnable
            handler.removeCallbacksAndMessages(null)
            session.iceNegSuccessfull = true
            agent.startMedia()
            session.state = Session.State.InCall
            session.setCallStartTime(SystemClock.elapsedRealtime())
            phone.ringback(false)
            phone.setState(Phone.STATE_INCALL)
            updateNotification(session)
            broadcast(CallEvent.Accepted)
        })
    }

    override fun onIceNegotiationFailed(componentID: Int) {
        AppUtils.runOnMain(Runnable { end(EndCallReason.IceFailed, "failed-transport") })
    }

    /**
     * Ends the running call. A jingle reason is sent to the peer when the end is local, null when
     * the peer (or the server) ended it.
     */
    private fun end(reason: EndCallReason, jingleReason: String?) {
        val session = runningSession ?: return
        handler.removeCallbacksAndMessages(null)
        if (jingleReason != null) send(session, "session-terminate", reasonElement(jingleReason))
        phone.ringing(false)
        phone.vibrate(false)
        phone.ringback(false)
        if (reason == EndCallReason.RemoteBusy) phone.busyTone()
        else if (reason == EndCallReason.RemoteHangup) phone.hangupTone()
        iceAgent?.stopMedia()
        iceAgent?.free()
        iceAgent = null
        previewSession?.release()
        previewSession = null
        remoteCandidates = emptyList()
        videoInvitationReceived = false
        writeHistory(session, reason, jingleReason == null)
        service.stopForeground(true)
        phone.setSpeakerOn(false)
        phone.setState(Phone.STATE_IDLE)
        session.state = Session.State.Ended
        runningSession = null
        broadcast(CallEvent.Ended(reason))
    }

    private fun writeHistory(session: Session, reason: EndCallReason, remote: Boolean) {
        val type = when {
            session.iceNegSuccessfull || (session.sessionAccepted && !session.isInitiator) ->
                if (session.isInitiator) CocoCall.Type.OUTGOING else CocoCall.Type.INCOMING
            session.isInitiator -> when (reason) {
                EndCallReason.LocalHangup -> CocoCall.Type.OUTGOING_CANCELED
                EndCallReason.RemoteDeclined -> CocoCall.Type.OUTGOING_DECLINED
                else -> CocoCall.Type.OUTGOING_FAILED
            }
            // the server reports a call its caller ended unanswered as missed
            remote -> return
            reason == EndCallReason.LocalDeclined -> CocoCall.Type.INCOMING_DECLINED
            else -> CocoCall.Type.MISSED
        }
        val uuid = session.callDBUuid
        if (uuid != null) {
            val values = ContentValues()
            values.put(CocoCall.TYPE, type.asInt())
            values.put(CocoCall.LENGTH, if (session.iceNegSuccessfull) session.callDuration else 0L)
            service.persistenceService.updateCall(uuid, values)
            return
        }
        val number = Cache.getActiveNumber(session.lnum_own) ?: return
        val contact = Cache.getActiveContact(session.lnum_third) ?: return
        val call = CocoCall(session.lnum_own, number.id, session.lnum_third, contact.id, type, historyMedia(session))
        service.persistenceService.insertCall(call)
        if (type == CocoCall.Type.MISSED && !number.isHidden(service.preferences)) {
            service.notificationService.push(call)
        }
    }

    private fun historyMedia(session: Session) =
        if (session.media == Session.Media.VIDEO) CocoCall.Media.VIDEO else CocoCall.Media.AUDIO

    /*=================================================================*/
    /* in-call controls                                                */
    /*=================================================================*/

    fun pauseAudioSending(pause: Boolean): Boolean {
        val done = iceAgent?.pauseAudioSending(pause) ?: false
        runningSession?.let { if (done) updateNotification(it) }
        return done
    }

    fun pauseVideoSending(pause: Boolean): Boolean {
        val done = iceAgent?.pauseVideoSending(pause) ?: false
        runningSession?.let { if (done) updateNotification(it) }
        return done
    }

    /** Invites the peer to video; false (and VideoNotSupported for a peer without video) when it can't. */
    fun tryAddVideo(): Boolean {
        val session = runningSession ?: return false
        if (session.state != Session.State.InCall || session.media == Session.Media.VIDEO || session.addVideoInvitationSent) return false
        if (session.media == Session.Media.AUDIO_ONLY) {
            broadcast(CallEvent.VideoNotSupported)
            return false
        }
        send(session, "content-add", contentElement(session, "video"))
        session.addVideoInvitationSent = true
        return true
    }

    fun cancelAddVideo() {
        val session = runningSession ?: return
        if (!session.addVideoInvitationSent) return
        session.addVideoInvitationSent = false
        send(session, "content-remove", contentElement(session, "video"))
    }

    private fun onContentAdd(session: Session) {
        if (session.state != Session.State.InCall || session.media == Session.Media.VIDEO) return
        if (session.media == Session.Media.AUDIO_ONLY) {
            send(session, "content-reject", reasonElement("unsupported-applications"))
            return
        }
        videoInvitationReceived = true
        broadcast(CallEvent.VideoInvitation)
    }

    fun acceptAddVideoInvite() {
        val session = runningSession ?: return
        if (!videoInvitationReceived) return
        videoInvitationReceived = false
        iceAgent?.addVideo()
        session.media = Session.Media.VIDEO
        send(session, "content-accept", contentElement(session, "video"))
        updateNotification(session)
    }

    fun refuseAddVideoInvite() {
        val session = runningSession ?: return
        if (!videoInvitationReceived) return
        videoInvitationReceived = false
        send(session, "content-reject", reasonElement("decline"))
    }

    fun showCall() {
        val session = runningSession ?: return
        service.startActivity(NotificationHelpers.showOngoingCallIntent(service, session, this))
    }

    private fun updateNotification(session: Session) {
        service.startForeground(NotificationService.ONGOING_CALL_NOTIFICATION_ID,
                NotificationHelpers.ongoingCallForegroundNotification(service, session, this))
    }

    private fun broadcast(event: CallEvent) {
        service.sendBroadcast(Intent("action_call_event").setPackage(service.packageName)
                .putExtra("extra_call_event", event.toString()))
    }

    /*=================================================================*/
    /* resend after a push                                             */
    /*=================================================================*/

    @Synchronized
    fun maybeSetResendRequest(request: ResendRequest) {
        if (runningSession?.sid == request.sessionId) return
        resendRequest = request
        if (Account.getStatus() == 1) maybeSendResendRequest()
    }

    /** Asks the caller to send its invitation again, if the push came recently enough. */
    @Synchronized
    fun maybeSendResendRequest() {
        val request = resendRequest ?: return
        resendRequest = null
        if (SystemClock.elapsedRealtime() - request.time > RESEND_MAX_AGE) return
        val packet = CoconutStanzas.callJingle(request.cto, request.cfrom, "session-info")
        packet.findChild("jingle").setAttribute("sid", request.sessionId).setAttribute("initiator", request.cfrom.toString())
                .addChild(Element("resend").setAttribute("xmlns", CoconutNS.NS_COCONUT_CALLS))
        service.sendIqPacket(packet, null)
    }
}
