/*
 * Robot de remplacement: joue le robot, un appareil absent ici, sur 127.0.0.1, pour le README et les tests.
 * Lancement: java stubs/RobotStandIn.java [id] [pw] [hostname] [batterie] [ssid...]
 */

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Speaks, on the loopback address, the protocol used by WrkTCP and WrkUDP: the constructor binds
 * TCP 8888 and UDP 8889 and starts three threads. A UDP connect with matching id and pw makes the
 * sender the remote; a leave clears it. While a remote is set, the streaming thread sends an image
 * every 200 ms, and every fifth round the battery and, if the last state set audioRec, audio. Each
 * TCP client gets a thread answering init, scan and join, and every event is printed and kept in
 * log.
 */
public class RobotStandIn {

    static final int TCP_PORT = 8888, UDP_PORT = 8889, PART_SIZE = 60000;
    static final String[] HEAD = {"UP", "NONE", "DOWN"};
    static final String[] FLAGS = {"leds", "audioRec", "sendingAudio", "dock", "undock", "standUp"};

    /** Chaque ligne que le robot a affichée */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final int id, pw;
    private final String hostname;
    private final byte battery;
    private final List<String> ssids;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private volatile SocketAddress remote;
    private volatile boolean audioRec, open = true;
    private final Thread udpReceiver = new Thread(this::receiveUdp), tcpAcceptor = new Thread(this::acceptTcp);

    public static void main(String[] args) throws IOException {
        new RobotStandIn(args);
    }

    RobotStandIn(String... args) throws IOException {
        id = args.length > 0 ? Integer.parseInt(args[0]) : 1;
        pw = args.length > 1 ? Integer.parseInt(args[1]) : 1234;
        hostname = args.length > 2 ? args[2] : "robot";
        battery = (byte) (args.length > 3 ? Integer.parseInt(args[3]) : 100);
        ssids = args.length > 4 ? List.of(args).subList(4, args.length) : List.of("wifi-1");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(UDP_PORT, loopback);
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(loopback, TCP_PORT));
        udpReceiver.start();
        tcpAcceptor.start();
        new Thread(this::stream).start();
        say("Robot " + hostname + " à l'écoute sur 127.0.0.1, TCP " + TCP_PORT + ", UDP " + UDP_PORT);
    }

    /** Arrête le robot: plus rien n'est reçu ni envoyé, et ses ports sont libres au retour */
    void close() throws IOException, InterruptedException {
        open = false;
        udp.close();
        tcp.close();
        udpReceiver.join();
        tcpAcceptor.join();
    }

    private void say(String line) {
        log.add(line);
        System.out.println(line);
    }

    private void receiveUdp() {
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        byte[] audio = null;
        int number = 0, received = 0;
        try {
            while (true) {
                packet.setLength(buffer.length);
                udp.receive(packet);
                ByteBuffer data = ByteBuffer.wrap(buffer, 0, packet.getLength());
                byte type = data.get();
                if (type == 1) {
                    boolean ok = data.getInt() == id & data.getInt() == pw;
                    if (ok) remote = packet.getSocketAddress();
                    udp.send(new DatagramPacket(new byte[]{1, (byte) (ok ? 1 : 0)}, 2, packet.getSocketAddress()));
                    say(ok ? "Télécommande connectée" : "Connexion refusée");
                } else if (type == 2) {
                    StringBuilder line = new StringBuilder("État: gauche=" + data.getShort() + " droite=" + data.getShort()
                            + " tête=" + HEAD[data.get()]);
                    byte bits = data.get();
                    for (int i = 0; i < FLAGS.length; i++) line.append(' ').append(FLAGS[i]).append('=').append((bits >> i & 1) == 1);
                    audioRec = (bits & 2) != 0;
                    say(line.toString());
                } else if (type == 3) {
                    int part = data.getInt(), offset = data.getInt(), size = data.getInt();
                    if (audio == null || part != number) {
                        number = part;
                        audio = new byte[size];
                        received = 0;
                    }
                    received += data.remaining();
                    data.get(audio, offset, data.remaining());
                    if (received == size) say("Audio reçu: " + size + " octets");
                } else if (type == 4) {
                    remote = null;
                    say("Télécommande partie");
                }
            }
        } catch (IOException ex) {
            // socket fermé par close()
        }
    }

    /** Envoie la batterie chaque seconde, 5 images par seconde et, si l'enregistrement est activé, l'audio */
    private void stream() {
        for (int n = 1; open; n++) {
            SocketAddress to = remote;
            try {
                if (to != null) {
                    // Each frame is 921600 bytes all set to n instead of camera data, so it
                    // travels as 16 parts of at most 60000 bytes.
                    byte[] frame = new byte[640 * 480 * 3];
                    Arrays.fill(frame, (byte) n);
                    sendParts((byte) 6, n, frame, to);
                    if (n % 5 == 0) {
                        udp.send(new DatagramPacket(new byte[]{5, battery}, 2, to));
                        if (audioRec) sendParts((byte) 3, n, Arrays.copyOf(frame, 96000), to);
                    }
                }
                Thread.sleep(200);
            } catch (IOException | InterruptedException ex) {
                // socket fermé par close()
            }
        }
    }

    private void sendParts(byte type, int number, byte[] block, SocketAddress to) throws IOException, InterruptedException {
        for (int offset = 0; offset < block.length; offset += PART_SIZE) {
            int length = Math.min(PART_SIZE, block.length - offset);
            ByteBuffer part = ByteBuffer.allocate(13 + length).put(type).putInt(number).putInt(offset)
                    .putInt(block.length).put(block, offset, length);
            udp.send(new DatagramPacket(part.array(), part.capacity(), to));
            Thread.sleep(1); // pour qu'aucune partie ne soit perdue
        }
    }

    private void acceptTcp() {
        try {
            while (true) {
                Socket socket = tcp.accept();
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException ex) {
            // socket fermé par close()
        }
    }

    private void serve(Socket socket) {
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream());
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            while (true) {
                byte type = in.readByte();
                if (type == 1) {
                    out.writeByte(1);
                    out.writeInt(id);
                    out.writeInt(pw);
                    out.writeUTF(hostname);
                } else {
                    boolean ok = in.readInt() == id & in.readInt() == pw;
                    if (type == 2 && ok) {
                        out.writeByte(2);
                        out.writeInt(ssids.size());
                        for (String ssid : ssids) out.writeUTF(ssid);
                    } else if (type == 3) {
                        String ssid = in.readUTF();
                        in.readUTF();
                        if (ok) say("Rejoint le réseau Wi-Fi " + ssid);
                    }
                }
                out.flush();
            }
        } catch (IOException ex) {
            // la télécommande a fermé la connexion
        }
    }
}
