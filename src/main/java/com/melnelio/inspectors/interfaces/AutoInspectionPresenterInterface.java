package com.melnelio.inspectors.interfaces;

import android.content.Context;
import android.content.Intent;

/**
 * What AutoInspectionInspector calls on its presenter.
 */
public interface AutoInspectionPresenterInterface {
    void updateAdapter();

    void finish();

    void updateAdapterItem(int position);

    Context getContext();

    void setVisibilitySendButton(int visibility);

    void setVisibilityProgress(int visibility);

    void startActivityForResult(Intent intent, int requestCode);
}
