package com.melnelio.sort;

import com.melnelio.model.ConfigInterfaceModel;

import java.util.Comparator;

public class SortByPosition implements Comparator<ConfigInterfaceModel> {
    @Override
    public int compare(ConfigInterfaceModel lhs, ConfigInterfaceModel rhs) {
        // Compares positions as text, so 10 sorts before 9.
        return String.valueOf(lhs.getPositionInParent()).compareTo(String.valueOf(rhs.getPositionInParent()));
    }
}
