package com.elsatra.app.models;

/**
 * A device found on the LAN: its name, its IP address and its UDI.
 */
public class Devicei {

    private String name;
    private String address;
    private String udi;

    public Devicei(String name, String address, String udi) {
        this.name = name;
        this.address = address;
        this.udi = udi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getUdi() {
        return udi;
    }
}
