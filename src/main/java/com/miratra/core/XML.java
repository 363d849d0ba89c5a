package com.miratra.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The device client. Every request is one GET of address + "/api.php" with the parameters op,
 * login and pass (and door, start, amount, action or token where the command takes them); the
 * device answers XML whose elements mirror deviceXML's and doorXML's fields, or
 * <error><code/><message/></error>. Requests run on OkHttp's threads: the callers poll the
 * answers. An answer map's "error" is 0 while pending, above 0 on success, below 0 on failure,
 * with "errorcode" ("-1000" when the device can't be reached, else the device's code) and the
 * device's text in "name".
 */
public class XML {

	public static final int kTimeoutRequest = 10000;		// ms
	public static final int kTimeoutConnection = 10;		// s without a good info answer
	public static final String ERROR_UNREACHABLE = "-1000";

	private static XML SXML;

	private Context mContext;
	private OkHttpClient client;
	private final deviceXML device = new deviceXML();
	private final doorXML[] doors = new doorXML[3];
	private final long[] lastVideo = new long[3];
	private final boolean[] videoPending = new boolean[3];

	private String currentAddress = "", currentLogin = "", currentPass = "";
	private volatile boolean connected = false;
	private volatile int timeout = 0;
	// Bumped by reset and stopXML: answers to the requests sent before are dropped.
	private volatile int generation = 0;
	private volatile Map<String, String> answerFastInfo = pending();
	private volatile Map<String, String> answerFirstInstall = pending();
	private volatile int newEventDataReceived = 0;
	private volatile boolean pushRegisterOK = false;

	/*
	 *    SINGLETON
	 */
	public static synchronized XML createXML(Context context){
		if (SXML == null) {
			SXML = new XML(context.getApplicationContext());
		}
		return SXML;
	}

	private XML(Context context){
		mContext = context;
		for (int i=0; i<3; i++) doors[i] = new doorXML(mContext);
	}

	/** Opens the HTTP client that the requests go through. */
	public synchronized void startXML(){
		if (client == null) {
			client = new OkHttpClient.Builder().callTimeout(kTimeoutRequest, TimeUnit.MILLISECONDS).build();
		}
	}

	/** Cancels the requests under way and drops their answers; the client stays open. */
	public synchronized void stopXML(){
		generation++;
		if (client != null) client.dispatcher().cancelAll();
	}

	/** Forgets the device: no connection, pending answers, default device and doors. */
	public synchronized void reset(){
		generation++;
		connected = false;
		timeout = 0;
		answerFastInfo = pending();
		answerFirstInstall = pending();
		newEventDataReceived = 0;
		device.resetDevice();
		for (int i=0; i<3; i++) doors[i].resetDoor();
	}

	public synchronized void setCurrentAddress(String address){ currentAddress = address; }
	public synchronized void setCurrentLogin(String login){ currentLogin = login; }
	public synchronized void setCurrentPass(String pass){ currentPass = pass; }
	public synchronized String getCurrentLogin(){ return currentLogin; }
	public int getkTimeoutRequest(){ return kTimeoutRequest; }

	public String getErrorText(String errorCode){
		if (ERROR_UNREACHABLE.equals(errorCode)) return "The device can't be reached";
		return "Device error " + errorCode;
	}

	/*
	 *    CONNECTION
	 */
	public void getFastInfoFromGGGWithAddress(){
		answerFastInfo = pending();
		send(url(currentAddress, "fastinfo"), new Answer() {
			public void ok(Element root) {
				Map<String, String> map = success();
				map.put("name", text(root, "name", ""));
				answerFastInfo = map;
			}
			public void failed(String code, String text) { answerFastInfo = failure(code, text); }
		});
	}

	public Map<String, String> getAnswerFastInfoFromGGGwithAddress(){
		return new HashMap<String, String>(answerFastInfo);
	}

	/** First installation, on the device's LAN IP: op is "info" or "restart". */
	public void getFastFirstInstallFromGGG(String ip, String op){
		answerFirstInstall = pending();
		HttpUrl url = url("http://" + ip, "firstinstall");
		if (url != null) url = url.newBuilder().addQueryParameter("action", op).build();
		send(url, new Answer() {
			public void ok(Element root) {
				Map<String, String> map = success();
				for (String key : new String[]{"name", "address", "login", "pass", "onlyhomekit"})
					map.put(key, text(root, key, ""));
				answerFirstInstall = map;
			}
			public void failed(String code, String text) { answerFirstInstall = failure(code, text); }
		});
	}

	public Map<String, String> getAnswerFastFirstInstallFromGGG(){
		return new HashMap<String, String>(answerFirstInstall);
	}

