/*
 * Runs the add-device login screen, where the user types a UDI, a login and a password, or picks a
 * UDI from devices found on the network by UDP. The ConnLoop thread posts one step of a small
 * state machine, kept in estAdd, to the UI thread every 500 ms. The timerLoop thread counts timer
 * down once a second, and ConnLoop uses that count for its discovery and request waits. A login
 * query goes through the XML object, and a success is stored through SaveAPI. The result sets
 * TIPO, and onAnimationCompleted uses TIPO to chain GIF phases until the retry bar shows or the
 * screen returns result 100.
 */
package com.elsatra.app.views.init;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatra.app.R;
import com.elsatra.app.adapters.DeviceAdapter;
import com.elsatra.app.components.RecycledViewOnClick;
import com.elsatra.app.models.Devicei;
import com.miratra.core.SaveAPI;
import com.miratra.core.UDP;
import com.miratra.core.XML;
import com.miratra.core.devices;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Map;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class LoginActivity extends Activity implements View.OnClickListener, AnimationListener {

    private TextInputLayout udiWrapper;
    private TextInputLayout emailWrapper;
    private TextInputLayout passWrapper;

    private XML xml;
    private UDP udp;

    private RelativeLayout lbottomConnection;

    private RelativeLayout lokConnection;

    private RelativeLayout lnokConnection;

    private GifImageView gifImageViewConnection;

    private GifDrawable gifDrawableConnection;
    private View formConnection;
    private Button noButtonConnection;
    private Button yesButtonConnection;

    private Button tryagainButtonConnection;
    private Button finishButtonConnection;
    private RelativeLayout linearInquiry;
    private LinearLayout linearNoDevices;
    private TextView doneButton;
    private TextView errorMsg;
    private TextView cancelButton;

    private ImageView flechaCloseButton;

    private ImageView buscarImage;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private TextView searchingText;
    private ImageView updateBusqueda;
    private ImageView cerrarBusqueda;
    private Button cancelButtonConnection;
    private WebView webView;

    private RecyclerView recycledBusqueda;
    private DeviceAdapter deviceAdapter;
    private RecycledViewOnClick recycledViewOnClick;
    private ArrayList<Devicei> devices = new ArrayList<Devicei>();


    private devices d = null;

    private SaveAPI deviceList;

    private int bottonPulsado=-1;
    /**
     * Counted in seconds, because timerLoop lowers timer by one each second, so discovery waits
     * about 8 seconds once UDP reports it has started.
     */
    public static final int kMAXTimeToFINDGGG=8;
    public static final int kMAXTimeToRestartGGG=95000;

    private String IPselected="";

    /**
     * State of ConnLoop: 0 idle, 1 start discovery, 2 wait for discovery, 10 send the login query,
     * 20 poll its answer, 40 return to the caller. Values with no case, such as 3 or 30, leave the
     * loop idling.
     */
    private int estAdd = 0;

    /**
     * Volatile because the UI thread writes it and both background loops read it, and true makes
     * each loop end at its next check.
     */
    private volatile boolean exit = false;

    private Context context;

    private String sUDI="";
    private String sLogin="";
    private String sPassword="";

    /**
     * Countdown in seconds, shared by the two threads: ConnLoop sets it and timerLoop lowers it,
     * never below 0.
     */
    private volatile int timer=0;

    /**
     * Created on the first search or submit and then reused, so a single loop drives estAdd, and
     * closeAll clears it.
     */
    private ConnLoop threadConnLoop = null;
    /**
     * These flags record which GIF phase has already played, so each completion callback advances
     * the sequence only once, and reloadConn resets them all.
     */
    private boolean loop = false;
    private boolean loopError = false;
    private boolean finError = false;
    private boolean finDone = false;
    private boolean loopDone = false;

    private static final int INIT = 0;
    private static final int ERROR = 1;
    private static final int DONE = 2;
    private static final int INQUIRY = 3;

    /**
     * Chooses which GIF sequence the next animation completion plays. ConnLoop sets it from the
     * query result, the yes and no buttons set it by hand, and reloadConn sets it back to INIT.
     */
    private int TIPO = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        this.recycledBusqueda = (RecyclerView) findViewById(R.id.lista_inquiry_login);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false);
        this.recycledBusqueda.setLayoutManager(layoutManager);

        // Tapping a discovered device copies its UDI into the form and closes the list, and estAdd
        // 0 stops the discovery polling.
        this.recycledViewOnClick = new RecycledViewOnClick() {
            @Override
            public void onClick(View v, Devicei device) {
                udiWrapper.getEditText().setText(device.getUdi());
                estAdd = 0;
                linearInquiry.setVisibility(View.GONE);
                linearNoDevices.setVisibility(View.GONE);
            }
        };

        this.linearInquiry = (RelativeLayout) findViewById(R.id.linear_inquiry_login);
        this.linearNoDevices = (LinearLayout) findViewById(R.id.linear_no_devices_login);
        linearInquiry.setVisibility(View.GONE);
        linearNoDevices.setVisibility(View.GONE);

        udiWrapper = (TextInputLayout)findViewById(R.id.login_udi_wrapper);
        emailWrapper = (TextInputLayout)findViewById(R.id.login_email_wrapper);
        passWrapper = (TextInputLayout)findViewById(R.id.login_passwd_wrapper);

        searchingText = (TextView)findViewById(R.id.searching_text_login);
        buscarImage = (ImageView) findViewById(R.id.search_image);
        updateBusqueda = (ImageView) findViewById(R.id.update_inquiry_login);
        updateBusqueda.setOnClickListener(this);
        cerrarBusqueda = (ImageView) findViewById(R.id.cerrar_inquiry_login);
        cerrarBusqueda.setOnClickListener(this);
        flechaCloseButton = (ImageView) findViewById(R.id.flecha_close);

        doneButton = (TextView)findViewById(R.id.login_done_button);
        errorMsg = (TextView)findViewById(R.id.errorMsg);
        doneButton.setOnClickListener(this);
        flechaCloseButton.setOnClickListener(this);
        buscarImage.setOnClickListener(this);
        context = this;

        // The overlay views must be bound here, because later clicks and animation callbacks
        // compare against and change these fields.
        initConnectionView();
        // The XML client is created and started only once for the activity.
        if (xml == null) {
            xml = XML.createXML(this);
            xml.startXML();
        }
        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(this);
        estAdd = 0;
        exit = false;
        timer = 0;

        // The UDP helper has to exist before a search, and the timer thread keeps running until
        // exit becomes true.
        udp = new UDP(this);
        timerLoop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops ConnLoop and the UDP helper, so neither keeps running after the screen is gone.
        closeAll();
    }

    private void showWelcome()
    {
        // Setting estAdd to 0 right away stops ConnLoop from acting while the overlay waits 500 ms
        // to close and reset for another try.
        this.estAdd = 0;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                formConnection.setVisibility(View.GONE);
                reloadConn();
            }
        }, 500);

    }

    public void reloadConn()
    {
        // Only acts if an animation has started. The listener is removed first so a stale
        // completion cannot push the reset sequence forward, then the image, flags and bottom bars
        // go back to their first state.
        if(gifDrawableConnection!=null)
        {
            gifDrawableConnection.stop();
            gifDrawableConnection.removeAnimationListener(this);
            TIPO = INIT;
            loop = false;
            loopError = false;
            finError = false;
            finDone = false;
            loopDone = false;
            gifImageViewConnection.setImageResource(0);
            gifDrawableConnection = (GifDrawable)gifImageViewConnection.getDrawable();
            lbottomConnection.setVisibility(View.VISIBLE);
            lnokConnection.setVisibility(View.GONE);
            lokConnection.setVisibility(View.GONE);
        }
    }

    public void initConnectionView()
    {
        TextView title = (TextView)findViewById(R.id.titulo_connection_text);
        title.setText(getString(R.string.joining_title));
        yesButtonConnection = (Button)findViewById(R.id.yes_button);
        yesButtonConnection.setOnClickListener(this);
        noButtonConnection = (Button)findViewById(R.id.no_button);
        noButtonConnection.setOnClickListener(this);
        lbottomConnection = (RelativeLayout)findViewById(R.id.lbottom);
        lokConnection = (RelativeLayout)findViewById(R.id.lbottom_ok);
        lnokConnection = (RelativeLayout)findViewById(R.id.lbottom_nok);
        tryagainButtonConnection = (Button)findViewById(R.id.cancel_button_nok);
        finishButtonConnection = (Button)findViewById(R.id.cancel_button_ok);
        tryagainButtonConnection.setOnClickListener(this);
        finishButtonConnection.setOnClickListener(this);
        TIPO = INIT;
        formConnection = findViewById(R.id.form_connection);
    }

    private void changeTexts()
    {
        // ERROR swaps the bottom bar for the retry bar, DONE shows the ok bar, and INIT changes
        // nothing.
        switch (TIPO)
        {
            case INIT:
                break;
            case ERROR:
                lbottomConnection.setVisibility(View.INVISIBLE);
                lnokConnection.setVisibility(View.VISIBLE);
                lokConnection.setVisibility(View.GONE);
                break;
            case DONE:
                lbottomConnection.setVisibility(View.INVISIBLE);
                lokConnection.setVisibility(View.GONE);
                lokConnection.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private  void launchAnimationConnection()
    {
        // Shows the overlay at once, and the GIF starts 600 ms later.
        formConnection.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                launchAnim();
            }
        }, 600 );
    }

    private void launchAnim()
    {
        gifImageViewConnection = (GifImageView)findViewById(R.id.anim_gif);
        gifImageViewConnection.setImageResource(R.mipmap.anim_conn_small);
        gifDrawableConnection = (GifDrawable)gifImageViewConnection.getDrawable();
        // Registering this activity as listener is what lets onAnimationCompleted chain the loop,
        // error and done GIFs after this intro.
        gifDrawableConnection.addAnimationListener(this);
        gifDrawableConnection.start();
    }

    @Override
    public void onClick(View v)
    {
        if(v==flechaCloseButton)
        {
            cerrar();
        }
        else if(v == doneButton)
        {
            // All three fields are validated before anything is sent. The values are copied into
            // fields because ConnLoop reads them later on the UI thread.
            if(checkData()==true)
            {
                hideKeyboard(true);
                sUDI = udiWrapper.getEditText().getText().toString();
                sLogin = emailWrapper.getEditText().getText().toString();
                sPassword = passWrapper.getEditText().getText().toString();

                launchAnimationConnection();
                if(threadConnLoop==null)
                {
                    threadConnLoop = new ConnLoop();
                    threadConnLoop.start();
                }
                // On the next 500 ms tick ConnLoop sees state 10 and sends the login query.
                estAdd = 10;
            }
        }
        else if(v == buscarImage)
        {
            hideKeyboard(true);
            // An empty adapter clears the previous results, and the rotating icon shows the search
            // is running.
            ArrayList<Devicei> list = new ArrayList<Devicei>();
            deviceAdapter = new DeviceAdapter(list, recycledViewOnClick);
            recycledBusqueda.setAdapter(deviceAdapter);

            searchingText.setText(getString(R.string.searching));
            linearNoDevices.setVisibility(View.GONE);
            recycledBusqueda.setVisibility(View.GONE);
            animateSearchImage();
            linearInquiry.setVisibility(View.VISIBLE);
            if(threadConnLoop==null)
            {
                threadConnLoop = new ConnLoop();
                threadConnLoop.start();
            }
            // On the next tick ConnLoop sets timer to kMAXTimeToFINDGGG and moves to state 2.
            estAdd = 1;
        }
        else if(v == updateBusqueda)
        {
            // A refresh reuses the running loop and only restarts the discovery states.
            searchingText.setText(getString(R.string.searching));
            linearNoDevices.setVisibility(View.GONE);
            recycledBusqueda.setVisibility(View.GONE);
            animateSearchImage();
            estAdd = 1;
        }
        else if(v==cerrarBusqueda)
        {
            // Closing the list puts ConnLoop back to idle, so no discovery result appears later.
            estAdd =0;
            linearInquiry.setVisibility(View.GONE);
            linearNoDevices.setVisibility(View.GONE);
        }
        else if(v==noButtonConnection)
            TIPO = ERROR;
        else if(v==yesButtonConnection)
            TIPO = DONE;
        else if(v==tryagainButtonConnection)
            showWelcome();
        else if(v==finishButtonConnection)
        {
            closeAll();
            exit=true;
            udp = null;
            backToMain();
        }

    }

    private void hideKeyboard(boolean hide) {
        // Hides the soft keyboard through the focused view, and does nothing when no view has
        // focus.
        View view = getCurrentFocus();
        if(view != null) ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    //ANIMATION LISTENER
    @Override
    public void onAnimationCompleted(int loopNumber)
    {
        // Completions only count while the overlay is visible, so callbacks after it has closed
        // change nothing.
        if(formConnection.getVisibility() == View.VISIBLE)
        {
            switch (TIPO)
        {
            // After the intro ends in INIT, the loop GIF is loaded once. The loop flag makes later
            // INIT completions do nothing.
            case INIT:
                if(!loop)
                {
                    if(gifDrawableConnection!=null)
                    {
                        gifDrawableConnection.stop();
                        loop = true;
                        gifImageViewConnection.setImageResource(R.mipmap.anim_conn_loop_small);
                        gifDrawableConnection = (GifDrawable)gifImageViewConnection.getDrawable();
                        gifDrawableConnection.addAnimationListener(this);
                        gifDrawableConnection.start();
                    }
                }
                break;
            // Two steps: the first completion after TIPO becomes ERROR plays the error GIF, and
            // the next completion plays the looping error GIF and shows the retry bar. finError
            // then blocks any further change.
            case ERROR:
                if(!finError)
                {
                    if(!loopError)
                    {
                        gifDrawableConnection.stop();
                        loopError = true;
                        gifImageViewConnection.setImageResource(R.mipmap.anim_conn_error_small);
                        gifDrawableConnection = (GifDrawable)gifImageViewConnection.getDrawable();
                        gifDrawableConnection.addAnimationListener(this);
                        gifDrawableConnection.start();
                    }
                    else
                    {
                        gifDrawableConnection.stop();
                        gifImageViewConnection.setImageResource(R.mipmap.anim_conn_loop_error_small);
                        gifDrawableConnection = (GifDrawable)gifImageViewConnection.getDrawable();
                        gifDrawableConnection.addAnimationListener(this);
                        gifDrawableConnection.start();
                        finError=true;
                        changeTexts();
                    }
                }
                break;
            // Same two steps as ERROR. The second completion also shuts down the threads and UDP
            // and finishes with result 100.
            case DONE:
                if(!finDone)
                {
                    if(!loopDone)
                    {
                        gifDrawableConnection.stop();
                        loopDone = true;
                        gifImageViewConnection.setImageResource(R.mipmap.anim_conn_done_small);
                        gifDrawableConnection = (GifDrawable)gifImageViewConnection.getDrawable();
                        gifDrawableConnection.addAnimationListener(this);
                        gifDrawableConnection.start();
                    }
                    else
                    {
                        gifDrawableConnection.stop();
                        gifImageViewConnection.setImageResource(R.mipmap.anim_conn_loop_done_small);
                        gifDrawableConnection = (GifDrawable)gifImageViewConnection.getDrawable();
                        gifDrawableConnection.addAnimationListener(this);
                        gifDrawableConnection.start();
                        finDone=true;
                        //MOSTRAR BOTON Y BOTONES
                        changeTexts();
                        closeAll();
                        exit=true;
                        udp = null;
                        backToMain();
                    }
                }
                break;
            default:
                break;
        }
    }
}
    private void  animateSearchImage() {
        // Turns the refresh icon from 350 to 0 degrees about its centre, one 2-second turn at a
        // time, with no end. showTableDeviceDiscovered removes it with setAnimation(null).
        RotateAnimation rotateAnimation = new RotateAnimation(350,  0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(2000);
        updateBusqueda.startAnimation(rotateAnimation);
    }

    private void closeAll()
    {
        // interrupt wakes the loop from its sleep. exit being true is what ends both loops, since
        // ConnLoop catches the interrupt and checks exit again.
        try {
            if(threadConnLoop!=null) {
                threadConnLoop.interrupt();
                threadConnLoop=null;
                exit = true;
            }
            else
                exit = true;
        } catch (Exception e) {
            Log.e("ISG", "Ex: " + e.toString());
        }
        // Stopping the helper and setting it to null makes the UDP-dependent ConnLoop cases skip
        // their work.
        if(udp!=null)
        {
            udp.stop();
            udp=null;
        }
    }

    private void volver() {
        // Result 100 with a slide-out transition.
        setResult(100);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    private void cerrar() {
        closeAll();
        // Result 0 tells the caller that no device was added.
        setResult(0);
        finish();
    }

    private void showTableDeviceDiscovered()
    {
        ArrayList<Devicei> devices = new ArrayList<Devicei>();
        //Esto indica que no hay nada
        if(udp==null)
        {
            linearNoDevices.setVisibility(View.VISIBLE);
            recycledBusqueda.setVisibility(View.GONE);
            updateBusqueda.setAnimation(null);
            linearInquiry.setVisibility(View.VISIBLE);
            searchingText.setText("Gateway Devices");
        }

        // One Devicei is built per detected index from that index's name, IP and ID. For example,
        // 2 detections give 2 rows, and 0 shows the no-devices panel.
        if(udp.getNumberOfGGGDetected()==0)
        {
            linearNoDevices.setVisibility(View.VISIBLE);
            recycledBusqueda.setVisibility(View.GONE);
        }
        else
        {
            for (int i = 0; i < udp.getNumberOfGGGDetected(); i++) {
                devices.add(new Devicei(udp.getGGGName(i),
                        udp.getGGGIP(i), udp.getGGGID(i)));
            }
            deviceAdapter = new DeviceAdapter(devices, recycledViewOnClick);
            recycledBusqueda.setAdapter(deviceAdapter);
            linearNoDevices.setVisibility(View.GONE);
            recycledBusqueda.setVisibility(View.VISIBLE);
        }
        // Stops the spinning refresh icon and changes the header from the searching text to the
        // results title.
        updateBusqueda.setAnimation(null);
        linearInquiry.setVisibility(View.VISIBLE);
        searchingText.setText("Gateway Devices");
    }

    private void timerLoop()
    {
        Thread t = new Thread()
        {
            @Override
            public void run(){
                // Lowers timer once a second and clamps it at 0. A value of 8 therefore runs out
                // after about 8 to 9 seconds, depending on where in the second it was set.
                while (exit==false) {
                    timer--;
                    if(timer<0)
                        timer=0;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();

    }

    public String handleNewError(String errorCode) {
        String result;
        // Code -1000 maps to the general error text. Any other code shows the name value from the
        // last fast-info answer.
        if (errorCode.equals("-1000")) {
            result = getString(R.string.general_error);
        } else {
            Map<String, String> answerFast = xml.getAnswerFastInfoFromGGGwithAddress();
            result = answerFast.get("name");
        }
        return  result;
    }

    private void backToMain() {
        // Result 100 tells the caller that a device was added.
        setResult(100);
        finish();
    }

    public boolean checkData()
    {
        //PASS
        int wrongPass=0;
        // Each field that fails gets its error text and an empty hint. A field that passes has its
        // error turned off and its hint restored.
        if(passWrapper.getEditText().getText().toString().length()==0) {
            passWrapper.setError(getString(R.string.pass_error));
            passWrapper.setHint("");
            wrongPass = 1;
        }
        else
        {
            passWrapper.setErrorEnabled(false);
            passWrapper.setHint(getString(R.string.pass_hint));
        }
        int wrongLogin=0;
        if(emailWrapper.getEditText().getText().toString().length()==0){
            emailWrapper.setHint("");
            emailWrapper.setError(getString(R.string.login_error));
            wrongLogin=1;
        }
        else
        {
            emailWrapper.setErrorEnabled(false);
            emailWrapper.setHint(getString(R.string.login_hint));
        }
        int wrongUDI=0;
        if(udiWrapper.getEditText().getText().toString().length()==0){
            udiWrapper.setHint("");
            udiWrapper.setError(getString(R.string.udi_error));
            wrongUDI = 1;
        }
        else
        {
            udiWrapper.setErrorEnabled(false);
            udiWrapper.setHint(getString(R.string.udi_hint));
        }
        // This second UDI check repeats the first with a minimum of 10 characters, and its outcome
        // sets the final UDI error state. For example, abc fails both checks, and a 12-character
        // UDI passes both.
        if(udiWrapper.getEditText().getText().toString().length()<10){
            udiWrapper.setHint("");
            udiWrapper.setError(getString(R.string.udi_error));
            wrongUDI = 1;
        }
        else
        {
            udiWrapper.setErrorEnabled(false);
            udiWrapper.setHint(getString(R.string.udi_hint));
        }
        // True only when all three checks passed. For example, a valid UDI and login with an empty
        // password gives false.
        return wrongUDI != 1 && wrongPass != 1 && wrongLogin != 1;
    }

    private class ConnLoop extends Thread{
        public void run(){

            while(exit==false)
            {
                // Each step runs on the UI thread, so the state reads and view changes there
                // happen in order with the clicks, while this thread only paces the steps at 500
                // ms.
                runOnUiThread(new Runnable() {
                    public void run() {
                        String IPselected="";
                        Log.v("test", "LOOP CONNLOOP");
                        switch(estAdd)
                        {
                            case 0:
                                break;
                            // Starts the discovery countdown and hands over to state 2 on the next
                            // tick.
                            case 1:
                                timer = kMAXTimeToFINDGGG;
                                estAdd = 2;
                                break;
                            case 2://UDP > FIND DEVICES LIST
                                if(udp!=null) {
                                    // While UDP has not started, the countdown is held at its full
                                    // value, so the 8 seconds count from the start. When it
                                    // reaches 0 the list is shown and the state moves to 3, which
                                    // idles.
                                    if (udp.isStarted() == false)
                                        timer = kMAXTimeToFINDGGG;
                                    if (timer == 0)
                                    {
                                        estAdd++;
                                        showTableDeviceDiscovered();
                                    }
                                }
                                break;
                            case 10://QUERY WITH THE IP FOUNDED
                                if(udp!=null) {
                                    // If UDP found no address for this UDI, or one shorter than 5
                                    // characters, the query goes over HTTPS to a cloud address
                                    // built from the UDI. Otherwise it goes over plain HTTP to the
                                    // local IP.
                                    IPselected = udp.findIPForThisID(sUDI);
                                    String address = "";
                                    if(IPselected==null||IPselected.length()<5)
                                    {
                                        address = "https://"+sUDI+".device-cloud.example";
                                    }else{
                                        address = "http://"+IPselected;
                                    }
                                    xml.reset();
                                    xml.setCurrentAddress(address);
                                    // The login is lowercased both for the query and when the
                                    // device is saved in state 20.
                                    xml.setCurrentLogin(sLogin.toLowerCase());
                                    xml.setCurrentPass(sPassword);
                                    xml.getFastInfoFromGGGWithAddress();
                                    // The wait is measured in timer seconds. For example, a 10000
                                    // ms request timeout gives timer 10.
                                    timer = xml.getkTimeoutRequest()/1000;
                                    estAdd = 20;
                                    errorMsg.setText("ERROR:Unknown");
                                }
                                break;
                            case 20:
                                // Polled every tick. A positive error saves the device and moves
                                // to state 30, which idles while the done animation finishes the
                                // screen. A negative error, or timer reaching 0, shows the message
                                // and returns to idle with TIPO set to ERROR. A value of 0 keeps
                                // polling.
                                Map<String, String> answerFast = xml.getAnswerFastInfoFromGGGwithAddress();
                                int error = Integer.parseInt(answerFast.get("error"));
                                String errorCode = answerFast.get("errorcode");
                                String gggName = answerFast.get("name");
                                if (gggName == null) {
                                    gggName = "";
                                }
                                if (error > 0) {
                                    //OK
                                    Log.v("test", "Device SAVED");
                                    TIPO = DONE;
                                    devices newDevice = new devices();
                                    newDevice.gggID = sUDI;
                                    newDevice.gggPass = sPassword;
                                    newDevice.gggName = gggName;
                                    newDevice.gggLog = sLogin.toLowerCase();
                                    deviceList.addNewDevice(newDevice);
                                    estAdd = 30;
                                }
                                // A timeout is forced into the error branch below, with error -1
                                // and the Request Timeout code.
                                if(timer==0)
                                {
                                    error = -1;
                                    errorCode = "Request Timeout";
                                }

                                if (error < 0) {
                                    Log.v("test", "ERROR: " + xml.getErrorText(errorCode));
                                    errorMsg.setText(handleNewError(errorCode));
                                    TIPO = ERROR;
                                    estAdd = 0;
                                }
                                break;
                            case 40:
                                backToMain();
                                break;
                            default:
                                break;
                        }
                    }
                });
                try {
                    // Sets the pace of the state machine, so each step waits up to about 500 ms
                    // after the previous one.
                    Thread.sleep( 500 );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
