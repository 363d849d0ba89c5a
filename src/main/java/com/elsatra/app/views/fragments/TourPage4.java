/*
 * Runs one page of a setup tour: it searches the local network for devices, lets the user pick
 * one, opens that device's setup page in a WebView, then registers the device and asks it to
 * restart before opening HomeActivity. reload() starts two background threads that share the
 * volatile exit and timer fields. ConnectLoop wakes every 500 ms and posts one step of a state
 * machine, keyed by estBeginIns, to the UI thread. timerLoop counts timer down once a second.
 * closeAll() sets exit, which ends both threads, and resets every view and flag so that a later
 * reload() starts from the beginning. Lifecycle callbacks call closeAll() except while a WebView
 * file chooser is open, and onResume calls initAPP() to re-create the helpers that closeAll()
 * dropped.
 */
package com.elsatra.app.views.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatra.app.R;
import com.elsatra.app.adapters.DeviceAdapter;
import com.elsatra.app.components.RecycledViewOnClick;
import com.elsatra.app.models.Devicei;
import com.elsatra.app.utils.Utils;
import com.elsatra.app.views.init.TourActivity;
import com.elsatra.app.views.main.HomeActivity;
import com.miratra.core.SaveAPI;
import com.miratra.core.UDP;
import com.miratra.core.XML;
import com.miratra.core.devices;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Also serves as the GIF listener, so the connection animation can advance from one clip to the
 * next each time a clip finishes a loop.
 */
public class TourPage4 extends Fragment implements View.OnClickListener, AnimationListener {

    private GifImageView gifImageView;
    private GifImageView gifImageViewRestarting;
    private GifDrawable gifDrawable;
    private GifDrawable gifDrawableRestarting;

    private ViewGroup view;

    /**
     * INIT, ERROR, DONE and WEB are the values TIPO takes; onAnimationCompleted and changeTexts
     * switch on it to pick the next GIF clip and bottom panel.
     */
    private static final int INIT = 0;
    private static final int ERROR = 1;
    private static final int DONE = 2;
    private static final int WEB = 3;
    /**
     * Used in two roles: as a number of seconds to count down after the restart request, and as
     * the estBeginIns state that sends the info request (case 20).
     */
    public static final  int KTimeToRebooting = 20;		// Tiempo antes de liberar la App tras el reinicio
	/**
	 * Seconds to wait for the info answer before case 21 goes back to case 20 and sends the
	 * request again.
	 */
	public static final  int KTimeToAnswerINFOforName = 3;
    /**
     * Seconds that case 2 waits, counted from when UDP reports it has started, before it shows the
     * list of found devices.
     */
    public static final  int kMAXTimeToFINDGGG = 8;



    private RelativeLayout lBottomMain;
    private RelativeLayout lbottom;
    private RelativeLayout lok;
    private RelativeLayout lnok;

    private RelativeLayout linearInquiry;
    private LinearLayout linearNoDevices;
    private RelativeLayout restartingLayout;
    private TextView textRestarting;


    private Button yesButton;
    private Button noButton;

    private Button tryagainButton;
    private Button finishButton;
    private Button cancelButton;

    /**
     * One-shot flags for the animation chain: loop marks the switch to the looping search clip,
     * loopX the switch to the DONE or ERROR clip, and finX the switch to that result's looping
     * clip. reload() and closeAll() clear them all.
     */
    private boolean loop 		= false;
    private boolean loopError 	= false;
    private boolean finError 	= false;
    private boolean finDone  	= false;
    private boolean loopDone 	= false;

    /**
     * Holds one of INIT, ERROR, DONE or WEB; starts at -1 until onCreateView sets INIT.
     */
    private int TIPO = -1;
    private RecycledViewOnClick recycledViewOnClick;
    private TextView searchingText;
    private ImageView updateBusqueda;
    private ImageView cerrarBusqueda;
    private RecyclerView recycledBusqueda;
    private LinearLayout ltop;

