/*
 * Checks the WebRTCUtils conversions among ICE candidate lines, Candidate objects and candidate
 * XML elements. Local lines are parsed into candidates and written as elements, then read back
 * into candidates and rebuilt as SDP lines carrying the remote ufrag. The second test pins which
 * inputs each step drops and what defaults a sparse element gets.
 */
package com.evbevik.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evbevik.xml.Element;

import org.junit.Test;
import org.webrtc.IceCandidate;

import java.util.Arrays;
import java.util.List;

public class WebRTCUtilsTest {

    @Test
    public void candidateLinesTravelAsElementsAndComeBackWithTheRemoteUfrag() {
        // Two local lines: a host candidate and a server-reflexive one with its related address
        // and port.
        List<Candidate> local = WebRTCUtils.iceCandidatesToCandidates(Arrays.asList(
                new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 5000 typ host generation 0 ufrag x network-id 1"),
                new IceCandidate("video", 1, "candidate:2 1 udp 1686052607 198.51.100.7 6000 typ srflx raddr 127.0.0.1 rport 5000 generation 0 ufrag x")));
        List<Element> elements = WebRTCUtils.candidatesToElements(local);
        // Each field of the line becomes an attribute, raddr and rport become rel-addr and
        // rel-port, the id is 2 for the second kept candidate, and stream and mli come from sdpMid
        // and the line index.
        assertEquals("<candidate component=\"1\" foundation=\"2\" generation=\"0\" ip=\"198.51.100.7\" port=\"6000\" priority=\"1686052607\""
                + " protocol=\"udp\" type=\"srflx\" rel-addr=\"127.0.0.1\" rel-port=\"5000\" id=\"2\" stream=\"video\" mli=\"1\"/>",
                elements.get(1).toString());

        // The ufrag passed here replaces the local one, and the network-id field of the first line
        // is not carried over.
        List<IceCandidate> remote = WebRTCUtils.candidatesToIceCandidates(WebRTCUtils.elementsToCandidates(elements), "abcd");
        assertEquals("candidate:1 1 udp 2122260223 127.0.0.1 5000 typ host generation 0 ufrag abcd", remote.get(0).sdp);
        assertEquals("audio", remote.get(0).sdpMid);
        assertEquals("candidate:2 1 udp 1686052607 198.51.100.7 6000 typ srflx raddr 127.0.0.1 rport 5000 generation 0 ufrag abcd", remote.get(1).sdp);
        assertEquals(1, remote.get(1).sdpMLineIndex);
    }

    @Test
    public void unusableFormsAreDropped() {
        // tcp, peer reflexive and short lines are left out, and the ids of the rest have no gaps
        List<Candidate> local = WebRTCUtils.iceCandidatesToCandidates(Arrays.asList(
                new IceCandidate("audio", 0, "candidate:1 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0"),
                new IceCandidate("audio", 0, "candidate:2 1 udp 1845501695 127.0.0.1 5001 typ prflx raddr 127.0.0.1 rport 5000 generation 0"),
                new IceCandidate("audio", 0, "candidate:3 1 udp 2122260223"),
                new IceCandidate("audio", 0, "candidate:4 1 udp 2122260223 127.0.0.1 5002 typ host generation 0")));
        // Only candidate 4 is kept, and its id is 1 because ids count the kept candidates, not the
        // foundations.
        assertEquals(1, local.size());
        assertEquals(1, local.get(0).getId());

        // an element with a missing number is left out; one without stream and mli reads as audio, line 0
        Element noPort = new Element("candidate").setAttribute("id", "1").setAttribute("component", "1")
                .setAttribute("generation", "0").setAttribute("priority", "1").setAttribute("ip", "127.0.0.1");
        Element plain = new Element("candidate").setAttribute("id", "2").setAttribute("component", "1")
                .setAttribute("generation", "0").setAttribute("priority", "1").setAttribute("ip", "127.0.0.1")
                .setAttribute("port", "5002").setAttribute("protocol", "udp").setAttribute("type", "host");
        Element unknownType = new Element("candidate").setAttribute("id", "3").setAttribute("component", "1")
                .setAttribute("generation", "0").setAttribute("priority", "1").setAttribute("ip", "127.0.0.1")
                .setAttribute("port", "5003").setAttribute("protocol", "udp").setAttribute("type", "other");
        // noPort is dropped while plain and unknownType are both kept, which puts unknownType at
        // index 1.
        List<Candidate> remote = WebRTCUtils.elementsToCandidates(Arrays.asList(noPort, plain, unknownType));
        assertEquals(2, remote.size());
        assertEquals("audio", remote.get(0).stream().name);
        assertEquals(0, remote.get(0).stream().mLineIndex);
        // a type with no SDP form gives a null entry, which the peer connection skips
        assertNull(WebRTCUtils.candidatesToIceCandidates(remote, "abcd").get(1));
    }
}
