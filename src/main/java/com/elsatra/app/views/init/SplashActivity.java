/*
 * Shows a splash layout for a short delay, then opens HomeActivity when SaveAPI reports stored
 * entries and WelcomeActivity otherwise. The delay is 400 ms when entries exist and 2000 ms when
 * there are none. A background thread does the waiting, then starts the next screen and finishes
 * this one.
 */
package com.elsatra.app.views.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.elsatra.app.R;
import com.elsatra.app.views.main.HomeActivity;
import com.miratra.core.SaveAPI;

public class SplashActivity extends Activity {

	protected boolean _active = true;
    protected int _splashTime = 2000;
    
	private Context context;
	private SaveAPI deviceList;
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// A launcher MAIN intent reaching an instance that is not the task root means the task
    	// already exists, so this instance finishes without showing anything.
    	if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}

    	requestWindowFeature(Window.FEATURE_NO_TITLE);  
    	  setContentView(R.layout.activity_splash);
    	      	  
    	  context = this;
    	  this.deviceList = SaveAPI.createSaveAPI();
    	  this.deviceList.initSaveAPI(this);
    	  
    	  if(deviceList.getCount()>0){
    		  _splashTime = 400;
    	  }else{
    		  _splashTime = 2000;
    	  }

    	 Thread splashThread = new Thread() {
    		  @Override
    		  public void run() {
    		    try {
    		      int waited = 0;
    		      // The wait moves in 100 ms steps and only counts them while _active is true, so
    		      // clearing _active ends the loop early.
    		      while(_active && (waited < _splashTime)) {
    		        sleep(100);
    		        if(_active) {
    		          waited += 100;
    		        }
    		      }
    		    } catch(InterruptedException e) {
    		      // do nothing
    		    } finally {

    		    	// This runs in finally, so navigation happens after a full wait and after an
    		    	// interrupt alike. The entry count is read again here rather than reused.
    		    	if(deviceList.getCount()>0){
    		    		  Intent intent = new Intent(context, HomeActivity.class);
	    		          startActivity(intent);
    				  	  overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    					  finish();

    		    	  }else{
    					  Intent intent = new Intent(context, WelcomeActivity.class);
	    		          startActivity(intent);
    					  overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    					  finish();
    		    	  }

    		    }
    		  }
    		};
    		splashThread.start();
    	
    }


}
