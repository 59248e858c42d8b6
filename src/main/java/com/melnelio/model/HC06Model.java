package com.melnelio.model;

/**
 * Pairs an int type with a string payload in public fields, unchecked.
 */
public class HC06Model {
    public String data;
    public int type;

    public HC06Model(int type, String data) {
        this.type = type;
        this.data = data;
    }

}
