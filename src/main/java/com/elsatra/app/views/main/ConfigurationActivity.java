/*
 * Builds one row per device saved in SaveAPI, joining each row with the LAN IP that UDP has heard
 * for the device's UDI. The list is built once at start, rebuilt after every delete, and rebuilt
 * once more after REFRESH_MS so that late UDP answers fill in the IPs. When the saved list becomes
 * empty, the screen hands over to a fresh WelcomeActivity task. UDP is stopped and nulled in
 * onDestroy, and the delayed refresh checks for that null.
 */
package com.elsatra.app.views.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatra.app.R;
import com.elsatra.app.adapters.GroupAdapter;
import com.elsatra.app.models.Group;
import com.elsatra.app.views.init.WelcomeActivity;
import com.miratra.core.SaveAPI;
import com.miratra.core.UDP;
import com.miratra.core.devices;

import java.util.ArrayList;

/**
 * The saved devices. Tapping one makes it the current device and goes back to Home, which
 * connects to it; remove deletes one; add opens WelcomeActivity to bring in another device.
 */
public class ConfigurationActivity extends Activity implements View.OnClickListener {

    /** Told by GroupAdapter when a row, or its remove control, is tapped. */
    public interface BtnClickListener {
        void onBtnClick(Group group, int position);

        void onDeleteClick(Group group, int position);
    }

    // Once UDP has heard the devices on the LAN, the list is shown again with their IPs.
    private static final int REFRESH_MS = 3000;

    private SaveAPI deviceList;
    private UDP udp;
    private RecyclerView groupList;
    private Button addButton;

    /**
     * The position comes from GroupAdapter. It matches the index in SaveAPI's device list because
     * showDevices adds the rows in that same order.
     */
    private final BtnClickListener listener = new BtnClickListener() {
        @Override
        public void onBtnClick(Group group, int position) {
            deviceList.saveCurrentDevice(position);
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }

        @Override
        public void onDeleteClick(Group group, int position) {
            // Deletes by looking up the saved device at that index, then rebuilds the rows, so
            // positions shift down after a removal.
            deviceList.removeDevice(deviceList.getDevice(position));
            showDevices();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_configuration);

        String title = getIntent().getStringExtra("group_name");
        // The layout's own title stays unless the extra is present and non-empty.
        if (title != null && !title.isEmpty()) ((TextView) findViewById(R.id.title_text)).setText(title);
        addButton = (Button) findViewById(R.id.add_button);
        addButton.setOnClickListener(this);
        groupList = (RecyclerView) findViewById(R.id.group_list);
        groupList.setLayoutManager(new LinearLayoutManager(this));

        deviceList = SaveAPI.createSaveAPI();
        deviceList.initSaveAPI(this);
        udp = new UDP(this);
        showDevices();
        // Runs once, 3000 ms later, on the main thread. If onDestroy has already run, udp is null
        // and the refresh is skipped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (udp != null) showDevices();
            }
        }, REFRESH_MS);
    }

    private void showDevices() {
        if (deviceList.getCount() == 0) {
            // Nothing left to connect to: start again as SplashActivity does with no device.
            Intent intent = new Intent(this, WelcomeActivity.class);
            // Clearing the task leaves nothing behind the welcome screen, so Back cannot return to
            // a list with no devices.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        ArrayList<Group> groups = new ArrayList<Group>();
        // The row whose index equals SaveAPI's current device is the one marked selected.
        int current = deviceList.getCurrentDevice();
        ArrayList<devices> saved = deviceList.getDevices();
        for (int i = 0; i < saved.size(); i++) {
            devices d = saved.get(i);
            // findIPForThisID may return null for a device not heard yet, and Group.getIP turns
            // that into "".
            groups.add(new Group(d.getGggName(), d.getGggID(), d.getGggLog(), udp.findIPForThisID(d.getGggID()), i == current));
        }
        // A new adapter is set on every rebuild, so row state such as expanded is lost each time.
        groupList.setAdapter(new GroupAdapter(this, groups, listener));
    }

    @Override
    public void onClick(View v) {
        if (v == addButton) {
            // This is not started for a result. showDevices runs only from onCreate, the delayed
            // refresh and a delete, so the list is not rebuilt when this screen returns to the
            // front.
            startActivity(new Intent(this, WelcomeActivity.class));
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (udp != null) {
            // Stops UDP listening when the screen goes away. Nulling it makes the pending refresh
            // skip.
            udp.stop();
            udp = null;
        }
    }
}
