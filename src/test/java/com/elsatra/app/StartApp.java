/*
 * One test drives the app screen by screen. Each screen is launched or followed from the one
 * before, and its views are clicked as a user would click them. Steps whose result comes later,
 * such as the found list filling or the first door getting text, are separated by waitFor calls,
 * each with a label, a limit in milliseconds and a condition. At the end the test checks both what
 * Home shows and which device SaveAPI stored.
 */
package com.elsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsatra.app.views.init.LoginActivity;
import com.elsatra.app.views.init.SplashActivity;
import com.elsatra.app.views.init.WelcomeActivity;
import com.elsatra.app.views.main.HomeActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.miratra.core.SaveAPI;

import org.junit.Test;

/**
 * The app from its launcher, as a user starts it: Splash, Welcome, a login to the controller
 * stand-in found on the LAN, and Home showing its doors. Prints each screen it reaches.
 * Run alone: mvn test -Dtest=StartApp
 */
public class StartApp extends AppTest {

    @Test
    public void fromLauncherToTheDoors() throws Exception {
        startDevice();
        // The launcher intent comes from the package manager, so Splash starts with the intent the
        // system would use rather than one built here.
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        print(launch(SplashActivity.class, launcher));
        waitForNext();

        WelcomeActivity welcome = follow(WelcomeActivity.class);
        print(welcome);
        welcome.findViewById(R.id.existing_device_button).performClick();
        Intent toLogin = nextStarted();
        LoginActivity login = launch(LoginActivity.class, toLogin);
        print(login);

        login.findViewById(R.id.search_image).performClick();
        RecyclerView found = login.findViewById(R.id.lista_inquiry_login);
        // The list counts as found once it is shown and holds at least one entry. The 20-second
        // limit covers the search that the click above starts.
        waitFor("the LAN search", 20000, () -> shown(found) && found.getAdapter().getItemCount() > 0);
        print(login);
        // Tapping the first entry must fill the UDI field, and the next assertion compares that
        // field with udi().
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
        TextInputLayout udi = login.findViewById(R.id.login_udi_wrapper);
        assertEquals(udi(), udi.getEditText().getText().toString());
        ((TextInputLayout) login.findViewById(R.id.login_email_wrapper)).getEditText().setText("admin");
        ((TextInputLayout) login.findViewById(R.id.login_passwd_wrapper)).getEditText().setText("admin1234");
        login.findViewById(R.id.login_done_button).performClick();
        // The wait ends when Login is finishing. Its result code, which must be 100, is checked
        // only after that.
        waitFor("the device to be saved", 15000, login::isFinishing);
        print(login);
        assertEquals(100, shadowOf(login).getResultCode());

        // Robolectric does not pass Login's result back to Welcome by itself. The test hands over
        // the same intent and code 100 here, and Home is expected to follow.
        shadowOf(welcome).receiveResult(toLogin, 100, null);
        HomeActivity home = follow(HomeActivity.class);
        TextView door1 = home.findViewById(R.id.door1_text);
        // The first door counts as loaded only when it is shown with non-empty text; empty text
        // means the doors have not arrived yet.
        waitFor("the doors", 20000, () -> shown(door1) && door1.getText().length() > 0);
        print(home);
        assertEquals("Garage", door1.getText().toString());
        assertTrue(texts(home).contains("Front gate"));
        SaveAPI saved = SaveAPI.createSaveAPI();
        // The current device in SaveAPI must carry the UDI that Login showed, so the entry tapped
        // is the one stored.
        assertEquals(udi(), saved.getDevice(saved.getCurrentDevice()).getGggID());
    }
}
