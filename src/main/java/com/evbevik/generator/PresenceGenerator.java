package com.evbevik.generator;

import com.evbevik.services.XmppConnectionService;
import com.evbevik.xmpp.stanzas.PresencePacket;

public class PresenceGenerator extends AbstractGenerator {

	public PresenceGenerator(XmppConnectionService service) {
		super(service);
	}

	/**
	 * The initial available presence, sent once the resource is bound.
	 */
	public PresencePacket sendPresence() {
		// A presence with no type and no show is plain available.
		return new PresencePacket();
	}
}
