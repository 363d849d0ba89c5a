/*
 * Stand-in for the gate and garage-door controller device, a host this machine lacks. It keeps a
 * device's state (settings in controller.properties beside this file), serves the app's protocol
 * (README, "Device protocol") over HTTP and announces itself by UDP as the device does.
 * Run: java -cp target/classes standin.ControllerDevice [stubs/standin/controller.properties]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class ControllerDevice {

    public static final String SETTINGS = "stubs/standin/controller.properties";

    static class Door {
        String name, temperature, battery;
        boolean gate, enabled, opened, camera;
        List<String> users;
        final List<String[]> events = new ArrayList<>();   // {id, text, date}, oldest first
    }

    private final Properties settings;
    private final Map<String, String> users = new LinkedHashMap<>();
    private final Door[] doors = new Door[3];
    private final List<String> pushTokens = new ArrayList<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final HttpServer server;
    private final DatagramSocket announcer;
    private int nextEventId = 1;
    private int restarts;

    public static ControllerDevice start(Properties settings) throws IOException {
        return new ControllerDevice(settings);
    }

    public static Properties settings() throws IOException {
        return settings(SETTINGS);
    }

    public static Properties settings(String file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    private ControllerDevice(Properties settings) throws IOException {
        this.settings = settings;
        for (String user : settings.getProperty("users").split(",")) {
            String[] lp = user.split(":", 2);
            users.put(lp[0], lp[1]);
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            Door d = doors[i] = new Door();
            String k = "door" + (i + 1) + ".";
            d.name = settings.getProperty(k + "name", "");
            d.gate = "yes".equals(settings.getProperty(k + "gate"));
            d.enabled = "yes".equals(settings.getProperty(k + "enabled"));
            d.opened = "opened".equals(settings.getProperty(k + "status"));
            d.camera = "yes".equals(settings.getProperty(k + "camera"));
            d.temperature = settings.getProperty(k + "temperature", "");
            d.battery = settings.getProperty(k + "battery", "");
            d.users = Arrays.asList(settings.getProperty(k + "users", "").split(","));
            int seeded = Integer.parseInt(settings.getProperty(k + "events", "0"));
            for (int e = seeded; e > 0; e--) {
                addEvent(d, (e % 2 == 0 ? "Opened" : "Closed") + " by " + first(users), now - e * 7L * 3600 * 1000);
            }
        }
        InetAddress host = InetAddress.getByName(settings.getProperty("host"));
        server = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(settings.getProperty("http.port"))), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        announcer = new DatagramSocket();
        final byte[] frame = frame();
        final int udpPort = Integer.parseInt(settings.getProperty("udp.port"));
        scheduler.scheduleAtFixedRate(() -> {
            try {
                announcer.send(new DatagramPacket(frame, frame.length, host, udpPort));
            } catch (IOException e) {
                // the next announcement tries again
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        scheduler.shutdownNow();
        announcer.close();
        server.stop(0);
    }

    public synchronized List<String> getPushTokens() {
        return new ArrayList<>(pushTokens);
    }

    public synchronized int getRestarts() {
        return restarts;
    }

    public synchronized boolean isOpened(int door) {
        return doors[door - 1].opened;
    }

    /** The announcement: 0xAA, a length byte, the name, three version digits, a separator, the
     * 10-character UDI, and a last byte that makes all bytes XOR to 0. */
    byte[] frame() {
        byte[] name = settings.getProperty("name").getBytes(StandardCharsets.US_ASCII);
        byte[] version = settings.getProperty("version").getBytes(StandardCharsets.US_ASCII);
        byte[] udi = settings.getProperty("udi").getBytes(StandardCharsets.US_ASCII);
        int length = name.length + 4;
        byte[] f = new byte[length + 13];
        f[0] = (byte) 0xAA;
        f[1] = (byte) length;
        System.arraycopy(name, 0, f, 2, name.length);
        System.arraycopy(version, 0, f, length - 2, 3);
        f[length + 1] = ' ';
        System.arraycopy(udi, 0, f, length + 2, 10);
        byte parity = 0;
        for (int i = 0; i < f.length - 1; i++) parity ^= f[i];
        f[f.length - 1] = parity;
        return f;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        byte[] body;
        String type = "text/xml";
        int status = 200;
        synchronized (this) {
            if (path.equals("/api.php")) {
                Object answer = api(q);
                if (answer instanceof byte[]) {
                    body = (byte[]) answer;
                    type = "image/png";
                } else {
                    body = ("<?xml version=\"1.0\"?><response>" + answer + "</response>").getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.equals("/blank.html") || path.equals("/index.php") || path.equals("/first_installation.php")) {
                type = "text/html";
                body = ("<html><body><h1>" + esc(settings.getProperty("name")) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                body = new byte[0];
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object api(Map<String, String> q) throws IOException {
        String op = q.getOrDefault("op", "");
        String login = q.getOrDefault("login", "");
        String pass = q.getOrDefault("pass", "");
        if (op.equals("firstinstall")) {
            if (!login.equals(settings.getProperty("factory.login")) || !pass.equals(settings.getProperty("factory.pass")))
                return error(2, "Wrong login or password");
            if ("restart".equals(q.get("action"))) {
                restarts++;
                return tag("restart", "ok");
            }
            String admin = first(users);
            return tag("name", settings.getProperty("name")) + tag("address", settings.getProperty("udi"))
                    + tag("login", admin) + tag("pass", users.get(admin)) + tag("onlyhomekit", "no");
        }
        if (!pass.equals(users.get(login))) return error(2, "Wrong login or password");
        Door door = null;
        if (q.containsKey("door")) {
            int n = Integer.parseInt(q.get("door"));
            if (n < 1 || n > 3 || !doors[n - 1].users.contains(login)) return error(3, "No permission for this door");
            door = doors[n - 1];
        }
        switch (op) {
            case "fastinfo":
                return tag("name", settings.getProperty("name")) + tag("udi", settings.getProperty("udi"));
            case "info":
                return info(login);
            case "activate":
                if (door == null || !door.enabled) return error(4, "The door is not enabled");
                final Door moving = door;
                final String by = login;
                scheduler.schedule(() -> {
                    synchronized (ControllerDevice.this) {
                        moving.opened = !moving.opened;
                        addEvent(moving, (moving.opened ? "Opened" : "Closed") + " by " + by, System.currentTimeMillis());
                    }
                }, Long.parseLong(settings.getProperty("activation.delay.ms")), TimeUnit.MILLISECONDS);
                return tag("activate", "ok");
            case "events":
                if (door == null) return error(4, "No door given");
                return events(door, Integer.parseInt(q.getOrDefault("start", "1")), Integer.parseInt(q.getOrDefault("amount", "10")));
            case "snapshot":
                if (door == null || !door.camera) return error(4, "The door has no camera");
                return snapshot(door);
            case "pushregister":
                if (!pushTokens.contains(q.get("token"))) pushTokens.add(q.get("token"));
                return tag("pushregister", "ok");
            default:
                return error(1, "Unknown command");
        }
    }

    private String info(String login) {
        StringBuilder s = new StringBuilder();
        s.append(tag("user", login)).append(tag("lang", "en")).append(tag("apiversion", "2"))
                .append(tag("name", settings.getProperty("name"))).append(tag("model", settings.getProperty("model")))
                .append(tag("remoteaccessenabled", "no")).append(tag("remoteaccess", ""))
                .append(tag("firmwareversion", settings.getProperty("firmware.version")))
                .append(tag("firmwareavailable", settings.getProperty("firmware.available")))
                .append(tag("ip", settings.getProperty("host")));
        for (int i = 0; i < 3; i++) {
            Door d = doors[i];
            boolean sensor = !d.temperature.isEmpty() || !d.battery.isEmpty();
            s.append("<door").append(i + 1).append('>')
                    .append(tag("permission", d.users.contains(login) ? "yes" : "no"))
                    .append(tag("enabled", d.enabled ? "yes" : "no")).append(tag("name", d.name))
                    .append(tag("mode", d.gate ? "gate" : "garage")).append(tag("gate", d.gate ? "yes" : "no"))
                    .append(tag("status", d.opened ? "opened" : "closed")).append(tag("camera", d.camera ? "yes" : "no"))
                    .append(tag("customimage", "no")).append(tag("events", String.valueOf(d.events.size())))
                    .append(tag("apicode", "")).append(tag("sensor", sensor ? "yes" : "no"))
                    .append(tag("sensorid", sensor ? settings.getProperty("udi") + "-" + (i + 1) : ""))
                    .append(tag("voltage", d.battery)).append(tag("temperature", d.temperature))
                    .append("</door").append(i + 1).append('>');
        }
        return s.toString();
    }

    /** A slice of the door's events, newest first; start 1 is the newest (0 is taken as 1). */
    private String events(Door d, int start, int amount) {
        StringBuilder s = new StringBuilder("<events>");
        int from = d.events.size() - Math.max(start, 1);
        for (int i = from; i >= 0 && i > from - amount; i--) {
            String[] e = d.events.get(i);
            s.append("<event>").append(tag("id", e[0])).append(tag("txt", e[1])).append(tag("date", e[2])).append("</event>");
        }
        return s.append("</events>").toString();
    }

    /** The camera's picture: a frame in the door's colour, open or closed. */
    private byte[] snapshot(Door d) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Color color = d.opened ? new Color(129, 199, 132) : new Color(84, 110, 122);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void addEvent(Door d, String text, long time) {
        d.events.add(new String[]{String.valueOf(nextEventId++), text,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time))});
    }

    private static String first(Map<String, String> users) {
        return users.keySet().iterator().next();
    }

    private static String error(int code, String message) {
        return "<error>" + tag("code", String.valueOf(code)) + tag("message", message) + "</error>";
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    public static void main(String[] args) throws IOException {
        Properties p = settings(args.length > 0 ? args[0] : SETTINGS);
        start(p);
        System.out.println("Controller stand-in " + p.getProperty("udi") + " on " + p.getProperty("host") + ":" + p.getProperty("http.port"));
    }
}
