package com.epson.fiscaldriver;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

/**
 * Stand-in for the vendor's fiscal driver and the fiscal printer behind it, with only the members
 * that the terminal calls. It acts as a printer that accepts every command: it answers 0 for the
 * return code and both statuses, and echoes the sent fields as its reply fields.
 */
public class EpsonFiscalDriver {

    public enum Interfaces { _usb_, _serial_, _lan_ }

    public enum BaudRates { br_1200, br_2400, br_4800, br_9600, br_19200, br_38400, br_57600, br_115200 }

    public static class Answer {
        public int ReturnCode, FiscalStatus, PrinterStatus;
        public String[] Fields;
    }

    private Interfaces iface = Interfaces._usb_;
    private BaudRates baudRate = BaudRates.br_9600;
    private String hostName = "";

    public void setInterface(Interfaces value) { iface = value; }

    public Interfaces getInterface() { return iface; }

    public void setBaudRate(BaudRates value) { baudRate = value; }

    public void setHostName(String value) { hostName = value; }

    public Answer sendCommand(short command, short extension, String[] fields) throws Exception {
        if (iface == Interfaces._lan_ && hostName.replaceFirst("^http://", "").isEmpty())
            throw new Exception("No host set: cannot connect over LAN");
        // Android refuses network I/O on the main thread.
        if (iface == Interfaces._lan_ && Looper.myLooper() == Looper.getMainLooper())
            throw new NetworkOnMainThreadException();
        Answer answer = new Answer();
        answer.Fields = fields.clone();
        return answer;
    }
}
