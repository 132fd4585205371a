/*
 * Builds a single IQ: a SET in the muc#owner namespace, addressed to the given chat and sent from
 * the account's JID, carrying a jabber:x:data form of type submit with no fields.
 */
package com.evbevik;

import com.evbevik.entities.Account;
import com.evbevik.xml.Element;
import com.evbevik.xmpp.stanzas.IqPacket;

public class MucStanzas {

  public static IqPacket declineConfigurationForm(String chatId) {
    final IqPacket iq = new IqPacket(IqPacket.TYPE.SET);
    iq.query("http://jabber.org/protocol/muc#owner");
    iq.setTo(chatId);
    iq.setFrom(Account.getFullJid());
    Element x = new Element("x");
    x.setAttribute("xmlns", "jabber:x:data");
    x.setAttribute("type", "submit");
    iq.query().addChild(x);
    return iq;
  }

}
