package com.elsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miratra.core.UDP;
import com.miratra.core.XML;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

/**
 * com.miratra.core.XML and UDP against the controller stand-in.
 */
public class DeviceClientTest extends AppTest {

    private XML xml;

    /**
     * Runs before every test; the device is started first so the client's requests have something
     * to reach.
     */
    @Before
    public void connect() throws Exception {
        startDevice();
        xml = XML.createXML(context());
        xml.startXML();
        xml.reset();
        xml.setCurrentAddress("http://127.0.0.1");
        xml.setCurrentLogin("admin");
        xml.setCurrentPass("admin1234");
    }

    /**
     * Sends the fast info request and waits until the answer's error entry leaves "0", which this
     * helper treats as still pending; "1" then means accepted and "-1" refused.
     */
    private Map<String, String> fastInfo() {
        xml.getFastInfoFromGGGWithAddress();
        waitFor("the fast info", 5000, () -> !xml.getAnswerFastInfoFromGGGwithAddress().get("error").equals("0"));
        return xml.getAnswerFastInfoFromGGGwithAddress();
    }

    /**
     * The info answer is taken as received once isConnected() turns true.
     */
    private void info() {
        xml.getInfo();
        waitFor("the info", 5000, xml::isConnected);
    }

    @Test
    public void fastInfoIsAcceptedOrRefused() {
        Map<String, String> good = fastInfo();
        assertEquals("1", good.get("error"));
        assertEquals("Home", good.get("name"));

        xml.setCurrentPass("wrong");
        Map<String, String> refused = fastInfo();
        assertEquals("-1", refused.get("error"));
        assertEquals("2", refused.get("errorcode"));
        assertEquals("Wrong login or password", refused.get("name"));

        // With the device stopped, the request goes unanswered and its errorcode becomes
        // XML.ERROR_UNREACHABLE.
        device.stop();
        device = null;
        assertEquals(XML.ERROR_UNREACHABLE, fastInfo().get("errorcode"));
    }

    @Test
    public void infoFillsTheDeviceAndItsDoors() {
        info();
        assertEquals("Home", xml.getgggName());
        assertEquals("yes", xml.getgggFirmwareAvailable());
        assertEquals("Garage", xml.getdoorName(1));
        assertFalse(xml.getdoorIsGate(1));
        assertEquals("closed", xml.getdoorStatus(1));
        assertEquals("21.5", xml.getDoorTemperature(1));
        assertEquals("80", xml.getDoorBattery(1));
        assertEquals(14, xml.getdoorEvents(1));
        assertTrue(xml.getdoorIsGate(2));
        assertEquals("opened", xml.getdoorStatus(2));
        assertFalse(xml.hasDoorSensor(2));
        // Door 2 has no sensor, and its battery then reads "-1000000".
        assertEquals("-1000000", xml.getDoorBattery(2));
        assertFalse(xml.getdoorEnabled(3));

        // After reset() with the guest login, permissions are per door: door 1 allowed, door 2
        // not.
        xml.setCurrentLogin("guest");
        xml.setCurrentPass("guest1234");
        xml.reset();
        info();
        assertTrue(xml.getdoorPermision(1));
        assertFalse(xml.getdoorPermision(2));
    }

    @Test
    public void activationMovesTheDoor() {
        info();
        xml.sendGarageOnOffActivation("1");
        // The client's door status only changes after a fresh getInfo(), so each check re-requests
        // it.
        waitFor("the door to open", 8000, () -> {
            xml.getInfo();
            return xml.getdoorStatus(1).equals("opened");
        });
        // False here but true for the disabled door 3 below, so this getter reports a failed
        // activation; the event count also rises from 14 to 15.
        assertFalse(xml.getAnswerFromGarageOnOffActivation(1));
        assertEquals(15, xml.getdoorEvents(1));

        xml.sendGarageOnOffActivation("3");   // disabled door: the activation fails
        waitFor("the failure", 5000, () -> xml.getAnswerFromGarageOnOffActivation(3));
    }

    @Test
    public void eventsComeInSlicesNewestFirst() {
        // Asks door 1 for 10 events starting at position 1. With 14 events stored, this slice
        // holds ids 14 down to 5 with dates descending, and the slice from position 11 holds the
        // last 4, ending at id 1.
        xml.getEventDynamicInfo("1", 1, 10);
        waitFor("the events", 5000, () -> xml.getNewEventDataReceived() != 0);
        List<Map<String, String>> first = xml.getListOfEventsDoor(1);
        assertEquals(10, first.size());
        assertEquals("14", first.get(0).get("id"));
        assertTrue(first.get(0).get("date").compareTo(first.get(9).get("date")) > 0);

        xml.getEventDynamicInfo("1", 11, 10);
        waitFor("the older events", 5000, () -> xml.getNewEventDataReceived() != 0);
        List<Map<String, String>> rest = xml.getListOfEventsDoor(1);
        assertEquals(4, rest.size());
        assertEquals("1", rest.get(3).get("id"));

        xml.setCurrentLogin("guest");
        xml.setCurrentPass("guest1234");
        xml.getEventDynamicInfo("2", 1, 10);   // no permission
        waitFor("the refusal", 5000, () -> xml.getNewEventDataReceived() != 0);
        // Any non-zero value ends the wait; a negative one is the refusal for a door the guest may
        // not see.
        assertTrue(xml.getNewEventDataReceived() < 0);
    }

    @Test
    public void connectionDropsWhenTheDeviceStopsAnswering() {
        info();
        device.stop();
        device = null;
        // kTimeoutConnection - 1 rounds of an unanswered request plus applyTimeout() keep the
        // client connected, and the next applyTimeout() drops it; with a limit of 5, the loop
        // would run 4 times and the fifth call would disconnect.
        for (int second = 0; second < XML.kTimeoutConnection - 1; second++) {
            xml.getInfo();
            xml.applyTimeout();
        }
        idle(500);
        assertTrue(xml.isConnected());
        xml.applyTimeout();
        assertFalse(xml.isConnected());
    }

    @Test
    public void udpFindsTheAnnouncedDevice() {
        UDP udp = new UDP(context());
        // The UDP object is stopped in finally, so it stops even when an assertion fails.
        try {
            waitFor("the announcement", 8000, () -> udp.getNumberOfGGGDetected() > 0);
            // The announcement for udi() maps to the loopback address, and the first detected
            // device is named Home.
            assertEquals("127.0.0.1", udp.findIPForThisID(udi()));
            assertEquals("Home", udp.getGGGName(0));
        } finally {
            udp.stop();
        }
    }
}
