package ch.emf.info.robot.links.listeners;

import ch.emf.info.robot.links.bean.Wifi;

import java.util.ArrayList;

/**
 * Ce que Robot annonce à la télécommande
 */
public interface RobotListener {

    /** Une image complète de la caméra du robot est reçue */
    void onImageReceived(byte[] imageData);

    /** Un bloc audio du micro du robot est reçu */
    void onAudioReceived(byte[] audioData);

    /** Le niveau de batterie du robot est reçu */
    void onBatteryReceived(byte level);

    /** Une connexion avec le robot est établie */
    void onConnectionEtablished();

    /** La connexion avec le robot est perdue */
    void onConnectionLost();

    /** La connexion avec le robot est fermée par la télécommande */
    void onConnectionClosed();

    /** L'id du robot est reçu */
    void onIdReceived(int id);

    /** Le mot de passe du robot est reçu */
    void onPwReceived(int pw);

    /** Le nom d'hôte du robot est reçu */
    void onHostNameReceived(String hostname);

    /** Le résultat d'un scan Wi-Fi du robot est reçu */
    void onWifiScanResultReceived(ArrayList<Wifi> wifis);
}
