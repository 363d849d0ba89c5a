/*
 * Tests TourActivity's page flow. Each page's fragment is looked up among those its fragment
 * manager holds, its buttons are clicked, and getCurrentPage is read after each step. In these
 * tests the pages are numbered 0 to 4: TourPage1 is 0, TourPage2 is 1, the question TourPage2_1 is
 * 2, TourPage3 is 3 and TourPage4 is 4. Yes on the question leads to 4 and no leads to 3. The last
 * three tests start from page 4 through toTheLastPage. The set-up test then checks the page's
 * WebView, the restart count of device and the device that SaveAPI stored.
 */
package com.elsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatra.app.views.fragments.TourPage1;
import com.elsatra.app.views.fragments.TourPage2;
import com.elsatra.app.views.fragments.TourPage2_1;
import com.elsatra.app.views.fragments.TourPage3;
import com.elsatra.app.views.fragments.TourPage4;
import com.elsatra.app.views.init.TourActivity;
import com.elsatra.app.views.main.HomeActivity;
import com.miratra.core.SaveAPI;
import com.miratra.core.devices;

import org.junit.Test;
import org.robolectric.Shadows;

/**
 * The tour's pages and, on its last page, the set-up of a new device.
 */
public class TourTest extends AppTest {

    /**
     * Each test sets this field before on or click is called, because both helpers read its
     * fragment manager.
     */
    private TourActivity tour;

    /**
     * Returns the view from the first fragment of the given class. A page the manager has not
     * created yet fails the test with an AssertionError instead of giving a null view.
     */
    private View on(Class<? extends Fragment> page, int id) {
        for (Fragment f : tour.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return f.getView().findViewById(id);
        throw new AssertionError(page.getSimpleName() + " is not created");
    }

    /**
     * The idle(200) after each click lets the page change finish before the next lookup finds the
     * next page.
     */
    private void click(Class<? extends Fragment> page, int id) {
        on(page, id).performClick();
        idle(200);
    }

    /**
     * Reaches page 4 through yes on the question. The assertion stops a test early if that route
     * changes.
     */
    private void toTheLastPage() {
        click(TourPage1.class, R.id.next_button);
        click(TourPage2.class, R.id.next_button);
        click(TourPage2_1.class, R.id.text_yes);
        assertEquals(4, tour.getCurrentPage());
    }

    @Test
    public void pagesMoveWithNextBackAndTheQuestion() {
        tour = launch(TourActivity.class);
        assertEquals(0, tour.getCurrentPage());
        on(TourPage1.class, R.id.next_button).performClick();
        assertEquals(1, tour.getCurrentPage());
        View gif = on(TourPage2.class, R.id.anim_gif);
        Object intro = ((pl.droidsonroids.gif.GifImageView) gif).getDrawable();
        idle(600);   // the intro GIF ends and its loop follows
        // assertNotSame compares identity, so the check passes only if the view holds a different
        // drawable object, not merely a later frame of the same one.
        assertNotSame(intro, ((pl.droidsonroids.gif.GifImageView) gif).getDrawable());
        click(TourPage2.class, R.id.back_button);
        assertEquals(0, tour.getCurrentPage());

        click(TourPage1.class, R.id.next_button);
        click(TourPage2.class, R.id.next_button);
        assertEquals(2, tour.getCurrentPage());
        // No on the question moves to page 3, and back from page 3 returns to the question at 2.
        click(TourPage2_1.class, R.id.text_no);
        assertEquals(3, tour.getCurrentPage());
        click(TourPage3.class, R.id.back_button);
        assertEquals(2, tour.getCurrentPage());
        click(TourPage2_1.class, R.id.text_yes);
        assertEquals(4, tour.getCurrentPage());
        // This back step is pressed on the activity itself, not through a page's back button.
        tour.onBackPressed();   // page 4 came from the question: back skips page 3
        assertEquals(2, tour.getCurrentPage());
    }

    @Test
    public void onTheLastPageNoAndYesLeadToTheirAnswers() {
        tour = launch(TourActivity.class);
        toTheLastPage();
        // On page 4, no shows the lbottom_nok answer, and cancelling that answer returns to the
        // question at 2, not to page 3.
        click(TourPage4.class, R.id.no_button);
        waitFor("the error answer", 5000, () -> on(TourPage4.class, R.id.lbottom_nok).isShown());
        click(TourPage4.class, R.id.cancel_button_nok);
        assertEquals(2, tour.getCurrentPage());

        click(TourPage2_1.class, R.id.text_yes);
        // Yes on the question reopens page 4. There, yes shows lbottom_ok, and its cancel button
        // must start HomeActivity.
        click(TourPage4.class, R.id.yes_button);
        waitFor("the done answer", 5000, () -> on(TourPage4.class, R.id.lbottom_ok).isShown());
        click(TourPage4.class, R.id.cancel_button_ok);
        assertTrue(started(HomeActivity.class));
    }

    @Test
    public void theOlderFileChooserGetsTheChosenImage() {
        tour = launch(TourActivity.class);
        toTheLastPage();
        WebView web = (WebView) on(TourPage4.class, R.id.webview_conn);
        // A one-element array lets the lambda store the Uri it receives, so the test can read it
        // after the result arrives.
        Uri[] answer = {null};
        ((TourPage4.ChromeClient) Shadows.shadowOf(web).getWebChromeClient()).openFileChooser(uri -> answer[0] = uri);
        Uri image = Uri.parse("content://media/external/images/1");
        // The intent that the chooser started for result is sent back with RESULT_OK and the image
        // URI as data, and the callback must then receive exactly that URI.
        Shadows.shadowOf(tour).receiveResult(Shadows.shadowOf(tour).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, answer[0]);
    }

    @Test
    public void aNewDeviceIsSetUpFromTheLanList() throws Exception {
        startDevice();
        tour = launch(TourActivity.class);
        toTheLastPage();
        RecyclerView list = (RecyclerView) on(TourPage4.class, R.id.lista_inquiry_conn);
        // The list is read from page 4 itself, and it must be shown with at least one entry before
        // the first entry is tapped.
        waitFor("the LAN search", 20000, () -> list.isShown() && list.getAdapter().getItemCount() > 0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor("the set-up page", 3000, () -> on(TourPage4.class, R.id.content_webview).isShown());
        WebView web = (WebView) on(TourPage4.class, R.id.webview_conn);
        // The URL is read from Robolectric's WebView shadow, which records the last URL loaded.
        assertEquals("http://127.0.0.1/first_installation.php?origen=APP", Shadows.shadowOf(web).getLastLoadedUrl());

        // After the set-up page, the restart view must appear, and the device must report exactly
        // one restart. The first saved device then carries the UDI, name and credentials checked
        // below.
        waitFor("the restart", 10000, () -> on(TourPage4.class, R.id.restarting_layout).isShown());
        assertEquals(1, device.getRestarts());
        SaveAPI saved = SaveAPI.createSaveAPI();
        devices d = saved.getDevice(0);
        assertEquals(udi(), d.getGggID());
        assertEquals("Home", d.getGggName());
        assertEquals("admin", d.getGggLog());
        assertEquals("admin1234", d.getGggPass());
        // Home gets the longest limit, 30 seconds, since it is started only after the restart.
        waitFor("Home", 30000, () -> started(HomeActivity.class));
    }
}
