/*
 * Converts seconds to whole minutes, rounding up: 90 gives 2.
 */
package com.melnelio.services.taximeter;

class TaximterUtils {

    static int secToMin(double sec) {
        double min = sec / 60.;
        if (min % 1. > 0)
            min++;
        return (int) min;
    }
}
