/*
 * Checks where the first screens lead. Splash goes to Welcome with no saved device and to Home
 * with one. Welcome starts Tour and Login for results; a Login result of 100 finishes it and opens
 * Home, while result 0 leaves it open. Presentation opens a view intent from its shop button, or
 * Welcome from its other button.
 */
package com.elsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elsatra.app.utils.Keys;
import com.elsatra.app.views.init.LoginActivity;
import com.elsatra.app.views.init.PresentationActivity;
import com.elsatra.app.views.init.SplashActivity;
import com.elsatra.app.views.init.TourActivity;
import com.elsatra.app.views.init.WelcomeActivity;
import com.elsatra.app.views.main.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * Splash, Welcome and PresentationActivity.
 */
public class InitScreensTest extends AppTest {

    @Test
    public void withoutADeviceSplashOpensWelcomeAndItsTwoWays() {
        SplashActivity splash = launch(SplashActivity.class);
        // Waits for Splash's next started activity before checking that it finishes.
        waitForNext();
        assertTrue(splash.isFinishing());
        WelcomeActivity welcome = follow(WelcomeActivity.class);

        welcome.findViewById(R.id.new_device_button).performClick();
        ShadowActivity.IntentForResult tour = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(TourActivity.class.getName(), tour.intent.getComponent().getClassName());
        assertEquals(Keys.FROM_TOUR, tour.requestCode);

        welcome.findViewById(R.id.existing_device_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(Keys.FROM_LOGIN, login.requestCode);

        while (nextStarted() != null) ;
        shadowOf(welcome).receiveResult(login.intent, 0, null);   // the login was closed
        assertFalse(welcome.isFinishing());
        assertNull(nextStarted());
        // Result code 100 counts as a completed login: Welcome finishes and starts HomeActivity.
        shadowOf(welcome).receiveResult(login.intent, 100, null);
        assertTrue(welcome.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void withASavedDeviceSplashOpensHome() {
        saveDevice("admin", "admin1234");
        launch(SplashActivity.class);
        waitForNext();
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void presentationLeadsToTheShopOrToWelcome() {
        PresentationActivity presentation = launch(PresentationActivity.class);
        assertTrue(texts(presentation).contains("Control your gates and garage doors from your phone."));
        presentation.findViewById(R.id.get_isg_button).performClick();
        // The shop button leaves the app through an ACTION_VIEW intent; the no-thanks button goes
        // to Welcome and finishes the presentation.
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        presentation.findViewById(R.id.no_thanks_button).performClick();
        follow(WelcomeActivity.class);
        assertTrue(presentation.isFinishing());
    }
}
