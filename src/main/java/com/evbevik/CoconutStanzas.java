/*
 * Builds outgoing packets for a custom XMPP server protocol without sending them: IQ queries for
 * number registration and activation, roster subscriptions, blocking, presence, push tokens, key
 * backup, email sign-in and registration, and account removal, plus one Jingle call packet. Each
 * IQ builder creates an IqPacket of type SET or GET, opens its query under a namespace from
 * CoconutNS or jabber:iq:register, addresses it to Account.getServer() and adds child elements
 * holding the caller's values, with numbers written in decimal. Most also set the sender from
 * Account.getFullJid(), so they read the static account state at the moment they are called. The
 * email flows take two steps: a challenge packet with the address, then a packet carrying the same
 * address with a code.
 */
package com.evbevik;

import android.util.Base64;

import com.evbevik.entities.Account;
import com.evbevik.xml.Element;
import com.evbevik.xmpp.jingle.stanzas.JinglePacket;
import com.evbevik.xmpp.stanzas.IqPacket;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

public class CoconutStanzas {

  /**
   * Sends mode random with no number child; regCustomNumberIq and activateNumberIq use the same
   * namespace and differ only in the mode text and the extra child.
   */
  public static IqPacket regRandomNumberIq() {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.query(CoconutNS.NS_COCONUT_REG_EVBEVIK);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    Element mode = new Element("mode").setContent("random");
    packet.query().addChild(mode);
    return packet;
  }

