/*
 * Routes incoming IQ stanzas by which known child query they carry. Presence pushes and results go
 * to handlePresenceUpdate, which parses the number and state and calls the service's setPresence.
 * Disco#info requests are answered through the service's IQ generator, and not-found and
 * unregister queries deactivate numbers or contacts through the persistence service. Jingle
 * stanzas are left alone here, and any other GET or SET outside the cocoroster namespace gets an
 * error reply, while unmatched RESULT and ERROR stanzas fall through with no action.
 */
package com.evbevik.parser;

import com.evbevik.persistence.Cache;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.utils.TimeUtils;
import com.evbevik.xml.Element;
import com.evbevik.xmpp.OnIqPacketReceived;
import com.evbevik.xmpp.stanzas.IqPacket;

public class IqParser extends AbstractParser implements
        OnIqPacketReceived {

	private static final String TAG = "IqParser";

	/**
	 * Presence codes passed to setPresence; the offline call also carries a last-online time in
	 * milliseconds.
	 */
	public final static int PRESENCE_OFFLINE = -1;
	public final static int PRESENCE_ONLINE = 0;

	public IqParser(XmppConnectionService service) {
		super(service);
	}

	@Override
	public void onIqPacketReceived(IqPacket packet) {

		// Branch order sets precedence: a stanza carrying several known children is handled only
		// by the first branch it matches.
		if (packet.hasChild("query", "coconut:iq:presence")
				&& ((packet.getType() == IqPacket.TYPE_SET) || packet.getType() == IqPacket.TYPE_RESULT)) {
			handlePresenceUpdate(packet);
		} else if (packet.hasChild("jingle", "urn:xmpp:jingle:1")) {
			// handled by jingle parser
		} else if (packet.hasChild("query", "http://jabber.org/protocol/disco#info")
				&& packet.getType() == IqPacket.TYPE_GET) {
			// discoResponse builds the reply from the request itself; it is sent with no result
			// callback.
			IqPacket response = mXmppConnectionService.getIqGenerator().discoResponse(packet);
			mXmppConnectionService.sendIqPacket(response, null);
		} else if (packet.hasChild("query", "coconut:error:evbevik-not-found")) {

			// Long.valueOf throws NumberFormatException on non-numeric content, and a missing
			// evbevik child throws a null dereference; neither is caught here.
			long lNum = Long.valueOf(packet.query().findChild("evbevik").getContent());

			// call the handler
			mXmppConnectionService.persistenceService.deactivateNumberOrContact(lNum);
		} else if (packet.hasChild("query", "coconut:iq:unregister_evbevik")) {

			long lNum = Long.valueOf(packet.query().findChild("evbevik").getContent());
			
			// Only numbers present in the active-number cache are deactivated, and by their
			// database id rather than their number value; unknown numbers are ignored.
			if(Cache.hasActiveNumber(lNum)){
				// call the handler
				mXmppConnectionService.persistenceService.deactivateNumber(Cache.getActiveNumber(lNum).getId());
			}
			
		} else if (!packet.hasChild("query", "coconut:iq:cocoroster") && (packet.getType() == IqPacket.TYPE_GET || packet.getType() == IqPacket.TYPE_SET)) {
			// Fallback for requests nothing above claimed, so each such GET or SET still gets a
			// reply: a cancel-type error with the standard feature-not-implemented condition.
			IqPacket response = packet.generateRespone(IqPacket.TYPE_ERROR);
			Element error = response.addChild("error");
			error.setAttribute("type", "cancel");
			error.addChild("feature-not-implemented","urn:ietf:params:xml:ns:xmpp-stanzas");
			mXmppConnectionService.sendIqPacket(response, null);
		}
	}

	/**
	 * Reads the evbevik and presence values; offline also needs last_online, given in Gregorian
	 * seconds and converted to milliseconds before storing.
	 */
	private void handlePresenceUpdate(IqPacket packet) {

		// Any exception, such as a missing evbevik or presence child, a non-numeric val or a null
		// presence attribute, is swallowed by the catch below, so a malformed update is dropped
		// without notice.
		try {

			Element evbevik = packet.query().findChild("evbevik");
			Element state = packet.query().findChild("presence");

			long lNum = Long.valueOf(evbevik.getAttribute("val"));
			String presence = state.getAttribute("val");


			// Tells setPresence whether this is a reply to a presence query (RESULT) or a pushed
			// update (SET); the caller admits only these two types.
			boolean isResult = packet.getType() == IqPacket.TYPE_RESULT; 
			

			// Presence values other than online or offline are ignored.
			if (presence.equals("online")) {
				mXmppConnectionService.setPresence(lNum, PRESENCE_ONLINE, isResult);
			} else if (presence.equals("offline")) {
				Element lastOnline = packet.query().findChild("last_online");
				// A missing last_online child or a non-numeric val throws here, and the whole
				// update is dropped by the catch.
				long gregorianSeconds = Long.valueOf(lastOnline.getAttribute("val"));
				long lastOnlineMillis = TimeUtils.gregorianSecondsToMSecs(gregorianSeconds);

				mXmppConnectionService.setPresence(lNum, PRESENCE_OFFLINE, lastOnlineMillis, isResult);
			}

		} catch (Exception e) {

		}

	}

}
