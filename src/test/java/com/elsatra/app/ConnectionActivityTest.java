/*
 * Drives ConnectionActivity under Robolectric through its first dialog, which offers two adapters.
 * The positive button leads to a Wi-Fi network warning and then a done panel that hands on to
 * HomeActivity. The negative button starts a LAN search that keeps the same dialog showing until
 * the search gives up. A third test reaches the WebView's chrome client to check that the older
 * file-chooser callback gets null when the chooser it started is cancelled.
 */
package com.elsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.elsatra.app.views.init.ConnectionActivity;
import com.elsatra.app.views.main.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * ConnectionActivity, which nothing in this version opens, started by an intent.
 */
public class ConnectionActivityTest extends AppTest {

    /**
     * Returns the first dialog the activity shows, failing the test if none appears within 3
     * seconds; the cast assumes that dialog is an AlertDialog.
     */
    private AlertDialog adapterQuestion() {
        waitFor("the adapter question", 3000, () -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void overWiFiItAsksForTheDevicesNetworkAndYesEndsDone() {
        ConnectionActivity connection = launch(ConnectionActivity.class);
        Dialog question = adapterQuestion();
        ((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Wi-Fi
        // The warning counts as shown once the latest dialog is no longer the adapter question.
        waitFor("the network warning", 3000, () -> ShadowDialog.getLatestDialog() != question);

        connection.findViewById(R.id.yes_button).performClick();
        waitFor("the done answer", 5000, () -> shown(connection.findViewById(R.id.lbottom_ok)));
        connection.findViewById(R.id.cancel_button_ok).performClick();
        assertTrue(started(HomeActivity.class));
    }

    @Test
    public void overEthernetItSearchesTheLanUntilItsTimeRunsOut() {
        ConnectionActivity connection = launch(ConnectionActivity.class);
        Dialog question = adapterQuestion();
        ((AlertDialog) question).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // Ethernet
        idle(2000);
        // After 2 seconds the search is still running, so the adapter question is still the latest
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() == question);
        waitFor("the search to end with none found", 20000, () -> ShadowDialog.getLatestDialog() != question);
        assertNotSame(question, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theOlderFileChooserGetsNothingWhenClosed() {
        ConnectionActivity connection = launch(ConnectionActivity.class);
        // Starts as Uri.EMPTY rather than null, so the final null check proves the callback ran
        // and was passed null.
        Uri[] answer = {Uri.EMPTY};
        ((ConnectionActivity.ChromeClient) shadowOf((WebView) connection.findViewById(R.id.webview)).getWebChromeClient())
                .openFileChooser(uri -> answer[0] = uri);
        // Answers the intent the activity started for a result with RESULT_CANCELED and an empty
        // intent, as when the chooser is closed.
        shadowOf(connection).receiveResult(shadowOf(connection).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, new Intent());
        assertEquals(null, answer[0]);
    }
}
