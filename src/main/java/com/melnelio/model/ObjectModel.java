package com.melnelio.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Holds a map position (LatLng) with name, parent and id strings in public, mutable, unchecked
 * fields.
 */
public class ObjectModel {
    public LatLng loc;
    public String name;
    public String parent;
    public String id;

    public ObjectModel(LatLng loc, String name, String parent, String id) {
        this.loc = loc;
        this.name = name;
        this.parent = parent;
        this.id = id;
    }
}
