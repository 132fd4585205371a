/*
 * Converts ICE candidates between three forms: the Candidate interface, org.webrtc IceCandidate
 * objects holding a candidate SDP line, and XML candidate Elements. SDP lines are split on single
 * spaces and read by fixed token positions, so host lines and srflx or relay lines each have their
 * own layout, while XML attributes are read by name. Every Candidate created here goes through the
 * private static factory, which builds the private CandidateImpl class. The list methods map one
 * item at a time, and the two parsing list methods drop items they reject.
 */
package com.evbevik.webrtc;

import com.evbevik.xml.Element;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.IceCandidate;

public class WebRTCUtils {
    public static final String TAG = "WebRTCUtils";
    public static final boolean debug = true;

    /**
     * parseCandidateToSdp returns null for types other than host, srflx, prflx and relay, and that
     * null is added to the result unchanged, so the output can hold null entries. The same ufrag
     * is written into every line.
     */
    public static List<IceCandidate> candidatesToIceCandidates(List<Candidate> candidates, String ufrag) {
        List<IceCandidate> iceCandidates = new ArrayList<IceCandidate>();
        for (Candidate candidate : candidates) {
            iceCandidates.add(parseCandidateToSdp(candidate, ufrag));
        }
        return iceCandidates;
    }

    /**
     * Ids start at 1 and advance only for accepted candidates, so kept ones are numbered without
     * gaps: host, tcp host and srflx lines yield ids 1 and 2. Exceptions thrown by the host and
     * srflx parsers are not caught and end the whole call.
     */
    public static List<Candidate> iceCandidatesToCandidates(List<IceCandidate> iceCandidates) {
        List<Candidate> candidates = new ArrayList<Candidate>();
        int id = 1;
        for (IceCandidate iceCandidate : iceCandidates) {
            Candidate candidate = parseCandidate(iceCandidate, id);
            if (candidate != null) {
                candidates.add(candidate);
                id++;
            }
        }
        return candidates;
    }

    public static List<Element> candidatesToElements(List<Candidate> candidates) {
        List<Element> elements = new ArrayList<Element>();
        for (Candidate candidate : candidates) {
            elements.add(candidateToElement(candidate));
        }
        return elements;
    }

    /**
     * The protocol attribute is always written as udp, whatever the transport address holds.
     * stream() must be non-null, or the last two attributes throw NullPointerException.
     */
    public static Element candidateToElement(Candidate candidate) {
        Element element = new Element("candidate");

        try {
            // Add the required parameters:
            //<candidate component='0'
            //           foundation='2128206501'
            //           generation='0'
            //           ip='192.168.52.199'
            //           network='0'
            //           port='51349'
            //           priority='2128206501'
            //           protocol='udp'
            //           type='host'/>
            element.setAttribute("component", candidate.componentId());
            element.setAttribute("foundation", candidate.foundation());
            element.setAttribute("generation", candidate.generation());
            element.setAttribute("ip", candidate.transportAddress().address);
            element.setAttribute("port", candidate.transportAddress().port);
            element.setAttribute("priority", candidate.priority());
            element.setAttribute("protocol", "udp");
            element.setAttribute("type", candidate.type());

            // Add optional parameters
            if (candidate.relatedAddress() != null) {
                element.setAttribute("rel-addr", candidate.relatedAddress().address);
                element.setAttribute("rel-port", candidate.relatedAddress().port);
            }
            element.setAttribute("id", candidate.getId());
            element.setAttribute("stream", candidate.stream().name);
            element.setAttribute("mli", candidate.stream().mLineIndex);
        } finally {}
        return element;
    }

