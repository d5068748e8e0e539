// Ce que fait une télécommande à travers Robot, lancé comme le dit le README

import ch.emf.info.robot.links.Robot;
import ch.emf.info.robot.links.bean.RobotState;
import ch.emf.info.robot.links.bean.Wifi;
import ch.emf.info.robot.links.listeners.RobotListener;

import java.util.ArrayList;

public class RobotExample {

    public static void main(String[] args) throws Exception {
        Robot robot = new Robot();
        // The listener only prints, and the synchronous calls below do not rely on it.
        robot.setListener(new RobotListener() {
            public void onImageReceived(byte[] imageData) { System.out.println("Image: " + imageData.length + " octets"); }
            public void onAudioReceived(byte[] audioData) { System.out.println("Audio: " + audioData.length + " octets"); }
            public void onBatteryReceived(byte level) { System.out.println("Batterie: " + level); }
            public void onConnectionEtablished() { System.out.println("Connexion établie"); }
            public void onConnectionLost() { System.out.println("Connexion perdue"); }
            public void onConnectionClosed() { System.out.println("Connexion fermée"); }
            public void onIdReceived(int id) { System.out.println("Id: " + id); }
            public void onPwReceived(int pw) { System.out.println("Pw: " + pw); }
            public void onHostNameReceived(String hostname) { System.out.println("Nom d'hôte: " + hostname); }
            public void onWifiScanResultReceived(ArrayList<Wifi> wifis) { System.out.println("Scan Wi-Fi: " + wifis.size() + " réseaux"); }
        });

        robot.startInitConnection();
        // Gives the init link half a second to receive the robot's id, pw and hostname before the
        // scan, where the tests instead wait for the hostname event.
        Thread.sleep(500);
        ArrayList<Wifi> wifis = robot.scanWifiSync();
        for (Wifi wifi : wifis) System.out.println("Réseau: " + wifi.getSsid());
        // Joins the first network found, with a fixed password; an empty scan result makes get(0)
        // throw IndexOutOfBoundsException and ends main.
        robot.connectWifiSync(new Wifi(wifis.get(0).getSsid(), "motdepasse"));
        Thread.sleep(500); // le temps que le robot lise la demande avant la fermeture
        robot.stopInitConnection();

        RobotState state = robot.getRobotState();
        // The id and pw come from the state the init link filled, and args[0] must hold the
        // robot's address or this line throws ArrayIndexOutOfBoundsException.
        robot.connect(args[0], state.getId(), state.getPw());
        // 500 stays as it is, since the tests show speeds are only clamped outside -999..999.
        robot.setLeftSpeed((short) 500);
        robot.setRightSpeed((short) 500);
        robot.setHeadDirection(RobotState.HeadDirection.UP);
        robot.setLedEnabled(true);
        // Docking is a pulse: the tests see dock=true in one state sent to the robot and
        // dock=false again after it.
        robot.dock();
        robot.setAudioRecEnabled(true);
        robot.sendAudio(new byte[96000]);
        // Two seconds let images, the battery level and the recorded audio enabled above arrive
        // before the last values are read.
        Thread.sleep(2000);
        System.out.println("Batterie: " + robot.getBatteryLevel() + ", dernière image: " + robot.getLastImage().length
                + " octets, dernier audio: " + robot.getLastAudio().length + " octets");
        robot.disconnect();
    }
}
