package com.melnelio.inspectors.interfaces;

import android.content.Context;
import android.content.Intent;

/**
 * What AutoInspectionPresenter calls on the inspection screen.
 */
public interface AutoInspectionViewInterface {
    void updateAdapter();

    void finish();

    void updateItemAdapter(int position);

    Context getContext();

    void setVisibilitySendButton(int visibility);

    void setVisibilityProgress(int visibility);

    void startActivityForResult(Intent intent, int requestCode);
}
