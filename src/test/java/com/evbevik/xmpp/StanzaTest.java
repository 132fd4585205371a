/*
 * Builds and parses stanzas through IqPacket, MessagePacket, CoconutStanzas, PacketToDeliver and
 * Avatar, comparing toString with exact XML, so attribute order matters. The builders take the
 * from address from the static Account, so a username is set before each test and cleared after
 * it.
 */
package com.evbevik.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.evbevik.CoconutStanzas;
import com.evbevik.entities.Account;
import com.evbevik.entities.PacketToDeliver;
import com.evbevik.xml.Element;
import com.evbevik.xmpp.jingle.stanzas.JinglePacket;
import com.evbevik.xmpp.pep.Avatar;
import com.evbevik.xmpp.stanzas.IqPacket;
import com.evbevik.xmpp.stanzas.MessagePacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.security.SecureRandom;

public class StanzaTest {

    @Before
    public void signIn() {
        // The builders put this username into the from address, as the expected strings show;
        // signOut clears it so the static value does not reach other tests.
        Account.setUsername("alice");
    }

    @After
    public void signOut() {
        Account.setUsername(null);
    }

    @Test
    public void iqTypesHaveBothSpellingsAndTheirNamesOnTheWire() {
        int[] types = {IqPacket.TYPE.ERROR, IqPacket.TYPE.SET, IqPacket.TYPE.RESULT, IqPacket.TYPE.GET};
        int[] flat = {IqPacket.TYPE_ERROR, IqPacket.TYPE_SET, IqPacket.TYPE_RESULT, IqPacket.TYPE_GET};
        String[] names = {"error", "set", "result", "get"};
        for (int i = 0; i < types.length; i++) {
            IqPacket iq = new IqPacket(types[i]);
            // The nested and flat constants are equal, the constructor writes the type attribute
            // by name, and getType reads it back.
            assertEquals(flat[i], types[i]);
            assertEquals(names[i], iq.getAttribute("type"));
            assertEquals(types[i], iq.getType());
        }
        assertEquals(1, IqPacket.TYPE_RESULT);
        assertEquals(-1, IqPacket.TYPE_ERROR);
    }

    @Test
    public void builtIqIsQueuedByItsQuery() {
        // The query's type child and the number child decide how PacketToDeliver queues the iq: as
        // an unsubscribe whose arg is 42.
        IqPacket iq = CoconutStanzas.unsubToNumber(42);
        assertEquals("<iq type=\"set\" to=\"evbevik.com\" from=\"alice@evbevik.com/mobile\">"
                + "<query xmlns=\"coconut:iq:cocoroster\"><type>unsubscribe</type><evbevik>42</evbevik></query></iq>",
                iq.toString());
        PacketToDeliver queued = new PacketToDeliver(iq);
        assertEquals(PacketToDeliver.TYPE_IQ_UNSUBSCRIBE, queued.getType());
        assertEquals("42", queued.getArg());
        // An activation probe gets a queue type of its own.
        assertEquals(PacketToDeliver.TYPE_IQ_ACTIVATION_PROBE,
                new PacketToDeliver(CoconutStanzas.activationProbe(7)).getType());
    }

    @Test
    public void replyWithoutQueryReadsAsEmptyAndErrorGoesBack() {
        IqPacket reply = new IqPacket();
        reply.setAttribute("type", "result");
        reply.setFrom("evbevik.com");
        reply.setId("q1");
        // query() on an iq without a query still returns an empty element, so the lookup needs no
        // null check.
        assertFalse(reply.query().hasChild("evbevik"));

        // The response goes back to the sender: its from becomes to, the id is kept and no from is
        // written.
        IqPacket error = reply.generateRespone(IqPacket.TYPE_ERROR);
        assertEquals("<iq type=\"error\" to=\"evbevik.com\" id=\"q1\"/>", error.toString());
    }

    @Test
    public void messageTypesAndChildren() {
        MessagePacket message = new MessagePacket();
        // A missing type attribute reads as 2, and the bubble type defaults to 0.
        assertEquals(2, message.getType()); // no type attribute: normal
        assertEquals(0, message.getBubbleType());
        // Type 0 is written as chat, and the content and bubble types become child elements before
        // the body, in the order they were set.
        message.setType(0);
        message.setContentType(0);
        message.setBubbleType(1);
        message.setBody("hi & bye");
        assertEquals("<message type=\"chat\"><contenttype>0</contenttype><bubbletype>1</bubbletype>"
                + "<body>hi &amp; bye</body></message>", message.toString());
        message.setAttribute("type", "headline");
        // headline reads as 5 and error as 4.
        assertEquals(5, message.getType());
        message.setAttribute("type", "error");
        assertEquals(4, message.getType());
    }

    @Test
    public void registerKeepsSixDigitsOfASmallRandomString() {
        // Overriding nextBytes to do nothing leaves each requested byte as it was, so the random
        // string is the same on every run.
        SecureRandom zeros = new SecureRandom() {
            @Override
            public void nextBytes(byte[] bytes) {
            }
        };
        assertEquals("a01000000", CoconutStanzas.register(null, null, zeros).query().findChild("random-string").getContent());
    }

    @Test
    public void callJingleIsASetIqWithTheNumbers() {
        // The first number goes into cfrom and the second into cto, both written after the from
        // address.
        JinglePacket packet = CoconutStanzas.callJingle(7, 9, "session-initiate");
        assertEquals("<iq type=\"set\" to=\"evbevik.com\" from=\"alice@evbevik.com/mobile\" cto=\"9\" cfrom=\"7\">"
                + "<jingle xmlns=\"urn:xmpp:jingle:1\" action=\"session-initiate\"/></iq>", packet.toString());
        assertEquals(IqPacket.TYPE_SET, packet.getType());
    }

    @Test
    public void avatarMetadata() {
        // The owner is the lnum parsed as a long, and the action is taken from its val attribute.
        Avatar avatar = Avatar.parseMetadata(avatarItems("urn:xmpp:avatar", "15000000000", "delete"));
        assertEquals(15000000000L, avatar.owner);
        assertEquals("delete", avatar.action);
        assertEquals("update", Avatar.parseMetadata(avatarItems("urn:xmpp:avatar", "3", "update")).action);

        // A wrong item namespace, a non-numeric lnum or a missing action child each give null.
        assertNull(Avatar.parseMetadata(avatarItems("urn:other", "3", "update")));
        assertNull(Avatar.parseMetadata(avatarItems("urn:xmpp:avatar", "abc", "update")));
        Element noAction = avatarItems("urn:xmpp:avatar", "3", "update");
        // Removes the action child, the second child of item.
        noAction.findChild("item").getChildren().remove(1);
        assertNull(Avatar.parseMetadata(noAction));
    }

    /**
     * Builds an items element holding one item whose lnum and action children each carry their
     * value in val.
     */
    private static Element avatarItems(String xmlns, String lnum, String action) {
        Element items = new Element("items").setAttribute("node", "urn:xmpp:avatar:metadata");
        Element item = items.addChild("item", xmlns);
        item.addChild("lnum").setAttribute("val", lnum);
        item.addChild("action").setAttribute("val", action);
        return items;
    }
}
