package com.melnelio.model;

/**
 * Read-only order row: three display lines, the pick-up point, the status it is sent with and the
 * order id.
 */
public class OrderModel {
    private String name;
    private String descr;
    private String needPorter;
    private double x;
    private double y;
    private String typeSend;
    private int id;

    public OrderModel(String name, String descr, String needPorter, double x, double y, String typeSend, int id) {
        this.name = name;
        this.descr = descr;
        this.needPorter = needPorter;
        this.x = x;
        this.y = y;
        this.typeSend = typeSend;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    public String getNeedPorter() {
        return needPorter;
    }

    public String getTypeSend() {
        return typeSend;
    }

    public int getId() {
        return id;
    }
}
