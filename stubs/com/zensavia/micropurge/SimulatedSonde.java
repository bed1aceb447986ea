/*
 * Stand-in for the MP25 water-quality sonde, a device that can't be had here. It answers the commands
 * the app sends over the Bluetooth serial socket that ShadowSondeDevice hands it, as the app's own
 * handlers parse the replies: every reply is worked out from the command and this small state, and
 * ends with the ">" prompt.
 */
package com.zensavia.micropurge;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs as a thread-driven device: attach starts a daemon thread in serve, which polls the socket's
 * stream from the app, cuts the bytes into commands at each carriage return, and writes back what
 * command returns. Data and calibration rows are queued in pending, by row() and fault() or by the
 * serve loop once period() has passed with a positive speed, and the loop sends them out after the
 * replies. The command log, scroll, calibration and file state are shared with test threads under
 * this object's lock, which is why tests also lock on the sonde before reading received. A cal
 * command sets calibrating, and the next command ends that calibration. powerOff clears powered
 * and waits up to five seconds for the thread to stop.
 */
public class SimulatedSonde {
    static class Param {
        final String name, sensor, serial;
        final boolean can_calibrate;
        final double settle, start, drift;

        Param(String name, String sensor, String serial, boolean can_calibrate, double settle, double start, double drift) {
            this.name = name;
            this.sensor = sensor;
            this.serial = serial;
            this.can_calibrate = can_calibrate;
            this.settle = settle;
            this.start = start;
            this.drift = drift;
        }

        /** Settles from start toward settle, plus a steady drift per row. */
        double value(int row) {
            return settle + (start - settle) * Math.pow(0.8, row) + drift * row;
        }
    }

    public final String name;
    public final String address;
    public String version = "v6.96";
    public String serial = "SN0042";
    /** Sonde seconds per real second for the scroll clock; 0 sends rows only on row(). */
    public double speed = 0;

    final List<Param> params = new ArrayList<>();
    final List<String> visible = new ArrayList<>();
    final Map<String, String> files = new LinkedHashMap<>();
    /** Every command that reached the sonde, in order. */
    public final List<String> received = new ArrayList<>();

    boolean scrolling = false;
    int scroll_sec = 60;
    int rows_sent = 0;
    /** The values of the last "#DATA" row sent while scrolling, circulator included. */
    public volatile String[] last_row = null;
    public boolean circulator = false;
    public boolean circulator_fault = false;
    public boolean logging = false;
    String log_file = "LOG01.CSV";
    int log_interval = 5;
    boolean log_seconds = false;
    double bp = 760;
    double barometer = 752.4;
    long clock_offset = 0;
    /** Sensors that are not plugged in: calibrating them fails. */
    public final java.util.Set<String> unplugged = new java.util.HashSet<>();
    /** Sensors still warming up: calibrating them offers Quit alone. */
    public final java.util.Set<String> warming = new java.util.HashSet<>();
    /** The real-time clock lost its setting (a flat battery): date and time read as dashes. */
    public boolean clock_lost = false;
    /** The parameter being calibrated, or null. */
    String calibrating = null;

    private final StringBuilder pending = new StringBuilder();
    private volatile boolean powered = true;
    private Thread thread = null;

    public SimulatedSonde(String name, String address) {
        this.name = name;
        this.address = address;
        params.add(new Param("Temp_deg_C", "Temp", "1001", true, 15.2, 15.6, 0));
        params.add(new Param("pH_units", "pH", "1002", true, 7.01, 7.09, 0));
        params.add(new Param("SpCond_uS/cm", "SpCond", "1003", true, 512, 520, 0));
        params.add(new Param("HDO_mg/l", "HDO", "1004", true, 8.2, 8.4, 0));
        params.add(new Param("ORP_mV", "ORP", "1005", true, 210, 216, 0));
        params.add(new Param("Turb_NTU", "Turb", "1006", true, 3.0, 3.0, 0.1));
        params.add(new Param("IBatt_Volts", "IBatt", "1000", false, 12.1, 12.1, 0));
        for (Param p : params)
            visible.add(p.name);
        files.put("LOG01.CSV", backupLog(3));
        files.put("LOG02.CSV", backupLog(5));
        files.put("CAL.LOG", "Date,Time,Parameter,Standard,Result\n12/01/26,09:12:00,pH_units,7.00,Done\n12/01/26,09:20:00,SpCond_uS/cm,1413,Done\n");
    }

