/*
 * Checks ConfigurationActivity's list of saved devices, opened with the group name "Home". Before
 * each test two devices are saved: the admin one from saveDevice at index 0, and a guest one named
 * Cabin at index 1. Rows are read through the RecyclerView's view holders, so a row must be laid
 * out before row() can find it. One test selects a device; the other removes both, which ends on
 * WelcomeActivity.
 */
package com.elsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsatra.app.views.init.WelcomeActivity;
import com.elsatra.app.views.main.ConfigurationActivity;
import com.miratra.core.SaveAPI;
import com.miratra.core.devices;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

/**
 * ConfigurationActivity, the saved devices.
 */
public class DevicesListTest extends AppTest {

    private SaveAPI saved;
    private ConfigurationActivity list;

    @Before
    public void twoDevices() {
        saveDevice("admin", "admin1234");
        saved = SaveAPI.createSaveAPI();
        // Added after saveDevice, so Cabin sits at index 1 both in the list and in SaveAPI.
        saved.addNewDevice(new devices("B000000001", "guest", "guest1234", "Cabin"));
    }

    private ConfigurationActivity open() {
        Intent intent = new Intent(context(), ConfigurationActivity.class).putExtra("group_name", "Home");
        list = launch(ConfigurationActivity.class, intent);
        // Gives the RecyclerView time to lay out its rows before row() reads their view holders.
        idle(100);
        return list;
    }

    /**
     * Finds view id inside the row at position; a row with no view holder yet makes this throw a
     * NullPointerException.
     */
    private View row(int position, int id) {
        RecyclerView rows = list.findViewById(R.id.group_list);
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void aTappedDeviceBecomesTheCurrentOne() throws Exception {
        startDevice();
        open();
        assertEquals("Home", ((TextView) list.findViewById(R.id.title_text)).getText().toString());
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.group_list)).getAdapter().getItemCount());
        assertTrue(shown(row(0, R.id.selected_image)));
        assertFalse(shown(row(1, R.id.selected_image)));
        assertEquals("Cabin", ((TextView) row(1, R.id.nombre_text)).getText().toString());
        // Row 0's description ends with the IP only once the device started above has been found
        // on the LAN.
        waitFor("the IP found on the LAN", 6000,
                () -> ((TextView) row(0, R.id.descripcion_text)).getText().toString().endsWith("IP:127.0.0.1"));

        // The info image expands a row, so its container's height grows past the folded value.
        int folded = row(1, R.id.lcontenedor).getLayoutParams().height;
        row(1, R.id.info_image).performClick();
        idle(100);
        assertTrue(row(1, R.id.lcontenedor).getLayoutParams().height > folded);

        // Tapping Cabin makes index 1 the current device and closes the list with RESULT_OK.
        row(1, R.id.lcontenedor).performClick();
        assertEquals(1, saved.getCurrentDevice());
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(list).getResultCode());
    }

    @Test
    public void removingTheLastDeviceLeadsToWelcome() {
        open();
        list.findViewById(R.id.add_button).performClick();
        assertTrue(started(WelcomeActivity.class));

        // Removing row 0 moves Cabin up to row 0 and does not open Welcome while a device remains.
        row(0, R.id.remove_image).performClick();
        idle(100);
        assertEquals(1, saved.getCount());
        assertEquals("Cabin", ((TextView) row(0, R.id.nombre_text)).getText().toString());
        assertFalse(started(WelcomeActivity.class));
        row(0, R.id.remove_image).performClick();
        assertEquals(0, saved.getCount());
        assertTrue(saved.getDevices().isEmpty());
        // With no devices left, renaming by the admin device's udi() finds nothing and returns
        // false.
        assertFalse(saved.changeNameForThisUDI(udi(), "Home"));
        assertTrue(started(WelcomeActivity.class));
        assertTrue(list.isFinishing());
    }
}
