import ch.emf.info.robot.links.Robot;
import ch.emf.info.robot.links.bean.RobotState;
import ch.emf.info.robot.links.bean.Wifi;
import ch.emf.info.robot.links.exception.UnreachableRobotException;
import ch.emf.info.robot.links.listeners.RobotListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Chaque job de Robot contre le robot de remplacement de stubs/
 */
public class RobotTest {

    /**
     * A copy-on-write list, because listener calls add from the worker threads while the test
     * thread reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Robot robot = new Robot();
    private RobotStandIn standIn;

    @Before
    public void setUp() throws Exception {
        // Arguments in order: id, pw, hostname, battery level, then each SSID.
        standIn = new RobotStandIn("7", "1234", "robot-test", "42", "Salle-A", "Salle-B");
        robot.setListener(new RobotListener() {
            public void onImageReceived(byte[] imageData) { events.add("image " + imageData.length); }
            public void onAudioReceived(byte[] audioData) { events.add("audio " + audioData.length); }
            public void onBatteryReceived(byte level) { events.add("batterie " + level); }
            public void onConnectionEtablished() { events.add("établie"); }
            public void onConnectionLost() { events.add("perdue"); }
            public void onConnectionClosed() { events.add("fermée"); }
            public void onIdReceived(int id) { events.add("id " + id); }
            public void onPwReceived(int pw) { events.add("pw " + pw); }
            public void onHostNameReceived(String hostname) { events.add("hostname " + hostname); }
            public void onWifiScanResultReceived(ArrayList<Wifi> wifis) {
                events.add("wifis " + wifis.stream().map(Wifi::getSsid).toList());
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        robot.disconnect();
        robot.stopInitConnection();
        standIn.close();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, for about ten seconds in all; the final assert
        // evaluates the condition once more, so a condition that turns true on the last try still
        // passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    private void awaitLog(String part) throws InterruptedException {
        await(() -> standIn.log.stream().anyMatch(line -> line.contains(part)));
    }

    private void connect() throws UnreachableRobotException {
        assertTrue(robot.connect("127.0.0.1", 7, 1234));
    }

    private void startInit() throws Exception {
        assertTrue(robot.startInitConnection());
        // The hostname is read last in the init reply, after id and pw, so seeing it means all
        // three have arrived.
        await(() -> events.contains("hostname robot-test"));
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        connect();
        assertTrue(robot.isConnected());
        assertTrue(events.contains("établie"));
        assertTrue(robot.disconnect());
        assertFalse(robot.isConnected());
        assertTrue(events.contains("fermée"));
        awaitLog("Télécommande partie");
    }

    @Test
    public void drivesWithClampedSpeedsHeadAndLeds() throws Exception {
        // 1500 is clamped to 999 and set before the connection exists; WrkUDP.connect resends the
        // state once the robot accepts.
        robot.setLeftSpeed((short) 1500);
        connect();
        // ce qui est réglé avant connect() part à la connexion
        awaitLog("gauche=999 droite=0 tête=NONE");
        // -2000 is clamped to -999 at the other end of the range.
        robot.setRightSpeed((short) -2000);
        robot.setHeadDirection(RobotState.HeadDirection.UP);
        robot.setLedEnabled(true);
        awaitLog("gauche=999 droite=-999 tête=UP leds=true");
    }

    @Test
    public void pulsesDockUndockAndStandUp() throws Exception {
        connect();
        robot.dock();
        robot.undock();
        robot.standUp();
        for (String flag : List.of(" dock=true", " undock=true", " standUp=true")) awaitLog(flag);
        await(() -> standIn.log.get(standIn.log.size() - 1).endsWith("dock=false undock=false standUp=false"));
    }

    @Test
    public void sendsAudio() throws Exception {
        connect();
        assertTrue(robot.sendAudio(new byte[96000]));
        awaitLog("audioRec=true sendingAudio=true");
        awaitLog("Audio reçu: 96000 octets");
    }

    @Test
    public void receivesAudioOnceRecordingIsEnabled() throws Exception {
        connect();
        robot.setAudioRecEnabled(true);
        await(() -> events.contains("audio 96000"));
        assertNotEquals(0, robot.getLastAudio()[0]);
    }

    @Test
    public void receivesWholeFrames() throws Exception {
        connect();
        // 640 × 480 × 3 = 921600 bytes travel as 15 parts of 60000 and one of 21600, and the event
        // fires only once all of them are assembled.
        await(() -> events.contains("image 921600"));
        byte[] image = robot.getLastImage();
        assertNotEquals(0, image[0]);
        // Each frame is filled with a single value, so parts of two different frames mixed into
        // one image would fail here.
        for (byte b : image) assertEquals(image[0], b);
    }

    @Test
    public void receivesBatteryLevel() throws Exception {
        connect();
        await(() -> events.contains("batterie 42"));
        assertEquals(42, robot.getBatteryLevel());
    }

    @Test
    public void opensAndClosesInitLink() throws Exception {
        startInit();
        // An exact list: the connection event, then id, pw and hostname in the order of the reply,
        // with nothing else.
        assertEquals(List.of("établie", "id 7", "pw 1234", "hostname robot-test"), events);
        assertEquals("robot-test", robot.getRobotState().getName());
        assertTrue(robot.stopInitConnection());
        assertFalse(robot.isConnected());
        assertEquals("fermée", events.get(events.size() - 1));
    }

    @Test
    public void scansWifi() throws Exception {
        startInit();
        assertEquals(List.of("Salle-A", "Salle-B"), robot.scanWifiSync().stream().map(Wifi::getSsid).toList());
        assertTrue(events.contains("wifis [Salle-A, Salle-B]"));
    }

    @Test
    public void joinsWifi() throws Exception {
        startInit();
        assertTrue(robot.connectWifiSync(new Wifi("Salle-B", "secret")));
        awaitLog("Rejoint le réseau Wi-Fi Salle-B");
    }

    @Test
    public void refusesConnectionsThatCannotBeMade() throws Exception {
        // A null address makes connect return false and record an error instead of throwing.
        assertFalse(robot.connect(null, 7, 1234));
        assertNotNull(robot.getLastError());
        assertThrows(UnreachableRobotException.class, () -> robot.connect("127.0.0.1", 7, 9999));
        standIn.close();
        assertThrows(UnreachableRobotException.class, () -> robot.connect("127.0.0.1", 7, 1234));
        assertThrows(UnreachableRobotException.class, robot::startInitConnection);
    }

    @Test
    public void refusesWhatIsNotOpenOrNotGiven() throws Exception {
        assertFalse(robot.disconnect());
        assertFalse(robot.stopInitConnection());
        // Without an open init link, the join request is refused.
        assertFalse(robot.connectWifiSync(new Wifi("Salle-A", "")));
        startInit();
        assertFalse(robot.startInitConnection());
        assertFalse(robot.connectWifiSync(null));
        connect();
        assertFalse(robot.sendAudio(null));
        // la connexion d'initialisation reste ouverte après la fermeture de l'UDP
        robot.disconnect();
        // The init link opened above stays open after the UDP link closes, so opening it again is
        // refused.
        assertFalse(robot.startInitConnection());
    }

    @Test
    public void losesTheConnectionWhenTheRobotStopsSending() throws Exception {
        connect();
        standIn.close();
        await(() -> events.contains("perdue"));
        assertFalse(robot.isConnected());
    }
}