    // ---- the radio side ----

    /** Starts answering on the socket that the app opened to this sonde. */
    public synchronized void attach(BluetoothSocket socket) {
        ShadowBluetoothSocket s = org.robolectric.Shadows.shadowOf(socket);
        final InputStream from_app = s.getOutputStreamSink();
        final OutputStream to_app = s.getInputStreamFeeder();
        powered = true;
        thread = new Thread(() -> serve(socket, from_app, to_app), "sonde " + name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Switches the sonde off: the link drops and the app's reader sees it lost. */
    public void powerOff() throws InterruptedException {
        powered = false;
        Thread t = thread;
        if (t != null)
            t.join(5000);
    }

    private void serve(BluetoothSocket socket, InputStream from_app, OutputStream to_app) {
        StringBuilder line = new StringBuilder();
        boolean was_connected = false;
        long last_row_at = System.currentTimeMillis();
        try {
            while (powered) {
                // Seen closed before reading, so the last commands the app wrote are still read.
                boolean closed = was_connected && !socket.isConnected();
                was_connected |= socket.isConnected();
                int n = from_app.available();
                if (n > 0) {
                    byte[] buf = new byte[n];
                    n = from_app.read(buf);
                    StringBuilder replies = new StringBuilder();
                    for (char c : new String(buf, 0, n, StandardCharsets.US_ASCII).toCharArray()) {
                        if (c == '\r') {
                            replies.append(command(line.toString()));
                            line.setLength(0);
                            last_row_at = System.currentTimeMillis();
                        } else if (c != '\n') {
                            line.append(c);
                        }
                    }
                    to_app.write(replies.toString().getBytes(StandardCharsets.US_ASCII));
                    to_app.flush();
                }
                if (closed)
                    return;
                String out;
                synchronized (this) {
                    if (speed > 0 && (scrolling || calibrating != null) && System.currentTimeMillis() - last_row_at >= period()) {
                        pending.append(calibrating != null ? calRow() : dataRow());
                        last_row_at = System.currentTimeMillis();
                    }
                    out = pending.toString();
                    pending.setLength(0);
                }
                if (out.length() > 0) {
                    to_app.write(out.getBytes(StandardCharsets.US_ASCII));
                    to_app.flush();
                }
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException e) {
            // the app closed its end
        }
    }

    private long period() {
        return (long) (1000 * (calibrating != null ? 2 : scroll_sec) / speed);
    }

    /** Sends the next data row now (a reading during calibration); nothing while not scrolling. */
    public synchronized void row() {
        if (calibrating != null)
            pending.append(calRow());
        else if (scrolling)
            pending.append(dataRow());
    }

    /** A sensor fault: the sonde reports it with an "#ERROR" line. */
    public synchronized void fault(String text) {
        pending.append("#ERROR: ").append(text).append("\r\n");
    }

    // ---- the protocol ----

    synchronized String command(String cmd) {
        received.add(cmd);
        String c = cmd.trim();
        String[] w = c.split("\\s+");
        StringBuilder r = new StringBuilder();
        if (calibrating != null) {
            String p = calibrating;
            calibrating = null;
            if (c.equals("exit"))
                r.append(line("Cal " + p + " Failed: cancelled"));
            else {
                try {
                    Double.parseDouble(c);
                    r.append(line("Cal " + p + " Done"));
                    files.put("CAL.LOG", files.getOrDefault("CAL.LOG", "Date,Time,Parameter,Standard,Result\n") + date("MM/dd/yy,HH:mm:ss") + "," + p + "," + c + ",Done\n");
                } catch (NumberFormatException e) {
                    r.append(line("Cal " + p + " Failed: bad value"));
                }
            }
        } else if (c.isEmpty() || c.equals("exit")) {
            // nothing but the prompt
        } else if (c.equals("scr -off")) {
            scrolling = false;
            r.append(line("Scroll off"));
        } else if (c.startsWith("scr -on")) {
            if (w.length == 4 && w[2].equals("-t"))
                scroll_sec = Math.max(1, Integer.parseInt(w[3]));
            scrolling = true;
            r.append(line("Scroll on, interval " + scroll_sec + " sec"));
        } else if (c.equals("read")) {
            // rows follow at the scroll interval
        } else if (c.equals("log -echooff")) {
            r.append(line("Log echo off"));
        } else if (c.equals("gui -on") || c.equals("gui -off")) {
            r.append(line("Gui mode " + w[1].substring(1)));
        } else if (c.equals("hdr")) {
            r.append(line("Eureka " + name + "," + version + "," + serial));
            r.append(line("Date,Time," + String.join(",", visible)));
        } else if (c.equals("p -l")) {
            for (Param p : params)
                r.append(line(p.name + "," + p.serial + "," + p.sensor + "," + (p.can_calibrate ? "C" : "N")));
        } else if (c.equals("log") || c.equals("log -on") || c.equals("log -off")) {
            if (w.length > 1)
                logging = w[1].equals("-on");
            r.append(line("logging " + (logging ? "on" : "off") + (log_file == null ? ""
                    : " file: \"" + log_file + "\" interval: " + log_interval + (log_seconds ? " sec" : " min"))));
        } else if (c.startsWith("log -i ") && w.length >= 5 && w[3].equals("-f")) {
            log_interval = Integer.parseInt(w[2]);
            log_file = w[4].toUpperCase();
            if (!log_file.endsWith(".CSV"))
                log_file += ".CSV";
            log_seconds = w.length > 5 && w[5].equals("-sec");
        } else if (c.startsWith("to ")) {
            r.append(line("Timeout " + w[1]));
        } else if (c.equals("circ -on") || c.equals("circ -off")) {
            if (circulator_fault)
                r.append(line("ERR circulator not responding"));
            else {
                circulator = c.endsWith("-on");
                r.append(line("OK"));
            }
        } else if (c.equals("wipe")) {
            r.append(line("Wiping sensors"));
        } else if (c.equals("DIR")) {
            for (Map.Entry<String, String> f : files.entrySet())
                r.append(line(f.getKey() + "," + f.getValue().length()));
            // A listing ends with "*" and no prompt.
            return r.append(line("*")).toString();
        } else if (c.startsWith("gf ") && w.length == 2) {
            String f = files.get(w[1]);
            if (f == null)
                r.append(line("#ERROR: " + w[1] + " not found"));
            else {
                for (String l : f.split("\n"))
                    r.append(line(l));
                return r.append(line("*")).toString();
            }
        } else if (c.startsWith("delete ") && w.length == 2) {
            r.append(line(w[1] + (files.remove(w[1]) != null ? " successfully deleted" : " not found")));
        } else if (c.startsWith("cal ") && w.length == 2) {
            Param p = param(w[1]);
            if (p == null || !p.can_calibrate) {
                r.append(line("#ERROR: cannot calibrate " + w[1]));
            } else if (unplugged.contains(p.sensor)) {
                r.append(line("#ERROR: " + p.sensor + " sensor not found"));
            } else {
                // Calibration stops backup logging.
                logging = false;
                calibrating = p.name;
                if (warming.contains(p.sensor)) {
                    r.append(line("#TEXT1: The " + p.sensor + " sensor is warming up"));
                    r.append(line("#TEXT2: Try again in a few minutes"));
                    return r.append(line("#OPTION: Quit")).toString();
                }
                r.append(line("#TEXT1: Place the " + p.sensor + " sensor in the standard"));
                r.append(line("#TEXT2: Enter the standard's value"));
                r.append(line("#OPTION: VAL Help1 OK Quit"));
                return r.toString();
            }
        } else if (c.equals("bp")) {
            r.append(line("bp=" + fmt(bp)));
        } else if (c.equals("bp bp")) {
            bp = barometer;
            r.append(line("bp=" + fmt(bp)));
        } else if (c.startsWith("bp ") && w.length == 2) {
            bp = Double.parseDouble(w[1]);
            logging = false;
            r.append(line("bp=" + fmt(bp)));
        } else if (c.equals("wconfig")) {
            r.append(line("OK"));
        } else if (c.equals("date")) {
            r.append(line(clock_lost ? "--/--/--" : date("MM/dd/yy")));
        } else if (c.equals("time")) {
            r.append(line(clock_lost ? "--:--:--" : date("HH:mm:ss")));
        } else if ((w[0].equals("date") || w[0].equals("time")) && w.length == 4) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(now());
            int[] v = {Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])};
            if (w[0].equals("date"))
                cal.set(v[0], v[1] - 1, v[2]);
            else {
                cal.set(Calendar.HOUR_OF_DAY, v[0]);
                cal.set(Calendar.MINUTE, v[1]);
                cal.set(Calendar.SECOND, v[2]);
            }
            clock_offset = cal.getTimeInMillis() - System.currentTimeMillis();
            clock_lost = false;
        } else if (c.equals("SI")) {
            r.append(line("Sensor Info: sensor,serial,made,calibrated,SRF,port,version"));
            int port = 1;
            // An unplugged sensor's row holds its name alone.
            for (Param p : params)
                r.append(line(unplugged.contains(p.sensor) ? p.sensor
                        : p.sensor + ",S" + p.serial + ",01/02/25,12/01/26,1.0" + port + "," + port++ + ",2." + port));
        } else if (c.equals("P")) {
            for (String v : visible)
                r.append(line(v + "," + param(v).serial));
        } else if (c.equals("p -del -all")) {
            visible.clear();
        } else if (c.startsWith("p -add ") && w.length == 3 && param(w[2]) != null) {
            visible.add(w[2]);
        } else {
            r.append(line("?!"));
        }
        return r.append(">").toString();
    }

