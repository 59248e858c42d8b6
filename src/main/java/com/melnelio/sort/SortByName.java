/*
 * Orders strings alphabetically; a null on either side compares as equal instead of throwing.
 */
package com.melnelio.sort;

import java.util.Comparator;

public class SortByName implements Comparator<String> {
    @Override
    public int compare(String lhs, String rhs) {
        try {
            return lhs.compareTo(rhs);
        } catch (Exception e) {
            return 0;
        }
    }
}
