/*
 * Stand-in for the WebRTC engine (Google's org.webrtc Android API): plain Java, only the members
 * the SDK calls.
 *
 * It writes and answers SDP text, gathers candidates (a host candidate for a UDP socket on
 * 127.0.0.1, and a relay or srflx candidate for each TURN or STUN server that answers a STUN
 * Binding request), and connects two connections of this JVM once each holds the other's
 * description (found by its ice-ufrag) and a candidate of the other. No media flows; data channel
 * messages are handed across in memory. Callbacks come on the factory's signalling thread.
 */
package org.webrtc;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + "]";
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /**
     * The real enum also has COMPLETED and DISCONNECTED; this stub never reports either.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * The real enum also has the two provisional-answer states; this stub never enters them.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    private static final String CRLF = "\r\n";
    private static final int STUN_MAGIC = 0x2112A442;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int ICE_CHECKS_TIMEOUT_SECONDS = 5;
    /** Every open connection of this JVM by its ice-ufrag; pairing is done under this lock. */
    private static final Map<String, PeerConnection> BY_UFRAG = new ConcurrentHashMap<>();

    private final PeerConnectionFactory factory;
    private final List<IceServer> iceServers;
    private final Observer observer;
    private final String ufrag = token(8);
    private final String pwd = token(24);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    private final List<String> remoteCandidates = new CopyOnWriteArrayList<>();
    private final List<String> gathered = new ArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile boolean closed;
    private boolean gathering;
    private PeerConnection peer;
    private DatagramSocket hostSocket;

    PeerConnection(PeerConnectionFactory factory, List<IceServer> iceServers, Observer observer) {
        this.factory = factory;
        this.iceServers = iceServers == null ? new ArrayList<>() : new ArrayList<>(iceServers);
        this.observer = observer;
        BY_UFRAG.put(ufrag, this);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * The far side hears of the removal at once, with no renegotiation, whereas the real library
     * requires a new offer and answer before the remote end learns of it.
     */
    public void removeStream(MediaStream stream) {
        PeerConnection far;
        synchronized (BY_UFRAG) {
            far = peer;
        }
        if (localStreams.remove(stream) && far != null) {
            far.fire(() -> far.observer.onRemoveStream(new MediaStream(stream.label())));
        }
    }

    /**
     * The Init argument is ignored, so ordered, negotiated, id and the retransmit limits have no
     * effect, unlike the real library, which honours them.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label, factory);
        channels.add(channel);
        pairChannels();
        return channel;
    }

    /**
     * The offer always carries the fixed Opus and VP8/H264 lines from section(), not codecs taken
     * from what the device supports, as the real library does.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        fire(() -> {
            boolean send = !localStreams.isEmpty();
            StringBuilder sdp = header();
            if (send || wants(constraints, "OfferToReceiveAudio", false)) {
                section(sdp, "audio", "audio", 9, direction(send, wants(constraints, "OfferToReceiveAudio", false)));
            }
            if (send || wants(constraints, "OfferToReceiveVideo", false)) {
                section(sdp, "video", "video", 9, direction(send, wants(constraints, "OfferToReceiveVideo", false)));
            }
            if (!channels.isEmpty()) {
                section(sdp, "application", "data", 9, null);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    /** Answers the remote offer section by section; the direction is the offer's reversed. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        fire(() -> {
            SessionDescription offer = remoteDescription;
            if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("No remote offer to answer");
                return;
            }
            StringBuilder sdp = header();
            for (Section s : Sdp.parse(offer.description).sections) {
                String dir = null;
                if (!s.type.equals("application")) {
                    String key = s.type.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
                    boolean send = !localStreams.isEmpty() && s.receives();
                    dir = direction(send, s.sends() && wants(constraints, key, true));
                }
                section(sdp, s.type, s.mid, s.port == 0 ? 0 : 9, dir);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    /** Keeps the given text; the first call starts gathering, whose candidates are added to it. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        fire(() -> {
            String text = sdp.description;
            for (String candidate : gathered) {
                text = withCandidate(text, candidate);
            }
            localDescription = new SessionDescription(sdp.type, text);
            changeSignalingState(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (!gathering) {
                gathering = true;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                factory.network.execute(this::gather);
            }
            tryConnect();
        });
    }

    /**
     * The signalling state is never checked, so an answer is accepted even without a local offer,
     * which the real library rejects.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        fire(() -> {
            Sdp parsed;
            try {
                parsed = Sdp.parse(sdp.description);
            } catch (RuntimeException e) {
                sdpObserver.onSetFailure("Malformed SDP: " + e.getMessage());
                return;
            }
            remoteDescription = sdp;
            remoteCandidates.addAll(parsed.candidates);
            changeSignalingState(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            tryConnect();
        });
    }

    /** Takes "candidate:..." with or without a leading "a=". */
    public boolean addIceCandidate(IceCandidate candidate) {
        String line = candidate.sdp.trim();
        remoteCandidates.add(line.startsWith("a=") ? line.substring(2) : line);
        fire(this::tryConnect);
        // Returns true even when no remote description is set, where the real library reports
        // failure.
        return true;
    }

    /** One report "bweforvideo": the b=AS of the remote video section times 1000. */
    public boolean getStats(StatsObserver statsObserver, MediaStream track) {
        // The stream argument is ignored; every call gets the same single report.
        if (closed) {
            return false;
        }
        fire(() -> {
            int bandwidth = 0;
            SessionDescription remote = remoteDescription;
            if (remote != null) {
                for (Section s : Sdp.parse(remote.description).sections) {
                    if (s.type.equals("video")) {
                        bandwidth = s.bandwidth;
                    }
                }
            }
            StatsReport.Value value = new StatsReport.Value("googAvailableSendBandwidth", String.valueOf(bandwidth * 1000));
            statsObserver.onComplete(new StatsReport[] {new StatsReport("bweforvideo", new StatsReport.Value[] {value})});
        });
        return true;
    }

    /**
     * Closes the channels on both ends. The connected far side sees ICE FAILED only when its
     * checks would time out, some seconds later, and not if it has been closed by then.
     */
    public void close() {
        PeerConnection far;
        synchronized (BY_UFRAG) {
            if (closed) {
                return;
            }
            closed = true;
            far = peer;
            BY_UFRAG.remove(ufrag);
        }
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
        if (hostSocket != null) {
            hostSocket.close();
        }
        factory.signaling.execute(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
        for (DataChannel channel : channels) {
            channel.changeState(DataChannel.State.CLOSED);
            if (channel.far != null) {
                channel.far.changeState(DataChannel.State.CLOSED);
            }
        }
        if (far != null) {
            Executor later = CompletableFuture.delayedExecutor(ICE_CHECKS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            later.execute(() -> far.fire(() -> {
                far.iceConnectionState = IceConnectionState.FAILED;
                far.observer.onIceConnectionChange(IceConnectionState.FAILED);
            }));
        }
    }

    public void dispose() {
        close();
    }

    /** Runs a callback on the signalling thread unless the connection is closed by then. */
    private void fire(Runnable callback) {
        factory.signaling.execute(() -> {
            if (!closed) {
                callback.run();
            }
        });
    }

    private void changeSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private void tryConnect() {
        PeerConnection far;
        synchronized (BY_UFRAG) {
            if (closed || peer != null || !holdsCandidateOf()) {
                return;
            }
            far = BY_UFRAG.get(Sdp.parse(remoteDescription.description).ufrag);
            if (far == null || far.peer != null || !far.holdsCandidateOf()
                    || !ufrag.equals(Sdp.parse(far.remoteDescription.description).ufrag)) {
                return;
            }
            peer = far;
            far.peer = this;
        }
        connected();
        far.connected();
        pairChannels();
    }

    private boolean holdsCandidateOf() {
        return remoteDescription != null && !remoteCandidates.isEmpty();
    }

    private void connected() {
        fire(() -> {
            // CHECKING and CONNECTED are reported back to back with no connectivity check between
            // them, whereas real ICE reaches CONNECTED only after a candidate pair answers.
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            for (Section s : Sdp.parse(remoteDescription.description).sections) {
                if (!s.type.equals("application") && s.port != 0 && s.sends()) {
                    List<MediaStream> farStreams = peer.localStreams;
                    observer.onAddStream(new MediaStream(farStreams.isEmpty() ? "remote" : farStreams.get(0).label()));
                    break;
                }
            }
        });
    }

    /** Every channel of either side without a far end gets one, with the same label, on the other side. */
    private void pairChannels() {
        PeerConnection far;
        synchronized (BY_UFRAG) {
            far = peer;
        }
        if (far == null) {
            return;
        }
        for (PeerConnection[] ends : new PeerConnection[][] {{this, far}, {far, this}}) {
            for (DataChannel channel : ends[0].channels) {
                synchronized (channel) {
                    if (channel.far != null) {
                        continue;
                    }
                    DataChannel remote = new DataChannel(channel.label(), ends[1].factory);
                    remote.far = channel;
                    channel.far = remote;
                    ends[1].channels.add(remote);
                    PeerConnection to = ends[1];
                    remote.changeState(DataChannel.State.OPEN);
                    channel.changeState(DataChannel.State.OPEN);
                    to.fire(() -> to.observer.onDataChannel(remote));
                }
            }
        }
    }

    // ------------------------------------------------------------------ gathering

    private void gather() {
        try {
            // Gathers only a loopback host candidate, whereas the real library gathers one for
            // each usable network interface.
            hostSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            candidate("candidate:1 1 udp 2122260223 127.0.0.1 " + hostSocket.getLocalPort() + " typ host generation 0");
        } catch (IOException e) {
            // no host candidate
        }
        for (IceServer server : iceServers) {
            URI uri = URI.create(server.uri.replaceFirst(":", "://"));
            boolean turn = uri.getScheme().startsWith("turn");
            if (!turn && !uri.getScheme().startsWith("stun")) {
                continue;
            }
            String transport = uri.getQuery() != null && uri.getQuery().contains("transport=tcp") ? "tcp" : "udp";
            int port = uri.getPort() > 0 ? uri.getPort() : 3478;
            // The TURN username and password are never used and no allocation is made; the relay
            // candidate below names the TURN server's own host and port instead of an address that
            // the server allocates after authentication.
            InetSocketAddress mapped = binding(uri.getHost(), port, transport.equals("tcp"));
            if (mapped == null) {
                continue;
            }
            String base = mapped.getAddress().getHostAddress() + " " + mapped.getPort();
            if (turn) {
                candidate("candidate:3 1 " + transport + " 41885439 " + uri.getHost() + " " + port
                        + " typ relay raddr " + base + " generation 0");
            } else {
                candidate("candidate:2 1 udp 1686052607 " + base + " typ srflx raddr 127.0.0.1 rport "
                        + (hostSocket == null ? 0 : hostSocket.getLocalPort()) + " generation 0");
            }
        }
        fire(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    private void candidate(String line) {
        fire(() -> {
            gathered.add(line);
            localDescription = new SessionDescription(localDescription.type, withCandidate(localDescription.description, line));
            List<Section> sections = Sdp.parse(localDescription.description).sections;
            for (int i = 0; i < sections.size() && !closed; i++) {
                observer.onIceCandidate(new IceCandidate(sections.get(i).mid, i, line));
            }
        });
    }

    /** Sends a STUN Binding request; the mapped address of a success response, or null. */
    private static InetSocketAddress binding(String host, int port, boolean tcp) {
        byte[] request = new byte[20];
        ByteBuffer.wrap(request).putShort((short) 1).putShort((short) 0).putInt(STUN_MAGIC);
        byte[] transactionId = new byte[12];
        RANDOM.nextBytes(transactionId);
        System.arraycopy(transactionId, 0, request, 8, 12);
        byte[] response = new byte[1024];
        int length = -1;
        try {
            if (tcp) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), 3000);
                    socket.setSoTimeout(3000);
                    socket.getOutputStream().write(request);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    in.readFully(response, 0, 20);
                    int bodyLength = ByteBuffer.wrap(response).getShort(2) & 0xffff;
                    in.readFully(response, 20, Math.min(bodyLength, response.length - 20));
                    length = 20 + bodyLength;
                }
            } else {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(500);
                    socket.connect(new InetSocketAddress(host, port));
                    for (int attempt = 0; attempt < 5 && length < 0; attempt++) {
                        socket.send(new DatagramPacket(request, request.length));
                        DatagramPacket packet = new DatagramPacket(response, response.length);
                        try {
                            socket.receive(packet);
                            length = packet.getLength();
                        } catch (SocketTimeoutException e) {
                            // send again
                        }
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(response, 0, Math.min(Math.max(length, 0), response.length));
        if (length < 20 || in.getShort(0) != 0x0101
                || !Arrays.equals(transactionId, Arrays.copyOfRange(response, 8, 20))) {
            return null;
        }
        for (int pos = 20; pos + 12 <= in.limit(); ) {
            int type = in.getShort(pos) & 0xffff;
            int attributeLength = in.getShort(pos + 2) & 0xffff;
            if ((type == 0x0020 || type == 0x0001) && attributeLength == 8) {
                int mappedPort = in.getShort(pos + 6) & 0xffff;
                byte[] address = Arrays.copyOfRange(response, pos + 8, pos + 12);
                if (type == 0x0020) {
                    mappedPort ^= STUN_MAGIC >>> 16;
                    for (int i = 0; i < 4; i++) {
                        address[i] ^= (byte) (STUN_MAGIC >>> (24 - 8 * i));
                    }
                }
                try {
                    return new InetSocketAddress(InetAddress.getByAddress(address), mappedPort);
                } catch (IOException e) {
                    return null;
                }
            }
            pos += 4 + ((attributeLength + 3) & ~3);
        }
        return new InetSocketAddress(host, port);
    }

    // ------------------------------------------------------------------ SDP text

    private StringBuilder header() {
        return new StringBuilder("v=0" + CRLF + "o=- " + sessionId + " 2 IN IP4 127.0.0.1" + CRLF + "s=-" + CRLF
                + "t=0 0" + CRLF + "a=ice-options:google-ice" + CRLF + "a=msid-semantic: WMS" + CRLF);
    }

    private void section(StringBuilder sdp, String type, String mid, int port, String direction) {
        String formats = type.equals("audio") ? "UDP/TLS/RTP/SAVPF 111"
                : type.equals("video") ? "UDP/TLS/RTP/SAVPF 96 100" : "DTLS/SCTP 5000";
        sdp.append("m=").append(type).append(' ').append(port).append(' ').append(formats).append(CRLF);
        sdp.append("c=IN IP4 0.0.0.0").append(CRLF);
        sdp.append("a=ice-ufrag:").append(ufrag).append(CRLF);
        sdp.append("a=ice-pwd:").append(pwd).append(CRLF);
        sdp.append("a=mid:").append(mid).append(CRLF);
        if (direction != null) {
            sdp.append("a=").append(direction).append(CRLF);
        }
        if (type.equals("audio")) {
            sdp.append("a=rtpmap:111 opus/48000/2" + CRLF + "a=fmtp:111 minptime=10;useinbandfec=1" + CRLF);
        } else if (type.equals("video")) {
            sdp.append("a=rtpmap:96 VP8/90000" + CRLF + "a=rtpmap:100 H264/90000" + CRLF);
        } else {
            sdp.append("a=sctpmap:5000 webrtc-datachannel 1024" + CRLF);
        }
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    /**
     * Reads only the mandatory constraints; the real library also honours optional ones.
     */
    private static boolean wants(MediaConstraints constraints, String key, boolean otherwise) {
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.getKey().equals(key)) {
                    return "true".equals(pair.getValue());
                }
            }
        }
        return otherwise;
    }

    /** Adds a=candidate to the end of every media section. */
    private static String withCandidate(String sdp, String candidate) {
        StringBuilder result = new StringBuilder();
        boolean inSection = false;
        for (String line : sdp.split(CRLF)) {
            if (line.startsWith("m=") && inSection) {
                result.append("a=").append(candidate).append(CRLF);
            }
            inSection |= line.startsWith("m=");
            result.append(line).append(CRLF);
        }
        if (inSection) {
            result.append("a=").append(candidate).append(CRLF);
        }
        return result.toString();
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return token.toString();
    }

    /** What the stand-in reads from SDP text. */
    private static final class Sdp {
        String ufrag;
        final List<Section> sections = new ArrayList<>();
        final List<String> candidates = new ArrayList<>();

        static Sdp parse(String text) {
            Sdp sdp = new Sdp();
            Section current = null;
            for (String line : text.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    String[] parts = line.substring(2).split(" ");
                    current = new Section(parts[0], Integer.parseInt(parts[1]));
                    sdp.sections.add(current);
                } else if (line.startsWith("a=ice-ufrag:") && sdp.ufrag == null) {
                    sdp.ufrag = line.substring("a=ice-ufrag:".length());
                } else if (line.startsWith("a=candidate:")) {
                    sdp.candidates.add(line.substring(2));
                } else if (current != null && line.startsWith("a=mid:")) {
                    current.mid = line.substring("a=mid:".length());
                } else if (current != null && line.startsWith("b=AS:")) {
                    current.bandwidth = Integer.parseInt(line.substring("b=AS:".length()).trim());
                } else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    current.direction = line.substring(2);
                }
            }
            return sdp;
        }
    }

    private static final class Section {
        final String type;
        final int port;
        String mid;
        String direction = "sendrecv";
        int bandwidth;

        Section(String type, int port) {
            this.type = type;
            this.port = port;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }
}