    private Param param(String name) {
        for (Param p : params)
            if (p.name.equals(name))
                return p;
        return null;
    }

    private String dataRow() {
        List<String> v = new ArrayList<>();
        v.add(date("MM/dd/yy"));
        v.add(date("HH:mm:ss"));
        v.add(circulator ? "1" : "0");
        for (String n : visible)
            v.add(fmt(param(n).value(rows_sent)));
        rows_sent++;
        last_row = v.toArray(new String[0]);
        return line("#DATA:" + String.join(",", v));
    }

    private String calRow() {
        Param p = param(calibrating);
        return line("#DATA:" + date("HH:mm:ss") + ",0,0," + fmt(p.value(rows_sent++)));
    }

    private String backupLog(int rows) {
        StringBuilder b = new StringBuilder("Eureka " + name + "," + version + "," + serial + "\n");
        b.append("Date,Time,").append(String.join(",", visible)).append("\n");
        for (int i = 0; i < rows; i++) {
            b.append("12/0").append(i + 1).append("/26,10:00:00");
            for (String n : visible)
                b.append(",").append(fmt(param(n).value(i)));
            b.append("\n");
        }
        return b.toString();
    }

    private long now() {
        return System.currentTimeMillis() + clock_offset;
    }

    private String date(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(now()));
    }

    private static String fmt(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String line(String s) {
        return s + "\r\n";
    }
}
