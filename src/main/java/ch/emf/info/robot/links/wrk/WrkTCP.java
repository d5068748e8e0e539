package ch.emf.info.robot.links.wrk;

import ch.emf.info.robot.links.bean.RobotState;
import ch.emf.info.robot.links.bean.Wifi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread de la connexion TCP d'initialisation avec le robot: id, pw et nom d'hôte, scan Wi-Fi,
 * connexion du robot à un réseau Wi-Fi
 */
public class WrkTCP extends Thread {

    /** Adresse du robot pour l'initialisation, remplacée par la propriété système robot.init.ip */
    public static final String DEFAULT_IP = "192.168.1.1";
    /** Port TCP du robot */
    public static final int PORT = 8888;

    // Type de chaque message, son premier octet
    private static final byte INIT = 1, SCAN = 2, JOIN = 3;
    private static final int CONNECT_TIMEOUT = 2000;

    private final IRobotTCP robot;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private volatile boolean running = true;
    private volatile boolean connected = false;
    private volatile ArrayList<Wifi> wifis = new ArrayList<>();

    public WrkTCP(IRobotTCP robot){
        super("WrkTCP");
        this.robot = robot;
    }

    /** Ouvre la connexion d'initialisation avec le robot, et fourni true si elle est ouverte */
    public boolean connect(){
        String ip = System.getProperty("robot.init.ip", DEFAULT_IP);
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, PORT), CONNECT_TIMEOUT);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(socket.getOutputStream());
        } catch (IOException ex) {
            Logger.getLogger(WrkTCP.class.getName()).log(Level.INFO, "Robot inatteignable à l'ip " + ip, ex);
            return false;
        }
        connected = true;
        robot.onConnectionEtablished();
        return true;
    }

    /** Lit les messages du robot jusqu'à la fin de la connexion, puis ferme le socket */
    @Override
    public void run(){
        try (Socket s = socket) {
            while(running){
                byte type = in.readByte();
                if(type == INIT){
                    robot.onIdReceived(in.readInt());
                    robot.onPwReceived(in.readInt());
                    robot.onHostnameReceived(in.readUTF());
                }else if(type == SCAN){
                    ArrayList<Wifi> result = new ArrayList<>();
                    for(int count = in.readInt(); count > 0; count--){
                        result.add(new Wifi(in.readUTF(), ""));
                    }
                    wifis = result;
                    robot.onWifiScanResultReceived(result);
                }
            }
        } catch (IOException ex) {
            // Après close(), le socket fermé termine la boucle; sinon le robot a fermé la connexion
            if(running){
                connected = false;
                robot.onConnectionLost();
            }
        }
    }

    /** Demande au robot son id, son pw et son nom d'hôte, si init est true */
    public void init(boolean init){
        if(init) send(INIT, null, null);
    }

    /**
     * Demande au robot, avec l'id et le pw de robotState, de scanner les réseaux Wi-Fi si scan est true
     * @return les réseaux du dernier résultat de scan reçu, vide avant le premier
     */
    public ArrayList<Wifi> scanWifi(RobotState robotState, boolean scan){
        if(scan) send(SCAN, robotState, null);
        return wifis;
    }

    /** Demande au robot, avec l'id et le pw de robotState, de rejoindre le réseau Wi-Fi donné */
    public void connectWifi(Wifi wifi, RobotState robotState){
        send(JOIN, robotState, wifi);
    }

    /** Indique si la connexion d'initialisation est ouverte */
    public boolean isConnected(){
        return connected;
    }

    /** Ferme la connexion d'initialisation */
    public void close(){
        running = false;
        connected = false;
        try {
            if(socket!=null) socket.close();
        } catch (IOException ex) {
            Logger.getLogger(WrkTCP.class.getName()).log(Level.WARNING, null, ex);
        }
        robot.onConnectionClosed();
    }

    public void setRunning(boolean running){
        this.running = running;
    }

    private synchronized void send(byte type, RobotState robotState, Wifi wifi){
        try {
            out.writeByte(type);
            if(robotState!=null){
                out.writeInt(robotState.getId());
                out.writeInt(robotState.getPw());
            }
            if(wifi!=null){
                out.writeUTF(wifi.getSsid());
                out.writeUTF(wifi.getPassword());
            }
            out.flush();
        } catch (IOException ex) {
            Logger.getLogger(WrkTCP.class.getName()).log(Level.WARNING, "Envoi au robot impossible", ex);
        }
    }
}
