/*
 * Runs HomeActivity against the device from startDevice(), after saving a device with a given
 * login. connect() launches the activity and waits until door 1's name is shown. The tests then
 * read door rows, the ItemGate tiles and their gate objects, drive the knob with touch events,
 * load events in pages, use the drawer menu and the firmware dialog, and check that the push token
 * reaches the device. Images are compared by the resource id Robolectric records for each
 * drawable. The refused-login test skips connect(), since its doors never show.
 */
package com.elsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elsatra.app.components.ItemGate;
import com.elsatra.app.models.Event;
import com.elsatra.app.utils.Utils;
import com.elsatra.app.views.main.ConfigurationActivity;
import com.elsatra.app.views.main.HomeActivity;
import com.elsatra.app.views.main.WebActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * HomeActivity connected to the controller stand-in: its doors, the knob, the events, the menu,
 * the firmware dialog and the push token.
 */
public class HomeTest extends AppTest {

    private HomeActivity home;

    /**
     * Returns once door 1's text view is visible and non-empty, allowing up to 20 seconds; home is
     * set here for tile() and the tests.
     */
    private HomeActivity connect(String login, String pass) throws Exception {
        startDevice();
        saveDevice(login, pass);
        home = launch(HomeActivity.class);
        TextView door1 = home.findViewById(R.id.door1_text);
        waitFor("the doors", 20000, () -> shown(door1) && door1.getText().length() > 0);
        return home;
    }

    /**
     * Robolectric's shadow keeps the resource a drawable was created from, so images can be
     * compared with ids such as R.drawable.mini_open.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private ItemGate tile(int id) {
        return home.findViewById(id);
    }

    @Test
    public void connectsAndShowsEachDoor() throws Exception {
        startDevice();
        saveDevice("admin", "admin1234");
        home = launch(HomeActivity.class);
        // Reads the loading text early, while it still names the saved device being connected to.
        idle(600);
        assertEquals("Connecting to Home", ((TextView) home.findViewById(R.id.text_loading)).getText().toString());
        TextView door1 = home.findViewById(R.id.door1_text);
        waitFor("the doors", 20000, () -> shown(door1) && door1.getText().length() > 0);

        assertEquals("Garage", door1.getText().toString());
        assertEquals(R.drawable.mini_close, image(home.findViewById(R.id.door1_ico)));
        assertEquals("Front gate", ((TextView) home.findViewById(R.id.door2_text)).getText().toString());
        assertEquals(R.drawable.mini_open, image(home.findViewById(R.id.door2_ico)));
        // Door 3 is disabled on the device, so its row stays hidden.
        assertFalse(shown(home.findViewById(R.id.door3_layout)));
        ItemGate garage = tile(R.id.gate1);
        assertTrue(shown(garage));
        assertEquals("21.5ºC", ((TextView) garage.findViewById(R.id.temperature_text)).getText().toString());
        assertEquals(R.drawable.battery_80, image(garage.findViewById(R.id.batteryImage)));
        waitFor("the vertical knob", 5000, () -> shown(garage.findViewById(R.id.linear_control_vertical_alone)));

        // Tapping door 2's row swaps the visible tile: the gate tile shows, the garage tile hides,
        // the gate has neither temperature nor battery, and its knob is horizontal rather than
        // vertical.
        home.findViewById(R.id.door2_layout).performClick();
        ItemGate gate = tile(R.id.gate2);
        assertTrue(shown(gate));
        assertFalse(shown(garage));
        assertFalse(shown(gate.findViewById(R.id.temperature_text)));
        assertFalse(shown(gate.findViewById(R.id.batteryImage)));
        waitFor("the horizontal knob", 5000, () -> shown(gate.findViewById(R.id.linear_control_horizontal_alone)));

        // The device records the push tokens it receives; this waits until the app's current token
        // is among them.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor("the push token", 5000, () -> device.getPushTokens().contains(token));
    }

    @Test
    public void slidingTheKnobToTheEndOpensTheDoor() throws Exception {
        connect("admin", "admin1234");
        ItemGate garage = tile(R.id.gate1);
        View knob = garage.findViewById(R.id.close_image_vertical_alone);
        waitFor("the knob", 5000, () -> shown(knob));
        // A down at y=500, then a move and an up at y=-1000, drag the knob past its end; right
        // after the release the tile's gate reports blocked.
        long t = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, -1000, 0));
        idle(100);
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, -1000, 0));
        assertTrue(garage.gate.isBlocked());

        // Both the device's door 1 and the row's icon must show open before the tile is checked to
        // unblock and read opened.
        waitFor("the door to open", 15000, () -> device.isOpened(1) && image(home.findViewById(R.id.door1_ico)) == R.drawable.mini_open);
        waitFor("the tile to settle", 3000, () -> !garage.gate.isBlocked() && garage.gate.isOpened());
    }

    @Test
    public void eventsComeWithDayHeadersNewestFirstAndTenMoreAtTheEnd() throws Exception {
        connect("admin", "admin1234");
        ItemGate garage = tile(R.id.gate1);
        // The first page holds 10 events; events() skips the header rows, which have id -1.
        waitFor("the events", 10000, () -> events(garage).size() == 10);
        List<Event> rows = garage.gate.getEvents();
        // Row 0 is a day header, named with the "today" string for an event of the current day, or
        // with the event's date text otherwise.
        assertEquals(-1, rows.get(0).getId());
        Event newest = rows.get(1);
        String day = Utils.sameDay(System.currentTimeMillis(), newest.getFechal())
                ? context().getString(R.string.cal_today) : Utils.getDateToEvent(newest.getFechal());
        assertEquals(day, rows.get(0).getName());
        // Each later header must sit between events of different days, and consecutive events must
        // never get newer going down.
        for (int i = 2; i < rows.size(); i++) {
            if (rows.get(i).getId() == -1) {
                assertFalse(Utils.sameDay(rows.get(i - 1).getFechal(), rows.get(i + 1).getFechal()));
            } else if (rows.get(i - 1).getId() != -1) {
                assertTrue(rows.get(i - 1).getFechal() >= rows.get(i).getFechal());
            }
        }

        assertTrue(garage.gate.getTimeoutEventMQ() <= 10);   // seconds left for the answer

        RecyclerView list = garage.findViewById(R.id.lista);
        waitFor("the list", 3000, () -> list.getAdapter().getItemCount() == rows.size());
        // Reaching the last row loads the next page; with 14 events stored for door 1, the count
        // ends at 14.
        list.smoothScrollToPosition(rows.size() - 1);
        waitFor("10 more events", 10000, () -> events(garage).size() == 14);

        // After 1.1 seconds an opened tile shows its dropdown image turned 180 degrees.
        garage.open();
        idle(1100);
        assertEquals(180f, garage.findViewById(R.id.dropdown_image).getRotation(), 0.1f);
        garage.close(true);

        // SwipeRefreshLayout keeps its listener in a private field, read by reflection so a
        // refresh can be triggered without a drag.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        idle(600);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(garage.findViewById(R.id.swiperefresh))).onRefresh();   // pulled down
        assertTrue(list.hasPendingAdapterUpdates());   // the list was told, so its old rows go at the next layout
    }

    /**
     * Copies the events before looping so changes made meanwhile cannot break the iteration;
     * returns an empty list until the tile has a gate.
     */
    private static List<Event> events(ItemGate tile) {
        List<Event> out = new ArrayList<>();
        if (tile.gate != null)
            for (Event e : new ArrayList<>(tile.gate.getEvents())) if (e.getId() != -1) out.add(e);
        return out;
    }

