package com.welnolin.android.reiki;

import com.welnolin.android.reiki.utils.EdgeResult;
import com.welnolin.android.reiki.utils.Image;
import com.welnolin.android.reiki.utils.RatioSetEnum;
import com.welnolin.android.reiki.utils.VerifyImageResult;

/**
 * Every method except the one-argument convertImageToRGBA is native. Calling any of them before
 * the native library is loaded throws UnsatisfiedLinkError. initialize takes the resource
 * directory holding the trained data.
 */
public class SmartCrop 
{
	/**
	 * Calls the native smart crop with detection object.
	 */
	public native EdgeResult computeEdges(Image image, RatioSetEnum ratio);
	
	/**
	 * Converts this image to RGBA format.
	 * 
	 * @param image The image to be converted.
	 * @return the converted image.
	 */
	public Image convertImageToRGBA(Image image) {
		// Delegates with flip set to false, so the converted image is never flipped by this
		// overload.
		return convertImageToRGBA(image, false);
	}

	/**
	 * Converts this image to RGBA format.
	 * 
	 * 
	 * @param image The image to be converted.
	 * @param flip Flips the created image.
	 * @return the converted image.
	 */
	public native Image convertImageToRGBA(Image image, boolean flip);

	/**
	 * Converts this image to YCrBr format.
	 * 
	 * @param image The image to be converted.
	 * @return the converted image.
	 */
	public native Image convertImageToYCrBr(Image image);
	
	/**
	 * Crops the original image according to the given edge results without using the ratio sets to correct the image size.
	 * 
	 * @param image The original image.
	 * @param edgeDetectionResult The edge detection result object.
	 * @return an image result.
	 */
	public native Image cropImage(Image image, EdgeResult edgeDetectionResult);
	
	/**
	 * Crops the original image according to the given edge results by using the ratio sets to correct the image size.
	 * 
	 * @param image The original image.
	 * @param edgeDetectionResult The edge detection result object.
	 * @return an image result.
	 */
	public native Image cropImageWithCorrection(Image image, EdgeResult edgeDetectionResult);
	
	/**
	 * Init the library with the path of the resource directory
	 * 
	 * @param resourceDirectory directory with trained data for the SDK
	 */
	public native void initialize(String resourceDirectory);

	/**
	 * Rotates the image.
	 * 
	 * @param image The original image.
	 * @return the rotated image.
	 */
	public native Image rotateImage(Image image);
	
	/**
	 * Check for blur and detects if images are similar or not
	 * 
	 * example:
	 * <code>
	 * VerifyImageResult result = smartCrop.verifyImage(frontImage, currentImage);
	 * </code>
	 * @param frontImage is the reference image 
	 * @param currentImage is the image that requires verification
	 * @return the verification result
	 */
	public native VerifyImageResult verifyImage(Image frontImage, Image currentImage);

	
}
