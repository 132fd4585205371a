/*
 * Builds outgoing MessagePacket stanzas, both from stored messages and chats and as replies to
 * packets already received. Chat messages go through preparePacket, which picks the packet type
 * and addressing from the message's chat type and can add a delay stamp; generateChat then adds
 * the body. Each other public method builds a single new packet: a read marker, a group subject,
 * invites, a delivery receipt, a resend request, or a not-acceptable error. Most packets use the
 * account's full JID as sender, and many carry numbers written as decimal strings in CFrom and
 * CTo.
 */
package com.evbevik.generator;

import com.evbevik.entities.Account;
import com.evbevik.entities.Chat;
import com.evbevik.entities.Message;
import com.evbevik.persistence.Cache;
import com.evbevik.services.XmppConnectionService;
import com.evbevik.xml.Element;
import com.evbevik.xmpp.stanzas.MessagePacket;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MessageGenerator extends AbstractGenerator {
	private static final String TAG = MessageGenerator.class.getSimpleName();
	public MessageGenerator(XmppConnectionService service) {
		super(service);
	}

	/**
	 * One-to-one and headline messages go to the fixed address and carry the third party's number
	 * in CTo. Any other type goes to the MUC JID of the chat looked up in Cache by chat id.
	 * Content and bubble type are set only for one-to-one and the other group type, and only
	 * one-to-one gets a markable child. Passing dummy=true stamps the packet with the message's
	 * own timestamp.
	 */
	private MessagePacket preparePacket(Message message, boolean dummy) {
		MessagePacket packet = new MessagePacket();
		if (message.getType() == Chat.TYPE_CHAT) {
			packet.setType(0);
			// Concatenating with an empty string turns the long into its decimal text, for example
			// 42 becomes "42".
			packet.setCTo("" + message.getLNumThird());
			packet.setTo("client@chat.example");
			packet.setContentType(message.getContentType());
			packet.setBubbleType(message.getBubbleType());
			packet.addChild("markable", "urn:xmpp:chat-markers:0");
		} else if (message.getType() == Chat.TYPE_HEADLINE) {
			packet.setType(5);
			packet.setCTo("" + message.getLNumThird());
			packet.setTo("client@chat.example");
		} else {
			packet.setType(3);
			packet.setContentType(message.getContentType());
			packet.setBubbleType(message.getBubbleType());
			packet.setTo(Cache.getChat(message.getChatId()).getMucJid());
		}
		packet.setFrom(Account.getFullJid());
		packet.setCFrom("" + message.getLNumOwn());
		packet.setId(message.getUuid());
		if (dummy) {
			addDelay(packet, message.getTimeStamp());
		}
		return packet;
	}

	/**
	 * The timestamp is in milliseconds since the epoch, so 0 gives "1970-01-01T00:00:00.000Z"; a
	 * new SimpleDateFormat is built on each call because instances of that class are not
	 * thread-safe to share.
	 */
	private void addDelay(MessagePacket packet, long timeStamp) {
		// delay stamp is written as an ISO-8601 UTC timestamp
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		packet.addChild("delay", "urn:xmpp:delay")
				.setAttribute("stamp", sdf.format(new Date(timeStamp)));
	}

	/**
	 * Sends without a delay stamp.
	 */
	public MessagePacket generateChat(Message message) {
		return generateChat(message, false);
	}

	public MessagePacket generateChat(Message message, final boolean dummy) {
		MessagePacket packet = preparePacket(message, dummy);
		packet.setBody(message.getBody());
		return packet;
	}

	/**
	 * The reply goes back to the sender of the given packet, with an error child of type modify
	 * and code 406 that wraps a not-acceptable element.
	 */
	public MessagePacket generateNotAcceptable(MessagePacket packet) {
		final MessagePacket error = generateError(packet);
		final Element errorChild = error.addChild("error");
		errorChild.setAttribute("type", "modify");
		errorChild.setAttribute("code", "406");
		errorChild.addChild("not-acceptable");
		return error;
	}

	/**
	 * Copies the id and body of the received packet and turns its From into the reply's To, so the
	 * sender can match the error to its message.
	 */
	private MessagePacket generateError(MessagePacket packet) {
		final MessagePacket error = new MessagePacket();
		error.setId(packet.getId());
		error.setTo(packet.getFrom());
		error.setBody(packet.getBody());
		error.setType(4);
		return error;
	}

	/**
	 * The displayed marker's id names the message being marked as read, and the two numbers become
	 * CFrom and CTo.
	 */
	public MessagePacket confirm(long fromNum, long toNum, String id) {
		MessagePacket packet = new MessagePacket();
		packet.setType(2);
		packet.setTo("client@chat.example");
		packet.setCTo("" + toNum);
		packet.setFrom(Account.getFullJid());
		packet.setCFrom("" + fromNum);
		packet.addChild("displayed","urn:xmpp:chat-markers:0").setAttribute("id",id);
		return packet;
	}

	/**
	 * Goes to the chat's join JID rather than its MUC JID, with the subject text as element
	 * content.
	 */
	public MessagePacket conferenceSubject(Chat chat, String subject) {
		MessagePacket packet = new MessagePacket();
		packet.setType(3);
		packet.setTo(chat.getJoinJid());
		Element subjectE = new Element("subject");
		subjectE.setContent(subject);
		packet.addChild(subjectE);
		packet.setFrom(Account.getFullJid());
		return packet;
	}

	/**
	 * Sent one-to-one through the fixed address, using the chat's own number as CFrom and the
	 * group's MUC JID in a jabber:x:conference child.
	 */
	public MessagePacket directInvite(Chat chat, long toNum) {
		MessagePacket packet = new MessagePacket();
		packet.setType(2);
		packet.setTo("client@chat.example");
		packet.setCTo("" + toNum);
		packet.setFrom(Account.getFullJid());
		packet.setCFrom("" + chat.getLNumOwn());
		Element xEle = packet.addChild("x", "jabber:x:conference");
		xEle.setAttribute("jid", chat.getMucJid());
		return packet;
	}

	/**
	 * No packet type is set here; the invitee number appears both in CTo and as the cto attribute
	 * of the invite element, whose muc#user namespace is written as a plain xmlns attribute.
	 */
	public MessagePacket invite(Chat chat, long toNum) {
		MessagePacket packet = new MessagePacket();
		packet.setTo(chat.getJoinJid());
		packet.setFrom(Account.getFullJid());
		packet.setCTo("" + toNum);

		Element x = new Element("x");
		x.setAttribute("xmlns", "http://jabber.org/protocol/muc#user");
		Element invite = new Element("invite");
		invite.setAttribute("cto", toNum);
		x.addChild(invite);
		packet.addChild(x);

		return packet;
	}

	/**
	 * Answers origin by sending to its From and swapping its CFrom and CTo, so the receipt flows
	 * back along the same path. The received element uses the caller's namespace and origin's id;
	 * retract is attached only when it is not null.
	 */
	public MessagePacket received(MessagePacket origin, String xmlns, Element retract) {
		MessagePacket packet = new MessagePacket();
		packet.setType(2);
		packet.setTo(origin.getFrom());
		packet.setFrom(Account.getFullJid());
		packet.setCTo(origin.getCFrom());
		packet.setCFrom(origin.getCTo());
		Element received = packet.addChild("received", xmlns);
		received.setAttribute("id", origin.getId());
		if(retract!= null)
			received.addChild(retract);
		return packet;
	}

	/**
	 * Addressed like a receipt, with swapped numbers; details is appended as given inside the
	 * resend element, which carries origin's id.
	 */
	public MessagePacket generateResendRequest(MessagePacket origin, Element details) {
		MessagePacket packet = new MessagePacket();
		packet.setType(2);
		packet.setTo(origin.getFrom());
		packet.setFrom(Account.getFullJid());
		packet.setCTo(origin.getCFrom());
		packet.setCFrom(origin.getCTo());
		Element resend = packet.addChild("resend", "coconut:resend");
		resend.setAttribute("id", origin.getId());
		resend.addChild(details);
		return packet;
	}

}
