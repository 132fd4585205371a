// Stand-in for org.webrtc.PeerConnection of Google's WebRTC library (native code that cannot run on this host): only
// the members the app calls, and no media. Descriptions are real SDP text with one m-line per added track; gathering
// gives one host candidate, a UDP socket on 127.0.0.1; the connectivity check sends "PING <remote ufrag> <own ufrag>"
// to the remote candidates every 200 ms, answered with "PONG <ufrag> <ufrag>": an answer makes the connection
// CONNECTED, none within 10 s FAILED. Callbacks run on the connection's own signalling thread.
package org.webrtc;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {}

    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long CHECK_TIMEOUT = 10000;

    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor();
    private final List<String> kinds = new ArrayList<>();
    private final List<InetSocketAddress> remoteAddresses = new CopyOnWriteArrayList<>();
    private final String ufrag = token(4);
    private final String pwd = token(24);
    private final String fingerprint;
    private volatile String remoteUfrag;
    private volatile DatagramSocket socket;
    private volatile boolean checking, connected, closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        StringBuilder fp = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            // The fingerprint is 32 random bytes, not the digest of a certificate, and no DTLS
            // handshake follows, unlike WebRTC, which advertises the SHA-256 hash of the
            // certificate it then uses.
            fp.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        fingerprint = fp.toString();
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        kinds.add(track.kind());
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER, "actpass");
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteUfrag == null) {
            signal(() -> sdpObserver.onCreateFailure("No remote offer"));
        } else {
            // The answer lists the locally added tracks whatever m-lines the offer had, unlike
            // WebRTC, whose answer matches the offer's m-lines one for one.
            create(sdpObserver, SessionDescription.Type.ANSWER, "active");
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signal(() -> {
            try {
                socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            } catch (Exception e) {
                sdpObserver.onSetFailure(e.toString());
                return;
            }
            new Thread(this::receive, "PeerConnection-receive").start();
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate(kinds.get(0), 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                    + socket.getLocalPort() + " typ host generation 0 ufrag " + ufrag + " network-id 1"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            maybeStartChecks();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signal(() -> {
            String remote = null;
            // onAddTrack fires for each audio or video m-line as the text is parsed, before the
            // ufrag is found. It therefore also fires for a description that then fails, unlike
            // WebRTC, which reports remote tracks only once the description is applied.
            for (String line : sdp.description.split("\r?\n")) {
                if (line.startsWith("a=ice-ufrag:")) {
                    remote = line.substring(12);
                } else if (line.startsWith("m=video")) {
                    observer.onAddTrack(new RtpReceiver(new VideoTrack()), new MediaStream[0]);
                } else if (line.startsWith("m=audio")) {
                    observer.onAddTrack(new RtpReceiver(new AudioTrack()), new MediaStream[0]);
                }
            }
            if (remote == null) {
                sdpObserver.onSetFailure("No a=ice-ufrag line");
                return;
            }
            remoteUfrag = remote;
            sdpObserver.onSetSuccess();
            maybeStartChecks();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        String[] tokens = candidate.sdp.split(" ");
        // Only UDP candidates are taken here, unlike WebRTC, which also accepts TCP ones; a
        // candidate given before any remote description is refused, as in WebRTC.
        if (remoteUfrag == null || tokens.length < 8 || !"udp".equals(tokens[2])) {
            return false;
        }
        remoteAddresses.add(new InetSocketAddress(tokens[4], Integer.parseInt(tokens[5])));
        signal(this::maybeStartChecks);
        return true;
    }

    public void close() {
        closed = true;
        if (socket != null) {
            socket.close();
        }
        signaling.shutdown();
    }

    public void dispose() {
        close();
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type, String setup) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(RANDOM.nextInt(Integer.MAX_VALUE))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String kind : kinds) {
            boolean audio = "audio".equals(kind);
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag)
                    .append("\r\na=ice-pwd:").append(pwd)
                    .append("\r\na=fingerprint:sha-256 ").append(fingerprint)
                    .append("\r\na=setup:").append(setup)
                    .append("\r\na=mid:").append(kind)
                    .append("\r\na=sendrecv\r\na=rtcp-mux\r\na=rtpmap:").append(audio ? "111 opus/48000/2" : "96 VP8/90000")
                    .append("\r\n");
        }
        SessionDescription description = new SessionDescription(type, sdp.toString());
        signal(() -> sdpObserver.onCreateSuccess(description));
    }

    private void signal(Runnable r) {
        if (!closed) {
            signaling.execute(r);
        }
    }

    private void maybeStartChecks() {
        if (checking || socket == null || remoteUfrag == null || remoteAddresses.isEmpty()) {
            return;
        }
        checking = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        new Thread(() -> {
            byte[] ping = ("PING " + remoteUfrag + " " + ufrag).getBytes(StandardCharsets.UTF_8);
            long end = System.currentTimeMillis() + CHECK_TIMEOUT;
            try {
                while (!connected && !closed && System.currentTimeMillis() < end) {
                    for (InetSocketAddress address : remoteAddresses) {
                        socket.send(new DatagramPacket(ping, ping.length, address));
                    }
                    Thread.sleep(200);
                }
            } catch (Exception ignored) {}
            if (!connected) {
                signal(() -> observer.onIceConnectionChange(IceConnectionState.FAILED));
            }
        }, "PeerConnection-check").start();
    }

    private void receive() {
        byte[] buffer = new byte[256];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String[] words = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split(" ");
                if (words.length != 3 || !ufrag.equals(words[1])) {
                    continue;
                }
                if ("PING".equals(words[0])) {
                    byte[] pong = ("PONG " + words[2] + " " + ufrag).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(pong, pong.length, packet.getSocketAddress()));
                } else if ("PONG".equals(words[0]) && words[2].equals(remoteUfrag) && !connected) {
                    connected = true;
                    signal(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return s.toString();
    }
}
