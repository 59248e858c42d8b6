package com.melnelio.model;

import android.content.Intent;

/**
 * Carries an order's two address strings, a dist and dat string, and an int id. There are no
 * setters, so values are fixed once built.
 */
public class HotOrderModel {
    private String adrA;
    private String adrB;
    private String dist;
    private String dat;
    private int id;

    public HotOrderModel(String adrA, String adrB, String dist, String dat, int id) {
        this.adrA = adrA;
        this.adrB = adrB;
        this.dist = dist;
        this.dat = dat;
        this.id = id;
    }

    public String getAdrA() {
        return adrA;
    }

    public String getAdrB() {
        return adrB;
    }

    public String getDist() {
        return dist;
    }

    public String getDat() {
        return dat;
    }

    public int getId() {
        return id;
    }



    /**
     * Reads extras "a_in", "a_out", "dist", "dat" and "id". Missing string extras come back null
     * and a missing id becomes 0. A null Intent throws.
     */
    public static HotOrderModel fromIntent(Intent data){

        return new HotOrderModel(
                data.getStringExtra("a_in"),
                data.getStringExtra("a_out"),
                data.getStringExtra("dist"),
                data.getStringExtra("dat"),
                data.getIntExtra("id", 0));
    }
}
