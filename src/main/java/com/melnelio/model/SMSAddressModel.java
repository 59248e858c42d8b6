package com.melnelio.model;

/**
 * One address line of an order message: name and description with optional colours, the line
 * layout (type 0 horizontal, else vertical), its index i and a text zoom flag (1 = big text).
 */
public class SMSAddressModel {
    private String name;
    private String descr;
    private int i;
    private int type;
    private String colorName;
    private String colorDescr;
    private int textZoom;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public int getI() {
        return i;
    }

    public void setI(int i) {
        this.i = i;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getColorName() {
        return colorName;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    public String getColorDescr() {
        return colorDescr;
    }

    public void setColorDescr(String colorDescr) {
        this.colorDescr = colorDescr;
    }

    public int getTextZoom() {
        return textZoom;
    }

    public void setTextZoom(int textZoom) {
        this.textZoom = textZoom;
    }
}
