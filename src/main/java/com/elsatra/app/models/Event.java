package com.elsatra.app.models;

/**
 * One door event: id (-1 marks a day header), name, fecha (the time shown) and fechal (epoch
 * milliseconds, for sorting).
 */
public class Event {

    private int id;
    private String name;
    private String fecha;
    private long fechal;

    public Event() {
    }

    public Event(int id, String name, String fecha) {
        this.id = id;
        this.name = name;
        this.fecha = fecha;
    }

    public int getId() {
        return id;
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

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public long getFechal() {
        return fechal;
    }

    public void setFechal(long fechal) {
        this.fechal = fechal;
    }
}
