/*
 * Orders inspection photo models ascending by position; if either side is null they compare as
 * equal, so nulls never cause an exception.
 */
package com.melnelio.sort;

import com.melnelio.model.InspectionAutoPhotoModel;

import java.util.Comparator;

public class SortInspectionPhotoModelsByPosition implements Comparator<InspectionAutoPhotoModel> {
    @Override
    public int compare(InspectionAutoPhotoModel lhs, InspectionAutoPhotoModel rhs) {
        return lhs != null && rhs != null
                ? Integer.valueOf(lhs.getPosition()).compareTo(rhs.getPosition())
                : 0;
    }
}