	/** Asks for the device and its doors; a good answer keeps the connection up. */
	public void getInfo(){
		send(url(currentAddress, "info"), new Answer() {
			public void ok(Element root) {
				synchronized (XML.this) {
					device.setUser(text(root, "user", null));
					device.setLang(text(root, "lang", null));
					device.setApiVersion(text(root, "apiversion", null));
					device.setSomWebName(text(root, "name", null));
					device.setModel(text(root, "model", null));
					device.setRemoteAccessEnabled(text(root, "remoteaccessenabled", null));
					device.setRemoteAccessAddress(text(root, "remoteaccess", null));
					device.setFirmwareVersion(text(root, "firmwareversion", null));
					device.setFirmwareAvailable(text(root, "firmwareavailable", null));
					device.setIP(text(root, "ip", null));
					for (int i=0; i<3; i++) {
						Element door = child(root, "door" + (i+1));
						if (door != null) parseDoor(doors[i], door);
					}
					connected = true;
					timeout = kTimeoutConnection;
				}
			}
			public void failed(String code, String text) { }
		});
	}

	private void parseDoor(doorXML door, Element e){
		door.setPermission(text(e, "permission", "no"));
		door.setEnabled(text(e, "enabled", "no"));
		door.setName(text(e, "name", ""));
		door.setMode(text(e, "mode", "garage"));
		door.setGate(text(e, "gate", "no"));
		door.setStatus(text(e, "status", "closed"));
		door.setCamera(text(e, "camera", "no"));
		door.setCustomImage(text(e, "customimage", "no"));
		door.setEvents(text(e, "events", "0"));
		door.setApiCode(text(e, "apicode", ""));
		door.setSensor(text(e, "sensor", "no"));
		door.setSensorId(text(e, "sensorid", ""));
		door.setVoltage(text(e, "voltage", ""));
		door.setTemperature(text(e, "temperature", ""));
		// the default images follow the gate value just set
		door.setCustomImageOpen(null);
		door.setCustomImageClose(null);
	}

	public boolean isConnected(){ return connected; }

	/** Arms the connection's time: it drops unless a good info answer comes within it. */
	public void setTimeout(){ timeout = kTimeoutConnection; }

	/** Called every second: counts the connection's time down. */
	public synchronized void applyTimeout(){
		if (timeout > 0) timeout--;
		if (timeout == 0) connected = false;
	}

	/*
	 *    DEVICE AND DOORS
	 */
	public synchronized String getgggName(){ return device.getSomWebName(); }
	public synchronized String getgggFirmwareAvailable(){ return device.getFirmwareAvailable(); }
	public synchronized boolean getdoorPermision(int door){ return doors[door-1].getPermission().equals("yes"); }
	public synchronized boolean getdoorEnabled(int door){ return doors[door-1].getEnabled().equals("yes"); }
	public synchronized String getdoorName(int door){ return doors[door-1].getName(); }
	public synchronized String getdoorStatus(int door){ return doors[door-1].getStatus(); }
	public synchronized boolean getdoorIsGate(int door){ return doors[door-1].getGate().equals("yes"); }
	public synchronized boolean hasDoorSensor(int door){ return "yes".equals(doors[door-1].getSensor()); }
	public synchronized String getDoorTemperature(int door){ return doors[door-1].getTemperature(); }

