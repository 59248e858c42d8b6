package com.melnelio.inspectors;

import android.graphics.Bitmap;
import android.os.Handler;

import com.melnelio.image_loader.ImageLoader;
import com.melnelio.model.InspectionAutoPhotoModel;

class AutoInspectionInspectorClosure2 implements ImageLoader.Callback {
    final AutoInspectionInspector inspector;
    final int position;

    AutoInspectionInspectorClosure2(AutoInspectionInspector inspector, int position) {
        this.inspector = inspector;
        this.position = position;
    }

    @Override
    public void onLoaded(Bitmap bitmap, ImageLoader.LOADED_FROM loadedFrom) {
        ((InspectionAutoPhotoModel) this.inspector.data.get(this.position)).setStubImage(bitmap);
        this.inspector.presenter.updateAdapterItem(this.position);
        if (loadedFrom == ImageLoader.LOADED_FROM.WEB) {
            final int loadedPosition = this.position;
            new Handler().postDelayed(() -> this.inspector.loadStubImages(loadedPosition + 1), 1000L);
        } else {
            this.inspector.loadStubImages(this.position + 1);
        }
    }

    @Override
    public void onFail() {
        final int failedPosition = this.position;
        new Handler().postDelayed(() -> this.inspector.loadStubImages(failedPosition + 1), 1000L);
    }
}