    /**
     * Non-null while a search run is active; reload() starts the two threads only when it is null,
     * so pressing refresh again does not start a second pair.
     */
    private ConnectLoop threadConnLoop = null;
	/**
	 * Current step of the ConnectLoop state machine: 0 idle, 1 to 3 searching, 10 open setup page,
	 * 20 and 21 info request, 40 to 42 restart and leave. Steps 3 and 42 have no case, so the loop
	 * idles there until something else changes the value.
	 */
	private int estBeginIns = 0;
	private devices selectedDevice = null;
	private XML xml;
	private UDP udp;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

	/**
	 * Written on the UI thread and read by both background threads; volatile makes a change seen
	 * by the other threads on their next check.
	 */
	volatile boolean exit = false;
	/**
	 * Seconds left on the current wait. timerLoop counts it down and never lets it go below 0,
	 * while the state machine sets it. Case 2, for example, sets 8 and moves on once it reads 0.
	 */
	volatile int timer = 0;

    private SaveAPI deviceList;             // Manejador de la lista de dispositivos
    private DeviceAdapter deviceAdapter;

    private LinearLayout contentWebView;
    private WebView webView;
    private WebSettings webSettings;
    private ImageView cerrarWebView;


    private Uri mCapturedImageURI = null;
    /**
     * Address of the device the user tapped; ConnectLoop builds the setup page URL and the XML
     * requests from it.
     */
    private String sLocalIP = "";

    /**
     * When false, the next page start in Client shows a "Loading..." dialog once and then sets
     * this back to true. A device tap sets it to false, so only the first page of that device
     * shows the dialog.
     */
    private boolean disableLoadingWebDialog = true;

    private WebViewClient client2 = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Uri url = request.getUrl();
            handleError(view, error.getErrorCode(), error.getDescription().toString(), url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            handleError(view, errorCode, description, Uri.parse(failingUrl));
        }

