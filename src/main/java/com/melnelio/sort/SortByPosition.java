/*
 * Orders interface configs ascending by position in their parent; Integer.compare avoids the
 * overflow that subtracting the positions could cause.
 */
package com.melnelio.sort;

import com.melnelio.model.ConfigInterfaceModel;

import java.util.Comparator;

public class SortByPosition implements Comparator<ConfigInterfaceModel> {
    @Override
    public int compare(ConfigInterfaceModel lhs, ConfigInterfaceModel rhs) {
        return Integer.compare(lhs.getPositionInParent(), rhs.getPositionInParent());
    }
}
