package com.melnelio.model;

import android.graphics.Bitmap;

/**
 * Tracks one inspection photo slot: its file path and thumbnail, a stub image and its path, a
 * position, a comment, a face flag and a count of capture attempts. Presence of a photo is judged
 * from the path alone.
 */
public class InspectionAutoPhotoModel {
    private String path;
    private Bitmap smallImage;
    private int position;
    private String comment;
    private Bitmap stubImage;
    private String stubImagePath;
    private boolean isFaceRequred=false;
    /**
     * Raised by incNumAttemptTakePhoto and reset to 0 by clearNumAttemptTakePhoto. It is never
     * reset implicitly.
     */
    private int numAttemptTakePhoto=0;
    public String getPath() {
        return path;
    }

    public int getPosition() {
        return position;
    }
    public boolean hasImage(){
        // Only the path counts: a thumbnail without a path still reads as no image.
        return path!=null;
    }
    /**
     * Clears the path and thumbnail only. Stub, comment, position, face flag and attempt count are
     * kept.
     */
    public void deleteImage(){
        path=null;
        smallImage=null;
    }
    public void setPath(String path) {
        this.path = path;
    }

    public void setSmallImage(Bitmap smallImage) {
        this.smallImage = smallImage;
    }

    public Bitmap getSmallImage() {
        return smallImage;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Bitmap getStubImage() {
        return stubImage;
    }

    public void setStubImage(Bitmap stubImage) {
        this.stubImage = stubImage;
    }

    public String getStubImagePath() {
        return stubImagePath;
    }

    public void setStubImagePath(String stubImagePath) {
        this.stubImagePath = stubImagePath;
    }

    public boolean isFaceRequred() {
        return isFaceRequred;
    }

    public void setFaceRequred(boolean faceRequred) {
        isFaceRequred = faceRequred;
    }
    public int getNumAttemptTakePhoto() {
        return numAttemptTakePhoto;
    }
    public void incNumAttemptTakePhoto(){
        ++numAttemptTakePhoto;
    }
    public void clearNumAttemptTakePhoto(){
        numAttemptTakePhoto=0;
    }
}