	/** The number of events the device holds for the door. */
	public synchronized int getdoorEvents(int door){
		try {
			return Integer.parseInt(doors[door-1].getEvents());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The sensor's battery level (0 to 100) as text, "-1000000" when unknown. */
	public synchronized String getDoorBattery(int door){
		String level = doors[door-1].getVoltage();
		if (level == null || level.isEmpty()) return "-1000000";
		return level;
	}

	/** The camera's last snapshot for a door with a camera, else its open or closed image. */
	public synchronized Drawable getVideoDoor(int door){
		doorXML d = doors[door-1];
		if (d.getCamera().equals("yes")) return d.getVideo();
		if (d.getStatus().equals("opened")) return d.getCustomImageOpen();
		return d.getCustomImageClose();
	}

	/** Fetches a new snapshot of each camera, at most one a second per door. */
	public synchronized void startVideo(){
		long now = System.currentTimeMillis();
		for (int i=0; i<3; i++) {
			if (!doors[i].getCamera().equals("yes") || videoPending[i] || now - lastVideo[i] < 1000) continue;
			HttpUrl url = url(currentAddress, "snapshot");
			if (url == null || client == null) return;
			final int door = i;
			final int gen = generation;
			videoPending[i] = true;
			lastVideo[i] = now;
			client.newCall(new Request.Builder().url(url.newBuilder().addQueryParameter("door", String.valueOf(i+1)).build()).build())
					.enqueue(new Callback() {
				public void onFailure(Call call, IOException e) { videoPending[door] = false; }
				public void onResponse(Call call, Response response) {
					try (ResponseBody body = response.body()) {
						byte[] bytes = body.bytes();
						Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						synchronized (XML.this) {
							if (gen == generation && response.isSuccessful() && image != null)
								doors[door].setVideo(new BitmapDrawable(mContext.getResources(), image));
						}
					} catch (IOException e) {
						// kept the last snapshot
					}
					videoPending[door] = false;
				}
			});
		}
	}

	/*
	 *    ACTIVATION
	 */
	public void sendGarageOnOffActivation(String door){
		final int n = Integer.parseInt(door);
		synchronized (this) { doors[n-1].setAnswerActivation(false); }
		HttpUrl url = url(currentAddress, "activate");
		if (url != null) url = url.newBuilder().addQueryParameter("door", door).build();
		send(url, new Answer() {
			public void ok(Element root) { }
			public void failed(String code, String text) {
				synchronized (XML.this) { doors[n-1].setAnswerActivation(true); }
			}
		});
	}

	/** True when the door's last activation failed. */
	public synchronized boolean getAnswerFromGarageOnOffActivation(int door){
		return doors[door-1].getAnswerfromActivation();
	}

	/*
	 *    EVENTS
	 */
	/** Fetches amount events of the door, newest first, from position start (1 is the newest). */
	public void getEventDynamicInfo(String door, int start, int amount){
		final int n = Integer.parseInt(door);
		newEventDataReceived = 0;
		HttpUrl url = url(currentAddress, "events");
		if (url != null) url = url.newBuilder().addQueryParameter("door", door)
				.addQueryParameter("start", String.valueOf(start))
				.addQueryParameter("amount", String.valueOf(amount)).build();
		send(url, new Answer() {
			public void ok(Element root) {
				synchronized (XML.this) {
					doors[n-1].cleanListEvents();
					NodeList list = root.getElementsByTagName("event");
					for (int i=0; i<list.getLength(); i++) {
						Element e = (Element) list.item(i);
						Map<String, String> event = new HashMap<String, String>();
						event.put("id", text(e, "id", "0"));
						event.put("txt", text(e, "txt", ""));
						event.put("date", text(e, "date", ""));
						doors[n-1].addEvent(event);
					}
				}
				newEventDataReceived = 1;
			}
			public void failed(String code, String text) { newEventDataReceived = -1; }
		});
	}

	public int getNewEventDataReceived(){ return newEventDataReceived; }

	public synchronized List<Map<String, String>> getListOfEventsDoor(int door){
		return new ArrayList<Map<String, String>>(doors[door-1].getListOfEvents());
	}

	/*
	 *    PUSH
	 */
	/** Sends the push token to the device, once until resetPushRegisterOK. */
	public void sendNewPushRegister(String token, Context context){
		if (pushRegisterOK) return;
		pushRegisterOK = true;
		HttpUrl url = url(currentAddress, "pushregister");
		if (url != null) url = url.newBuilder().addQueryParameter("token", token).build();
		send(url, new Answer() {
			public void ok(Element root) { }
			public void failed(String code, String text) { pushRegisterOK = false; }
		});
	}

	public void resetPushRegisterOK(){ pushRegisterOK = false; }

	/*
	 *    HTTP AND XML
	 */
	private interface Answer {
		void ok(Element root);
		void failed(String code, String text);
	}

	private synchronized HttpUrl url(String address, String op){
		HttpUrl base = HttpUrl.parse(address + "/api.php");
		if (base == null) return null;
		return base.newBuilder().addQueryParameter("op", op)
				.addQueryParameter("login", currentLogin)
				.addQueryParameter("pass", currentPass).build();
	}

	private void send(HttpUrl url, final Answer answer){
		final int gen = generation;
		OkHttpClient http;
		synchronized (this) { http = client; }
		if (url == null || http == null) {
			answer.failed(ERROR_UNREACHABLE, getErrorText(ERROR_UNREACHABLE));
			return;
		}
		http.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				if (gen == generation) answer.failed(ERROR_UNREACHABLE, getErrorText(ERROR_UNREACHABLE));
			}
			public void onResponse(Call call, Response response) {
				Element root;
				try (ResponseBody body = response.body()) {
					if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
					root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(body.bytes())).getDocumentElement();
				} catch (Exception e) {
					onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
					return;
				}
				if (gen != generation) return;
				Element error = child(root, "error");
				if (error != null) {
					answer.failed(text(error, "code", "0"), text(error, "message", ""));
				} else {
					answer.ok(root);
				}
			}
		});
	}

	private static Element child(Element parent, String tag){
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) return (Element) n;
		return null;
	}

	/** The text of parent's child element tag, or missing. */
	private static String text(Element parent, String tag, String missing){
		Element e = child(parent, tag);
		return e == null ? missing : e.getTextContent();
	}

	private static Map<String, String> pending(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("error", "0");
		map.put("errorcode", "0");
		map.put("name", "");
		return map;
	}

	private static Map<String, String> success(){
		Map<String, String> map = pending();
		map.put("error", "1");
		return map;
	}

	private static Map<String, String> failure(String code, String text){
		Map<String, String> map = pending();
		map.put("error", "-1");
		map.put("errorcode", code);
		map.put("name", text);
		return map;
	}
}
