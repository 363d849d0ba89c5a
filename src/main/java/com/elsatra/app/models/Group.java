/*
 * Holds one saved device's row data. Everything is fixed at construction except the expanded flag,
 * which the list toggles.
 */
package com.elsatra.app.models;

/**
 * A saved device's row in the devices list.
 */
public class Group {

    private String name;
    private String udi;
    private String username;
    private String ip;
    /**
     * There is no setter, so a row's selected mark changes only when the rows are rebuilt.
     */
    private boolean selected;
    /**
     * The constructor does not set it, so each new row starts collapsed.
     */
    private boolean expanded;

    public Group(String name, String udi, String username, String ip, boolean selected) {
        this.name = name;
        this.udi = udi;
        this.username = username;
        this.ip = ip;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getUdi() {
        return udi;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Never null: "" when the device was not found on the LAN.
     */
    public String getIP() {
        return ip == null ? "" : ip;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