    /**
     * Reads the attributes written by candidateToElement. Each element is parsed on its own: any
     * exception, such as a missing or non-numeric id, component, generation, priority or port,
     * silently drops that element, and the loop goes on.
     */
    public static List<Candidate> elementsToCandidates(List<Element> elements)
    {
        List<Candidate> candidates = new ArrayList<Candidate>();

        for (Element candidateElement : elements)
        {
            try {
                // Get the required parameters:
                //<candidate component='0'
                //           foundation='2128206501'
                //           generation='0'
                //           ip='192.168.52.199'
                //           network='0'
                //           port='51349'
                //           priority='2128206501'
                //           protocol='udp'
                //           type='host'/>
                int    candidateId = Integer.parseInt(candidateElement.getAttribute("id"));
                int    component = Integer.parseInt(candidateElement.getAttribute("component"));
                String foundation = candidateElement.getAttribute("foundation");
                int    generation = Integer.parseInt(candidateElement.getAttribute("generation"));
                long   priority = Long.parseLong(candidateElement.getAttribute("priority"));
                String ip = candidateElement.getAttribute("ip");
                long   port = Long.parseLong(candidateElement.getAttribute("port"));
                String protocol = candidateElement.getAttribute("protocol");
                String type = candidateElement.getAttribute("type");

                // Try to get optional parameters
                Long relPort = null;
                String relIP = candidateElement.getAttribute("rel-addr");
                // A related address is built only when both rel-addr and rel-port are present, and
                // it reuses the candidate's own protocol.
                if (candidateElement.getAttribute("rel-port") != null)
                    relPort = Long.parseLong(candidateElement.getAttribute("rel-port"));
                TransportAddress relatedTransportAddress = null;
                if (relIP != null && relPort != null)
                    relatedTransportAddress = new TransportAddress(relIP, relPort, protocol);

                // A missing stream falls back to audio, and a missing mli falls back to 0.
                String stream = candidateElement.getAttribute("stream");
                if (stream == null) stream = "audio";
                int mLine = 0;
                String mLineStr = candidateElement.getAttribute("mli");
                if (mLineStr != null) mLine = Integer.parseInt(mLineStr);

                Candidate candidate = factory.candidate(candidateId, new TransportAddress(ip, port, protocol), component,
                        generation, type, foundation, priority, relatedTransportAddress, new StreamInfo(stream, mLine));
                candidates.add(candidate);
            } catch(Exception ex) { }
        }

        return candidates;
    }
    static IceCandidate parseCandidateToSdp(Candidate candidate, String ufrag) {
        String sdpCandidate = "candidate:";

        // foundation
        sdpCandidate = sdpCandidate + candidate.foundation() + " ";

        // component id
        sdpCandidate = sdpCandidate + candidate.componentId() + " ";

        // protocol:
        // udp, tcp, ssltcp
        sdpCandidate = sdpCandidate + candidate.transportAddress().protocol + " ";

        // priority
        sdpCandidate = sdpCandidate + candidate.priority() + " ";

        // ip address
        sdpCandidate = sdpCandidate + candidate.transportAddress().address + " ";

        // port
        sdpCandidate = sdpCandidate + candidate.transportAddress().port + " ";

        // type
        if ("host".equals(candidate.type())) {
            sdpCandidate = sdpCandidate + "typ host ";
        } else if ("srflx".equals(candidate.type()) || "prflx".equals(candidate.type())
                || "relay".equals(candidate.type())) {
            sdpCandidate = sdpCandidate + "typ " + candidate.type() + " ";
            // raddr and rport are written only when a related address is set; any type outside the
            // four listed returns null before generation is added.
            if (candidate.relatedAddress() != null) {
                sdpCandidate = sdpCandidate + "raddr " + candidate.relatedAddress().address + " ";
                sdpCandidate = sdpCandidate + "rport " + candidate.relatedAddress().port + " ";
            }
        } else return null;

        // generation
        sdpCandidate += "generation " + candidate.generation() + " ";

        // ufrag
        sdpCandidate += "ufrag " + ufrag;
        // no network
        String stream = candidate.stream().name;
        // The stream name becomes the IceCandidate's sdpMid and mLineIndex its sdpMLineIndex, the
        // reverse of what parseCandidate reads.
        int mLineIndex = candidate.stream().mLineIndex;
        IceCandidate iceCandidate = new IceCandidate(stream, mLineIndex, sdpCandidate);
        return iceCandidate;
    }

    /**
     * Token 6 is typ and token 7 its value, as in the sample; lines with fewer than 8
     * space-separated tokens give null.
     */
    static String getTypeOfSdpCandidate(String candidate) {
        /* One of the typical candidate lines looks like this:

        a=candidate:1261377570 1 udp 2113937151 10.150.55.236 41259 typ host generation 0 network-id 1 network-cost 10
         */

        String tokens[] = candidate.split(" ");
        if(tokens.length>=8)
            return tokens[7];

        return null;
    }

    /**
     * Accepts only lines with at least 8 tokens and a lower-case udp transport. host goes to
     * parseHostCandidate, srflx and relay share parseSrflxCandidate, and prflx or any other type
     * yields null. The IceCandidate's sdpMid and sdpMLineIndex become the StreamInfo.
     */
    static Candidate parseCandidate(IceCandidate candidate, int id) {
        StreamInfo streamInfo = new StreamInfo(candidate.sdpMid, candidate.sdpMLineIndex);
        // a = candidate:<candidate - id >,<component - id >, <transport>,
        //         < priority >,
        //         <connection - address >, <port >,
        //         <cand_type><generation>
        //         typ <candtyp>
        //         [ raddr <conn - addr > rport <port > ]
        //         [ generation <gen>]
        String candLine = candidate.sdp;
        String[] tokens = candLine.split(" ");
        if (tokens.length < 8) {
            return null;
        }
        if (!"udp".equals(tokens[2])) {
            return null;
        }
        String candidateType = tokens[7];

        if ("host".equals(candidateType)) {
            return parseHostCandidate(tokens, id, streamInfo);
        } else if ("srflx".equals(candidateType)) {
            return parseSrflxCandidate(tokens, id, streamInfo);
        } else if ("prflx".equals(candidateType)) {
            // peer reflexive candidates are not supported
        } else if ("relay".equals(candidateType)) {
            return parseSrflxCandidate(tokens, id, streamInfo);
        }
        return null;
    }

