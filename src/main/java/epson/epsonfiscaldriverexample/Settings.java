/*
 * Holds the connection choices (interface index, serial baud rate, LAN host name) that both
 * fragments share.
 */
package epson.epsonfiscaldriverexample;

class Settings {
    public int current_baud_rate, current_interface;
    public String current_host_name;

    Settings() {
        current_baud_rate   = 115200;
        current_interface   = 0;
        current_host_name   = "";
    }
}
