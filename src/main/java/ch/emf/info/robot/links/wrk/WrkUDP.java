package ch.emf.info.robot.links.wrk;

import ch.emf.info.robot.links.bean.RobotState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread de la connexion UDP avec le robot: envoie les commandes et l'audio, reçoit la batterie,
 * les images de la caméra et l'audio du micro
 */
public class WrkUDP extends Thread {

    /** Port UDP du robot */
    public static final int PORT = 8889;

    // Type de chaque datagramme, son premier octet
    private static final byte CONNECT = 1, STATE = 2, AUDIO = 3, LEAVE = 4, BATTERY = 5, IMAGE = 6;
    // Une image ou un bloc audio voyage en parties: type, numéro du bloc, position, taille, données
    private static final int PART_SIZE = 60000;
    private static final int CONNECT_TIMEOUT = 2000;
    private static final int LOST_TIMEOUT = 3000;

    private final IRobotUDP robot;
    private String ip;
    private DatagramSocket socket;
    private RobotState robotState;
    private volatile boolean running = true;
    private volatile boolean connected = false;
    private int audioNumber = 0;
    private final Parts imageParts = new Parts();
    private final Parts audioParts = new Parts();

    public WrkUDP(IRobotUDP robot){
        super("WrkUDP");
        this.robot = robot;
    }

    /** Demande la connexion au robot avec l'id et le pw de l'état, et fourni true s'il l'accepte */
    public boolean connect(){
        try {
            socket = new DatagramSocket();
            socket.connect(InetAddress.getByName(ip), PORT);
            socket.setSoTimeout(CONNECT_TIMEOUT);
            send(ByteBuffer.allocate(9).put(CONNECT).putInt(robotState.getId()).putInt(robotState.getPw()));
            DatagramPacket answer = new DatagramPacket(new byte[2], 2);
            socket.receive(answer);
            connected = answer.getLength() == 2 && answer.getData()[0] == CONNECT && answer.getData()[1] == 1;
        } catch (IOException ex) {
            Logger.getLogger(WrkUDP.class.getName()).log(Level.INFO, null, ex);
        }
        if(!connected){
            if(socket!=null) socket.close();
            return false;
        }
        robot.onConnectionEtablished();
        // Ce qui a été réglé avant la connexion part maintenant
        setRobotState(robotState);
        return true;
    }

    /** Reçoit les datagrammes du robot jusqu'à la fermeture ou la perte de la connexion */
    @Override
    public void run(){
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            socket.setSoTimeout(LOST_TIMEOUT);
            while(running){
                packet.setLength(buffer.length);
                socket.receive(packet);
                ByteBuffer data = ByteBuffer.wrap(buffer, 0, packet.getLength());
                byte type = data.get();
                if(type == BATTERY){
                    robot.onBatteryReceived(data.get());
                }else if(type == IMAGE){
                    byte[] image = imageParts.add(data);
                    if(image!=null) robot.onImageReceived(image);
                }else if(type == AUDIO){
                    byte[] audio = audioParts.add(data);
                    if(audio!=null) robot.onAudioReceived(audio);
                }
            }
        } catch (IOException ex) {
            // Après close(), le socket fermé termine la boucle; sinon le robot ne répond plus
            if(running){
                connected = false;
                socket.close();
                robot.onConnectionLost();
            }
        }
    }

    /** Signale au robot que la télécommande part et ferme la connexion */
    public void close(){
        running = false;
        if(connected) send(ByteBuffer.allocate(1).put(LEAVE));
        connected = false;
        if(socket!=null) socket.close();
        robot.onConnectionClosed();
    }

    /** Défini l'état du robot; une fois connecté, ses commandes sont envoyées au robot */
    public void setRobotState(RobotState robotState){
        this.robotState = robotState;
        if(connected){
            boolean[] flags = {robotState.isLedEnabled(), robotState.isAudioRecEnabled(), robotState.isSendingAudio(),
                robotState.isDock(), robotState.isUndock(), robotState.isStandUp()};
            int bits = 0;
            for(int i = 0; i < flags.length; i++){
                if(flags[i]) bits |= 1 << i;
            }
            send(ByteBuffer.allocate(7).put(STATE).putShort(robotState.getLeftSpeed()).putShort(robotState.getRightSpeed())
                .put((byte) robotState.getHeadDirection().ordinal()).put((byte) bits));
        }
    }

    /** Envoie des données audio au robot */
    public void setAudioData(byte[] audioData){
        audioNumber++;
        for(int offset = 0; offset < audioData.length; offset += PART_SIZE){
            int length = Math.min(PART_SIZE, audioData.length - offset);
            send(ByteBuffer.allocate(13 + length).put(AUDIO).putInt(audioNumber).putInt(offset)
                .putInt(audioData.length).put(audioData, offset, length));
            LockSupport.parkNanos(1000000); // le temps que le robot lise la partie
        }
    }

    /** Indique si la connexion avec le robot est ouverte */
    public boolean isConnected(){
        return connected;
    }

    public void setIp(String ip){
        this.ip = ip;
    }

    public void setRunning(boolean running){
        this.running = running;
    }

    private void send(ByteBuffer data){
        try {
            socket.send(new DatagramPacket(data.array(), data.position()));
        } catch (IOException ex) {
            Logger.getLogger(WrkUDP.class.getName()).log(Level.WARNING, "Envoi au robot impossible", ex);
        }
    }

    /** Remet ensemble les parties d'une image ou d'un bloc audio */
    private static class Parts {

        private int number;
        private byte[] block;
        private int received;

        /** Ajoute une partie, et fourni le bloc une fois complet, null avant */
        byte[] add(ByteBuffer part){
            int partNumber = part.getInt(), offset = part.getInt(), size = part.getInt();
            if(block == null || partNumber != number){
                number = partNumber;
                block = new byte[size];
                received = 0;
            }
            received += part.remaining();
            part.get(block, offset, part.remaining());
            if(received < size) return null;
            byte[] done = block;
            block = null;
            return done;
        }
    }
}
