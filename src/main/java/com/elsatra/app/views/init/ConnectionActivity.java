/*
 * Runs the on-screen setup of a gate device that is reached over the local network. The user picks
 * an adapter type, the device is found over Wi-Fi or UDP discovery, and its first-installation
 * page opens in a WebView. The device is then asked for its credentials and told to restart. After
 * the restart countdown it is saved to the device list and the screen closes. A background
 * ConnectLoop thread posts one step of the estBeginIns state machine to the UI thread every 500
 * ms, while a second thread started by timerLoop lowers the shared timer once per second. GIF
 * callbacks, the file-chooser hooks and closeAll share the same fields, and closeAll ends both
 * threads through the volatile exit flag.
 */
package com.elsatra.app.views.init;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.elsatra.app.R;
import com.elsatra.app.views.main.HomeActivity;
import com.miratra.core.SaveAPI;
import com.miratra.core.UDP;
import com.miratra.core.XML;
import com.miratra.core.devices;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ConnectionActivity extends Activity implements View.OnClickListener, AnimationListener {

    /**
     * Length in milliseconds of the restart countdown in state 7. It is also the divisor that
     * turns elapsed time into a 0–100 progress value.
     */
    public static final int kMAXTimeToRestartGGG = 95000; //msecs
    /**
     * Loaded into timer, which timerLoop lowers by one each second, so device discovery waits
     * about 8 seconds before the detected devices are counted.
     */
    public static final int kMAXTimeToFINDGGG = 8;
    /**
     * Divided by 10 in state 6, so timer gets 2 and an unanswered info request is resent after
     * about two seconds.
     */
    public static final int TimeOutConnection = 20;
    private final static String TAG = ConnectionActivity.class.getSimpleName();
    /**
     * The INIT, ERROR and DONE values of TIPO choose which chain of GIFs onAnimationCompleted
     * plays next.
     */
    private static final int ERROR = 1;
    private static final int DONE = 2;
    private static final int INIT = 0;

    /**
     * Both request codes are 1, so onActivityResult tells the two chooser paths apart by which
     * callback field is set, not by request code.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    private static final int INPUT_FILE_REQUEST_CODE = 1;

    private RelativeLayout lbottom;
    private RelativeLayout lok;
    private RelativeLayout lnok;
    private Button noButton;
    private Button yesButton;
    private Button tryagainButton;
    private TextView tituloConnText;
    private TextView tituloText;
    private TextView descripcionText;
    private GifDrawable gifDrawable;
    private GifImageView gifImageView;
    private Button finishButton;
    private Context context;
    private boolean loop = false;
    private boolean loopError = false;
    private boolean finError = false;
    private boolean loopDone = false;
    private boolean finDone = false;
    private boolean procesoFinalizado = false;
    private int TIPO = -1;
    private Button cancelButton;
    private SaveAPI deviceList;
    /**
     * Current step of the setup state machine run by ConnectLoop. The value 1000 matches no case,
     * so the loop keeps ticking but does nothing, which parks the flow.
     */
    private int estBeginIns = 0;
    /**
     * Index of the chosen detected device; a negative value means none, and state 5 keeps waiting
     * while it stays negative.
     */
    private int bottonPulsado = -1;
    private WebView webView;
    private UDP udp;
    private XML xml;
    private String IPselected = "";
    private devices d = null;
    /**
     * Keeps the loading dialog in Client to the first page load that happens while the activity is
     * active.
     */
    private boolean firstTime = true;
    private boolean active = false;
    /**
     * When true, onPause and onStop skip closeAll. It is set while the permission dialog or a
     * picker activity sits in front, because those pause this activity and would otherwise stop
     * the flow.
     */
    private boolean disablegoBackWeb = false;
    private PowerManager pm;
    private PowerManager.WakeLock wl;

    /**
     * Read by both background threads and set by closeAll, so it is volatile for cross-thread
     * visibility.
     */
    volatile boolean exit = false;
    String sUDI = "";
    String sLogin = "";
    String sPassword = "";
    /**
     * Seconds left on the current wait. The state machine writes it on the UI thread, and the
     * timerLoop thread counts it down to 0.
     */
    volatile int timer = 0;
    private boolean permisos;
    private ConnectLoop threadConnLoop = null;
    private WebSettings webSettings;
    private ImageChooserManager imageChooserManager;
    private Uri mCapturedImageURI = null;
    /**
     * mUploadMessage serves the older single-Uri chooser callback and mFilePathCallback the array
     * callback; each is cleared after it is answered once.
     */
    private ValueCallback<Uri> mUploadMessage;

    private ValueCallback<Uri[]> mFilePathCallback;
    private String mCameraPhotoPath;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_connection);

        context = ConnectionActivity.this;
        webView = (WebView) findViewById(R.id.webview);

        // An empty VM policy detects nothing, so the file: Uri that openFileChooser gives the
        // camera app does not trip the file-URI exposure check on newer Android versions.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());

        // improve webView performance
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // clear cache when load page
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        firstTime = true;
        active = false;
        disablegoBackWeb = false;

        // requestPermission sets disablegoBackWeb before the system dialog appears, so the pause
        // that the dialog causes does not run closeAll.
        if (!checkPermissions()) {
            requestPermission(10);
        }

        tituloConnText = (TextView) findViewById(R.id.titulo_connection_text);
        yesButton = (Button) findViewById(R.id.yes_button);
        yesButton.setOnClickListener(this);
        noButton = (Button) findViewById(R.id.no_button);
        noButton.setOnClickListener(this);

        tituloConnText.setText(getString(R.string.joining_title));

        tituloText = (TextView) findViewById(R.id.titulo_text);
        descripcionText = (TextView) findViewById(R.id.descripcion_text);
        lbottom = (RelativeLayout) findViewById(R.id.lbottom);
        lok = (RelativeLayout) findViewById(R.id.lbottom_ok);
        lnok = (RelativeLayout) findViewById(R.id.lbottom_nok);
        tryagainButton = (Button) findViewById(R.id.cancel_button_nok);
        finishButton = (Button) findViewById(R.id.cancel_button_ok);
        tryagainButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        // INIT makes the first finished intro animation switch to the waiting loop GIF.
        TIPO = INIT;

        Handler handler = new Handler();
        // Starts the intro GIF 600 ms after creation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchAnimation();
            }
        }, 600);

        // closeAll sets xml to null, so it is created and started here only when absent.
        if (xml == null) {
            xml = XML.createXML(this);
            xml.startXML();
        }
        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(this);
        udp = new UDP(this);
        // The countdown thread starts before ConnectLoop, so timer values set by the first states
        // already count down.
        timerLoop();

        threadConnLoop = new ConnectLoop();
        threadConnLoop.start();

    }


    private boolean checkPermissions() {
        // Returns true if either storage permission is granted; only when both are missing does
        // onCreate ask for them.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission(int requestCode) {
        // When both permissions are missing, permisos is forced to false; otherwise it keeps its
        // value, which starts as false.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permisos = false;
        }
        if (!permisos) {
            this.disablegoBackWeb = true;
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10:
                if (grantResults.length == 2) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.permisos = true;
                        this.disablegoBackWeb = false;
                    } else {
                        this.permisos = false;
                        this.disablegoBackWeb = false;
                    }
                }
            case 20:
                if (grantResults.length == 2) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.permisos = true;
                        this.disablegoBackWeb = false;
                    } else {
                        this.permisos = false;
                        this.disablegoBackWeb = false;
                    }
                }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void launchAnimation() {
        // Registers this activity as the animation listener, so each finished intro loop calls
        // onAnimationCompleted, which chains the later GIFs.
        gifImageView = (GifImageView) findViewById(R.id.anim_gif);
        gifImageView.setImageResource(R.mipmap.anim_conn_small);
        gifDrawable = (GifDrawable) gifImageView.getDrawable();
        gifDrawable.addAnimationListener(this);
        gifDrawable.start();
    }

    @Override
    public void onClick(View v) {

        if (v == noButton) {
            TIPO = ERROR;
        } else if (v == yesButton) {
            TIPO = DONE;
        } else if (v == tryagainButton) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (v == finishButton) {
            Intent main = new Intent(this, HomeActivity.class);
            // NEW_TASK together with CLEAR_TASK starts HomeActivity as the root of a fresh task,
            // so going back does not return to this screen.
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(main);
        }

    }

    @Override
    public void onAnimationCompleted(int loopNumber) {
        switch (TIPO) {
            case INIT:
                if (!loop) {
                    gifDrawable.stop();
                    loop = true;
                    gifImageView.setImageResource(R.mipmap.anim_conn_loop_small);
                    // Setting a new resource replaces the drawable, so the listener must be added
                    // to the new GifDrawable or no further completions would arrive.
                    gifDrawable = (GifDrawable) gifImageView.getDrawable();
                    gifDrawable.addAnimationListener(this);
                    gifDrawable.start();
                }
                break;
            case ERROR:
                if (!finError) {
                    if (!loopError) {
                        gifDrawable.stop();
                        loopError = true;
                        gifImageView.setImageResource(R.mipmap.anim_conn_error_small);
                        gifDrawable = (GifDrawable) gifImageView.getDrawable();
                        gifDrawable.addAnimationListener(this);
                        gifDrawable.start();
                    } else {
                        gifDrawable.stop();
                        gifImageView.setImageResource(R.mipmap.anim_conn_loop_error_small);
                        gifDrawable = (GifDrawable) gifImageView.getDrawable();
                        gifDrawable.addAnimationListener(this);
                        gifDrawable.start();
                        finError = true;
                        changeTexts();
                    }
                }
                break;
            case DONE:
                if (!finDone) {
                    if (!loopDone) {
                        gifDrawable.stop();
                        loopDone = true;
                        gifImageView.setImageResource(R.mipmap.anim_conn_done_small);
                        gifDrawable = (GifDrawable) gifImageView.getDrawable();
                        gifDrawable.addAnimationListener(this);
                        gifDrawable.start();
                    } else {
                        gifDrawable.stop();
                        gifImageView.setImageResource(R.mipmap.anim_conn_loop_done_small);
                        gifDrawable = (GifDrawable) gifImageView.getDrawable();
                        gifDrawable.addAnimationListener(this);
                        gifDrawable.start();
                        finDone = true;
                        changeTexts();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void changeTexts() {
        // Hides the bottom bar and shows either the failure panel (lnok) or the success panel
        // (lok), then marks the process as finished.
        switch (TIPO) {
            case ERROR:
                lbottom.setVisibility(View.GONE);
                lnok.setVisibility(View.VISIBLE);
                lok.setVisibility(View.GONE);
                procesoFinalizado = true;
                break;
            case DONE:
                lbottom.setVisibility(View.GONE);
                lnok.setVisibility(View.GONE);
                lok.setVisibility(View.VISIBLE);
                procesoFinalizado = true;
                break;
        }
    }


    /**
     * Drives the setup by posting one Runnable per half second to the UI thread. Every read and
     * write of estBeginIns by the steps and by the dialog buttons therefore happens on the UI
     * thread.
     */
    private class ConnectLoop extends Thread {

        public ConnectLoop() {
        }

        @Override
        public void run() {

            while (!exit) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (estBeginIns) {
                            // Shows the adapter choice once and moves on to state 1 at once, so
                            // the next tick does not open a second dialog. Wi-Fi jumps to 2, and
                            // Ethernet jumps to 3 with the 8-second discovery timer loaded.
                            case 0: {
                                IPselected = "";
                                AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionActivity.this);
                                builder.setTitle("info").setCancelable(false).setMessage("Which USB adapter is connected to your Gogogate 2?").setPositiveButton("Wi-Fi", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        estBeginIns = 2;
                                        udp.optionEthernetSelected(false);
                                    }
                                }).setNegativeButton("Ethernet", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        estBeginIns = 3;
                                        udp.optionEthernetSelected(true);
                                        timer = kMAXTimeToFINDGGG;
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).create().show();
                                estBeginIns++;
                                break;
                            }
                            // Idle state while the adapter dialog waits for an answer.
                            case 1:
                                IPselected = "";
                                break;
                            // On Wi-Fi, the connected network name must equal a fixed access-point
                            // name. A match moves to 3 with the 8-second timer; no Wi-Fi or
                            // another network shows a notice and parks at 1000.
                            case 2:
                                bottonPulsado = -1;
                                IPselected = "";
                                boolean isSSID = udp.iswifiConnected();
                                if (isSSID) {
                                    String sSSID = udp.getSSID();
                                    boolean even = sSSID.equals("iSmartgate");
                                    if (even) {
                                        estBeginIns++;
                                        timer = kMAXTimeToFINDGGG;
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionActivity.this);
                                        builder.setTitle("info").setMessage("Make sure your Android system is connected to the 'GoGoGate' Wi-Fi network generated by the device itself").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                estBeginIns = 1000;
                                                atras();
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                        // Parking right after show() stops the next tick from
                                        // opening the same notice again.
                                        estBeginIns = 1000;
                                    }
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionActivity.this);
                                    builder.setTitle("info").setMessage("Make sure your Android system is connected to the 'GoGoGate' Wi-Fi network generated by the device itself").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            estBeginIns = 1000;
                                            atras();
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                    estBeginIns = 1000;
                                }
                                break;
                            // While UDP discovery is not running, timer is reset to 8 each tick,
                            // so the wait only runs down once discovery has started. When it
                            // reaches 0, one or more detected devices move to 4; none parks at
                            // 1000 behind a notice.
                            case 3://BUSQUEDA CONEXION SERVIDORES ETHERNET
                                bottonPulsado = -1;
                                IPselected = "";
                                if (!udp.isStarted()) {
                                    timer = kMAXTimeToFINDGGG;
                                }
                                if (timer == 0) {
                                    int numGGGs = udp.getNumberOfGGGDetected();
                                    if (numGGGs > 0) {
                                        estBeginIns++;
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionActivity.this);
                                        builder.setTitle("info").setMessage("Any GogoGate detected").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                estBeginIns = 1000;
                                                atras();
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                        estBeginIns = 1000;
                                    }
                                }
                                break;

                            // Clears any earlier selection before state 5 waits for a device
                            // index.
                            case 4://LISTA DE SERVIDORES DETECTADOS
                                bottonPulsado = -1;
                                IPselected = "";
                                estBeginIns++;
                                break;
                            case 5://LISTA DE SERVIDORES DETECTADOS
                                // Waits while no index is chosen. An index above the detected
                                // count parks at 1000; otherwise the device's first-installation
                                // page loads over HTTP from its address, the flow moves to 6, and
                                // the screen is kept on.
                                if (bottonPulsado < 0) {
                                } else {
                                    if (bottonPulsado > udp.getNumberOfGGGDetected()) {//si falla se sale
                                        estBeginIns = 1000;
                                    } else {
                                        IPselected = udp.getGGGIP(bottonPulsado);
                                        webView.setVisibility(View.VISIBLE);
                                        webView.loadUrl("http://" + IPselected + "/first_installation.php");

                                        estBeginIns++;

                                        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                                        // FULL_WAKE_LOCK keeps the screen on through the page load
                                        // and the restart countdown. It is released in the
                                        // countdown's onFinish, or by closeAll if the screen is left.
                                        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "mywakelocktag:");
                                        if (wl != null && !wl.isHeld()) {
                                            wl.acquire();
                                        }

                                    }
                                }
                                break;
                            case 6://PEDIR INFO A GGG para saber si es nuevo o existente
                                // Asks the selected device for its info and gives the answer about
                                // two seconds before state 7 resends.
                                xml.getFastFirstInstallFromGGG(IPselected, "info");
                                timer = TimeOutConnection / 10;
                                estBeginIns++;
                                break;
                            case 7://RECIBIR INFO
                            {
                                // A positive "error" value is the case that carries the device
                                // data. The name, address, login (lowercased) and password go into
                                // a new devices record, then a restart request is sent and the
                                // countdown dialog shown. Otherwise, once timer hits 0, the flow
                                // goes back to 6 and asks again.
                                Map<String, String> datosVersion = xml.getAnswerFastFirstInstallFromGGG();
                                if (Integer.parseInt(datosVersion.get("error")) > 0) {
                                    d = new devices();
                                    d.gggName = datosVersion.get("name");
                                    d.gggID = datosVersion.get("address");
                                    d.gggLog = datosVersion.get("login");
                                    d.gggLog = d.gggLog.toLowerCase();
                                    d.gggPass = datosVersion.get("pass");

                                    xml.getFastFirstInstallFromGGG(IPselected, "restart");
                                    final ProgressDialog pd = new ProgressDialog(ConnectionActivity.this);
                                    pd.setMessage("Please wait..\nRestarting GoGogate 2");
                                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    pd.setCancelable(false);
                                    pd.setProgress(0);
                                    pd.setMax(100);
                                    pd.show();


                                    // The device is asked to restart and the flow waits the full
                                    // 95000 ms, ticking once per second, before saving it. The
                                    // wake lock taken in state 5 is released when this
                                    // countdown finishes, or earlier by closeAll.
                                    new CountDownTimer(kMAXTimeToRestartGGG, 1000) {
                                        public void onTick(long millisUntilFinished) {
                                            // Example: with 76000 ms left, (95000 − 76000) / 95000
                                            // × 100 gives progress 20.
                                            int progreso = (int) ((kMAXTimeToRestartGGG - millisUntilFinished) / (float) kMAXTimeToRestartGGG * 100.0f);
                                            pd.setProgress(progreso);
                                        }

                                        public void onFinish() {

                                            // The device is saved only after the full restart
                                            // wait, using the record built from the info answer.
                                            deviceList.addNewDevice(d);

                                            pd.dismiss();
                                            // State 9 closes the screen on the next tick.
                                            estBeginIns = 9;
                                            if (wl != null && wl.isHeld()) {
                                                wl.release();
                                            }
                                        }
                                    }.start();

                                    // State 8 does nothing, which holds the loop still while the
                                    // countdown runs on the UI thread.
                                    estBeginIns = 8;


                                } else {
                                    if (timer == 0) {
                                        estBeginIns = 6;// LO INTENTO DE NUEVO..
                                    }
                                }
                            }
                            break;
                            case 8:

                                break;
                            case 9://Cierro esta vista
                                // commit() writes synchronously, so the "index" flag in the
                                // "newDevice" preferences is stored before finish() ends this
                                // screen.
                                SharedPreferences.Editor editor = getSharedPreferences("newDevice", Context.MODE_PRIVATE).edit();
                                editor.putInt("index", 1);
                                editor.commit();
                                finish();
                                break;
                        }
                    }
                });
                try {
                    // Paces the state machine at two steps per second. An interrupt from closeAll
                    // ends the sleep early, and the loop then sees exit.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs separately from ConnectLoop so that waits are measured in whole seconds whatever the
     * 500 ms step rate. It stops at 0 and ends once exit is set.
     */
    private void timerLoop() {
        new Thread() {
            @Override
            public void run() {
                while (!exit) {
                    if (timer > 0) timer--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    public void closeAll() {
        // Setting exit first makes both loops stop at their next check, and the interrupt wakes
        // ConnectLoop from its sleep.
        exit = true;

        try {
            if (threadConnLoop != null) {
                threadConnLoop.interrupt();
                threadConnLoop = null;
            }
        } catch (Exception ex) {
        }

        if (xml != null) {
            xml.stopXML();
        }
        if (udp != null) {
            udp.stop();
            udp = null;
        }
        if (xml != null) {
            xml.stopXML();
            xml = null;
        }
        // The screen is no longer forced on once the flow has ended.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        // Clears the state that gates closing and the loading dialog. onStart sets active again
        // but does not restart the threads, so a closed flow stays stopped.
        disablegoBackWeb = false;
        active = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("ESC", "- ON PAUSE WEBACTIVITY -");
        if (!disablegoBackWeb) {
            closeAll();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("ESC", "-- ON STOP WEBACTIVITY --");

        if (!disablegoBackWeb) {
            closeAll();
        }
    }


    class MyJavascriptInterface {
        Context mContext;

        MyJavascriptInterface(Context c) {
            mContext = c;
        }

        /**
         * This informs the WebView that it can show a toast.
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String choosePhoto() {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            startActivityForResult(i, 9);
            return "test";
        }
    }

    public class ChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {

            disablegoBackWeb = true;

            // Double check that we don't have any existing callbacks
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (Exception ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The "file:" prefix lets onActivityResult turn the path back into a Uri with
                    // Uri.parse when the camera returns no data.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(ConnectionActivity.this,
                                    getPackageName() + ".provider", photoFile));
                } else {
                    // Without a file for the camera to write into, the chooser offers only the
                    // content picker.
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            return true;
        }

        /**
         * Older WebViews call this untyped hook instead of onShowFileChooser. It prepares a
         * timestamped capture file Uri, which onActivityResult returns when the picker result has
         * no data of its own.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

            disablegoBackWeb = true;
            mUploadMessage = uploadMsg;

            File wallpaperDirectory = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");
            // Have the system create the directory if it doesn't exist
            if (!wallpaperDirectory.exists()) {
                wallpaperDirectory.mkdirs();
            }
            // Create a name for the saved image
            File f = new File(wallpaperDirectory + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
            mCapturedImageURI = Uri.fromFile(f);
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent filterIntent = new Intent(Intent.ACTION_GET_CONTENT);
            filterIntent.addCategory(Intent.CATEGORY_OPENABLE);
            filterIntent.setType("image/*");

            Intent intentImg = Intent.createChooser(filterIntent, "Image Chooser");
            intentImg.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

            ConnectionActivity.this.startActivityForResult(intentImg, FILECHOOSER_RESULTCODE);

        }

        /**
         * Both overloads route every variant of the older hook to the two-argument version and
         * ignore the extra arguments.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        disablegoBackWeb = false;

        // The older openFileChooser path waits on mUploadMessage for a single Uri.
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(resultCode != Activity.RESULT_OK ? null
                    : intent == null || intent.getData() == null ? mCapturedImageURI : intent.getData());
            mUploadMessage = null;
        }
        if (mFilePathCallback == null) return;

        if (requestCode == INPUT_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri[] results = null;
            // No data after an OK result means the camera path was used, so the saved camera path
            // is returned. A picked item returns its data string, with fileUri as the fallback.
            if (intent == null || intent.getData() == null) {
                // If there is not data, then we may have taken a photo
                if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                } else {
                    results = new Uri[]{fileUri};
                }
            }
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
            return;
        }

        // Cancellation or another request code must still answer with null, otherwise the WebView
        // keeps waiting and the file input does not respond again.
        mFilePathCallback.onReceiveValue(null);
        mFilePathCallback = null;
    }

    /**
     * Set by createImageFile to the content Uri of the latest temp image.
     */
    private Uri fileUri;

    /**
     * Creates a temporary image file in the app's pictures directory and stores its content URI in fileUri.
     *
     * @return the created file, or null if it could not be created
     */
    public File createImageFile() {
        // createTempFile adds a unique number between this prefix and ".jpg". Any failure is
        // caught and turned into null, so callers see a null return rather than an exception.
        String nombreArchivo = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        try {
            File file = File.createTempFile(nombreArchivo, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    public File createImage() throws IOException {
        // Unlike createImageFile, this writes into the shared public pictures directory and passes
        // an IOException on to the caller.
        String nombreArchivo = "isg_" +
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(
                        new Date()) + "_";
        return File.createTempFile(
                nombreArchivo,
                ".jpg",
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES)
        );
    }


    public class Client extends WebViewClient {
        ProgressDialog progressDialog;

        // Without this method url links are opened in the device default browser, not in the webview
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs containing the fixed vendor host go to an outside app through ACTION_VIEW;
            // every other URL loads in this WebView, and both paths return true.
            if (url.contains("gate-vendor.example")) {
                Context context = view.getContext();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
                return true;
            } else {
                view.loadUrl(url);
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the loading dialog only for the first page start seen while active. firstTime
            // is cleared only after the dialog is shown, so a start before onStart can still show
            // it later.
            if (firstTime) {
                if (active && progressDialog == null) {
                    progressDialog = new ProgressDialog(ConnectionActivity.this);
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                    firstTime = false;
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                // Dismisses the dialog and resets the field to null, so later page finishes find
                // nothing to dismiss.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }


    private void atras() {
    }


    public boolean checkData() {
        return true;
    }
}