  /**
   * The number goes out through String.valueOf with no range check, so 42 is sent as "42" and a
   * negative value keeps its minus sign.
   */
  public static IqPacket regCustomNumberIq(long number) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.query(CoconutNS.NS_COCONUT_REG_EVBEVIK);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    Element mode = new Element("mode").setContent("custom");
    Element evbevik = new Element("evbevik").setContent(String.valueOf(number));
    packet.query().addChild(mode);
    packet.query().addChild(evbevik);
    return packet;
  }

  /**
   * Sent with mode activation-code; the code text is inserted as given, with no trimming or
   * validation here.
   */
  public static IqPacket activateNumberIq(String code) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.query(CoconutNS.NS_COCONUT_REG_EVBEVIK);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    Element mode = new Element("mode").setContent("activation-code");

    Element activationCode = new Element("activation-code").setContent(code);
    packet.query().addChild(mode);
    packet.query().addChild(activationCode);
    return packet;
  }

  /**
   * Unregistration has its own namespace and carries only the number, with no mode child.
   */
  public static IqPacket unregNumberIq(long evbevik) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.query(CoconutNS.NS_COCONUT_UNREG_EVBEVIK);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    Element num = new Element("evbevik").setContent(String.valueOf(evbevik));
    packet.query().addChild(num);
    return packet;
  }

  /**
   * subToNumber and unsubToNumber build identical packets apart from the type text, subscribe or
   * unsubscribe, which is added before the number.
   */
  public static IqPacket subToNumber(long evbevik) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.query(CoconutNS.NS_COCONUT_COCOROSTER);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    Element type = new Element("type").setContent("subscribe");
    Element evbevikE = new Element("evbevik").setContent(String.valueOf(evbevik));
    packet.query().addChild(type);
    packet.query().addChild(evbevikE);
    return packet;
  }

  public static IqPacket unsubToNumber(long evbevik) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.query(CoconutNS.NS_COCONUT_COCOROSTER);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    Element type = new Element("type").setContent("unsubscribe");
    Element evbevikE = new Element("evbevik").setContent(String.valueOf(evbevik));
    packet.query().addChild(type);
    packet.query().addChild(evbevikE);
    return packet;
  }

  /**
   * activationProbe, numberAvailable and presenceGet are GET queries of the same shape, a single
   * evbevik child holding the number, told apart only by namespace.
   */
  public static IqPacket activationProbe(long evbevik) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.GET);
    packet.query(CoconutNS.NS_COCONUT_ACTIVATION_PROBE);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    Element evbevikE = new Element("evbevik").setContent(String.valueOf(evbevik));
    packet.query().addChild(evbevikE);
    return packet;
  }

  public static IqPacket numberAvailable(long evbevik) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.GET);
    packet.query(CoconutNS.NS_COCONUT_EVBEVIK_AVAILABLE);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    Element evbevikE = new Element("evbevik").setContent(String.valueOf(evbevik));
    packet.query().addChild(evbevikE);
    return packet;
  }

  /**
   * GET on the privacy namespace with a single blocked child; blockContact and unblockContact
   * reuse this namespace with SET and a block or unblock child.
   */
  public static IqPacket getBlockedContacts()
  {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.GET);
    packet.query(CoconutNS.NS_COCONUT_PRIVACY);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());

    final Element blocked = new Element("blocked").setContent("");
    packet.query().addChild(blocked);

    return packet;
  }

  /**
   * Blocking takes a number but unblocking takes the block hash the server answered with, so
   * callers need the contact's block hash to undo a block.
   */
  public static IqPacket blockContact(long evbevik)
  {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.query(CoconutNS.NS_COCONUT_PRIVACY);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());

    final Element block = new Element("block").setContent(String.valueOf(evbevik));
    packet.query().addChild(block);

    return packet;
  }

  public static IqPacket unblockContact(String hash)
  {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.query(CoconutNS.NS_COCONUT_PRIVACY);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());

    final Element unblock = new Element("unblock").setContent(hash);
    packet.query().addChild(unblock);

    return packet;
  }

  /**
   * Presence online and offline are SET queries with no children, so the namespace alone carries
   * the state.
   */
  public static IqPacket presenceOnline() {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.query(CoconutNS.NS_COCONUT_PRESENCE_ONLINE);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    return packet;
  }

  public static IqPacket presenceOffline() {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.query(CoconutNS.NS_COCONUT_PRESENCE_OFFLINE);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    return packet;
  }

  public static IqPacket presenceGet(long evbevik) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.GET);
    packet.query(CoconutNS.NS_COCONUT_PRESENCE);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    Element evbevikE = new Element("evbevik").setContent(String.valueOf(evbevik));
    packet.query().addChild(evbevikE);
    return packet;
  }

  /**
   * The number is an attribute of options rather than element text; broadcast true gives val
   * broadcast and false gives val nobroadcast.
   */
  public static IqPacket setBroadcastPresence(long evbevik, boolean broadcast) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.query(CoconutNS.NS_COCONUT_OPTIONS);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    Element options = new Element("options").setAttribute("evbevik",String.valueOf(evbevik));
    Element broadcastMode = new Element("broadcast_mode").setAttribute("val", broadcast ? "broadcast" : "nobroadcast");
    options.addChild(broadcastMode);
    packet.query().addChild(options);
    return packet;
  }

  /**
   * Addressed to the server like the IQs, while the caller and callee numbers go into the packet's
   * own CFrom and CTo fields as decimal strings; action is passed through unchanged.
   */
  public static JinglePacket callJingle(long fromC, long toC, String action) {
    final JinglePacket packet = new JinglePacket();
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    packet.setCTo(String.valueOf(toC));
    packet.setCFrom(String.valueOf(fromC));
    packet.setAction(action);
    return packet;
  }

  /**
   * The token text is sent as given, next to a fixed platform child reading fcm.
   */
  public static IqPacket sendFcmToken(String fcmToken) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.query(CoconutNS.NS_COCONUT_OFFLINE_PUSH);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    Element t = new Element("token").setContent(fcmToken);
    Element p = new Element("platform").setContent("fcm");
    packet.query().addChild(t);
    packet.query().addChild(p);
    return packet;
  }

  /**
   * Base64 NO_WRAP keeps the encoded key on one line so it can sit in an attribute; a 32-byte key
   * becomes 44 characters, 4 for every 3 input bytes rounded up. Unlike the other key-bearing
   * packets this one is a GET, and it sets the addresses before opening the query.
   */
  public static IqPacket backupEncryptionKey(byte[] key) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.GET);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    packet.query(CoconutNS.NS_COCONUT_ENCRYPTION_KEYS);
    final Element kE = new Element("key").setAttribute("name", "backup").setAttribute("mode","existing-or-new").setAttribute("candidate", Base64.encodeToString(key, Base64.NO_WRAP));
    packet.query().addChild(kE);
    return packet;
  }

  /**
   * First step of the email change: a verification-code element in mode update wraps the new
   * address; updateEmail then sends that address with the received code inside an update element.
   */
  public static IqPacket updateEmailChallenge(String email) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    packet.query("jabber:iq:register");
    final Element c = new Element("verification-code")
            .setAttribute("mode", "update");
    c.addChild(new Element("email").setContent(email));


    packet.query().addChild(c);
    return packet;
  }

  public static IqPacket updateEmail(String email, String code) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    packet.query("jabber:iq:register");
    final Element u = new Element("update");
    u.addChild(new Element("email").setContent(email));
    u.addChild(new Element("code").setContent(code));

    packet.query().addChild(u);
    return packet;
  }

  /**
   * The sign-in and register builders set only the recipient, not the sender, so they do not read
   * Account.getFullJid().
   */
  public static IqPacket signInChallenge(String email) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.setTo(Account.getServer());
    packet.query("jabber:iq:register");
    final Element c = new Element("verification-code")
            .setAttribute("mode", "sign-in");
        c.addChild(new Element("email").setContent(email));
    packet.query().addChild(c);
    return packet;
  }

  /**
   * The email and code are nested inside sign-in, while password, platform and the other fields
   * sit directly under the query; the registration-id, secret-token and public-key values are
   * fixed literals sent as written.
   */
  public static IqPacket signIn(String email, String code, final SecureRandom rng) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);


    packet.setTo(Account.getServer());
    packet.query("jabber:iq:register");
    final Element sign_in = new Element("sign-in");
    sign_in.addChild(new Element("email").setContent(email));
    sign_in.addChild(new Element("code").setContent(code));
    packet.query().addChild(sign_in);

    // Two independent 50-bit values in base 32 are joined without padding, each part 1 to 10
    // characters, so the password is 2 to 20 characters long; for example, values 5 and 2^50-1
    // give "5vvvvvvvvvv". The password exists only inside the returned packet, so a caller that
    // needs it must read it from there.
    String password = new BigInteger(50, rng).toString(32)
            + new BigInteger(50, rng).toString(32);
    packet.query().addChild(new Element("password").setContent(password));
    packet.query().addChild(new Element("platform").setContent("and"));
    packet.query().addChild(new Element("registration-id").setContent("regid"));
    packet.query().addChild(new Element("secret-token").setContent("SECRET_TOKEN"));
    packet.query().addChild(new Element("public-key").setContent("key"));

    return packet;

  }

  public static IqPacket registerChallenge(String email) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.setTo(Account.getServer());
    packet.query("jabber:iq:register");
    final Element c = new Element("verification-code")
            .setAttribute("mode", "register");
        c.addChild(new Element("email").setContent(email));
    packet.query().addChild(c);
    return packet;
  }

  /**
   * Email and code are added directly under the query, and only when both are non-null; if either
   * is null neither is sent and the rest of the packet is built the same way.
   */
  public static IqPacket register(String email, String code, final SecureRandom rng) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.setTo(Account.getServer());
    packet.query("jabber:iq:register");
    if(email != null && code != null) {
      packet.query().addChild(new Element("email").setContent(email));
      packet.query().addChild(new Element("code").setContent(code));
    }
    // Same 2-to-20 character scheme as in signIn, drawn from the same rng as the random string
    // below.
    String password = new BigInteger(50, rng).toString(32)
            + new BigInteger(50, rng).toString(32);
    // A 50-bit value in base 32 has at most 10 digits; a small random value gives fewer, so it is
    // padded with leading zeros to 10 before substring(0,6). toLowerCase changes nothing, since
    // BigInteger.toString already prints lowercase.
    String random_string = String.format("%10s", new BigInteger(50, rng).toString(32).toLowerCase()).replace(' ', '0').substring(0,6);
    packet.query().addChild(new Element("password").setContent(password));
    packet.query().addChild(new Element("platform").setContent("and"));
    packet.query().addChild(new Element("secret-token").setContent("SECRET_TOKEN"));
    // The random-string value is always 9 characters long: a01 followed by the six characters cut
    // out above.
    packet.query().addChild(new Element("random-string").setContent("a01"+random_string));

    return packet;
  }

  /**
   * Sends remove next to a subscriptions element with one e child per recipient, in list order and
   * keeping duplicates; an empty list gives an empty subscriptions element, and a null list throws
   * NullPointerException in the loop.
   */
  public static IqPacket deleteAccount(ArrayList<String> recipients) {
    final IqPacket packet = new IqPacket(IqPacket.TYPE.SET);
    packet.setTo(Account.getServer());
    packet.setFrom(Account.getFullJid());
    packet.query("jabber:iq:register");
    packet.query().addChild(new Element("remove"));
    Element s = new Element("subscriptions");

    for(String recipient : recipients) {
      Element e = new Element("e");
      e.setContent(recipient);
      s.addChild(e);

    }
    packet.query().addChild(s);
    return packet;
  }

}
