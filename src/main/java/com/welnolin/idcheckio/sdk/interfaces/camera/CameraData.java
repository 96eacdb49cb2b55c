/*
 * Mutable holder for one camera's description: id, facing, orientation, model name, flash
 * availability, an enabled flag and lists of picture, preview and video sizes. Every field is read
 * and written through plain final accessors with no checks, and toString renders all of them.
 */
package com.welnolin.idcheckio.sdk.interfaces.camera;

import java.util.List;

public class CameraData {
    private Facing facing;
    private int      orientationValue;
    /**
     * Starts true, unlike the other flag, so a new instance counts as enabled until
     * setEnabled(false) is called.
     */
    private boolean  isEnabled         = true;
    private boolean  isFlashAvailable;
    private String   modelName;
    private List<Size>pictureSizeList;
    private List<Size>previewSizeList;
    private List<Size>videoSizeList;
    /**
     * Zero until setCameraID is called, so an unset id looks the same as one explicitly set to 0.
     */
    private int cameraID;

    public final int getCameraID() {
        return this.cameraID;
    }

    public final Facing getFacing() {
        return this.facing;
    }

    public final String getModelName() {
        return this.modelName;
    }

    public final int getOrientationValue() {
        return this.orientationValue;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object's state.
     */
    public final List<Size> getPictureSizeList() {
        return this.pictureSizeList;
    }

    public final List<Size> getPreviewSizeList() {
        return this.previewSizeList;
    }

    public final List<Size> getVideoSizeList() {
        return this.videoSizeList;
    }

    public final boolean isEnabled() {
        return this.isEnabled;
    }

    public final boolean isFlashAvailable() {
        return this.isFlashAvailable;
    }

    public final void setCameraID(int cameraID) {
        this.cameraID = cameraID;
    }

    public final void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public final void setFacing(Facing facing) {
        this.facing = facing;
    }

    public final void setFlashAvailable(boolean isFlashAvailable) {
        this.isFlashAvailable = isFlashAvailable;
    }

    public final void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public final void setOrientationValue(int orientationValue) {
        this.orientationValue = orientationValue;
    }

    /**
     * Stores the caller's list reference without copying; later edits by the caller show up here,
     * and null is accepted.
     */
    public final void setPictureSizeList(List<Size> list) {
        this.pictureSizeList = list;
    }

    public final void setPreviewSizeList(List<Size> list) {
        this.previewSizeList = list;
    }

    public final void setVideoSizeList(List<Size> list) {
        this.videoSizeList = list;
    }

    /**
     * Prints cameraID first and previews before pictures, an order unlike the field declarations;
     * null fields and lists appear as the text null, and lists use their own toString.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CameraData(cameraID=");
        sb.append(this.cameraID);
        sb.append(", ");
        sb.append("isEnabled=");
        sb.append(this.isEnabled);
        sb.append(", ");
        sb.append("orientationValue=");
        sb.append(this.orientationValue);
        sb.append(", ");
        sb.append("facing=");
        sb.append(this.facing);
        sb.append(", ");
        sb.append("modelName=");
        sb.append(this.modelName);
        sb.append(", ");
        sb.append("isFlashAvailable=");
        sb.append(this.isFlashAvailable);
        sb.append(", ");
        sb.append("previewSizeList=");
        sb.append(this.previewSizeList);
        sb.append(", ");
        sb.append("pictureSizeList=");
        sb.append(this.pictureSizeList);
        sb.append(", ");
        sb.append("videoSizeList=");
        sb.append(this.videoSizeList);
        sb.append(')');
        return sb.toString();
    }
}
