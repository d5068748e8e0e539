/*
 * Holds a Wi-Fi network's SSID and password in mutable fields; WrkTCP builds scan results with an
 * empty password and writes both fields as UTF strings when it asks the robot to join a network.
 */
package ch.emf.info.robot.links.bean;

/**
 * Un réseau Wi-Fi: son SSID et son mot de passe
 */
public class Wifi {

    private String ssid;
    private String password;

    public Wifi(String ssid, String password){
        this.ssid = ssid;
        this.password = password;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
