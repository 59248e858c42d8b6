package com.melnelio.inspectors.interfaces;

import com.melnelio.model.InspectionAutoPhotoModel;

/**
 * Rows of the inspection photo list, read by AutoInspectionAdapter.
 */
public interface AutoInspectionDataInterface {
    InspectionAutoPhotoModel getItem(int position);

    int getItemsCount();
}
