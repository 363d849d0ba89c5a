/*
 * Discovers devices on the local Wi-Fi by listening for UDP broadcast packets and keeps a list of
 * what it has heard, each entry a map of address (a 10-character ID), ip, name and a timeout
 * count, all as strings. The constructor starts two workers: an AsyncTask that loops while noExit,
 * waits for Wi-Fi, binds a broadcast socket and hands each received packet to analizaTrama, and a
 * plain thread that calls loop once a second to count every entry down and drop it at zero. The
 * list is shared under the UDP instance lock by loop, analizaTrama and the index and ID lookups.
 * stop ends both loops, closes the socket and clears the list.
 */
package com.miratra.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UDP  {

    /**
     * Initial value of timer, restored by stop and when the receive task finishes; loop lowers it
     * by one per second down to zero.
     */
    public static final int K_TIMEOUT_STARTUDP=5;
    /**
     * Seconds an entry lives without a fresh packet: each valid packet resets it to 100 and loop
     * subtracts 1 per second, so a silent device drops out after about 100 seconds.
     */
    public static final int K_TIMEOUT=100;

    private Context mContext;
    /**
     * noExit keeps both the one-second thread and the receive task running; UDPstarts becomes true
     * once any packet is parsed or after three failed receives, and isStarted reports it.
     */
    boolean noExit=true, exitLoop = false, UDPstarts=false;
    boolean selectedEthernet=false;
    List<Map<String, String>> GogogateDetectedList= new ArrayList<Map<String, String>>();

    private readUDP asyncReadUDP;
    /**
     * Recreated by the receive task whenever it is null or closed; it is closed while Wi-Fi is
     * down and by stop.
     */
    private DatagramSocket socket = null;
    private WifiManager wifi;
    private WifiManager.MulticastLock  lock;
    private String deviceName="";

    private NetworkInfo mWifi;

    private int timer;

    public UDP(Context context){
        mContext = context;
        noExit=true;
        exitLoop=false;
        deviceName=getDeviceName();
        // The receive task runs on the thread pool executor, so it is not queued behind other
        // AsyncTasks on the default serial executor.
        asyncReadUDP = new readUDP();
        asyncReadUDP.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        selectedEthernet=false;
        GogogateDetectedList.clear();
        timer=K_TIMEOUT_STARTUDP;
        UDPstarts=false;

        // Calls loop about once a second until stop clears noExit; the one-second sleep is added
        // after loop, so the period is slightly longer than a second.
        Thread t = new Thread(){
            public void run(){
                while (noExit){
                    loop();
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    /**
     * If the model already begins with the manufacturer text the model alone is used, otherwise
     * manufacturer, a space and model; the receive loop compares this string to choose phones that
     * send an extra broadcast.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public void optionEthernetSelected(boolean opt){

        selectedEthernet=opt;

    }
    /**
     * Only the first character is upper-cased, for example abc becomes Abc; null or empty gives an
     * empty string and an upper-case first letter returns s unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Clearing noExit ends both loops at their next check; closing the socket makes a blocked
     * receive throw at once instead of waiting out its one-second timeout, and cancel(true) also
     * interrupts the task's sleep.
     */
    public synchronized void stop(){
        noExit=false;
        if ((lock!=null) && lock.isHeld()) lock.release();
        if (socket!=null) {
            socket.close();
            Log.v("udp", "---------------------------------------------------------------------------------------------------");
            Log.v("udp", "---------------------------------------------------Cerramos socket---------------------------------");
            Log.v("udp", "---------------------------------------------------------------------------------------------------");
        }
        GogogateDetectedList.clear();
        if (asyncReadUDP!=null) {
            asyncReadUDP.cancel(true);
            UDPstarts = false;
            timer = K_TIMEOUT_STARTUDP;
            asyncReadUDP = null;
        }

    }

    public boolean isStarted(){
        return UDPstarts;
    }
    public synchronized void clear(){
        GogogateDetectedList.clear();
    }
    //funcion que borra de la lista los elementos con timeout 0 y resta 1 a las restantes
    //Esta funcion se ejecutará obligatoriamente cada segundo
    public synchronized void loop(){
        // Without Wi-Fi, or once stopping, the whole list is dropped at once. Example: an entry
        // stored with timeout 2 becomes 1, then 0, and is removed on the third tick.
        if (timer>0) timer--;
        if ((iswifiConnected()) && (noExit)) {
            for (int i=0; i < GogogateDetectedList.size(); i++){
                Map<String, String> newDevice = GogogateDetectedList.get(i);
                int timeout=Integer.parseInt(newDevice.get("timeout"));
                String address=newDevice.get("address"),
                        ip=newDevice.get("ip");
                String name=newDevice.get("name");

                if (timeout>0){
                    timeout--;
                    // The entry is replaced by a new map holding the same values with the lowered
                    // timeout.
                    newDevice = new HashMap<String, String>();
                    newDevice.put("address", address);
                    newDevice.put("ip", ip);
                    newDevice.put("name", name);
                    newDevice.put("timeout", Integer.toString(timeout));

                    if (i < GogogateDetectedList.size()) {
                        GogogateDetectedList.set(i, newDevice);
                    }
                }
                else if (i < GogogateDetectedList.size())
                    GogogateDetectedList.remove(i--); // the next entry moves into i
            }
        }else {
            GogogateDetectedList.clear();
        }
    }

    /**
     * Returns the ip of the first entry whose address equals id, or an empty string when Wi-Fi is
     * down or nothing matches.
     */
    public synchronized String findIPForThisID(String id){

        String ip="";

        if ((iswifiConnected())) {
            for (int i=0; i < GogogateDetectedList.size(); i++){
                Map<String, String> newDevice = GogogateDetectedList.get(i);
                if (newDevice.get("address").equals(id))
                    return newDevice.get("ip");
            }
        }

        return ip;
    }

    public synchronized int getNumberOfGGGDetected(){
        return GogogateDetectedList.size();
    }

    /**
     * An index past the end gives an empty string; the index must not be negative, since List.get
     * would throw. The same holds for getGGGIP and getGGGName.
     */
    public synchronized String getGGGID(int indexList){
        String address="";
        if (indexList >= GogogateDetectedList.size()) return address;

        Map<String, String> newDevice = GogogateDetectedList.get(indexList);
        address=newDevice.get("address");

        return address;
    }
    public synchronized String getGGGIP(int indexList){
        String ip="";
        if (indexList >= GogogateDetectedList.size()) return ip;
        Map<String, String> newDevice = GogogateDetectedList.get(indexList);
        ip=newDevice.get("ip");

        return ip;
    }
    public synchronized String getGGGName(int indexList){
        String name="";
        if (indexList >= GogogateDetectedList.size()) return name;
        Map<String, String> newDevice = GogogateDetectedList.get(indexList);
        name=newDevice.get("name");

        return name;
    }

    /**
     * Any exception while getting the system services counts as not connected. On API 22 the
     * result also rebinds the process network, so calling this has a side effect there.
     */
    public boolean iswifiConnected(){
        WifiManager           m_wifiManager;
        ConnectivityManager   m_connManager;
        NetworkInfo           m_wifi;
        WifiInfo              wifiInfo;

        try {
            m_connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            m_wifi = m_connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);



            m_wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            wifiInfo = m_wifiManager.getConnectionInfo();
            if ((m_wifi == null) || (wifiInfo == null)) return false;
        }catch(Exception e){
            return false;
        }

        // On API 22 only, connected means supplicant state COMPLETED, a known SSID and a non-null
        // BSSID; meeting it binds the process to Wi-Fi and failing it binds the process to
        // cellular. Other levels use only the Wi-Fi NetworkInfo isConnected.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            if ((wifiInfo.getSupplicantState().toString().equals("COMPLETED")) &&
                    (!wifiInfo.getSSID().equals("<unknown ssid>")) &&
                    (wifiInfo.getBSSID()!=null)) {
                forceWifi();
                return true;
            }
            else {
                forceMobile();
                return false;
            }
        } else {
            if (m_wifi.isConnected() )
                return true;
            else
                return false;
        }
    }

    /**
     * Registers a callback for a cellular network without Wi-Fi; the first time one is available
     * it becomes the process default network and the callback unregisters itself, so nothing
     * changes if none ever appears.
     */
    public void forceMobile(){
        final ConnectivityManager connection_manager =(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.removeTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connection_manager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(Network network)
            {
                ConnectivityManager.setProcessDefaultNetwork(network);
                connection_manager.unregisterNetworkCallback(this);
            }
        });
    }

    /**
     * Same as forceMobile with the transports swapped, so later sockets of the process, including
     * the HTTP probe in analizaTrama, use Wi-Fi.
     */
    public void forceWifi(){
        final  ConnectivityManager connection_manager =(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        connection_manager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(Network network)
            {
                ConnectivityManager.setProcessDefaultNetwork(network);
                connection_manager.unregisterNetworkCallback(this);
            }
        });
    }

    /**
     * The quotes the platform puts around the SSID are stripped; without Wi-Fi an empty string is
     * returned.
     */
    public String getSSID()
    {

        NetworkInfo m_wifi;
        ConnectivityManager m_connManager;
        WifiManager m_wifiManager;
        m_connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        m_wifi = m_connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        m_wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = m_wifiManager.getConnectionInfo();

        if (iswifiConnected())
            return wifiInfo.getSSID().replaceAll("\"", "");
        else return "";
    }

    /**
     * True only if a connection opens within timeout milliseconds; nothing is read. A non-HTTP URL
     * makes the cast throw, which is caught and gives false, like any connect failure.
     */
    public boolean isConnectedToServer(String url, int timeout) {
        try{
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
            connection.setConnectTimeout(timeout);
            connection.connect();
            ((HttpURLConnection) connection).disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends a GET on OkHttp's own threads and returns at once; failures and non-success codes
     * never reach the caller.
     */
    public void requestHttp(String url){
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                response.close();
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }
            }
        });
    }

    /**
     * Receive loop run in the background: the outer loop checks noExit, the inner one waits for
     * Wi-Fi, then one packet is received and parsed per pass.
     */
    private class readUDP extends AsyncTask<Void, Void, Void>{


        private DatagramPacket receivedPacket = null;
        /**
         * Counts failed receives; from the third one UDPstarts is set true and the count is held
         * at 3 so it cannot grow.
         */
        private int contadorTramasTimeout=0;

        /**
         * Setting UDPstarts first means any received packet, valid or not, marks reception as
         * started.
         */
        void analizaTrama(byte[] Buf, DatagramPacket p){
            boolean esTramaValida=true, ok=true;
            String UDI="";
            String name="";


            UDPstarts = true;
            if (!(Buf[0] == -86 ))
                esTramaValida = false;
            if (p.getLength() > 200) {
                esTramaValida = false;
            }
            if (p.getLength() < 16) {
                esTramaValida = false;
            }
            // With n = Buf[1], n must be at least 2 and the 10-byte ID ending at n+11 must lie
            // inside the packet, hence n+12 <= length; a negative byte fails the first test.
            if ((Buf[1] < 2) || (Buf[1] + 12 > p.getLength()) || (p.getLength() > Buf.length)) {
                esTramaValida = false;
            }
            byte paridad=0;
            // XOR of every received byte, checksum included, must be zero.
            for (int i=0; i < p.getLength(); i++){
                paridad ^= Buf[i];
            }
            if (!(paridad == 0))
                esTramaValida=false;
            if (esTramaValida)	{
                int dato;

                // Layout for n = Buf[1]: name in bytes 2 to n-3, three version digits at n-2, n-1
                // and n, ID at n+2 to n+11. Example n = 10: dato is 13, name is bytes 2 to 7,
                // digits at 8, 9, 10, ID at 12 to 21, so length must be at least 22.
                dato = (Buf[1]+3);

                // Each byte is read as a decimal digit character, so the bytes 2, 0, 0 as
                // characters give 200.
                String strGogogateVersion = String.valueOf(100*Character.getNumericValue(Buf[dato - 5]) + 10*Character.getNumericValue(Buf[dato - 4]) + Character.getNumericValue(Buf[dato - 3]));

                //Numero de caracteres que indican el ID. Siempre son 10
                int NumUDI = 10;

                for (int i=0;i < dato-7;i++){
                    char letter =  (char)Buf[i+2];
                    name+= letter;
                }

                for (int i=0; i < NumUDI; i++){
                    char letter =  (char)Buf[i+Buf[1]+2];
                    UDI +=letter;
                }

                // repetido is true unless an entry already has both this ID and this ip, which is
                // when the HTTP check below is needed.
                boolean repetido=true;
                String ipTEST= p.getAddress().getHostAddress();

                if (GogogateDetectedList.size()!=0) synchronized (UDP.this) {
                    repetido=true;
                    for (int i=0; i < GogogateDetectedList.size(); i++){
                        Map<String, String> newDevice = GogogateDetectedList.get(i);
                        if ((newDevice.get("address").equals(UDI)) && (newDevice.get("ip").equals(ipTEST))) {
                            repetido = false;
                        }
                    }
                }
                else repetido = true;

                // For version 200 or above, a new ID and ip pair must answer an HTTP probe within
                // 4000 ms before it is stored, blocking the receive loop meanwhile; a failed probe
                // leaves ok false and the packet is dropped. Older versions, and pairs already
                // listed, skip the probe.
                if (Integer.parseInt(strGogogateVersion) >= 200) {


                    //Version >= 200: se confirma la IP via http
                    String urlString = "http://"+ipTEST+"/blank.html"; // URL to call
                    if ((repetido)) {
                        ok = isConnectedToServer(urlString, 4000);
                    }
                }

                // Done under the same lock as loop: every entry with this ID gets its ip, name and
                // timeout refreshed, else a new entry is appended, so an ID heard from a new ip
                // moves to that ip.
                if (ok) synchronized (UDP.this) {
                    Map<String, String> newDevice = new HashMap<String, String>();

                    if (GogogateDetectedList.size()==0){
                        newDevice.put("address", UDI);
                        newDevice.put("ip", ipTEST);
                        newDevice.put("name", name);
                        newDevice.put("timeout", Integer.toString(K_TIMEOUT));
                        GogogateDetectedList.add(0,newDevice);
                    }
                    else {
                        boolean encontrado=false;
                        for (int i=0; i < GogogateDetectedList.size(); i++){
                            newDevice = GogogateDetectedList.get(i);
                            if (newDevice.get("address").equals(UDI)) {
                                newDevice = new HashMap<String, String>();
                                newDevice.put("address", UDI);
                                newDevice.put("ip", ipTEST);
                                newDevice.put("name", name);
                                newDevice.put("timeout", Integer.toString(K_TIMEOUT));
                                GogogateDetectedList.set(i, newDevice);
                                encontrado=true;
                            }
                        }
                        if (!encontrado) {
                            newDevice = new HashMap<String, String>();
                            newDevice.put("address", UDI);
                            newDevice.put("ip", ipTEST);
                            newDevice.put("name", name);
                            newDevice.put("timeout", Integer.toString(K_TIMEOUT));
                            GogogateDetectedList.add(GogogateDetectedList.size(),newDevice);
                            Log.v("test", "-------Añadimos SOMweb deivce por UDP------------");
                            UDPstarts = true;
                        } else UDPstarts = true;
                    }
                }
            }
        }

        void printPacket(byte[] Buf, DatagramPacket p){
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            char[] hexChars = new char[p.getLength() * 2];
            int v;
            for (int j = 0; j < p.getLength(); j++) {
                v = Buf[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            String s = new String(hexChars);
        }



        @Override
        protected Void doInBackground(Void... params) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            String tag = "udp";
            while (noExit) {

                // While Wi-Fi is down the socket is closed and dropped every second, so a fresh
                // socket is bound when Wi-Fi returns.
                while (!iswifiConnected()) {
                    try {
                        Thread.sleep(1000);
                        if (socket!=null) socket.close(); // frees port 8004 for the next socket
                        socket=null;
                        receivedPacket =null;
                    } catch (InterruptedException ie) {
                        Thread.interrupted();
                    }

                }

                try {

                    wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    // The multicast lock lets the Wi-Fi radio pass broadcast packets to the app;
                    // it is acquired before each receive and released after it, whether the
                    // receive succeeds or fails.
                    lock = wifi.createMulticastLock(" ");
                    lock.setReferenceCounted(true);

                    ConnectivityManager m_connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    mWifi = m_connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if ((lock!=null) && (!lock.isHeld()))
                        lock.acquire();

                    try {

                        // For two particular device names a short packet is broadcast to the
                        // listening port before each receive.
                        if (deviceName.equals("LGE Nexus 5X")||deviceName.equals("Huawei Nexus 6P")) {
                            try {
                                DatagramSocket s = new DatagramSocket();
                                InetAddress local = InetAddress.getByName("192.168.1.255");
                                int msg_length = "Hi".length();
                                byte[] message = "Hi".getBytes();
                                DatagramPacket p = new DatagramPacket(message, msg_length, local, 8004);
                                s.setBroadcast(true);
                                s.send(p);
                                s.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The socket is created unbound so SO_REUSEADDR can be set before bind;
                        // the one-second receive timeout makes receive throw regularly, so noExit
                        // and Wi-Fi are rechecked at least every second.
                        if (((socket == null) || (socket.isClosed())) && (noExit)) {
                            Log.v(tag, "---------------------------------------------------------------------------------------------------");
                            Log.v(tag, "----------------------------------------------------Creamos socket---------------------------------");
                            Log.v(tag, "---------------------------------------------------------------------------------------------------");
                            socket = new DatagramSocket(null);
                            socket.setReuseAddress(true);
                            socket.setBroadcast(true);
                            socket.setSoTimeout(1000);
                            socket.bind(new InetSocketAddress(8004));
                        }


                        // A 100-byte buffer: longer datagrams are cut to 100 bytes, so the packet
                        // length here never exceeds 100.
                        byte[] lmessage = new byte[100];
                        receivedPacket = new DatagramPacket(lmessage, lmessage.length);
                        socket.receive(receivedPacket);
                        analizaTrama(lmessage, receivedPacket);
                        if ((lock!=null)&&  (lock.isHeld())) lock.release();

                    } catch (Exception e) {
                        if ((lock!=null)&&(lock.isHeld())) lock.release();
                        // Receive timeouts land here, so three quiet seconds also set UDPstarts.
                        if (++contadorTramasTimeout>2) {
                            UDPstarts=true;
                            contadorTramasTimeout=3;
                        }
                    }

                    // A 50 ms pause between receives; an interrupt from cancel(true) is caught
                    // below and the loop ends once noExit is false.
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    Thread.interrupted();
                }

            }
            Log.v("udp","cerramos async udp");

            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread when the loop ends on its own; after a cancel the framework
            // calls onCancelled instead, and stop has already reset these two fields.
            UDPstarts=false;
            timer=K_TIMEOUT_STARTUDP;
            Log.v("udp","SALIENDO DE bakcgound");
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }



}
