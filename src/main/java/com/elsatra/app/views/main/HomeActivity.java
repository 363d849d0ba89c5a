/*
 * Shows the selected gateway's up to three doors, keeps a connection to that gateway alive and
 * lets the user open or close each door and browse its events. Three background threads share the
 * activity's fields: timerLoop counts down every second-based timer, LoopTimerTryConnect moves
 * EstTryToConnect through the connect steps every 500 ms, and InfoRequest asks the gateway for
 * fresh info every two seconds. MainLoop posts a UI-thread tick every 500 ms that reads the
 * connection's answers, updates gates[] and then calls paintGates and activateDoor. onResume must
 * reset the shared state with initVars before it starts the threads, and closeAll stops them and
 * releases the udp and xml objects. Door index i in every array matches gateway door id i + 1.
 */
package com.elsatra.app.views.main;

import android.Manifest.permission;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.elsatra.app.R;
import com.elsatra.app.adapters.MenuAdapter;
import com.elsatra.app.components.ItemGate;
import com.elsatra.app.models.Event;
import com.elsatra.app.models.Gate;
import com.elsatra.app.models.HMenu;
import com.elsatra.app.utils.Utils;
import com.miratra.core.SaveAPI;
import com.miratra.core.UDP;
import com.miratra.core.XML;
import com.miratra.core.devices;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class HomeActivity extends AppCompatActivity implements AnimationListener, View.OnClickListener {
    /**
     * Collapsed and expanded heights of a door view, passed to Utils.getSizeDp by closeAllDoors;
     * only the collapsed height is used in this class.
     */
    public static final int SIZE_PLEGADO = 300;
    public static final int SIZE_DESPLEGADO = 600;
    /**
     * Countdown given to a door after an open or close command. timerLoop takes one off per
     * one-second tick, so 80 allows about 80 seconds before MainLoop's states 10 and 20 give up.
     */
    public static final int kTimeOutDoorToOpenClose = 80;

    /**
     * Number of enabled gates found by the last paintGates. activateDoor uses it to choose the
     * layout of the selection tick, so paintGates must run first.
     */
    private int contadorDoors;

    /**
     * Values for status, compared in statusConnection to decide whether the loading animation must
     * be swapped.
     */
    private static final int CONNECTING = 0;
    private static final int CONNECTING_ERROR = 1;
    private static final int CONNECTING_CONNECTED = 2;

    /**
     * Two clicks on a door view less than this many milliseconds apart count as a double click in
     * onClick.
     */
    private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds
    private long lastClickTime = 0;


    private Context context;
    private AlertDialog firmwareDialog;


    //Botones de la activity
    private ImageView configImage;
    private ImageView userImage;

    private DrawerLayout drawerLayout;
    private MenuAdapter menuAdapter;
    private ListView drawer;
    private UDP udp;
    /**
     * Filled in onCreate through resource-name lookup of gate1 to gate3. It ends up holding the
     * same three views as doorsView, and the class uses both arrays.
     */
    private ItemGate[] doorView = new ItemGate[3];
    /**
     * Per-door model shared by every loop. Each entry holds the event state (EventMQ), the
     * open/close state (EstadoMQ) and their countdowns.
     */
    private Gate[] gates = new Gate[3];

    private RelativeLayout zeroLayout;
    private int width;


    private ItemGate doorView1;
    private ItemGate doorView2;
    private ItemGate doorView3;

    private ArrayList<HMenu> menus = new ArrayList<>();

    private devices currentD;

    //Controla los TRY TO Connect
    private volatile boolean exit = false;
    /**
     * Seconds left for the current connect request. LoopTimerTryConnect sets it and timerLoop
     * counts it down to 0, where step 4 gives up.
     */
    private int timerTryToConnect = 0; //segundos
    /**
     * Step of the connection machine in LoopTimerTryConnect: 0 to 4 connect, 40 and 50 are the
     * connected loops, 255 shows an error for a while, and -1 (set in onDestroy) matches no step.
     */
    private int EstTryToConnect = 0;
    /**
     * Ticks spent in step 2 waiting for Wi-Fi. It is reset in step 1, so every attempt waits
     * again.
     */
    private int contEspera = 0;
    private SaveAPI deviceList;
    /**
     * True when the gateway answered on the local network (http to its IP), false when the remote
     * address is used. Step 4 chooses state 40 or 50 from it.
     */
    private boolean blocalIP = false;
    /**
     * Base address of the gateway in use. The web screens build their URLs on it, so it stays
     * empty until step 3 of the connection machine runs.
     */
    private String currentAddress = "";
    /**
     * Seconds an error stays on screen. State 255 waits for timerLoop to bring it to 0.
     */
    private int timerSleep = 0;
    private int totalDoors = 0;
    /**
     * Makes the firmware prompt show at most once between two calls of initVars, although MainLoop
     * checks for it every 500 ms.
     */
    private boolean alertFirmwareUpdate = false;

    //UI elements
    private LinearLayout contenidoView;
    private TextView loadingText;
    private RelativeLayout loadingView;
    private ImageView arrowImage;

    private TextView door1Text;
    private TextView door2Text;
    private TextView door3Text;
    private ImageView door1ico;
    private ImageView door2ico;
    private ImageView door3ico;

    private LinearLayout door1Layout;
    private LinearLayout door2Layout;
    private LinearLayout door3Layout;


    private ImageView tickSelector;
    private ImageView menuImage;
    private XML xml;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;
    /**
     * Last CONNECTING_* value shown by statusConnection. It starts at 0, the same as CONNECTING,
     * so the first "connecting" call keeps the animation set in onCreate.
     */
    private int status;
    /**
     * Index 0 to 2 of the door whose tab is chosen, or -1 for none. activateDoor replaces an
     * invalid or disabled choice with the first enabled gate, and MainLoop only runs the event
     * requests for this door.
     */
    private int idDoorSelected;
    private ItemGate[] doorsView;
    private TextView[] textDoorsView;
    private ImageView[] icoDoorsView;
    private LinearLayout[] layoutDoorsView;
    /**
     * Gateway name from the last connected tick, passed to each door view and to the device list
     * screen.
     */
    private String nameGrupo;

    /**
     * Looks up the views, gives every door slot an enabled Gate so the arrays are never null,
     * starts the loading animation and asks for permissions. No connection work starts here;
     * onResume does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);//Carga del Layout

        // The activity draws its own header and menu button, so the platform action bar is hidden.
        this.getSupportActionBar().hide();


        context =this;

        drawer = findViewById(R.id.drawer);
        drawerLayout = findViewById(R.id.drawer_layout);

        // Until a connection exists, the drawer holds only the device entry. MainLoop swaps in the
        // longer menus once connected.
        drawer.setAdapter(new MenuAdapter(this,setMenuEmpty()));

        DrawerItemClickListener drawerItemClickListener = new DrawerItemClickListener();
        drawer.setOnItemClickListener(drawerItemClickListener);


        menuImage = findViewById(R.id.menu_image);
        menuImage.setOnClickListener(this);

        contenidoView = (LinearLayout)findViewById(R.id.contenido_layout);
        zeroLayout = findViewById(R.id.zero_layout);
        arrowImage = findViewById(R.id.arrow_image);

        door1Text = (TextView) findViewById(R.id.door1_text);
        door2Text = (TextView) findViewById(R.id.door2_text);
        door3Text = (TextView) findViewById(R.id.door3_text);

        door1ico = (ImageView)findViewById(R.id.door1_ico);
        door2ico = (ImageView)findViewById(R.id.door2_ico);
        door3ico = (ImageView)findViewById(R.id.door3_ico);

        door1Layout = (LinearLayout)findViewById(R.id.door1_layout);
        door2Layout = (LinearLayout)findViewById(R.id.door2_layout);
        door3Layout = (LinearLayout)findViewById(R.id.door3_layout);
        door1Layout.setOnClickListener(this);
        door2Layout.setOnClickListener(this);
        door3Layout.setOnClickListener(this);

        tickSelector = (ImageView)findViewById(R.id.tick_selector);

        doorView1 = findViewById(R.id.gate1);
        doorView2 = findViewById(R.id.gate2);
        doorView3 = findViewById(R.id.gate3);


        doorView1.setOnClickListener(this);
        doorView2.setOnClickListener(this);
        doorView3.setOnClickListener(this);

        // The parallel arrays below are indexed by door, 0 to 2, so one loop index reaches a
        // door's view, tab text, tab icon and tab layout.
        idDoorSelected = -1;
        doorsView = new ItemGate[]{doorView1, doorView2, doorView3};
        textDoorsView = new TextView[]{door1Text, door2Text, door3Text};
        icoDoorsView = new ImageView[]{door1ico, door2ico, door3ico};
        layoutDoorsView = new LinearLayout[]{door1Layout, door2Layout, door3Layout};

        // Every gate starts enabled so that the first paint shows all three slots. MainLoop sets
        // the real flags from the gateway's answer.
        for(int i=0; i< 3; i++) {
            gates[i] = new Gate();
            gates[i].setGateEnabled(true);

            String finalComp = "gate" + (i+1);
            // getIdentifier turns "gate1" to "gate3" into R.id.gate1 to R.id.gate3, the same ids
            // used for doorView1 to doorView3 above.
            int res = getResources().getIdentifier(finalComp, "id", getPackageName());
            doorView[i] = (ItemGate) findViewById(res);
        }




        //JUST NOW ANIMATION LOOP
        gifImageView = (GifImageView)findViewById(R.id.anim_gif_loading);
        gifImageView.setImageResource(R.mipmap.anim_init_loop_small);
        gifDrawable = (GifDrawable)gifImageView.getDrawable();
        gifDrawable.addAnimationListener(this);
        // The loading GIF is replayed up to 100 times. statusConnection swaps it for another one
        // with the same loop count.
        gifDrawable.setLoopCount(100);
        gifDrawable.start();

        loadingText = findViewById(R.id.text_loading);
        loadingText.setText(getString(R.string.loading));

        loadingView = (RelativeLayout)findViewById(R.id.loading_layout);

        // The screen width in pixels is kept for activateDoor, which places the selection tick as
        // a fraction of it.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;


        if(!Utils.checkPermissions(this)){
            Utils.requestPermission(this, this);
        }



    }

    private boolean checkPermissions(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            return (ActivityCompat.checkSelfPermission(this,permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        }else{
            return (ActivityCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
    }
    private void requestPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            String [] permissionsTiramisu = {
                    permission.READ_MEDIA_IMAGES,
                    permission.WRITE_EXTERNAL_STORAGE,
                    permission.READ_EXTERNAL_STORAGE
            };
            if(!hasPermissions(this,permissionsTiramisu)){
                ActivityCompat.requestPermissions(this,permissionsTiramisu, 101);
            }
        }else{
            String[] permissions = {
                    permission.WRITE_EXTERNAL_STORAGE,
                    permission.READ_EXTERNAL_STORAGE
            };
            if(!hasPermissions(this,permissions)){
                ActivityCompat.requestPermissions(this,permissions, 101);
            }
        }
    }
    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * array all give true, because the loop never runs.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the three-entry menu for the admin login and also stores it in the menus field. The
     * order must match the positions handled in DrawerItemClickListener.selectItem: 0 devices, 1
     * settings, 2 users.
     */
    public ArrayList<HMenu> setMenuAdminLogged(){
        ArrayList<HMenu> menus = new ArrayList<>();

        HMenu menu;

        //Dispositivos
        menu = new HMenu();
        menu.setId(1);
        menu.setName(getString(R.string.devices));
        menu.setIcon(R.drawable.devices);
        menus.add(menu);

        //Ajustes
        menu = new HMenu();
        menu.setId(2);
        menu.setName(getString(R.string.ajustes));
        menu.setIcon(R.drawable.settings);
        menus.add(menu);

        menu = new HMenu();
        menu.setId(2);
        menu.setName(getString(R.string.users));
        menu.setIcon(R.drawable.users);
        menus.add(menu);

        this.menus = menus;

        return menus;
    }

    /**
     * Two-entry menu for any other login, so positions 0 and 1 can be tapped and position 2
     * (users) cannot.
     */
    public ArrayList<HMenu> setMenuUserLogged(){
        ArrayList<HMenu> menus = new ArrayList<>();

        HMenu menu;

        //Dispositivos
        menu = new HMenu();
        menu.setId(1);
        menu.setName(getString(R.string.devices));
        menu.setIcon(R.drawable.devices);
        menus.add(menu);

        //Ajustes
        menu = new HMenu();
        menu.setId(2);
        menu.setName(getString(R.string.ajustes));
        menu.setIcon(R.drawable.settings);
        menus.add(menu);

        this.menus = menus;

        return menus;
    }

    /**
     * One-entry menu used while not connected or when no door is enabled, leaving only the device
     * list reachable from the drawer.
     */
    public ArrayList<HMenu> setMenuEmpty(){
        ArrayList<HMenu> menus = new ArrayList<>();

        HMenu menu;

        //Dispositivos
        menu = new HMenu();
        menu.setId(1);
        menu.setName(getString(R.string.devices));
        menu.setIcon(R.drawable.devices);
        menus.add(menu);

        this.menus = menus;

        return menus;
    }

    /**
     * Shrinks every enabled door view that is expanded back to the collapsed height. Disabled
     * gates are left as they are.
     */
    private void closeAllDoors(ItemGate item) {
        for(int i=0; i<3; i++){
            if(gates[i].getIsGateEnabled()){
                if(doorsView[i].isExpanded())
                {
                    doorsView[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  Utils.getSizeDp(this,SIZE_PLEGADO)));
                    doorsView[i].setExpanded(false);
                }
            }
        }
    }

    /**
     * Puts the connection and door state back to the start. It clears exit, which closeAll set to
     * true, so it has to run before onResume starts the threads; a thread started with exit still
     * true would leave its loop at once.
     */
    private void initVars(){
        exit = false;
        timerTryToConnect = 0; //segundos
        EstTryToConnect = 0;
        contEspera = 0;
        blocalIP = false;
        currentAddress = "";
        timerSleep = 0;
        totalDoors = 0;
        alertFirmwareUpdate = false;


        for(int i=0; i< 3; i++){
            gates[i].setEstadoMQ(0);
            gates[i].setTimeOut(0);
            gates[i].setEventMQ(0);
            gates[i].setTimeoutEventMQ(0);

        }

    }

    /**
     * Shows the loading panel over the door content. paintGates reverses this once at least one
     * gate is enabled.
     */
    public void viewLoading(){
        loadingView.setVisibility(View.VISIBLE);
        contenidoView.setVisibility(View.INVISIBLE);
    }

    /**
     * Every return to the screen builds a fresh session: state reset, connection objects made if
     * absent, saved device list reloaded, threads started again. closeAll nulls the thread fields,
     * so the null checks here create new threads after each pause.
     */
    @Override
    public void onResume(){
        super.onResume();

        viewLoading();

        // Must come before timerLoop and the thread starts below, because their loops run only
        // while exit is false.
        initVars();

        // closeAll set both objects to null during the last pause, so they are normally created
        // again here.
        if(udp==null) udp = new UDP(this);
        if(xml==null) {
            xml = XML.createXML(this);
            xml.startXML();
        }

        // Reloaded on every resume, so a device picked or renamed in ConfigurationActivity is seen
        // when the user comes back.
        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(this);

        currentD = deviceList.getDevice(-1); //Prevalece el ultimo seleccionado (index=-1)

        xml.resetPushRegisterOK();

        // timerLoop is not guarded by a null check: each resume starts a new timer thread. The
        // earlier one was interrupted by closeAll and has already left its loop.
        timerLoop();
        if(this.loopTimerTryConnect==null) {
            this.loopTimerTryConnect = new LoopTimerTryConnect();
            this.loopTimerTryConnect.start();
        }

        if(this.mainLoop==null){
            this.mainLoop = new MainLoop();
            this.mainLoop.start();
        }

        if(this.inforequest==null){
            this.inforequest = new InfoRequest();
            this.inforequest.start();
        }

        // Clears each gate model on top of initVars so that no door data from the previous session
        // is shown.
        for(int p=0; p<3; p++){
            this.gates[p].reset();
        }

        //Firebase Notify
        onTokenRefresh();

        // Any notification posted for this app is cleared once the user is looking at the doors.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Gives each enabled gate's model to its view and counts them into contadorDoors. With zero
     * enabled gates it returns early, so the loading panel stays up and activateDoor is not run.
     */
    private void paintGates(){

        contadorDoors = 0;

        for(int i=0; i< 3; i++){
            if(gates[i].getIsGateEnabled()) {
                doorView[i].setContent(gates[i], nameGrupo);
                //Para diferentes tipos de compuertas...Las tenemos como Gate
                contadorDoors++;
            }
        }
        if(contadorDoors ==0)
            return;

        //PARA EL BOTON SIDE DE LAS PUERTAS
        activateDoor();

        // Only reached with at least one enabled gate, which is the point where the content
        // replaces the loading panel.
        loadingView.setVisibility(View.GONE);
        contenidoView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a custom header with an info dialog, the config and user buttons (handled in onClick)
     * and a header tap that opens the device list.
     */
    private void createActionBar(){
        ActionBar actionBar = this.getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        View customView = inflater.inflate(R.layout.head_main, null);

        ImageView infoImage = (ImageView)customView.findViewById(R.id.info_image);
        infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Version: 1.0.1").setTitle("ESC");
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        configImage = (ImageView)customView.findViewById(R.id.config_image);
        userImage = (ImageView)customView.findViewById(R.id.user_image);
        configImage.setOnClickListener(this);
        userImage.setOnClickListener(this);
        LinearLayout lheader = (LinearLayout) customView.findViewById(R.id.lheader);
        lheader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMyDevices();
            }
        });

        // The custom view fills the whole bar, so the header layout controls all of its spacing.
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
        actionBar.setElevation(5); //Para que apareza la sombra en el Action Bar.
        actionBar.setCustomView(customView, layout);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Opens the device list with request code 10. The result is not read; onResume rebuilds
     * everything from the saved device list when the user returns.
     */
    private void showMyDevices(){
        Intent i = new Intent(this, ConfigurationActivity.class);
        startActivityForResult(i, 10);
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Every thread and connection stops as soon as the screen loses focus. This also covers
     * launchWebUpdate, which starts another activity without calling closeAll itself.
     */
    @Override
    public void onPause(){
        closeAll();
        super.onPause();
        Log.v("ESC", "onPause HomeActivity");

    }

    /**
     * The loading panel is shown before stopping, so the screen starts from it on return.
     * closeAll's null checks keep a second call after onPause from stopping anything twice.
     */
    @Override
    public void onStop(){
        viewLoading();
        closeAll();
        super.onStop();
        Log.v("ESC", "onStop HomeActivity");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        closeAll();
        // -1 matches no step in LoopTimerTryConnect, so a tick already posted does nothing.
        // initVars sets it back to 0 on the next resume.
        EstTryToConnect = -1;
        udp = null;

    }


    private Thread timerThread = null;

    /**
     * Starts the one-second clock. Every countdown in the class (connect timeout, door and event
     * timeouts, error pause) is written by the UI-thread loops and decremented here.
     */
    private void timerLoop() {

        timerThread = new Thread() {  //TIMERS Control
            @Override
            public void run() {
                while (exit == false) {
                    // Counts down to 0 and holds there. Step 4 treats 0 as "request timed out".
                    if (timerTryToConnect > 0) {
                        timerTryToConnect--;
                    }
                    if (timerTryToConnect < 0) {
                        timerTryToConnect = 0;
                    }
                    for (int i = 0; i < 3; i++) {
                        // Per door: the open/close countdown from kTimeOutDoorToOpenClose and the
                        // event request countdown both tick here. MainLoop's states 10, 20 and 2
                        // react when they reach 0.
                        if (gates[i].getTimeOut() > 0) {
                            int time = gates[i].getTimeOut();
                            Log.v("test", "Gate:" + i + " timeout:" + time);
                            gates[i].setTimeOut(time - 1);
                        }
                        if (gates[i].getTimeoutEventMQ() > 0) {
                            int time = gates[i].getTimeoutEventMQ();
                            time--;
                            gates[i].setTimeoutEventMQ(time);
                        }

                        // Clamps any negative value to 0, since every check elsewhere compares
                        // with exactly 0.
                        if (gates[i].getTimeOut() < 0) {
                            gates[i].setTimeOut(0);
                        }
                        if (gates[i].getTimeoutEventMQ() < 0) {
                            gates[i].setTimeoutEventMQ(0);
                        }
                    }

                    // Error display pause. State 255 restarts the connection when it reaches 0;
                    // for example, 3 gives about three seconds.
                    if (timerSleep > 0) {
                        timerSleep--;
                    }
                    if (timerSleep < 0) {
                        timerSleep = 0;
                    }

                    // interrupt() from closeAll wakes this sleep, so the loop ends at once instead
                    // of waiting for the next exit check.
                    try {
                        Thread.sleep(1000); //1 segundos
                    } catch (InterruptedException e) {
                        break; // closeAll ended this timer; a resume starts a new one
                    }
                }
                Log.v("ESC", "Salimos TimerLoop");
            }
        };
        timerThread.start();

    }


    /**
     * Updates the loading text every call but replaces the GIF only when estado differs from the
     * last one. Restarting the same animation every 500 ms tick would keep resetting it.
     */
    private void statusConnection(String text, int res, int estado){
        loadingText.setText(text);
        if(this.status!=estado){
            //DIFERENTE...
            if (gifDrawable != null) {
                gifDrawable.stop();
            }
            gifImageView.setImageResource(res);
            gifDrawable = (GifDrawable)gifImageView.getDrawable();
            gifDrawable.addAnimationListener(this);
            gifDrawable.setLoopCount(100);
            gifDrawable.start();

        } //else Deberia ser el mismo que el ultimo y ya estaria en uso esa animacion
        // Recorded after the comparison, so the next call with the same estado leaves the running
        // animation alone.
        this.status = estado;
    }

    /**
     * Runs the connection steps one at a time every 500 ms on the UI thread, reading
     * EstTryToConnect. Interrupting it only cuts a sleep short; the thread ends when exit is true.
     */
    private  class LoopTimerTryConnect extends Thread {
        @Override
        public void run() {
            contEspera = 0;
            while (exit == false) {
                // Each step runs on the UI thread because it changes views and shares udp, xml and
                // the counters with MainLoop.
                runOnUiThread(new Runnable() {
                    String auxAddress = "";

                    @Override
                    public void run() {
                        // Makes udp and xml again if closeAll or onDestroy set them to null, so
                        // the steps below can call them.
                        checkObjects();
                        // Any exception in a step is swallowed and EstTryToConnect stays as it
                        // was, so the same step is tried again on the next tick. For example, a
                        // missing "error" value in step 4 just repeats step 4.
                        try {
                            switch (EstTryToConnect) {
                                // Start, and the return point after any drop: clear the last
                                // request's state, then go to step 1.
                                case 0: //Inicio o Error!
                                    xml.reset();

                                    EstTryToConnect++;
                                    break;
                                case 1: //Primera conexion
                                    // With an empty device list the step does not advance, so the
                                    // machine waits here until a device is saved.
                                    if(deviceList.getCount()>0){
                                        //Marcamos el current device.
                                        currentD = deviceList.getDevice(deviceList.getCurrentDevice());
                                        EstTryToConnect++;
                                        statusConnection(getString(R.string.connecting_to)+ " " + currentD.getGggName(),
                                                R.mipmap.anim_init_loop_small, CONNECTING);
                                    }
                                    // Runs whether or not a device exists, and resets the Wi-Fi
                                    // wait counter used by step 2.
                                    xml.reset();
                                    contEspera = 0;

                                    break;
                                case 2://Esperamos que el Wi-Fi arranque
                                    if (udp != null) {
                                        // contEspera counts ticks in this step. With Wi-Fi up but
                                        // udp not started, it reaches 3 on the third tick (about
                                        // 1.5 s) and the wait ends anyway. Without Wi-Fi the step
                                        // is skipped at once.
                                        contEspera++;
                                        //Si no hay Wi-Fi salimos directamente!
                                        if (udp.iswifiConnected() == false) {
                                            EstTryToConnect++;
                                        } else {
                                            if (udp.isStarted() || contEspera > 2)//si no esta a tiempo no seguimos esperando.
                                                EstTryToConnect++;
                                        }}
                                    break;
                                case 3: //Buscamos la IP & localizacion

                                    if (udp != null) {
                                        // Looks for the gateway ID on the local network. A result
                                        // of 5 characters or more counts as an IP and selects
                                        // plain http to it; anything shorter or null selects the
                                        // remote HTTPS address built from the gateway ID.
                                        String ip = udp.findIPForThisID(currentD.getGggID());

                                        blocalIP = false;
                                        if (ip != null && ip.length() >= 5) {
                                            blocalIP = true;
                                            auxAddress = "http://" + ip;
                                            currentAddress = auxAddress;

                                        } else {
                                            blocalIP = false;
                                            auxAddress = "https://" + currentD.getGggID() + ".remote-gateway.example";
                                            currentAddress = auxAddress;
                                        }
                                        // getkTimeoutRequest is divided by 1000 to give the
                                        // seconds timerLoop counts, e.g. 5000 gives 5. Integer
                                        // division drops the rest, so a value below 1000 gives 0
                                        // and step 4 fails on its first empty answer.
                                        timerTryToConnect = xml.getkTimeoutRequest() / 1000;
                                        xml.reset();
                                        xml.setCurrentAddress(currentAddress);
                                        xml.setCurrentLogin(currentD.getGggLog().toLowerCase());
                                        xml.setCurrentPass(currentD.getGggPass());
                                        // The request goes out here and the answer is read in step
                                        // 4 on later ticks. Address, login (lower-cased) and
                                        // password must be set on xml first.
                                        xml.getFastInfoFromGGGWithAddress();
                                        EstTryToConnect++;
                                    }
                                    break;
                                case 4://Comprobamos la info basica
                                {
                                    Map<String, String> extractedProps = xml.getAnswerFastInfoFromGGGwithAddress();//Recibimos el FastInfo.xml
                                    // Reads the answer from the map: error above 0 is success,
                                    // below 0 is a gateway error with a code, and 0 means no
                                    // answer yet.
                                    int errorNum = Integer.parseInt(extractedProps.get("error"));
                                    String errorString = extractedProps.get("errorcode");
                                    String deviceName = extractedProps.get("name");

                                    // On success, ask for full info, and go to the local loop 40
                                    // or the remote loop 50 depending on the path chosen in step
                                    // 3.
                                    if (errorNum > 0) {
                                        if (blocalIP) {
                                            Log.v("test", "Inicialmente Conectado por Wi-Fi");
                                            xml.getInfo();
                                            EstTryToConnect = 40;
                                            xml.setTimeout();
                                        } else {
                                            Log.v("test", "inicialmente Conectado por Remote Access");
                                            xml.getInfo();
                                            EstTryToConnect = 50;
                                            xml.setTimeout();
                                        }

                                    } else if (errorNum < 0) {
                                        // The error text joins the device name with the text from
                                        // handleNewError, e.g. "Home:" on one line and the general
                                        // error message below it for code -1000.
                                        String connectionError = String.format("%s:\n%s", currentD.getGggName(), handleNewError(errorString));
                                        statusConnection(connectionError, R.mipmap.anim_conn_loop_error_small, CONNECTING_ERROR);
                                        timerSleep = 3; //3 segundos...
                                        EstTryToConnect = 255;
                                        udp.clear();
                                        xml.reset();

                                    }else
                                    {
                                        // Still waiting: nothing changes until timerLoop brings
                                        // timerTryToConnect to 0, which then counts as a failed
                                        // connection.
                                        if (timerTryToConnect == 0) {
                                            statusConnection(getString(R.string.connection_failed), R.mipmap.anim_conn_loop_error_small, CONNECTING_ERROR);
                                            timerSleep = 3; //3 segundos...
                                            EstTryToConnect = 255;
                                            udp.clear();
                                            xml.reset();
                                        }
                                    }

                                }
                                break;
                                // Connected on the local network: go back to step 0 when the
                                // connection reports down or Wi-Fi is lost. Losing Wi-Fi also
                                // clears xml and udp state.
                                case 40: //LOOP Conectado por IP
                                    if (udp != null && xml != null) {
                                        if (xml.isConnected() == false) {
                                            EstTryToConnect = 0;
                                        }

                                        //Controlamos que en todo momento el WI-FI este activo.
                                        if (udp.iswifiConnected() == false) {
                                            EstTryToConnect = 0;
                                            xml.reset();
                                            udp.clear(); //borramos todo
                                        }
                                    }
                                    break;
                                // Connected remotely: fall back to step 0 when the connection
                                // drops, and keep looking for the gateway on the local network
                                // each tick.
                                case 50: //LOOP Conectado por remote Access
                                    if (udp != null && xml != null) {
                                        if (xml.isConnected() == false) {
                                            EstTryToConnect = 0;
                                        }
                                        // Once the gateway shows up locally, currentAddress and
                                        // the timeout switch to the local IP, a new fast-info
                                        // request goes out and the machine moves to the local loop
                                        // 40.
                                        String ip = udp.findIPForThisID(currentD.getGggID());

                                        blocalIP = false;
                                        if (ip != null && ip.length() >= 5) {
                                            //Encontrado en la red local, pasamos a conexion por IP
                                            blocalIP = true;
                                            currentAddress = "http://" + ip;
                                            timerTryToConnect = xml.getkTimeoutRequest() / 1000;
                                            xml.getFastInfoFromGGGWithAddress();
                                            EstTryToConnect = 40;
                                        }
                                    }
                                    break;
                                // Holds the error on screen until timerSleep reaches 0, then
                                // starts again from step 0.
                                case 255: //Esperando, da tiempo que el usuario vea los errores
                                    if (timerSleep == 0) {
                                        EstTryToConnect = 0;
                                    }
                                default: //

                                    break;
                            }
                        }catch (Exception e) {

                        }
                    }
                });

                // The next step is posted half a second later, whether or not the last one has
                // finished running on the UI thread.
                try {
                    Thread.sleep(500); //0.5 segundos
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private  LoopTimerTryConnect loopTimerTryConnect =null;


    /**
     * Every 500 ms posts one UI-thread pass that, while connected, runs the event state machine
     * per door, reads door permissions and sensors, runs the open/close state machine per door and
     * repaints. While not connected it shows the loading panel and the one-entry menu.
     */
    private  class MainLoop extends Thread {
        @Override
        public void run() {

            while (exit == false) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            // Reads the field each pass, because closeAll may set xml to null
                            // between passes.
                            if (xml != null && xml.isConnected()) {

                                // Shows at most once per session because of alertFirmwareUpdate,
                                // though it is checked every pass.
                                showFirmwareUpdate();

                                String txt = xml.getgggName();
                                if(txt.isEmpty() ==false){

                                    // The drawer menu is rebuilt every pass from the login:
                                    // "admin" gets three entries, any other login gets two.
                                    if (xml.getCurrentLogin().equals("admin")) {
                                        drawer.setAdapter(new MenuAdapter(HomeActivity.this, setMenuAdminLogged()));
                                    } else {
                                        drawer.setAdapter(new MenuAdapter(HomeActivity.this, setMenuUserLogged()));
                                    }

                                    try {
                                        // If the gateway reports a different name than the saved
                                        // device, the saved entry is renamed by ID. An exception
                                        // here, e.g. a null currentD, is caught and the pass goes
                                        // on.
                                        if(xml.getgggName().equals(currentD.getGggName())==false){
                                            //Hay que cambiar el nombre del dispositivo ...
                                            deviceList.changeNameForThisUDI(currentD.getGggID(), xml.getgggName());
                                        }

                                    }catch (Exception e) {
                                        if (currentD!=null)
                                            currentD.getGggName();
                                    }

                                }

                                nameGrupo = xml.getgggName();

                                xml.startVideo();//Efecto :)
                                boolean ticked_status;

                                //LOOP para los Eventos de cada compuerta...
                                for (int i = 0; i < 3; i++) {
                                    // Only the selected door keeps its event state. The others go
                                    // back to 0, are collapsed and lose their "events loaded" flag
                                    // every pass, so selecting another door always loads its
                                    // events from scratch.
                                    if (i != idDoorSelected) {
                                        gates[i].setEventMQ(0); //Reinicio
                                        doorsView[i].setExpanded(false);
                                        gates[i].setEventsInit(false);
                                    }

                                    int estadoEventMQ = gates[i].getEventMQ();
                                    switch (estadoEventMQ) {
                                        // State 0 marks events as loading. Only the selected door
                                        // moves to 1; the others are set back to 0, so at most one
                                        // door makes requests.
                                        case 0: //Solicitar info de eventos...
                                            gates[i].setShowLoadingEvents(true);
                                            if(i==idDoorSelected) {
                                                gates[i].setEventMQ(1);
                                                for(int c=0; c<3;c++){
                                                    if(i!=c)
                                                        gates[c].setEventMQ(0);
                                                }
                                            }
                                            break;
                                        // Saves the server's event count for this door (state 4
                                        // compares against it) and asks for the newest 10 events
                                        // with a fresh timeout, then waits in state 2.
                                        case 1: //Preguntar cada X segundos si hay o no Eventos en el server.
                                        {
                                            gates[i].setNumEventServer(xml.getdoorEvents(i + 1));
                                            gates[i].setShowLoadingEvents(true);
                                            doorsView[i].setExpanded(true);
                                            //Cambiamos de estado al de espera de actualizar los eventos,
                                            //caso 2, Esperando respuesta del evento...
                                            int amount = 10;

                                            int id_gate = i + 1;
                                            xml.getEventDynamicInfo(String.valueOf(id_gate), 1, amount);
                                            gates[i].setTimeoutEventMQ(xml.getkTimeoutRequest() / 1000);
                                            gates[i].setEventMQ(2);
                                            break;
                                        }
                                        case 2: //Esperando respuesta del evento...
                                            // Data above 0 goes to painting. A timeout or a
                                            // negative result goes back to 1 and asks again.
                                            // Because the second check comes later, a timeout in
                                            // the same pass wins over received data.
                                            if (xml.getNewEventDataReceived() > 0) {
                                                //Alguno encontrado, hay que coger la lista...
                                                gates[i].setEventMQ(3);
                                            }
                                            if (gates[i].getTimeoutEventMQ() == 0 || xml.getNewEventDataReceived()<0) {
                                                gates[i].setEventMQ(1); //Timeout o error, vamos a volver a buscar eventos.
                                                gates[i].setShowLoadingEvents(false);
                                            }
                                            break;
                                        case 3: //Pintar los eventos...
                                        {
                                            // The events of door i + 1 are turned by prepareEvents
                                            // into a newest-first list with day headers and stored
                                            // on the gate, and the door then sits in state 4.
                                            List<Map<String, String>> mylist = xml.getListOfEventsDoor(i + 1);
                                            Log.e("EVENTOS", "TODO OK");
                                            for (int j = 0; j < mylist.size(); j++) {
                                                Map<String, String> mymap = mylist.get(j);
                                                Event ev = new Event();
                                                if (mymap.size() > 0) {
                                                    for (Map.Entry<String, String> entry : mymap.entrySet()) {
                                                        if (entry.getKey().equals("id")) {
                                                            ev.setId(Integer.parseInt(entry.getValue()));
                                                        }
                                                    }
                                                }
                                            }

                                            ArrayList<Event> importedEvents = prepareEvents(mylist);
                                            gates[i].setEvents(importedEvents);
                                            gates[i].setShowLoadingEvents(false);
                                            gates[i].setEventsInit(true);
                                            doorsView[i].setExpanded(true);
                                            gates[i].setEventMQ(4);
                                        }
                                        break;
                                        case 4: //OK...
                                            // The server's event count is polled each pass, and
                                            // any change, up or down, sends the door back to 1 to
                                            // reload.
                                            if (xml.getdoorEvents(i + 1) != gates[i].getNumEventServer()) {
                                                gates[i].setEventMQ(1); //Si hay cambios, volver a buscar eventos.
                                            }
                                            break;
                                        // State 5 asks for the events already loaded plus ten
                                        // more, e.g. 20 loaded gives 30, then waits in state 2
                                        // like a normal reload.
                                        case 5:
                                        {
                                            gates[i].setNumEventServer(xml.getdoorEvents(i + 1));
                                            gates[i].setShowLoadingEvents(true);
                                            doorsView[i].setExpanded(true);

                                            int amount = gates[i].getEvents().size() + 10;
                                            xml.getEventDynamicInfo(String.valueOf(i + 1), 0, amount);
                                            gates[i].setTimeoutEventMQ(xml.getkTimeoutRequest() / 1000);
                                            gates[i].setEventMQ(2);

                                            break;
                                        }
                                    }

                                }



                                for (int i = 0; i < 3; i++) {
                                    ticked_status = false;
                                    // A door is shown only when the login has permission for it,
                                    // it has a non-empty name and the gateway reports it enabled.
                                    // Every other case disables the gate for this pass.
                                    if (xml.getdoorPermision(i + 1)) {
                                        if (xml.getdoorName(i + 1).length() > 0 && xml.getdoorEnabled(i + 1)) {
                                            ticked_status = true;
                                            gates[i].setGateEnabled(xml.getdoorEnabled(i + 1));

                                            if (xml.getdoorStatus(i + 1).equals("closed"))
                                                gates[i].setOpened(false);
                                            else gates[i].setOpened(true);
                                        } else {

                                            ticked_status = false;
                                            gates[i].setGateEnabled(false);
                                        }
                                    }
                                    else{ //No tiene permisos...
                                        gates[i].setGateEnabled(false);
                                    }

                                    if (ticked_status) {

                                        gates[i].setId(i + 1);
                                        gates[i].setName(xml.getdoorName(i + 1));
                                        gates[i].setType(xml.getdoorIsGate(i + 1));

                                        if(xml.hasDoorSensor(i+1)){
                                            gates[i].setTempC(xml.getDoorTemperature(i+1));
                                            String battery = xml.getDoorBattery(i + 1);
                                            // A battery value of "-1000000" or null leaves the
                                            // stored battery as it was, and an unparseable value
                                            // stores -1.
                                            if(battery!=null && battery.equals("-1000000")==false){
                                                try {
                                                    gates[i].setBattery(Integer.parseInt(battery));
                                                }catch (Exception e){
                                                    gates[i].setBattery(-1);
                                                }
                                            }
                                        }

                                        // Called from the UI thread, so runOnUiThread runs the
                                        // image update at once rather than queueing it.
                                        runOnUiThread(createRunnable(i));
                                    } else {
                                        gates[i].setGateEnabled(false);
                                    }


                                }

                                //Vistas de las puertas...
                                int contEnabled = 0;
                                // With no enabled door, the "restarting" panel and the empty menu
                                // are shown; otherwise that panel is hidden. totalDoors keeps the
                                // count.
                                for(int i=0; i< 3; i++) {
                                    if(gates[i].getIsGateEnabled())
                                        contEnabled++;
                                }

                                if (contEnabled == 0) {
                                    showRestartingView();
                                } else {
                                    zeroLayout.setVisibility(View.GONE);
                                }
                                totalDoors = contEnabled;

                                //LOOP para controlar el doorview con las compuertas, su interaccion...
                                for (int i = 0; i < 3; i++) {
                                    // Open/close state per door. 0 syncs with the gateway and
                                    // idles in 9; a user request moves to 10 (closing) or 20
                                    // (opening), which end in 11 or 21 on success and in 12 or 22
                                    // on timeout or failure, and all four go back to 0.
                                    int estadoMQ = gates[i].getEstadoMQ();
                                    switch (estadoMQ) {
                                        // The first pass after a reset copies the reported state
                                        // to the model before any command is accepted.
                                        case 0: //Esperar una respuesta de que si una puerta esta cerrada o abierta
                                            gates[i].setEstadoMQ(9);
                                            if(xml.getdoorStatus(i+1).equals("opened"))
                                                gates[i].setOpened(true);
                                            else
                                                gates[i].setOpened(false);

                                            break;
                                        // Only sends the command matching the reported state: a
                                        // close request counts only when the door is reported
                                        // "opened", an open request only when it is "closed". The
                                        // view's button is disabled until the outcome state
                                        // re-enables it.
                                        case 9:
                                            if(xml.getdoorStatus(i+1).equals("opened")) {
                                                gates[i].setOpened(true);
                                                if(doorView[i].getUserWantToClose()) {
                                                    gates[i].setTimeOut(kTimeOutDoorToOpenClose);
                                                    gates[i].setEstadoMQ(10);
                                                    doorView[i].setDisableButton(true);
                                                    doorView[i].setUserWantToClose(false);
                                                    String id_str = "" + (i+1);
                                                    xml.sendGarageOnOffActivation(id_str);
                                                }
                                            }
                                            if(xml.getdoorStatus(i+1).equals("closed")) {
                                                gates[i].setOpened(false);
                                                if(doorView[i].getUserWantToOpen()) {
                                                    gates[i].setTimeOut(kTimeOutDoorToOpenClose);
                                                    gates[i].setEstadoMQ(20);
                                                    doorView[i].setDisableButton(true);
                                                    doorView[i].setUserWantToOpen(false);
                                                    String id_str = "" + (i+1);
                                                    xml.sendGarageOnOffActivation(id_str);
                                                }
                                            }
                                            break;
                                        // The three checks run in order and the last true one
                                        // decides. A door reported closed in the same pass that
                                        // the timeout reaches 0 still ends in the error state 12.
                                        case 10: //Esperar hasta el timeout... Si no se ha cerrado, error
                                            if (xml.getdoorStatus(i + 1).equals("closed")) {
                                                gates[i].setEstadoMQ(11);
                                                Log.v("test", "En estado 10, nos vamos al 11 por closed");
                                            }

                                            // Needs timerLoop to count the kTimeOutDoorToOpenClose
                                            // countdown down to 0; e.g. after 80 one-second ticks
                                            // with no "closed" report the close counts as failed.
                                            if (gates[i].getTimeOut() == 0) {
                                                gates[i].setEstadoMQ(12);//CLOSE ERROR
                                                Log.v("test", "En estado 10, nos vamos al 12 por timeout");

                                            }
                                            if(xml.getAnswerFromGarageOnOffActivation(i+1))
                                            {
                                                gates[i].setEstadoMQ(12);
                                                Log.v("test", "Command send failed..");

                                            }
                                            break;
                                        // Close confirmed: re-enable the button, mark closed,
                                        // clear the countdown and go back to 0 so the next pass
                                        // syncs again.
                                        case 11: //Cerrada Ok!
                                            doorView[i].setDisableButton(false);
                                            gates[i].setOpened(false);
                                            gates[i].setEstadoMQ(0);
                                            gates[i].setTimeOut(0); //OK Door closed..
                                            gates[i].setBlocked(false);

                                            break;
                                        // Close failed: the door is treated as still open and the
                                        // button becomes usable again.
                                        case 12: //ERROR ... se ha quedado abierta..
                                            doorView[i].setDisableButton(false);

                                            gates[i].setEstadoMQ(0);
                                            gates[i].setTimeOut(0);
                                            gates[i].setOpened(true);
                                            gates[i].setBlocked(false);
                                            break;

                                        // Same as state 10 in the other direction: "opened" goes
                                        // to 21, a countdown at 0 or a failed command to 22, and
                                        // later checks win.
                                        case 20:
                                            if (xml.getdoorStatus(i + 1).equals("opened"))
                                                gates[i].setEstadoMQ(21);
                                            if (gates[i].getTimeOut() == 0)
                                                gates[i].setEstadoMQ(22);
                                            if (xml.getAnswerFromGarageOnOffActivation(i + 1)) {
                                                gates[i].setEstadoMQ(22);
                                                Log.v("test", "Command send failed..");
                                            }
                                            break;
                                        // Open confirmed: mark the door open and go back to 0.
                                        case 21:
                                            doorView[i].setDisableButton(false);
                                            gates[i].setOpened(true);
                                            gates[i].setBlocked(false);

                                            gates[i].setEstadoMQ(0);
                                            gates[i].setTimeOut(0); //OK
                                            break;

                                        // Open failed: the door is treated as still closed.
                                        case 22:
                                            doorView[i].setDisableButton(false);

                                            gates[i].setOpened(false);
                                            gates[i].setBlocked(false);
                                            gates[i].setEstadoMQ(0);
                                            gates[i].setTimeOut(0);
                                            break;
                                    }
                                }

                                // Runs after both state machines so the views show this pass's
                                // results; it also moves the selection tick through activateDoor.
                                paintGates();

                            } else {
                                //Not connected!
                                viewLoading();
                                // The empty menu leaves only the device list reachable while the
                                // connection is down.
                                drawer.setAdapter(new MenuAdapter(HomeActivity.this, setMenuEmpty()));

                            }

                    }
                });

                try {
                    Thread.sleep(500); //0.5 segundos
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private MainLoop mainLoop = null;

    private InfoRequest inforequest = null;


    /**
     * Creates udp and xml only when missing, e.g. after closeAll set them to null. The connection
     * loop calls it before each step.
     */
    public void checkObjects(){
        if(udp==null) udp = new UDP(this);
        if(xml==null) {
            xml = XML.createXML(this);
            xml.startXML();
        }
    }

    /**
     * Turns step 4's error code into display text: "-1000" gives the general error string, any
     * other code gives the "name" value of the last fast-info answer.
     */
    public String handleNewError(String errorCode)
    {
        if(errorCode.equals("-1000"))
        {
            return getString(R.string.general_error);
        }
        else
        {
            Map<String, String> xmlProperties = xml.getAnswerFastInfoFromGGGwithAddress();
            return xmlProperties.get("name");
        }

    }

    /**
     * Saves the current push token and marks registration as done in the device list. InfoRequest
     * sends it to the gateway only when it is not null and longer than 5 characters.
     */
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        deviceList.setRegID(refreshedToken);
        deviceList.setGoogleReg(true);
    }


    /**
     * Once a second lets xml apply its timeout and, while connected, asks for full info on every
     * second tick. The counter keeps growing while disconnected, so the first connected tick asks
     * at once.
     */
    private  class InfoRequest extends Thread {
        @Override
        public void run() {

            int counter = 0;
            while (exit==false) {
                // A local copy is used because closeAll may set the field to null during this
                // pass. A null xml ends the thread.
                XML xml = HomeActivity.this.xml; // closeAll may clear the field meanwhile
                if (xml == null) break;
                xml.applyTimeout();
                counter++;
                if (xml.isConnected()) {
                    if (counter>1)
                    {
                        // The counter goes 1, then 2, and at 2 the request is sent and the counter
                        // reset to 0, so while connected this runs about every two seconds along
                        // with the token check below.
                        xml.getInfo();
                        counter=0;

                        //Enviar el token si existe..
                        if(deviceList.getRegID()!=null && deviceList.getRegID().equals("")==false && deviceList.getRegID().length()>5)
                            xml.sendNewPushRegister(deviceList.getRegID(),getApplicationContext());
                    }
                }

                try {
                    Thread.sleep(1000); //1 segundos
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The door index is captured as a final value so each posted runnable updates its own gate's
     * image from door + 1.
     */
    private Runnable createRunnable(final int door){
        return  new Runnable() {
            @Override
            public void run() {
                gates[door].setImage(xml.getVideoDoor(door + 1));
            }
        };

    }

    /**
     * Maps a drawer position to its screen. The positions follow the order built by the setMenu*
     * methods, and the drawer on the right is closed after any tap.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            selectItem(position);
        }

        private void selectItem(int position){

            // Position 0 opens the device list with the group name; 1 and 2 open the gateway's web
            // pages, which also stop this screen's threads through closeAll.
            switch(position){
                case 0: //Devices
                    Intent i = new Intent(HomeActivity.this, ConfigurationActivity.class);
                    i.putExtra("group_name",nameGrupo);
                    startActivityForResult(i, 10);
                    overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

                    break;
                case 1: //Ajustes
                    launchWebViewConfig();
                    break;
                case 2: //Usuarios
                    launchWebViewUser();
                    break;
            }

            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Asks an admin once per session to update when the gateway reports a firmware update. The
     * dialog is kept in firmwareDialog so closeAll and the web launchers can dismiss it.
     */
    private void showFirmwareUpdate()
    {
        if(xml ==null)
            return;
        // All three must hold: the gateway reports "yes", the login is "admin", and no prompt has
        // been shown since initVars.
        if(xml.getgggFirmwareAvailable().equals("yes") && xml.getCurrentLogin().equals("admin") && alertFirmwareUpdate ==false){
            alertFirmwareUpdate = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.FIRMWARE_DESCRIPTION));
            builder.setCancelable(true);

            // The positive button only closes the dialog; the negative button starts the update
            // page.
            builder.setPositiveButton(
                    getString(R.string.FIRMWARE_LATER_BUTTON),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );

            builder.setNegativeButton(
                    getString(R.string.FIRMWARE_UPGRADE_BUTTON),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            launchWebUpdate();
                            dialog.cancel();
                        }
                    }
            );

            firmwareDialog = builder.create();
            firmwareDialog.show();
        }

    }

    /**
     * Shows the no-doors panel with a pulsing arrow. The visibility check makes this run only when
     * the panel was hidden, so the 500 ms loop does not start a new animator every pass.
     */
    private void showRestartingView(){
        if(zeroLayout.getVisibility()==View.GONE)
        {
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.5f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.5f);
            ObjectAnimator pulseAnimator =
                    ObjectAnimator.ofPropertyValuesHolder(arrowImage, scaleX, scaleY);
            // Scales the arrow to 1.5 and back, 1.5 seconds each way, until the activity goes
            // away.
            pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            pulseAnimator.setDuration(1500);
            pulseAnimator.start();

            zeroLayout.setVisibility(View.VISIBLE);
            AnimationUtils.loadAnimation(context, R.anim.bounce);
            drawer.setAdapter(new MenuAdapter(HomeActivity.this, setMenuEmpty()));

        }

    }



    /**
     * Turns the gateway's raw event maps into Event objects, sorts them newest first and puts a
     * day header (an Event with id -1) before each new day. For example, 10:00 and 09:00 today and
     * 18:00 yesterday give: today header, 10:00, 09:00, a header with yesterday's date, 18:00.
     */
    private ArrayList<Event> prepareEvents(List<Map<String, String> > events_data){

        ArrayList<Event> myEvents = new ArrayList<>();

        int each_event = 0;

        for(each_event=0;each_event<events_data.size();each_event++)
        {
            Map<String, String> mymap = events_data.get(each_event);
            Event ev = new Event();

            // Empty maps are dropped; any other map becomes an event, with only the "id", "txt"
            // and "date" keys read.
            if(mymap.size()>0) { //Evento OK.. Agregamos...
                for (Map.Entry<String, String> entry : mymap.entrySet()) {

                    if (entry.getKey().equals("id")) {
                        int id = Integer.parseInt(entry.getValue());
                        ev.setId(id);
                    }
                    if (entry.getKey().equals("txt")) {
                        String txt = entry.getValue();
                        // The event text can hold HTML, which is turned into plain text for
                        // display.
                        txt = Html.fromHtml(txt).toString();

                        ev.setName(txt);
                    }
                    if (entry.getKey().equals("date")) {
                        // Dates are parsed as "yyyy-MM-dd HH:mm:ss" into milliseconds for sorting
                        // and day grouping, and into a display string.
                        String strCurFormat = "yyyy-MM-dd' 'HH:mm:ss";
                        long ms = Utils.processDate(entry.getValue(), strCurFormat);
                        ev.setFechal(ms);
                        ev.setFecha(Utils.processDateToShow(ms));
                    }

                }

                myEvents.add(ev);
            }

        }

        // Sorted oldest first by milliseconds and then reversed, which gives newest first.
        Collections.sort(myEvents, new Comparator<Event>() {
            @Override
            public int compare(Event f1, Event f2) {
                return Long.compare(f1.getFechal(), f2.getFechal());
            }
        });
        Collections.reverse(myEvents); //Del mas reciente al mas antiguo

        //Generate the array with title of Date...
        ArrayList<Event> eventsWithDays = new ArrayList<Event>();
        String lastTitleDate = "";
        long lastTimeOfEvent = 0;

        for(int i=0; i< myEvents.size(); i++)
        {
            Event myEvent = myEvents.get(i);

            // The first event opens the first group. Because the list runs newest first, only this
            // group is compared with the current day and labelled "today".
            if(lastTitleDate.isEmpty())
            {
                lastTitleDate = myEvent.getFecha();
                long temp_fechaMs = myEvent.getFechal();
                // A leading event with time 0 is left out of the result without a header.
                if(temp_fechaMs==0)
                    continue;
                String fecha_hoy = Utils.getDateToEvent(temp_fechaMs);

                if(Utils.sameDay(System.currentTimeMillis(),temp_fechaMs)) //Hoy
                {
                    fecha_hoy = getString(R.string.cal_today);
                }

                if(Utils.sameDay(System.currentTimeMillis(),myEvent.getFechal())) //Hoy
                {
                    fecha_hoy= getString(R.string.cal_today);
                }

                // lastTimeOfEvent is the day in which the current group was opened; each later
                // event is compared with it.
                lastTimeOfEvent = myEvent.getFechal();
                Event aux_event = new Event(-1,fecha_hoy, "");
                eventsWithDays.add(aux_event);
            }
            else if(Utils.sameDay(lastTimeOfEvent,myEvent.getFechal())==false)
            {
                //Es otro dia diferente, agregar un anterior...
                String fecha_hoy = Utils.getDateToEvent(myEvent.getFechal());
                // A day change adds a header with that day's date before the event. Its time
                // becomes the new comparison point.
                Event aux_event = new Event(-1,fecha_hoy, "");
                eventsWithDays.add(aux_event);
                String temp = myEvent.getFecha();
                if(temp==null)
                {
                    temp = "";
                }
                lastTitleDate = temp;
                lastTimeOfEvent = myEvent.getFechal();
            }
            // Every event that reaches here follows the header of its day.
            eventsWithDays.add(myEvent);

        }
        return eventsWithDays;
    }

    /**
     * Stops the session: ends all threads, clears event and door state, and releases the
     * connection objects and the firmware dialog. onResume can start a fresh session afterwards
     * because all thread and connection fields are left null.
     */
    private void closeAll(){
        // Set first so that every loop sees it at its next check; the connect, main and info loops
        // end only through this flag.
        exit = true;
        // Wakes the timer from its one-second sleep, so it ends now instead of up to a second
        // later.
        if (timerThread != null) timerThread.interrupt();

        // Events are cleared before the threads are stopped, so the next session loads them from
        // state 0.
        for(int i=0;i<3;i++){
            gates[i].setEventMQ(0);
            gates[i].setEventsInit(false);
            gates[i].removeAllEvents();
        }

        // Each thread field is set to null after the interrupt, so onResume's null checks start
        // new threads.
        try {
            if(loopTimerTryConnect!=null) {
                this.loopTimerTryConnect.interrupt();
                this.loopTimerTryConnect = null;
            }
        }catch(Exception e){

        }

        try {
            if(mainLoop!=null) {
                this.mainLoop.interrupt();
                this.mainLoop = null;
            }
        }catch(Exception e){

        }
        try {
            if(inforequest!=null) {
                this.inforequest.interrupt();
                this.inforequest = null;
            }
        }catch(Exception e){

        }

        if(xml!=null) {
            xml.stopXML();
        }

        // Door views are reset before the models, then every gate's state machine and countdowns
        // go back to 0 and the selection is cleared.
        for(int i=0; i<3; i++){
            doorsView[i].resetAll();
        }

        for(int i=0; i< 3;i++){
            gates[i].setEstadoMQ(0);

            gates[i].setTimeOut(0);
            gates[i].setEventMQ(0);
            gates[i].setTimeoutEventMQ(0);

        }
        idDoorSelected = -1;

        // Stopped again and released here; later UI passes see null and take the not-connected
        // path, and checkObjects creates a new one when needed.
        if(this.xml !=null){
            xml.stopXML();
            xml = null;
        }
        if(this.udp!=null){
            udp.stop();
            udp = null;
        }

        // A prompt left open would outlive the session, so it is dismissed and released.
        if(firmwareDialog !=null){
            if(firmwareDialog.isShowing())
                firmwareDialog.dismiss();
            firmwareDialog =null;
        }


    }

    /**
     * Sends header buttons, door views, door tabs and the menu button to their actions by
     * comparing the view identity.
     */
    @Override
    public void onClick(View v) {

        // The config button opens the gateway's web settings when connected and the device list
        // otherwise.
        if(v==configImage)
        {
            if(xml.isConnected()) launchWebViewConfig();
            else showMyDevices();

        }
        else if(v==userImage)
        {
            launchWebViewUser();
        }
        else if(v instanceof ItemGate)
        {
            //Single or Double click?
            long clickTime = System.currentTimeMillis();
            // A second click within 300 ms counts as a double click, e.g. clicks at 0 and 250 ms,
            // but not at 0 and 400 ms.
            if(clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
                onDoubleClick(v);
            }
            // Updated on every click, so three clicks 200 ms apart count as two double clicks.
            lastClickTime = clickTime;

        }
        else if(v == door1Layout)
        {
            // Choosing a tab only changes the selection and the views; on MainLoop's next pass the
            // other doors' event states are reset and events for this door are requested.
            idDoorSelected = 0;
            activateDoor();
        }else if(v == door2Layout)
        {
            idDoorSelected = 1;
            activateDoor();
        }else if(v == door3Layout)
        {
            idDoorSelected = 2;
            activateDoor();
        }else if(v == menuImage)
        {
            controlMenu();
        }


    }



    private void simulate(){
    }

    /**
     * Opens the gateway's users page in a web view. The URL is built from currentAddress and the
     * saved login.
     */
    private void launchWebViewUser(){

        if (firmwareDialog != null) {
            if (firmwareDialog.isShowing())
                firmwareDialog.dismiss();
            firmwareDialog = null;
        }

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", currentAddress+ "/index.php?origen=APP&op=config&opc=users&loginAPP="+currentD.gggLog);
        // Stops all threads and connections before leaving, so nothing keeps polling while the web
        // page is in front.
        closeAll();
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    /**
     * Same as launchWebViewUser, for the gateway's main settings page.
     */
    private void launchWebViewConfig(){

        if (firmwareDialog != null) {
            if (firmwareDialog.isShowing())
                firmwareDialog.dismiss();
            firmwareDialog = null;
        }
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", currentAddress+ "/index.php?origen=APP&loginAPP="+currentD.gggLog );
        closeAll();
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);


    }

    /**
     * Opens the device-info page of the gateway at its update section. It does not call closeAll;
     * onPause stops the threads when the web activity covers this one.
     */
    private void launchWebUpdate(){

        if (firmwareDialog != null) {
            if (firmwareDialog.isShowing())
                firmwareDialog.dismiss();
            firmwareDialog = null;
        }

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", currentAddress+ "/index.php?origen=APP&loginAPP="+currentD.gggLog+"&op=config&opc=deviceinfo#new-update");
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);


    }

    private void onDoubleClick(View v){

    }


    /**
     * Reads a number written with a decimal comma or with the Unicode minus sign (U+2212), e.g.
     * "−3,5" gives -3.5. Text that still will not parse gives -1000000.
     */
    public double stringToDoubleGGG(String input){
        //Convert two languaging decimals calcs
        String output = input.replace(",", ".");
        // Double.parseDouble accepts only the ASCII hyphen as a sign, so the Unicode minus is
        // replaced first.
        output = output.replace("\u2212", "-");
        double out_double = 0;
        try {
            double new_val = Double.parseDouble(output);
            String.format(Locale.ENGLISH, "%.1f", new_val);
            output = output.replace(",", ".");
            output = output.replace("\u2212", "-"); //OJO caracter MENOS
            out_double = Double.parseDouble(output);
        } catch (NumberFormatException e) {
            out_double = -1000000;
            //NO SE PUEDE CONVERTIR ESTO..
        }

        return out_double;
    }

    /**
     * Shows only the selected door's view, expanded, fills the tab row for enabled gates and moves
     * the selection tick under the selected tab. contadorDoors from paintGates decides the tick
     * layout.
     */
    public void activateDoor(){

        // An out-of-range or disabled selection moves to the first enabled gate. With no enabled
        // gate it stays invalid, the switch below hits default and no view visibility is changed.
        if(idDoorSelected < 0 || idDoorSelected >= 3 || gates[idDoorSelected].getIsGateEnabled()==false)
        {
            for(int i=0; i<3; i++)
            {
                if(gates[i].getIsGateEnabled()) {
                    idDoorSelected = i;
                    break;
                }
            }
        }

        // All three views are hidden first and then only the selected one is shown, so no earlier
        // selection stays on screen.
        switch(idDoorSelected)
        {
            case 0:
                doorsView[0].setVisibility(View.GONE);
                doorsView[1].setVisibility(View.GONE);
                doorsView[2].setVisibility(View.GONE);

                doorsView[0].setVisibility(View.VISIBLE);
                doorsView[0].setExpanded(true);
                doorsView[1].setExpanded(false);
                doorsView[2].setExpanded(false);

                break;
            case 1:
                doorsView[0].setVisibility(View.GONE);
                doorsView[1].setVisibility(View.GONE);
                doorsView[2].setVisibility(View.GONE);

                doorsView[1].setVisibility(View.VISIBLE);
                doorsView[0].setExpanded(false);
                doorsView[1].setExpanded(true);
                doorsView[2].setExpanded(false);
                break;
            case 2:
                doorsView[0].setVisibility(View.GONE);
                doorsView[1].setVisibility(View.GONE);
                doorsView[2].setVisibility(View.GONE);

                doorsView[2].setVisibility(View.VISIBLE);
                doorsView[0].setExpanded(false);
                doorsView[1].setExpanded(false);
                doorsView[2].setExpanded(true);
                break;
            default: break;
        }



        // Disabled gates have both their tab and their view hidden. Enabled ones show their name
        // and an open or closed icon.
        for(int i=0; i< 3 ; i++){
            if(gates[i].getIsGateEnabled()) {
                layoutDoorsView[i].setVisibility(View.VISIBLE);
                textDoorsView[i].setText(gates[i].getName());

                if(gates[i].isOpened())
                    icoDoorsView[i].setImageResource(R.drawable.mini_open);
                else
                    icoDoorsView[i].setImageResource(R.drawable.mini_close);

                doorsView[i].setContent(gates[i], nameGrupo);
            }
            else
            {
                layoutDoorsView[i].setVisibility(View.GONE);
                doorsView[i].setVisibility(View.GONE);
            }

        }

        // The tick is centred under its tab by taking half the tick's size off the tab centre. The
        // examples below use a width of 1080 px and a tick size of 45, whose half is 22.
        int desp = 0;
        int selectorSize = Utils.getSizePx(this,15);

        switch(contadorDoors)
        {
            // One tab: centred on the screen, 540 - 22 = 518.
            case 1:
                desp = width/2;
                desp = desp-(selectorSize/2);
                tickSelector.setX(desp);

                break;
            // Two tabs split the screen in halves. Only the first enabled gate is checked: if it
            // is selected the tick goes to 540 - 270 = 270, otherwise to 540 + 270 = 810, then
            // less 22.
            case 2:
                desp = width/2;


                boolean tocado=false;
                for(int i=0; i< 3; i++){
                    if(gates[i].getIsGateEnabled() && tocado ==false)
                    {
                        if(i == idDoorSelected)
                            desp = desp -(desp/2);
                        else
                            desp = desp + (desp/2);
                        tocado =true;
                    }
                }

                desp = desp - (selectorSize/2);
                tickSelector.setX(desp);

                break;
            // Three tabs in thirds of 360: the centre of tab i is 360 * (i + 1) - 180, i.e. 180,
            // 540 or 900, less 22 for the tick.
            case 3:
                //Calculamos el desplazamiento del tick selector...INCLUYE EL TAMAÑO DEL TICK SELECTOR...

                desp = width/3;

                for(int i=0; i< 3; i++){
                    if(gates[i].getIsGateEnabled() && i==idDoorSelected)
                    {
                        desp = (desp*(i+1))-(desp/2);
                    }
                }

                desp = desp - (selectorSize/2);
                tickSelector.setX(desp);

                break;

        };
    }

    /**
     * The menu button opens or closes the right drawer only while connected. With no connection
     * object, or while disconnected, it opens the device list instead.
     */
    public void controlMenu(){
        //PREGUNTAMOS SI HAY CONEXION
        if(xml==null)
        {
            Intent i = new Intent(this, ConfigurationActivity.class);
            i.putExtra("group_name",nameGrupo);
            startActivityForResult(i, 10);
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        }
        else {
            if (xml.isConnected()) {

                if (!drawerLayout.isDrawerVisible(Gravity.RIGHT))
                    drawerLayout.openDrawer(Gravity.RIGHT);
                else
                    drawerLayout.closeDrawer(Gravity.RIGHT);
            } else {

                Intent i = new Intent(this, ConfigurationActivity.class);
                i.putExtra("group_name",nameGrupo);
                startActivityForResult(i, 10);
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
            }
        }
    }


    /**
     * Required by AnimationListener for the loading GIFs; completing a loop changes nothing.
     */
    @Override
    public void onAnimationCompleted(int loopNumber) {

    }
}
