package ch.emf.info.robot.links;

import ch.emf.info.robot.links.bean.RobotState;
import ch.emf.info.robot.links.bean.Wifi;
import ch.emf.info.robot.links.exception.UnreachableRobotException;
import ch.emf.info.robot.links.listeners.RobotListener;
import ch.emf.info.robot.links.wrk.IRobotTCP;
import ch.emf.info.robot.links.wrk.IRobotUDP;
import ch.emf.info.robot.links.wrk.WrkTCP;
import ch.emf.info.robot.links.wrk.WrkUDP;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classe pour gérer le robot
 * Cette classe permet d'ouvrir une connexion avec le robot mais aussi de régler ses déplacements,
 * son système audio et vidéo, etc...
 */
public class Robot implements IRobotUDP,IRobotTCP {

    private final RobotState robotState = new RobotState();

    private WrkUDP wrkUDP;
    private WrkTCP wrkTCP;
    private String lastError;

    private RobotListener listener;

    public boolean connect(String ip, int id, int pw) throws UnreachableRobotException{
        boolean ok = false;

        // A new UDP worker is built only when none exists or its link is not connected. If
        // it is already connected, this returns true and ignores the ip, id and pw given.
        if(wrkUDP==null || !wrkUDP.isConnected()){
            wrkUDP = new WrkUDP(this);

            // A null ip returns false with lastError set and throws nothing.
            if(ip!=null){
                wrkUDP.setIp(ip);

                // The id and pw go into the shared state before connect(), so the worker has them
                // for its first exchange.
                robotState.setId(id);
                robotState.setPw(pw);
                wrkUDP.setRobotState(robotState);

                // An unreachable robot raises an exception instead of returning false. The worker
                // thread starts only after connect() succeeds.
                if(wrkUDP.connect()){
                    wrkUDP.start();
                    ok = true;
                }else{
                    throw new UnreachableRobotException("Robot inatteignable à l'ip " + ip + ". Vérifiez qu'il sagisse de la bonne adresse, que le robot soit allumé et initialisé et que vous soyez connecté sur le bon réseau.");
                }
            }else{
                lastError = "L'adresse IP donnée est null.";
            }
        }else{
            ok = true;
        }

        return ok;
    }

    public boolean disconnect(){
        boolean ok = false;
        if(wrkUDP!=null){
            // The running flag is cleared before close() and join() so the worker loop can end. On
            // interrupt the reference is kept and false is returned.
            wrkUDP.setRunning(false);
            try {
                wrkUDP.close();
                wrkUDP.join();
                wrkUDP = null;
                ok = true;
            } catch (InterruptedException ex) {
                lastError = "Erreur lors du join du thread UDP. " + ex.getMessage();
            }

        }else{
            lastError = "Le robot n'est pas connecté, impossible de le déconnecter.";
        }

        return ok;
    }

    /**
     * Défini la vitesse du moteur droit du robot
     * @param speed vitesse du moteur droit [-999, 999]
     */
    public void setRightSpeed(short speed){
        // Clamped to [-999, 999]. For example, 1500 becomes 999 and -2000 becomes -999.
        if(speed > 999) speed = 999;
        else if(speed < -999) speed = -999;
        robotState.setRightSpeed(speed);
        // Without a worker the value stays in robotState, and connect() hands it over later.
        if(wrkUDP!=null) wrkUDP.setRobotState(robotState);
    }

    /**
     * Défini la vitesse du moteur de la roue gauche du robot
     * @param speed vitesse du moteur de la roue gauche [-999, 999]
     */
    public void setLeftSpeed(short speed){
        if(speed > 999) speed = 999;
        else if(speed < -999) speed = -999;
        robotState.setLeftSpeed(speed);
        if(wrkUDP!=null) wrkUDP.setRobotState(robotState);
    }

    /**
     * Défini si les leds du robot doivent être allumées ou non
     * @param enabled true pour allumer les leds, false pour les éteindre
     */
    public void setLedEnabled(boolean enabled){
        robotState.setLedEnabled(enabled);
        if(wrkUDP!=null) wrkUDP.setRobotState(robotState);
    }