        private void handleError(WebView view, int errorCode, String description, Uri uri) {
            uri.getHost();
            uri.getScheme();
        }
    };


    public TourPage4() {}


    //FileChooser
    private static final String TAG = "WebActivity";
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final int FILECHOOSER_RESULTCODE = 1;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    private String mCameraPhotoPath;
    private Uri fileUri;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.activity_connection, container, false);
        lBottomMain = (RelativeLayout) view.findViewById(R.id.lbottom_main);
        lBottomMain.setVisibility(View.GONE);

        yesButton   = (Button) view.findViewById(R.id.yes_button);
        yesButton.setOnClickListener(this);

        noButton    = (Button) view.findViewById(R.id.no_button);
        noButton.setOnClickListener(this);

        ltop = (LinearLayout) view.findViewById(R.id.ltop);

        lbottom = (RelativeLayout) view.findViewById(R.id.lbottom);
        lok = (RelativeLayout) view.findViewById(R.id.lbottom_ok);
        lnok = (RelativeLayout) view.findViewById(R.id.lbottom_nok);

        tryagainButton = (Button) view.findViewById(R.id.cancel_button_nok);
        finishButton = (Button) view.findViewById(R.id.cancel_button_ok);

        tryagainButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        restartingLayout = (RelativeLayout) view.findViewById(R.id.restarting_layout);
        restartingLayout.setVisibility(View.GONE);
        textRestarting = (TextView) view.findViewById(R.id.text_restarting);
        textRestarting.setText(getString(R.string.restarting_device));
        gifImageViewRestarting = (GifImageView) view.findViewById(R.id.anim_gif_restarting);
        gifImageViewRestarting.setImageResource(R.mipmap.anim_init_loop_small);
        // Cast needed because setImageResource with a GIF resource gives the view a GifDrawable;
        // case 40 later starts this drawable.
        gifDrawableRestarting = (GifDrawable) gifImageViewRestarting.getDrawable();


        // The page opens in the INIT state with hidden page indicators (ltop) and a zeroed state
        // machine; exit is cleared so that threads started later by reload() will run.
        TIPO = INIT;
        ltop.setVisibility(View.INVISIBLE);


        prepareInquiry();
        prepareWeb();

		estBeginIns = 0;
		exit = false;
		timer = 0;


        initAPP();


        return view;
    }


    /**
     * Creates the UDP and XML helpers and a partial wake lock, each only if it is missing.
     * closeAll() nulls all three, so the next call re-creates them. The wake lock is acquired only
     * when not already held, which lets onResume and reload() both call this without stacking
     * acquisitions. The partial lock keeps the CPU running while the threads poll.
     */
    private void initAPP(){

        if(udp == null){
            udp = new UDP(getActivity());
        }
        if (xml == null){
            xml = XML.createXML(this.getActivity());
		    xml.startXML();
        }

        if(powerManager == null){
            powerManager = (PowerManager) this.getActivity().getSystemService(Context.POWER_SERVICE);
            TourActivity activity = ((TourActivity) this.getActivity());
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
        }

        if (this.wakeLock!=null)
            if(!this.wakeLock.isHeld()){
                this.wakeLock.acquire();
            }

        // Unlike the helpers above, the device list store is fetched and initialised on every
        // call.
        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(this.getActivity());

        // Turns the loading dialog off again; only a device tap turns it back on.
        disableLoadingWebDialog = true;

        ((TourActivity) getActivity()).setDisablegoBackWeb(false);
    }

    /**
     * Sets up the hidden setup WebView with JavaScript and file access, the Client page handler,
     * the ChromeClient file chooser, and a wide viewport. It also asks for permissions if Utils
     * reports that they are missing.
     */
    private void prepareWeb(){
        cerrarWebView = (ImageView) view.findViewById(R.id.cerrar_webview);
        cerrarWebView.setOnClickListener(this);

        contentWebView = (LinearLayout) view.findViewById(R.id.content_webview);
        contentWebView.setVisibility(View.GONE);

        webView = (WebView) view.findViewById(R.id.webview_conn);

        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(vmPolicy);

        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();

        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // Loads about:blank so that no earlier page shows before a device is picked.
        clearWebView();


        if ( !Utils.checkPermissions( requireActivity() ) ){
            // Request permission the user
            Utils.requestPermission( requireActivity(), requireContext() );
        }

    }

    /**
     * Binds the search overlay and its list. Tapping a device stores its address and sets
     * estBeginIns to 10; on its next tick ConnectLoop loads the setup page. The overlay and the
     * empty notice start hidden.
     */
    private void prepareInquiry(){
        searchingText = (TextView) view.findViewById(R.id.searching_text_conn);

		updateBusqueda = (ImageView) view.findViewById(R.id.update_inquiry_conn);
		updateBusqueda.setOnClickListener(this);

		cerrarBusqueda = (ImageView) view.findViewById(R.id.cerrar_inquiry_conn);
		cerrarBusqueda.setOnClickListener(this);

        recycledBusqueda = (RecyclerView) view.findViewById(R.id.lista_inquiry_conn);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity(),LinearLayoutManager.VERTICAL,false);
        recycledBusqueda.setLayoutManager(layoutManager);
        // Runs on the UI thread while ConnectLoop is idling at step 3, so setting the state here
        // hands control back to the loop.
        recycledViewOnClick = new RecycledViewOnClick() {
            @Override
            public void onClick(View vView, Devicei dev) {
                sLocalIP = dev.getAddress();
				estBeginIns = 10;
                linearInquiry.setVisibility(View.GONE);
                linearNoDevices.setVisibility(View.GONE);
                disableLoadingWebDialog = false;
            }
        };

        linearInquiry = (RelativeLayout) view.findViewById(R.id.linear_inquiry_conn);
        linearNoDevices = (LinearLayout) view.findViewById(R.id.linear_no_devices_conn);
        linearInquiry.setVisibility(View.GONE);
        linearNoDevices.setVisibility(View.GONE);
    }


    /**
     * Puts the first connection clip on the view and registers this fragment as its listener. Each
     * finished loop then calls onAnimationCompleted, which swaps in the next clip.
     */
    private void launchAnimation(){
        gifImageView = (GifImageView) view.findViewById(R.id.anim_gif);
        gifImageView.setImageResource(R.mipmap.anim_conn_small);
        gifDrawable = (GifDrawable) gifImageView.getDrawable();
        gifDrawable.addAnimationListener(this);
        gifDrawable.start();

        lBottomMain.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {

        if(view == noButton){
            TIPO = ERROR;
        }else if(view == yesButton){
            TIPO = DONE;
        }else if(view == tryagainButton){
			closeAll();
            ((TourActivity) getActivity()).unlockSlide();
        }else if(view == finishButton){
            Intent intent = new Intent(this.getActivity(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.left_in,R.anim.left_out);
        }else if(view == cerrarBusqueda){
			closeAll();
            ((TourActivity) getActivity()).unlockSlide();
        }else if(view == cerrarWebView){
			closeAll();
            ((TourActivity) getActivity()).showTop();// Show page indicators
            ((TourActivity) getActivity()).unlockSlide();
        }else if(view == updateBusqueda){
            reload();
        }
    }



    @Override
    public void onAnimationCompleted(int loopNumber) {
        // - Gif Animation Listener - TO OVERRIDE FOR THE CORRECT WORK OF Android Gif Drawable Library  -
        // Called when animation finished its one loop.
        switch(TIPO){
            case INIT:
                if(!loop){
                    gifDrawable.stop();
                    loop = true;
                    gifImageView.setImageResource(R.mipmap.anim_conn_loop_small);
                    gifDrawable = (GifDrawable) gifImageView.getDrawable();
                    gifDrawable.addAnimationListener(this);
                    gifDrawable.start();
                }
            break;
            case DONE:
                if(!finDone) {
                    if(!loopDone){
                        gifDrawable.stop();
                        loopDone = true;
                        gifImageView.setImageResource(R.mipmap.anim_conn_done_small);
                        gifDrawable = (GifDrawable) gifImageView.getDrawable();
                        gifDrawable.addAnimationListener(this);
                        gifDrawable.start();
                    }else{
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
            case ERROR:
                if(!finError) {
                    if(!loopError){
                        gifDrawable.stop();
                        loopError = true;
                        gifImageView.setImageResource(R.mipmap.anim_conn_error_small);
                        gifDrawable = (GifDrawable) gifImageView.getDrawable();
                        gifDrawable.addAnimationListener(this);
                        gifDrawable.start();
                    }else{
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
        }
    }

    /**
     * Hides the question panel and shows the success or failure panel that matches TIPO; INIT
     * changes nothing.
     */
    private void changeTexts(){
        switch(TIPO){
            case INIT:
            break;
            case DONE:
                lbottom.setVisibility(View.INVISIBLE);
                lok.setVisibility(View.GONE);
                lok.setVisibility(View.VISIBLE);
            break;
            case ERROR:
                lbottom.setVisibility(View.INVISIBLE);
                lnok.setVisibility(View.VISIBLE);
                lok.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Starts or restarts a search: hides the WebView, resets the animation flags and TIPO, gives
     * the list an empty adapter, and shows the spinning search overlay. It then sets estBeginIns
     * to 1, so ConnectLoop's next tick starts the 8-second wait.
     */
    public void reload(){
           		contentWebView.setVisibility(View.GONE);
        		lbottom.setVisibility(View.VISIBLE);
                lnok.setVisibility(View.GONE);
                lok.setVisibility(View.GONE);

                TIPO = INIT;
                loop=false;
                loopError=false;
                finError=false;
                finDone=false;
                loopDone=false;


                // Clean adapter
                ArrayList<Devicei> listDevices  = new ArrayList<Devicei>();
                deviceAdapter = new DeviceAdapter( listDevices , recycledViewOnClick);
				recycledBusqueda.setAdapter(deviceAdapter);
                searchingText.setText( getString(R.string.searching) );
                linearNoDevices.setVisibility(View.GONE);
        		recycledBusqueda.setVisibility(View.GONE);

        
        		animateSearchImage();
                linearInquiry.setVisibility(View.VISIBLE);
                launchAnimation();

				// exit is cleared before the null check, so threads started after closeAll() do
				// not stop at once.
				estBeginIns = 1;
				exit = false;

				if( threadConnLoop == null ){
					threadConnLoop = new ConnectLoop();
					threadConnLoop.start();
					timerLoop();
				}

				// Called again because closeAll() may have dropped the UDP and XML helpers and the
				// wake lock; case 2 needs udp to be non-null to make progress.
				initAPP();
    }

    /**
     * Blanking the page and clearing history and cache leaves nothing of an earlier device's page
     * for the next visit.
     */
    public void clearWebView(){
            if (webView != null) {
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.clearCache(true);
            }
    }

	/**
	 * Stops a search run and puts the page back to its first state. Setting exit ends both loops
	 * at their next check, and the interrupt cuts short ConnectLoop's 500 ms sleep. The view
	 * changes are posted with runOnUiThread, and the helpers and wake lock are released and nulled
	 * so that initAPP() builds new ones.
	 */
	public void closeAll(){
  		exit = true;
		
		if( xml != null ) xml.stopXML();

  		try {
			if( threadConnLoop != null ){
  				threadConnLoop.interrupt();
    			threadConnLoop = null;
			}
  		} 
		catch(Exception e) {
		}

        if (xml != null) xml.stopXML();

  		getActivity().runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
	    		lBottomMain.setVisibility(View.GONE);
                contentWebView.setVisibility(View.GONE);
	    		if( gifDrawable != null ){
					gifDrawable.stop();
					gifDrawable.removeAnimationListener(TourPage4.this);
					gifImageView.setImageResource(0);
				}
                lbottom.setVisibility(View.VISIBLE);
        		lnok.setVisibility(View.GONE);
        		lok.setVisibility(View.GONE);
	    	}
		});

        if( xml != null ){ xml.stopXML(); xml = null; }
		if( udp != null ){ udp.stop();    udp = null; }


        // With the state at 0, a ConnectLoop tick that was already posted only clears sLocalIP.
        TIPO = INIT;
        loop=false;
        loopError=false;
        finError=false;
        finDone=false;
        loopDone=false;

		estBeginIns = 0;
        timer   = 0;

        // Released only if held, because a release call on a lock that is not held throws.
        if(wakeLock != null){
            if(wakeLock.isHeld()){
                wakeLock.release();
            }
            wakeLock = null;
        }
        if(powerManager != null){
            powerManager = null;
        }

        if(linearInquiry != null){
            linearInquiry.setVisibility(View.GONE);
        }
        if( linearNoDevices != null ){
            linearNoDevices.setVisibility(View.GONE);
        }


        clearWebView();
    }


    /**
     * Spins the refresh icon once every 2 s without end, from 350 degrees back to 0 around its
     * centre. showTableDeviceDiscovered clears it with setAnimation(null).
     */
    private void animateSearchImage(){
        RotateAnimation rotate = new RotateAnimation(350,0,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(2000);
        updateBusqueda.startAnimation(rotate);
    }

    /**
     * Called once by case 2 when the search wait ends. It fills the list from the devices UDP has
     * found, or shows the no-devices notice when there is no UDP helper or the count is 0, then
     * stops the spinner and shows the overlay.
     */
    private void showTableDeviceDiscovered(){
		ArrayList<Devicei> listDevices  = new ArrayList<Devicei>();

		if(udp == null){
        	linearNoDevices.setVisibility(View.VISIBLE);
        	recycledBusqueda.setVisibility(View.GONE);
        	
			updateBusqueda.setAnimation(null);
        	searchingText.setText(getString(R.string.app_name));
        
			linearInquiry.setVisibility(View.VISIBLE);
		
			return;
	    }

		if (udp.getNumberOfGGGDetected() == 0){
        	linearNoDevices.setVisibility(View.VISIBLE);
        	recycledBusqueda.setVisibility(View.GONE);
       }
		else{
        	// Builds one row per index from the name, IP and ID that UDP returns for that same
        	// index. For example, a count of 2 gives rows for index 0 and index 1.
        	for (int i = 0; i < udp.getNumberOfGGGDetected(); i++){
				listDevices.add(new Devicei(udp.getGGGName(i), udp.getGGGIP(i), udp.getGGGID(i)));
        	}


			deviceAdapter = new DeviceAdapter( listDevices , recycledViewOnClick);
			recycledBusqueda.setAdapter(deviceAdapter);

        	linearNoDevices.setVisibility(View.GONE);
        	recycledBusqueda.setVisibility(View.VISIBLE);
       }


        updateBusqueda.setAnimation(null);     
        searchingText.setText(getString(R.string.app_name));        
		linearInquiry.setVisibility(View.VISIBLE);
    }

	/**
	 * Runs until exit is set, or until the fragment has no activity, which also sets exit. Each
	 * pass posts one state step to the UI thread and sleeps for 500 ms, so all view and field
	 * changes of the state machine happen on the UI thread.
	 */
	private class ConnectLoop extends Thread{
		public void run() {

			while (!exit) {

                if(getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            switch (estBeginIns){

                                case 0:
                                    sLocalIP = "";
                                    break;

                                case 1:
                                    // Starts the search wait. From here the machine reaches step 3
                                    // about 8 s after UDP reports that it has started.
                                    timer = kMAXTimeToFINDGGG;
                                    estBeginIns = 2;
                                    break;


                                case 2:
                                    if (udp != null){
                                        // While UDP is not started yet the countdown keeps being
                                        // reset to 8 s, so the wait really begins once UDP is
                                        // running.
                                        if ( udp.isStarted() == false )timer = kMAXTimeToFINDGGG;

                                        if (timer == 0){
                                            estBeginIns ++;
                                            showTableDeviceDiscovered();
                                        }
                                    }
                                    break;

                                case 10:

                                    // Case 10 is entered from a device tap. It shows the WebView
                                    // over the page, loads the device's first-installation page,
                                    // and moves to step 20 on the next tick.
                                    TIPO = WEB;
                                    contentWebView.setVisibility(View.VISIBLE);
                                    ((TourActivity) getActivity()).hideTop();// Hide page indicators

                                    webView.clearCache(true);
                                    webView.loadUrl("http://" + sLocalIP + "/first_installation.php?origen=APP");
                                    estBeginIns = KTimeToRebooting;
                                    break;


                                case 20:
                                    // Sets the login and password that the XML helper uses before
                                    // it sends the info request to the chosen address. The
                                    // 3-second timer then limits how long step 21 waits for an
                                    // answer.
                                    xml.setCurrentLogin( "admin" );
                                    xml.setCurrentPass( "admin" );


                                    xml.getFastFirstInstallFromGGG( sLocalIP, "info");
                                    timer = KTimeToAnswerINFOforName;
                                    estBeginIns = 21;
                                    break;


                                case 21:

                                    // Polled every tick. A device is accepted only when the error
                                    // field parses to a number above 0 and onlyhomekit is exactly
                                    // "no". In that case it is saved with its login in lower case,
                                    // a restart is requested, and the machine moves to 40.
                                    // Otherwise, once 3 s have passed, the machine goes back to 20
                                    // and asks again.
                                    Map<String,String> map = xml.getAnswerFastFirstInstallFromGGG();

                                    if( map != null && parseErrorField( map.get("error") ) > 0 && "no".equals( map.get("onlyhomekit") )){

                                        selectedDevice = new devices();
                                        selectedDevice.gggName = map.get( "name" );
                                        selectedDevice.gggID = map.get( "address" );
                                        selectedDevice.gggLog = map.get( "login" );
                                        if( selectedDevice.gggLog != null ){
                                            selectedDevice.gggLog = selectedDevice.gggLog.toLowerCase();
                                        }
                                        selectedDevice.gggPass = map.get( "pass" );

                                        deviceList.addNewDevice( selectedDevice );

                                        xml.setCurrentLogin( "admin" );
                                        xml.setCurrentPass( "admin" );

                                        xml.getFastFirstInstallFromGGG( sLocalIP, "restart");

                                        estBeginIns = 40;
                                    }
                                    else {
                                        if( timer == 0 ){
                                            estBeginIns = KTimeToRebooting;
                                        }
                                    }
                                    break;

                                case 40:
                                    // Shows the restarting overlay with its animation looping up
                                    // to 100 times, sets the activity's go-to-main flag, and
                                    // starts a 20-second countdown.
                                    restartingLayout.setVisibility(View.VISIBLE);
                                    gifDrawableRestarting.setLoopCount(100);//repeated animation
                                    gifDrawableRestarting.start();

                                    ((TourActivity) getActivity()).setGotoMain(true);
                                    timer = KTimeToRebooting;
                                    estBeginIns ++;
                                    break;
                                case 41:
                                    // Waits until the 20-second countdown reaches 0, then clears
                                    // the flag and opens HomeActivity in a cleared task. Step 42
                                    // has no case, so the loop then does nothing.
                                    if( timer > 0 ) break;

                                    ((TourActivity) getActivity()).setGotoMain(false);
                                    {
                                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                    estBeginIns ++;
                                    break;


                            }
                        }
                    });

                    // An interrupt from closeAll() ends this sleep early, and the loop then sees
                    // exit and stops.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                else{
                    exit = true;
                }
            }
		}
	}

	/**
	 * Turns the answer's error field into a number, giving 0 for null or for text that is not an
	 * integer. For example, "3" gives 3 and "abc" gives 0, so in the case 21 check a missing or
	 * malformed field counts as not accepted.
	 */
	private static int parseErrorField(String value){
		if( value == null ) return 0;
		try {
			return Integer.parseInt( value );
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Once a second, lowers timer by one and sets it to 0 if it drops below, so a wait set to 3
	 * reads 0 after about 3 s and stays there. It stops when exit is set. It is started only
	 * together with a new ConnectLoop in reload().
	 */
	private void timerLoop(){
		Thread thread = new Thread(){
						
			@Override
			public void run() {
				while(!exit) {

                    TourActivity activity = (TourActivity) getActivity(); // null once detached
                    if (activity != null) Log.v("ESC", "Current Page:"+activity.getCurrentPage() );
					timer--;
                    Log.v( "Timer","timer --" );
					if (timer < 0)timer = 0;
						
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}		
			}
		};
	
	 	thread.start();
	}


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        ((TourActivity) getActivity()).setDisablegoBackWeb(false);


        // Stays null unless the result is OK for FILECHOOSER_RESULTCODE; passing null tells the
        // WebView that nothing was chosen.
        Uri[] results = null;

        // Check that the response is a good one
        if (requestCode == FILECHOOSER_RESULTCODE && resultCode == Activity.RESULT_OK) {
            if (intent == null || intent.getData() == null) {
                // If there is not data, then we may have taken a photo
                if (mCameraPhotoPath != null) {
                    results = new Uri[] { Uri.parse(mCameraPhotoPath) };
                }
            } else {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[] { Uri.parse(dataString) };
                } else {
                    results = new Uri[]{fileUri};
                }
            }
        }

        // The older openFileChooser path waits on mUploadMessage for a single Uri.
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(resultCode != Activity.RESULT_OK ? null
                    : intent == null || intent.getData() == null ? mCapturedImageURI : intent.getData());
            mUploadMessage = null;
        }
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
        return;
    }

    // Only needed if you wish to take a Photo and
    // send it back to the Webpage where it was clicked
    public File createImageFile() {

        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName                    = "JPEG_" + timeStamp + "_";
            File storageDirectory = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File image          = File.createTempFile(imageFileName, ".jpg", storageDirectory);
            Uri photoURI = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".provider",
                    image);
            fileUri = photoURI;
            return image;
        }
        catch (Exception error) {
            // no media or other error ignore the error
            return null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.v("ESC","+ ON RESUME +");
        initAPP();
    }
    @Override
    public void onPause(){
        super.onPause();
        Log.v("ESC","- ON PAUSE -");
        // The activity flag is true while a file chooser opened from the WebView is showing.
        // Skipping closeAll() then keeps the search state and the loaded page, so the chooser
        // result can still reach the WebView.
        if( ((TourActivity) getActivity()).getDisablegoBackWeb() == false ){
            closeAll();
        }

    }
    @Override
    public void onStop(){
        super.onStop();
        Log.v("ESC","-- ON STOP --");
        if( ((TourActivity) getActivity()).getDisablegoBackWeb() == false ){
            closeAll();
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.v("ESC","- ON DESTROY -");
        // Nothing resumes after this, so the loops and the wake lock end even with a chooser open.
        closeAll();
    }

    /**
     * Handles page loads for the setup WebView: mailto links go to an outside app and all other
     * links load in this view. It also shows a single loading dialog when disableLoadingWebDialog
     * allows one.
     */
    public class Client extends WebViewClient {

        ProgressDialog progressDialog;

        /**
         * Returning true in both branches means the framework does no default handling of its own.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(url.contains("mailto:")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    view.loadUrl(url);

                }
                return true;
        }


        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the dialog only when none exists and the flag allows it, then sets the flag to
            // true. Redirects and later pages therefore do not show another dialog until the next
            // device tap.
            if(progressDialog == null && !disableLoadingWebDialog) {
                progressDialog = new ProgressDialog(TourPage4.this.getActivity());
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                disableLoadingWebDialog = true;
            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {

            try{
                // Set to null after dismissing, so that a later allowed page start can build a new
                // dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }catch( Exception e ){
                e.printStackTrace();
            }
        }

    }


    /**
     * chooserPath and chooserType are not read anywhere in this class.
     */
    private String chooserPath = null;
    private int    chooserType = -1;


    /**
     * Opens the image picker for file inputs on the page. Both entry points set the activity's
     * disable-go-back flag first, so onPause and onStop skip closeAll() while the chooser is in
     * front, and onActivityResult clears the flag again.
     */
    public class ChromeClient extends WebChromeClient {
        public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {

            ((TourActivity) getActivity()).setDisablegoBackWeb(true);

            // A request still waiting is answered with null first, because the WebView waits for
            // one reply per request and would otherwise be left waiting.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;


            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is offered only if an app can handle the capture intent and the image
            // file was created. Otherwise the chooser offers only the content picker, with an
            // empty extra-intents array.
            if (takePictureIntent.resolveActivity(TourPage4.this.getActivity().getPackageManager()) != null) {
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
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireContext(),
                            requireActivity().getPackageName() + ".provider", photoFile));
                } else {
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

            // The result comes back through onActivityResult with FILECHOOSER_RESULTCODE.
            // Returning true tells the WebView that filePathCallback will be called.
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

            return true;
        }

        /**
         * Entry point for the single-Uri callback. It plans a camera file with a millisecond
         * timestamp in a subfolder of the public Pictures folder and offers the camera next to the
         * image picker. onActivityResult gives back mCapturedImageURI when the result carries no
         * data.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {


            ((TourActivity) getActivity()).setDisablegoBackWeb(true);

            mUploadMessage = uploadMsg;
            // Create AndroidExampleFolder at sdcard
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , "AndroidExampleFolder");
            if (!imageStorageDir.exists()) {
                // Create AndroidExampleFolder at sdcard
                imageStorageDir.mkdirs();
            }
            // Create camera captured image file path and name
            File file = new File(
                    imageStorageDir + File.separator + "IMG_"
                            + String.valueOf(System.currentTimeMillis())
                            + ".jpg");
            mCapturedImageURI = Uri.fromFile(file);

            // Camera capture image intent
            final Intent captureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            // Create file chooser intent
            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");

            // Set camera intent to file chooser
            chooserIntent
                    .putExtra(
                            Intent.EXTRA_INITIAL_INTENTS,
                            new Parcelable[] { captureIntent });

            // On select image call onActivityResult method of activity
            startActivityForResult(
                    chooserIntent,
                    FILECHOOSER_RESULTCODE);

        }

        /**
         * The one-argument and three-argument forms both pass through to the two-argument form;
         * the capture argument is not used.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType,
                                    String capture) {
            openFileChooser(uploadMsg, acceptType);
        }
    }
    class MyJavascriptInterface {
     Context mContext;
      

     /** Instantiate the interface and set the context */    
     MyJavascriptInterface(Context c) {        
      mContext = c;    
     }    
     
     /** Show a toast from the web page */    
      @JavascriptInterface    
      public void showToast(String toast) {        
          Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();    
      }
    
    
      /**
       * Launches a pick-image activity with request code 9 and returns a fixed string at once,
       * before any pick is made. Because 9 is not FILECHOOSER_RESULTCODE, onActivityResult builds
       * no results array for it.
       */
      @JavascriptInterface
      public String choosePhoto(){
       
       Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
       photoPickerIntent.setType("image/*");    
       startActivityForResult(photoPickerIntent, 9);    
          return "test";
      }
    } 



}
