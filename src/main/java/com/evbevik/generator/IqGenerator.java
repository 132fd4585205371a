package com.evbevik.generator;

import com.evbevik.entities.Account;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.xml.Element;
import com.evbevik.xmpp.stanzas.IqPacket;

public class IqGenerator extends AbstractGenerator {

	/**
	 * These are what the client advertises in its disco#info answers. Listing a namespace tells
	 * peers the client handles it.
	 */
	private static final String[] FEATURES = {
			"http://jabber.org/protocol/disco#info",
			"urn:xmpp:ping",
			"urn:xmpp:receipts",
			"urn:xmpp:chat-markers:0",
			"urn:xmpp:jingle:1",
			"urn:xmpp:jingle:apps:rtp:1",
			"urn:xmpp:jingle:transports:ice-udp:1"
	};

	public IqGenerator(XmppConnectionService service) {
		super(service);
	}

	/**
	 * Answers a disco#info request with the client identity and the features it handles, echoing
	 * the requested node.
	 */
	public IqPacket discoResponse(IqPacket request) {
		IqPacket packet = request.generateRespone(IqPacket.TYPE_RESULT);
		Element query = packet.addChild("query", "http://jabber.org/protocol/disco#info");
		String node = request.query().getAttribute("node");
		// A request without a node gets an answer without one.
		if (node != null) {
			query.setAttribute("node", node);
		}
		query.addChild("identity").setAttribute("category", "client").setAttribute("type", "phone");
		for (String feature : FEATURES) {
			query.addChild("feature").setAttribute("var", feature);
		}
		return packet;
	}

	/**
	 * Publishes that the avatar of the number lnum was updated or deleted (action "update" or
	 * "delete"); the server relays the item to the number's subscribers. The picture itself goes
	 * over HTTPS (MediaService).
	 */
	public IqPacket publishAvatar(String hash, long lnum, String action) {
		IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
		packet.setTo(Account.getServer());
		// Null before there is a username.
		packet.setFrom(Account.getFullJid());
		Element item = packet.addChild("pubsub", "http://jabber.org/protocol/pubsub")
				.addChild("publish").setAttribute("node", "urn:xmpp:avatar:metadata")
				.addChild("item", "urn:xmpp:avatar");
		// Only the number and the action travel in the stanza; the picture data does not.
		item.addChild("lnum").setAttribute("val", lnum);
		item.addChild("action").setAttribute("val", action);
		return packet;
	}
}
