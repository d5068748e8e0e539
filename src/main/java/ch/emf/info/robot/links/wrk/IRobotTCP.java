package ch.emf.info.robot.links.wrk;

import ch.emf.info.robot.links.bean.Wifi;

import java.util.ArrayList;

/**
 * Ce que WrkTCP annonce de la connexion TCP d'initialisation avec le robot
 */
public interface IRobotTCP {

    void onIdReceived(int id);

    void onPwReceived(int pw);

    void onHostnameReceived(String hostname);

    void onWifiScanResultReceived(ArrayList<Wifi> wifis);

    void onConnectionEtablished();

    void onConnectionLost();

    void onConnectionClosed();
}
