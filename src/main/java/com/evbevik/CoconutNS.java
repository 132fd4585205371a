/*
 * String constants naming the XML namespaces of a custom protocol, most of them under the
 * coconut:iq: prefix. CoconutStanzas passes the IQ ones to IqPacket.query, so the namespace, more
 * than the child elements, tells one request from another, for example presence online versus
 * presence offline, whose packets are otherwise identical.
 */
package com.evbevik;

public class CoconutNS {

    public final static String
            NS_COCONUT_REG_EVBEVIK = "coconut:iq:register_evbevik",
            NS_COCONUT_UNREG_EVBEVIK = "coconut:iq:unregister_evbevik",
            NS_COCONUT_COCOROSTER = "coconut:iq:cocoroster",
            NS_COCONUT_EVBEVIK_NOT_FOUND = "coconut:error:evbevik-not-found",
            NS_COCONUT_EVBEVIK_AVAILABLE = "coconut:iq:evbevik-available",
            NS_COCONUT_CORE="coconut:core",
            NS_COCONUT_RESEND="coconut:resend",
            NS_COCONUT_CALLS="coconut:calls",
            NS_COCONUT_CALLS_MISSED="coconut:calls-missed",
            NS_COCONUT_VIDEO_CALLS_MISSED="coconut:video-calls-missed",
            NS_COCONUT_PRESENCE_ONLINE="coconut:iq:presence:online",
            NS_COCONUT_PRESENCE_OFFLINE="coconut:iq:presence:offline",
            NS_COCONUT_PRESENCE="coconut:iq:presence",
            NS_COCONUT_OFFLINE_PUSH="coconut:offline-push",
            NS_COCONUT_OPTIONS="coconut:iq:options",
            NS_COCONUT_ACTIVATION_PROBE="coconut:iq:activation-probe",
            NS_COCONUT_ENCRYPTION_KEYS="coconut:iq:encryption-keys",
            NS_COCONUT_PRIVACY="coconut:iq:privacy";
}
