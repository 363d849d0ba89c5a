/*
 * Fills LoginActivity's three fields, presses done, and checks the field errors or the result
 * panels. The first test stays offline. The second starts the device, waits until the activity's
 * own UDP object has found it, and sends a wrong password.
 */
package com.elsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.elsatra.app.views.init.LoginActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.miratra.core.SaveAPI;
import com.miratra.core.UDP;

import org.junit.Test;

import java.lang.reflect.Field;

/**
 * LoginActivity: the form's checks and a login the device refuses. A good login is StartApp's.
 */
public class LoginTest extends AppTest {

    private LoginActivity login;

    private TextInputLayout field(int id) {
        return login.findViewById(id);
    }

    /**
     * Sets all three fields before the click, so each call checks a whole form.
     */
    private void fill(String udi, String user, String pass) {
        field(R.id.login_udi_wrapper).getEditText().setText(udi);
        field(R.id.login_email_wrapper).getEditText().setText(user);
        field(R.id.login_passwd_wrapper).getEditText().setText(pass);
        login.findViewById(R.id.login_done_button).performClick();
    }

    @Test
    public void emptyFieldsAndAShortUdiAreRefused() {
        login = launch(LoginActivity.class);
        fill("", "", "");
        assertEquals(context().getString(R.string.udi_error), field(R.id.login_udi_wrapper).getError().toString());
        assertEquals(context().getString(R.string.login_error), field(R.id.login_email_wrapper).getError().toString());
        assertEquals(context().getString(R.string.pass_error), field(R.id.login_passwd_wrapper).getError().toString());

        // A nine-character udi still gets the udi error while the filled user loses its error, and
        // the form_connection panel stays hidden, so no login was sent.
        fill("4X7K2M9QT", "admin", "admin1234");
        assertEquals(context().getString(R.string.udi_error), field(R.id.login_udi_wrapper).getError().toString());
        assertNull(field(R.id.login_email_wrapper).getError());
        assertFalse(shown(login.findViewById(R.id.form_connection)));
    }

    @Test
    public void aWrongPasswordShowsTheDevicesErrorAndARetry() throws Exception {
        startDevice();
        login = launch(LoginActivity.class);
        // The activity's UDP object is private; it is read by reflection so the test knows the
        // device's IP is found before logging in.
        Field udpField = LoginActivity.class.getDeclaredField("udp");
        udpField.setAccessible(true);
        UDP udp = (UDP) udpField.get(login);
        waitFor("the device on the LAN", 8000, () -> !udp.findIPForThisID(udi()).isEmpty());

        fill(udi(), "admin", "wrong");
        // The nok panel shows the device's own error text, and nothing is saved for a refused
        // login.
        waitFor("the error", 15000, () -> shown(login.findViewById(R.id.lbottom_nok)));
        assertEquals("Wrong login or password", ((TextView) login.findViewById(R.id.errorMsg)).getText().toString());
        SaveAPI saved = SaveAPI.createSaveAPI();
        assertEquals(0, saved.getCount());

        // The cancel button hides the connection panel again, checked after a second.
        login.findViewById(R.id.cancel_button_nok).performClick();
        idle(1000);
        assertFalse(shown(login.findViewById(R.id.form_connection)));
    }
}
