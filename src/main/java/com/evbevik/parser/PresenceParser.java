/*
 * Receives presence stanzas and passes them to parseContactPresence, which drops stanzas lacking
 * either sender form and splits the sender into bare address and resource at the first slash. Only
 * stanzas whose bare address equals the account's own JID and that carry both a resource and a
 * type attribute reach the inner check.
 */
package com.evbevik.parser;

import com.evbevik.entities.Account;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.xmpp.OnPresencePacketReceived;
import com.evbevik.xmpp.stanzas.PresencePacket;

public class PresenceParser extends AbstractParser implements
		OnPresencePacketReceived {

	public PresenceParser(XmppConnectionService service) {
		super(service);
	}

	public void parseContactPresence(PresencePacket packet) {

		if(packet.getFrom() == null || packet.getCFrom() == null)
			return;

		// Limit 2 splits only at the first slash: "a@b/c/d" gives "a@b" and "c/d", and a sender
		// with no slash gives a one-element array.
		String[] fromParts = packet.getFrom().split("/",2); 
		String type = packet.getAttribute("type");

		// verify if this stanza addresses the own account
		if (fromParts[0].equals(Account.getJid())) {

			if (fromParts.length == 2 && type!= null) {
				
				type.equals("unavailable");

			}

		}

	}

	@Override
	public void onPresencePacketReceived(PresencePacket packet) {
		parseContactPresence(packet);
	}

}
