package com.elsatra.app.models;

/**
 * A drawer menu item: id, name and icon resource.
 */
public class HMenu {

    private int id;
    private String name;
    private int icon;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
