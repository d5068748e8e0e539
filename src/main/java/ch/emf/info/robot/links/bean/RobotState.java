/*
 * Holds the mutable state shared by Robot and its workers. Robot writes outgoing commands into it
 * (clamped speeds, head direction, LEDs, one-shot dock, undock and stand-up flags) and pushes the
 * same instance to the UDP worker after each change. Robot's callbacks store incoming image,
 * audio, battery, connection status, id, password and hostname here for the getters to read.
 * Fields are plain, with no synchronization or validation.
 */
package ch.emf.info.robot.links.bean;

/**
 * This class represents the robot state (speeds, head direction, leds, battery, last image and
 * audio, dock commands, connection status, ...)
 * The data to send are set in it and the received data can be read from it.
 */
public class RobotState {

    /**
     * NONE is the default held in headDirection until a caller sets UP or DOWN.
     */
    public enum HeadDirection{UP, NONE, DOWN}

    private short leftSpeed = 0;
    private short rightSpeed = 0;

    private HeadDirection headDirection = HeadDirection.NONE;
    private boolean ledEnabled = false;

    private boolean connected = false;

    /**
     * Preallocated as 640*480*3 = 921,600 zero bytes, so getImage returns this buffer until the
     * first received image replaces it.
     */
    private byte[] image = new byte[640*480*3];
    /**
     * Preallocated as 24000*4 = 96,000 zero bytes, returned until received audio replaces it.
     */
    private byte[] audio = new byte[24000*4];

    private byte battery = 0;

    private boolean audioRecEnabled;
    private boolean sendingAudio;

    /**
     * These three act as pulses: Robot sets one true, pushes the state, waits 100 ms, then sets it
     * false and pushes again.
     */
    private boolean dock;
    private boolean undock;
    private boolean standUp;

    private int id;
    private int pw;

    private String name = "unknown";

    public RobotState(){
        audioRecEnabled = false;

        dock = false;
        undock = false;
        standUp = false;
    }

    public short getLeftSpeed() {
        return leftSpeed;
    }

    public void setLeftSpeed(short leftSpeed) {
        this.leftSpeed = leftSpeed;
    }

    public short getRightSpeed() {
        return rightSpeed;
    }

    public void setRightSpeed(short rightSpeed) {
        this.rightSpeed = rightSpeed;
    }

    public HeadDirection getHeadDirection() {
        return headDirection;
    }

    public void setHeadDirection(HeadDirection headDirection) {
        this.headDirection = headDirection;
    }

    public boolean isLedEnabled() {
        return ledEnabled;
    }

    public void setLedEnabled(boolean ledEnabled) {
        this.ledEnabled = ledEnabled;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public byte[] getImage() {
        return image;
    }

    /**
     * Stores the given reference itself, so later changes to the caller's array show through
     * getImage; setAudio does the same.
     */
    public void setImage(byte[] image) {
        this.image = image;
    }

    public byte[] getAudio() {
        return audio;
    }

    public void setAudio(byte[] audio) {
        this.audio = audio;
    }

    public byte getBattery() {
        return battery;
    }

    public void setBattery(byte battery) {
        this.battery = battery;
    }

    public boolean isAudioRecEnabled() {
        return audioRecEnabled;
    }

    public void setAudioRecEnabled(boolean audioRecEnabled) {
        this.audioRecEnabled = audioRecEnabled;
    }

    public boolean isDock() {
        return dock;
    }

    public void setDock(boolean dock) {
        this.dock = dock;
    }

    public boolean isUndock() {
        return undock;
    }

    public void setUndock(boolean undock) {
        this.undock = undock;
    }

    public boolean isStandUp() {
        return standUp;
    }

    public void setStandUp(boolean standUp) {
        this.standUp = standUp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPw() {
        return pw;
    }

    public void setPw(int pw) {
        this.pw = pw;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSendingAudio() {
        return sendingAudio;
    }

    public void setSendingAudio(boolean sendingAudio) {
        this.sendingAudio = sendingAudio;
    }
}
