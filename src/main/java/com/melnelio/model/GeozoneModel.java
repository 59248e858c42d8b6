package com.melnelio.model;

/**
 * A saved geozone: row id, unique name and its points as stored in GEOZONES.
 */
public class GeozoneModel {
    private int id;
    private String name;
    private String points;

    public GeozoneModel(int id, String name, String points) {
        this.id = id;
        this.name = name;
        this.points = points;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
