package com.evbevik.utils

import org.xmlpull.v1.XmlSerializer
import java.io.StringWriter

/**
 * A small builder over XmlSerializer: document wraps the whole output, element opens a tag, runs
 * the block (attributes first, then children) and closes it.
 */
fun XmlSerializer.document(
    encoding: String = "UTF-8",
    writer: StringWriter = StringWriter(),
    init: XmlSerializer.() -> Unit
): String {
    setOutput(writer)
    // The true writes standalone="yes" into the XML declaration.
    startDocument(encoding, true)
    init()
    endDocument()
    return writer.toString()
}

fun XmlSerializer.element(name: String, init: XmlSerializer.() -> Unit) {
    startTag(null, name)
    init()
    endTag(null, name)
}

fun XmlSerializer.element(name: String, text: String) {
    element(name) { text(text) }
}

fun XmlSerializer.element(name: String, text: String, init: XmlSerializer.() -> Unit) {
    element(name) {
        // Attributes before text: a serializer refuses attribute() once content is written.
        init()
        text(text)
    }
}

/**
 * Writes the text with each placeholder replaced, in order, by a link: first is the address and
 * second the link text.
 */
fun XmlSerializer.element(
    name: String,
    text: String,
    links: ArrayList<Pair<String, String>>,
    placeholder: String
) {
    element(name) {
        val parts = text.split(placeholder)
        for ((i, part) in parts.withIndex()) {
            text(part)
            // Placeholders without a link vanish and extra links go unused: "a # b #" with one
            // link gives "a ", the link, " b ".
            if (i < parts.size - 1 && i < links.size) {
                element("a", links[i].second) { attribute("href", links[i].first) }
            }
        }
    }
}

fun XmlSerializer.attribute(name: String, value: String) {
    attribute(null, name, value)
}
