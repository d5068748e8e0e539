package ch.emf.info.robot.links.wrk;

/**
 * Ce que WrkUDP annonce de la connexion UDP avec le robot
 */
public interface IRobotUDP {

    void onImageReceived(byte[] imageData);

    void onAudioReceived(byte[] audioData);

    void onBatteryReceived(byte level);

    void onConnectionEtablished();

    void onConnectionLost();

    void onConnectionClosed();
}
