package com.elsatra.app.components;

import android.view.View;

import com.elsatra.app.models.Devicei;

/**
 * Told when a device found on the LAN is tapped in a DeviceAdapter list.
 */
public interface RecycledViewOnClick {
    void onClick(View v, Devicei device);
}
