/*
 * Mediates between the auto-inspection photo screen and AutoInspectionInspector, which does the
 * photo work. The inspector is built with this presenter as its callback, and this class forwards
 * each of its callbacks to the matching view method. Screen events go the other way into the
 * inspector: lifecycle, item clicks, send, delete and activity results. The list reads its count
 * and rows through getItemsCount and getItem.
 */
package com.melnelio.presenters;

import android.content.Context;
import android.content.Intent;

import com.melnelio.inspectors.AutoInspectionInspector;
import com.melnelio.inspectors.interfaces.AutoInspectionDataInterface;
import com.melnelio.inspectors.interfaces.AutoInspectionPresenterInterface;
import com.melnelio.inspectors.interfaces.AutoInspectionViewInterface;
import com.melnelio.model.InspectionAutoPhotoModel;

public class AutoInspectionPresenter implements AutoInspectionPresenterInterface, AutoInspectionDataInterface {

    private AutoInspectionViewInterface viewInterface;
    private AutoInspectionInspector inspector;

    /**
     * The inspector receives this presenter before viewInterface is assigned, so a callback made
     * during the inspector's construction would find the view still null.
     */
    public AutoInspectionPresenter(AutoInspectionViewInterface autoInspectionActivityInterface) {
        this.inspector = new AutoInspectionInspector(this);
        this.viewInterface = autoInspectionActivityInterface;
    }

    /**
     * Must run before item clicks or sends reach the inspector; onDestroy undoes only the
     * subscription, not the directory or template work.
     */
    public void onCreate() {
        inspector.subscrib();
        inspector.createPhotosDir();
        inspector.loadPhotosTemplate();
    }

    public void onDestroy() {
        inspector.unsubscrib();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        inspector.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void updateAdapter() {
        viewInterface.updateAdapter();
    }

    @Override
    public void finish() {
        viewInterface.finish();
    }

    @Override
    public void updateAdapterItem(int position) {
        viewInterface.updateItemAdapter(position);
    }

    @Override
    public Context getContext() {
        return viewInterface.getContext();
    }

    @Override
    public void setVisibilitySendButton(int visibility) {
        viewInterface.setVisibilitySendButton(visibility);
    }

    @Override
    public void setVisibilityProgress(int visibility) {
        viewInterface.setVisibilityProgress(visibility);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCameraCode) {
        viewInterface.startActivityForResult(intent, requestCameraCode);
    }

    public void onItemClick(int position) {
        // Negative positions such as -1 are dropped, so the inspector only gets indexes from 0 up.
        if (position >= 0) inspector.takePhoto(position);
    }

    public void sendButtonClick() {
        inspector.send();
    }

    public int getItemsCount() {
        return inspector.getItemCount();
    }

    public InspectionAutoPhotoModel getItem(int position) {
        return inspector.getItemByPosition(position);
    }

    public void onItemDelete(int position) {
        inspector.deleteImage(position);
        // After the image is deleted, only that one row is redrawn, not the whole list.
        viewInterface.updateItemAdapter(position);
    }
}
