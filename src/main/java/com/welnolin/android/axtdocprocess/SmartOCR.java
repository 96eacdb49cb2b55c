package com.welnolin.android.axtdocprocess;

import com.welnolin.android.reiki.utils.Image;

/**
 * Native OCR of a document image. initialize takes the resource directory of the OCR data.
 */
public class SmartOCR {
    public native void initialize(String resourceDirectory);

    public native Document computeOCR(Image image, boolean extractFace);
}