    /**
     * Défini si l'enregistrement audio est autorisé ou non
     * @param enabled true si l'audio peut être enregistré, false sinon
     */
    public void setAudioRecEnabled(boolean enabled){
        robotState.setAudioRecEnabled(enabled);
        if(wrkUDP!=null) wrkUDP.setRobotState(robotState);
    }

    /**
     * Défini la direction de la tête du robot
     * @param direction direction de la tête du robot
     */
    public void setHeadDirection(RobotState.HeadDirection direction){
        robotState.setHeadDirection(direction);
        if(wrkUDP!=null) wrkUDP.setRobotState(robotState);
    }

    /**
     * Ordonne au robot de se poser sur sa station de recharge
     */
    public void dock(){
        // Dock is a pulse: the flag is sent as true, held for 100 ms, then sent as false. The
        // caller is blocked for that time. Without a worker nothing is sent and the flag is not
        // touched.
        if(wrkUDP!=null){
            robotState.setDock(true);
            wrkUDP.setRobotState(robotState);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                // If interrupted, the error is logged and the flag is still cleared at once.
                Logger.getLogger(Robot.class.getName()).log(Level.SEVERE, null, ex);
            }
            robotState.setDock(false);
            wrkUDP.setRobotState(robotState);
        }

    }

    /**
     * Ordonne au robot de se décoller de sa station de recharge
     */
    public void undock(){
        if(wrkUDP!=null){
            robotState.setUndock(true);
            wrkUDP.setRobotState(robotState);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Logger.getLogger(Robot.class.getName()).log(Level.SEVERE, null, ex);
            }
            robotState.setUndock(false);
            wrkUDP.setRobotState(robotState);
        }
    }

    /**
     * Ordonne au robot de se redresser
     */
    public void standUp(){
        if(wrkUDP!=null){
            robotState.setStandUp(true);
            wrkUDP.setRobotState(robotState);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Logger.getLogger(Robot.class.getName()).log(Level.SEVERE, null, ex);
            }
            robotState.setStandUp(false);
            wrkUDP.setRobotState(robotState);
        }
    }

    /**
     * Permet d'envoyer des données audio au robot
     * @param audioData audio à envoyer au robot
     * @return true si les données peuvent être envoyées, false sinon
     */
    public boolean sendAudio(byte[] audioData){
        boolean ok = true;

        if(audioData==null){
            ok = false;
            lastError = "Le tableau de données audio donné est null.";
        }else if(wrkUDP==null){
            ok = false;
            lastError = "Le robot n'est pas connecté, impossible d'envoyer l'audio.";
        }else{
            // Sending audio also sets audioRecEnabled to true.
            robotState.setSendingAudio(true);
            robotState.setAudioRecEnabled(true);
            wrkUDP.setRobotState(robotState);
            wrkUDP.setAudioData(audioData);
        }

        return ok;
    }

    public boolean startInitConnection() throws UnreachableRobotException{
        boolean ok = false;
        // This checks the TCP worker's own connected flag. init(true) is called before the
        // thread starts.
        if(wrkTCP==null || !wrkTCP.isConnected()){
            wrkTCP = new WrkTCP(this);
            if(wrkTCP.connect()){
                wrkTCP.init(true);
                wrkTCP.start();
                ok = true;
            }else{
                throw new UnreachableRobotException("Robot inatteignable. Vérifiez que que le robot soit allumé et que vous soyez connecté sur le bon réseau.");
            }
        }else{
            lastError = "La connexion TCP d'initialisation est déjà ouverte.";
        }

        return ok;
    }

    public boolean stopInitConnection(){
        boolean ok = false;
        if(wrkTCP!=null){
            // Same order as disconnect(): stop flag, close, join. wrkTCP is cleared only once join
            // returns.
            wrkTCP.setRunning(false);
            try {
                wrkTCP.close();
                wrkTCP.join();

                wrkTCP = null;
                ok = true;

            } catch (InterruptedException ex) {
                lastError = "Erreur lors du join du thread TCP. " + ex.getMessage();
            }

        }else{
            lastError = "La connexion TCP d'initialisation n'est pas ouverte, impossible de la fermer.";
        }

        return ok;
    }

    /**
     * This needs an open TCP worker. The first call's result is discarded. The caller is blocked
     * for 10 s, then the list from the second call is returned.
     */
    public ArrayList<Wifi> scanWifiSync(){
        wrkTCP.scanWifi(robotState,true);
        try {
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
            Logger.getLogger(Robot.class.getName()).log(Level.SEVERE, null, ex);
        }
        return wrkTCP.scanWifi(robotState,true);
    }

    public boolean connectWifiSync(Wifi wifi){
        boolean ok = false;
        if(wifi != null){
            // True only means the request was passed to the TCP worker, not that the robot joined
            // the network.
            if(wrkTCP!=null && wrkTCP.isConnected()){
                wrkTCP.connectWifi(wifi,robotState);
                ok = true;
            }else{
                lastError = "La connexion TCP n'est pas ouverte. Impossible de connecter le robot à un réseau Wi-Fi.";
            }
        }else{
            lastError = "Le Wifi donné pour la connexion est null.";
        }

        return ok;
    }

    /**
     * Fourni la dernière image reçue du robot depuis sa caméra
     * @return un tableau de données de l'image
     */
    public byte[] getLastImage(){
        // Before any frame arrives, this is the zero-filled buffer that RobotState allocates.
        return robotState.getImage();
    }

    /**
     * Fourni les dernières données audio reçues du robot depuis son micro
     * @return un tableau de données audio
     */
    public byte[] getLastAudio(){
        return robotState.getAudio();
    }

    /**
     * Fourni le niveau de batterie du robot
     * @return le niveau de charge du robot
     */
    public byte getBatteryLevel(){
        return robotState.getBattery();
    }

    /**
     * Indique si le robot est connecté ou non à cette télécommande
     * @return true si le robot est connecté, false sinon
     */
    public boolean isConnected(){
        return robotState.isConnected();
    }

    /**
     * This returns the live object used by the workers, not a copy.
     */
    public RobotState getRobotState(){
        return robotState;
    }

    public String getLastError(){
        return lastError;
    }

    public void setListener(RobotListener listener){
        this.listener = listener;
    }

    /**
     * Each callback updates robotState before notifying the listener, so the listener already sees
     * the new value. A missing listener is allowed.
     */
    @Override
    public void onImageReceived(byte[] imageData) {
        robotState.setImage(imageData);
        if(listener!=null) listener.onImageReceived(imageData);
    }

    @Override
    public void onAudioReceived(byte[] audioData) {
        robotState.setAudio(audioData);
        if(listener!=null) listener.onAudioReceived(audioData);
    }

    @Override
    public void onBatteryReceived(byte level) {
        robotState.setBattery(level);
        if(listener!=null) listener.onBatteryReceived(level);
    }

    @Override
    public void onConnectionEtablished() {
        robotState.setConnected(true);
        if(listener!=null) listener.onConnectionEtablished();
    }

    @Override
    public void onConnectionLost() {
        robotState.setConnected(false);
        if(listener!=null) listener.onConnectionLost();
    }

    @Override
    public void onConnectionClosed() {
        robotState.setConnected(false);
        if(listener!=null) listener.onConnectionClosed();
    }

    @Override
    public void onIdReceived(int id) {
        robotState.setId(id);
        if(listener!=null) listener.onIdReceived(id);
    }

    @Override
    public void onPwReceived(int pw) {
        robotState.setPw(pw);
        if(listener!=null) listener.onPwReceived(pw);
    }

    @Override
    public void onHostnameReceived(String hostname) {
        robotState.setName(hostname);
        // The listener method is spelled onHostNameReceived.
        if(listener!=null) listener.onHostNameReceived(hostname);
    }

    @Override
    public void onWifiScanResultReceived(ArrayList<Wifi> wifis) {
        if(listener!=null) listener.onWifiScanResultReceived(wifis);
    }
}
