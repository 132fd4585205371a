/*
 * Checks Element's XML output and child lookup directly. Output escapes attribute values and text,
 * and writes text before children. An element with empty content is written as an open and close
 * pair, and one with no content and no children closes itself.
 */
package com.evbevik.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ElementTest {

    @Test
    public void writesEscapedAttributesAndTextBeforeChildren() {
        // Quote, apostrophe, angle brackets and ampersand are each escaped in the attribute; the
        // text escapes its angle brackets and ampersand.
        Element body = new Element("body").setAttribute("pko", "a\"b'<c>&").setContent("1 < 2 & 3 > 0");
        // A namespace given to addChild is written as xmlns, and a long value is written as its
        // decimal string.
        body.addChild("e", "urn:x").setAttribute("n", 5L);
        // Empty content still counts as content, so this child is written as a pair rather than
        // closing itself.
        body.addChild(new Element("blocked").setContent(""));
        assertEquals("<body pko=\"a&quot;b&apos;&lt;c&gt;&amp;\">1 &lt; 2 &amp; 3 &gt; 0"
                + "<e xmlns=\"urn:x\" n=\"5\"/><blocked></blocked></body>", body.toString());

        // what End2EndEncryptionService does to a body: text replaced by an envelope, offer removed
        body.setContent(null);
        body.getAttributes().remove("pko");
        // A null value leaves no attribute in the output.
        body.setAttribute("gone", (String) null);
        assertEquals("<body><e xmlns=\"urn:x\" n=\"5\"/><blocked></blocked></body>", body.toString());
        body.clearChildren();
        // With content null and no children left, the element closes itself.
        assertEquals("<body/>", body.toString());
    }

    @Test
    public void findsChildrenByNameAndNamespace() {
        Element message = new Element("message");
        Element receipt = message.addChild("received", "urn:xmpp:receipts");
        Element marker = message.addChild("received", "urn:xmpp:chat-markers:0");
        message.addChild("body");

        // By name alone, findChild returns the first child of that name, whatever its namespace.
        assertSame(receipt, message.findChild("received"));
        // With a namespace the match must be exact, so the marker, added second, is found.
        assertSame(marker, message.findChild("received", "urn:xmpp:chat-markers:0"));
        assertFalse(message.hasChild("received", "urn:other"));
        assertNull(message.findChild("subject"));
        // getChildren with a name counts both namespaces; without a name it returns every child.
        assertEquals(2, message.getChildren("received").size());
        assertEquals(3, message.getChildren().size());
    }
}