    /**
     * Expects candidate:foundation, component, protocol, priority, ip, port, typ host, generation
     * g, so the generation value is token 9. A line ending at token 7 throws
     * ArrayIndexOutOfBoundsException here. The foundation is the text after the colon, so
     * candidate:842163049 gives 842163049. Host candidates get no related address.
     */
    static Candidate parseHostCandidate(String[] tokens, int id, StreamInfo streamInfo) {
        String candidateType = tokens[7];
        String protocol = tokens[2];
        int componentId = Integer.parseInt(tokens[1]);
        String ip = tokens[4];
        int port = Integer.parseInt(tokens[5]);
        int generation = Integer.parseInt(tokens[9]);
        String foundation = tokens[0].split(":")[1];
        long priority = Long.parseLong(tokens[3]);

        Candidate candidate = factory.candidate(id, new TransportAddress(ip, port, protocol), componentId, generation, candidateType,
                foundation, priority, null, streamInfo);

        return candidate;
    }

    static Candidate parseSrflxCandidate(String[] tokens, int id, StreamInfo streamInfo) {
        String candidateType = tokens[7];
        String protocol = tokens[2];
        int componentId = Integer.parseInt(tokens[1]);
        String ip = tokens[4];
        int port = Integer.parseInt(tokens[5]);
        int generation = Integer.parseInt(tokens[13]);
        String foundation = tokens[0].split(":")[1];
        long priority = Long.parseLong(tokens[3]);

        String relatedIp = tokens[9];
        int relatedPort = Integer.parseInt(tokens[11]);

        // The related address takes the candidate's own protocol.
        TransportAddress relatedTransportAddress = new TransportAddress(relatedIp, relatedPort, protocol);

        Candidate candidate = factory.candidate(id,
                new TransportAddress(ip, port, protocol), componentId, generation,
                candidateType, foundation, priority, relatedTransportAddress, streamInfo);

        return candidate;
    }
    
    /**
     * Creates every CandidateImpl. Although it is declared after the methods, it is initialised
     * with the class, before any static method runs.
     */
    private static CandidateFactory factory = new CandidateFactory() {
        public Candidate candidate(int id, TransportAddress transportAddress, int componentId, int generation, String type, String foundation,
                                   long priority, TransportAddress relatedAddress, StreamInfo stream) {
            return new CandidateImpl(id, transportAddress, componentId, generation, type, foundation, priority, relatedAddress, stream);
        }
    };

    /**
     * Value holder behind every Candidate this class creates; after construction only the id can
     * change, through setId.
     */
    private static class CandidateImpl implements Candidate {
        private int id;
        private TransportAddress transportAddress;
        private int componentId;
        private String foundation;
        private String type;
        private long priority;
        private int generation;
        private String extendedType;
        private TransportAddress relatedAddress;
        private StreamInfo stream;

        public CandidateImpl(int id, TransportAddress transportAddress, int componentId, int generation, String type, String foundation,
                             long priority, TransportAddress relatedAddress, StreamInfo stream) {
            this.id = id;
            this.transportAddress = transportAddress;
            this.componentId = componentId;
            this.foundation = foundation;
            this.type = type;
            this.priority = priority;
            this.generation = generation;
            // extendedType is always the empty string, since the factory takes no parameter for
            // it.
            this.extendedType = "";
            this.relatedAddress = relatedAddress;
            this.stream = stream;
        }

        public int getId() { return id; }

        public void setId(int id) { this.id = id; }

        public TransportAddress transportAddress() {
            return transportAddress;
        }

        public int componentId() {
            return componentId;
        }

        public String foundation() {
            return foundation;
        }

        public String type() {
            return type;
        }

        public long priority() {
            return priority;
        }

        public int generation() {
            return generation;
        }

        public String extendedType() {
            return extendedType;
        }

        public TransportAddress relatedAddress() {
            return relatedAddress;
        }

        public StreamInfo stream() {
            return stream;
        }
    }
}