    @Test
    public void theAdminGetsTheFirmwareDialogOnceAndTheMenuWithItsPages() throws Exception {
        connect("admin", "admin1234");
        // For the admin login a firmware dialog appears; its negative button opens the device's
        // update page in WebActivity, with the login in the URL.
        waitFor("the firmware dialog", 5000, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog firmware = (AlertDialog) ShadowDialog.getLatestDialog();
        firmware.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // upgrade
        idle(100);
        assertEquals("http://127.0.0.1/index.php?origen=APP&loginAPP=admin&op=config&opc=deviceinfo#new-update",
                startedIntent(WebActivity.class).getStringExtra("url"));
        // Two seconds later only one dialog has ever been shown, so the firmware dialog is not
        // repeated.
        idle(2000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        ListView drawer = home.findViewById(R.id.drawer);
        // The admin's menu has 3 items, while the guest's below has 2.
        assertEquals(3, drawer.getAdapter().getCount());
        home.findViewById(R.id.menu_image).performClick();
        DrawerLayout drawerLayout = home.findViewById(R.id.drawer_layout);
        // An offscreen 480x800 canvas is drawn on repeatedly so the drawer's slide advances until
        // isDrawerOpen turns true.
        android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        waitFor("the drawer", 3000, () -> {
            home.getWindow().getDecorView().draw(screen);   // the drawer slides while it is drawn
            return drawerLayout.isDrawerOpen(Gravity.RIGHT);
        });

        // Item 1 opens the device's page without the deviceinfo part, and WebActivity loads
        // exactly the url extra it was given.
        drawer.performItemClick(null, 1, 1);   // settings
        Intent page = startedIntent(WebActivity.class);
        assertEquals("http://127.0.0.1/index.php?origen=APP&loginAPP=admin", page.getStringExtra("url"));
        WebActivity web = launch(WebActivity.class, page);
        assertEquals(page.getStringExtra("url"), shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void anotherUserGetsNoUsersItemAndOnlyItsDoors() throws Exception {
        connect("guest", "guest1234");
        ListView drawer = home.findViewById(R.id.drawer);
        waitFor("the user's menu", 3000, () -> drawer.getAdapter().getCount() == 2);
        // The guest has no permission for door 2, so its row stays hidden.
        assertFalse(shown(home.findViewById(R.id.door2_layout)));
        idle(1000);
        // No firmware dialog appears for a non-admin, even after a second.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRefusedLoginShowsTheDevicesTextAndTheMenuOpensTheDevices() throws Exception {
        startDevice();
        saveDevice("admin", "wrong");
        home = launch(HomeActivity.class);
        TextView status = home.findViewById(R.id.text_loading);
        // The refused login shows the device name, a newline and the device's error text; the menu
        // button then starts ConfigurationActivity.
        waitFor("the error", 10000, () -> status.getText().toString().equals("Home:\nWrong login or password"));
        home.findViewById(R.id.menu_image).performClick();
        assertTrue(started(ConfigurationActivity.class));
    }
}
