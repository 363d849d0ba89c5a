/*
 * Keeps one door's display and polling state as plain fields behind getters and setters, with no
 * logic beyond reset. The constructor calls reset, so a new Gate and a reset Gate start out the
 * same. Lists pass by reference here. getEvents hands out the live list, and setEvents stores the
 * caller's list itself. Changes made through either one therefore show up in the Gate.
 */
package com.elsatra.app.models;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * One door's state for the home screen. type is true for a gate (drawn with the horizontal knob)
 * and false for a garage door. battery is -1 when the door has no battery sensor. estadoMQ and
 * eventMQ are HomeActivity's state counters for the door's movement and its events, with their
 * timeouts in seconds.
 */
public class Gate {

    private int id;
    private String name;
    private boolean type;
    private boolean gateEnabled;
    private boolean opened;
    private boolean working;
    private boolean blocked;
    private Drawable image;
    /**
     * Starts null, not empty, so readers must check for null before showing a temperature.
     */
    private String tempC;
    private int battery;
    private ArrayList<Event> events = new ArrayList<>();
    private boolean eventsInit;
    private boolean showLoadingEvents;
    private int numEventServer;
    private int estadoMQ;
    private int timeOut;
    private int eventMQ;
    private int timeoutEventMQ;

    public Gate() {
        // Puts every default in one place. The events list made by the field initializer is
        // replaced again here.
        reset();
    }

    /**
     * Puts the door back to its starting state.
     */
    public void reset() {
        id = 0;
        name = "";
        type = false;
        gateEnabled = false;
        opened = false;
        working = false;
        blocked = false;
        image = null;
        tempC = null;
        battery = -1;
        // Swaps in a new list instead of clearing the old one. A list that getEvents returned
        // earlier, or that setEvents was given, keeps its contents.
        events = new ArrayList<>();
        eventsInit = false;
        showLoadingEvents = false;
        numEventServer = 0;
        // The state counters and their timeouts go back to 0 together, so a reused Gate starts
        // with no movement or event wait pending.
        estadoMQ = 0;
        timeOut = 0;
        eventMQ = 0;
        timeoutEventMQ = 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getType() {
        return type;
    }

    public void setType(boolean type) {
        this.type = type;
    }

    public boolean getIsGateEnabled() {
        return gateEnabled;
    }

    public void setGateEnabled(boolean gateEnabled) {
        this.gateEnabled = gateEnabled;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public boolean isWorking() {
        return working;
    }

    public void setWorking(boolean working) {
        this.working = working;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public String getTempC() {
        return tempC;
    }

    public void setTempC(String tempC) {
        this.tempC = tempC;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    /**
     * Returns the stored list, not a copy. Adding to or sorting the result changes this Gate's
     * events.
     */
    public ArrayList<Event> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<Event> events) {
        // Keeps the reference it is given. Later changes the caller makes to that list are seen
        // here.
        this.events = events;
    }

    public void removeAllEvents() {
        // Clears in place, unlike reset. Any list obtained from getEvents or passed to setEvents
        // empties as well.
        events.clear();
    }

    public void setEventsInit(boolean eventsInit) {
        this.eventsInit = eventsInit;
    }

    public boolean getShowLoadingEvents() {
        return showLoadingEvents;
    }

    public void setShowLoadingEvents(boolean showLoadingEvents) {
        this.showLoadingEvents = showLoadingEvents;
    }

    public int getNumEventServer() {
        return numEventServer;
    }

    public void setNumEventServer(int numEventServer) {
        this.numEventServer = numEventServer;
    }

    public int getEstadoMQ() {
        return estadoMQ;
    }

    public void setEstadoMQ(int estadoMQ) {
        this.estadoMQ = estadoMQ;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getEventMQ() {
        return eventMQ;
    }

    public void setEventMQ(int eventMQ) {
        this.eventMQ = eventMQ;
    }

    public int getTimeoutEventMQ() {
        return timeoutEventMQ;
    }

    public void setTimeoutEventMQ(int timeoutEventMQ) {
        this.timeoutEventMQ = timeoutEventMQ;
    }
}
