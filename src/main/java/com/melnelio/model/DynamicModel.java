package com.melnelio.model;

/**
 * One row of a server reference page (heat maps or help): name and note shown in the list, id sent
 * back when the row is tapped.
 */
public class DynamicModel {
    private String name;
    private String note;
    private int id;

    public DynamicModel(String name, String note, int id) {
        this.name = name;
        this.note = note;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public int getId() {
        return id;
    }
}
