/*
 * Starts one of two flows from its buttons. The tour and login are each opened for a result. Only
 * a successful login result is acted on: it opens Home and closes this screen.
 */
package com.elsatra.app.views.init;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.elsatra.app.R;
import com.elsatra.app.utils.Keys;
import com.elsatra.app.views.main.HomeActivity;

/**
 * The way in when no device is saved: set up a new device (the tour) or add a device that is
 * already set up (LoginActivity).
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {

    private Button newDeviceButton;
    private Button existingDeviceButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android refuses window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);

        newDeviceButton = (Button) findViewById(R.id.new_device_button);
        existingDeviceButton = (Button) findViewById(R.id.existing_device_button);
        newDeviceButton.setOnClickListener(this);
        existingDeviceButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Compares the views by reference against the two buttons kept in onCreate.
        if (v == newDeviceButton) {
            // No branch in onActivityResult handles FROM_TOUR, so whatever the tour returns leaves
            // this screen open.
            startActivityForResult(new Intent(this, TourActivity.class), Keys.FROM_TOUR);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } else if (v == existingDeviceButton) {
            startActivityForResult(new Intent(this, LoginActivity.class), Keys.FROM_LOGIN);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LoginActivity ends with 100 once the device is saved; its close (0) stays here.
        if (requestCode == Keys.FROM_LOGIN && resultCode == 100) {
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP removes any Home instance already in the task, together with the screens
            // above it, before the new Home starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // Finishing here keeps Back on Home from returning to the welcome screen.
            finish();
        }
    }
}
