package com.welnolin.android.reiki.utils;

import java.io.Serializable;
import java.util.Date;

/**
 * Image to be passed to the SDK for analysis or online verification.
 */
public class Image implements Serializable {

	/**
	 * Format of an image.
	 */
	public enum ImageFormat {
		/* General formats */
		RGB,       ///< Red, Green, Blue color format.
		ARGB,      ///< Alpha, Red, Green, Blue color format.
		RGBA,      ///< Red, Green, Blue, Alpha color format.
		BGR,       ///< Blue, Green, Red color format.
		JPEG,      ///< JPEG file format.

		/* Camera formats */
		YCrBr,     ///< Y channel, 1 byte per pixel. Cr channel and Br channel, 1 byte per 4 pixels.
		NV21,      ///< Y channel, 1 byte per pixel. Cr and Br channel are interleaved, 1 byte per 4 pixels for each channel.
	}

	/**
	 * Orientation of an image.
	 */
	public enum ImageOrientation {
		ORIENTATION_0,   ///< Rotation is 0 degrees.
		ORIENTATION_90,  ///< Rotation is 90 degrees.
		ORIENTATION_180, ///< Rotation is 180 degrees.
		ORIENTATION_270  ///< Rotation is 270 degrees.
	}

	/**
	 * Shared counter, incremented without synchronization. Each new Image takes the next value,
	 * starting at 0.
	 */
	private static long ID_GEN = 0;
	/**
	 * Read only at construction. Changing it later does not alter the metadata of existing images.
	 */
	private static String deviceDescription = "Unkown device";
	private ImageFormat format;
	private int height;
	private byte[] imageData;

	private long id;
	private ImageOrientation orientation;
	/**
	 * Cached by toString. The id never changes after construction, so the cached text stays valid.
	 */
	private String _string = null; //Shortcut to string for logs...
	private int width;
	/**
	 * Every constructor starts this with a [general] block.
	 */
	private String metadata = "";	// Metadata of the image, as labelled key=value lines

	/**
	 * Constructs an Image by cloning another instance
	 *
	 * @param image Image to clone
	 */
	public Image(Image image) {
		// The pixel array is cloned, so the two images do not share pixels. Metadata is not
		// copied: the clone gets a fresh general block, a new date and a new id.
		imageData = image.imageData.clone();
		width = image.width;
		height = image.height;
		format = image.format;
		orientation = image.orientation;

		// Produces lines like "[general]", "version=1.0", "creation_date=...", "device=Unkown
		// device", each ending in a newline.
		addMetadataLabel("general");
		addMetadata("version", "1.0");
		addMetadata("creation_date", new Date().toString());
		addMetadata("device", getDeviceDescription());

		id = ID_GEN++;
	}

	/**
	 * Creates an Image with the specified parameters. DO NOT COPY THE PIXELS, just use the given pointer to the pixels.
	 *
	 * @param imageData pixels of the image in given format
	 * @param width with of the image
	 * @param height height of the image
	 * @param format format of the image
	 * @param orientation orientation of the image
	 *
	 * @note You can then consider you have to manage the memory of the pixels of the image.
	 */
	public Image(byte[] imageData, int width, int height, ImageFormat format, ImageOrientation orientation) {
		// Kept by reference, so later changes to the caller's array show in this image.
		this.imageData = imageData;
		this.width = width;
		this.height = height;
		this.format = format;
		this.orientation = orientation;

		addMetadataLabel("general");
		addMetadata("version", "1.0");
		addMetadata("creation_date", new Date().toString());
		addMetadata("device", getDeviceDescription());

		id = ID_GEN++;
	}

	private void addMetadata(String key, String value) {
		// No escaping is done. An '=' or a newline inside a key or value changes how the lines
		// split.
		metadata += key + "=" + value + "\n";
	}

	private void addMetadataLabel(String label) {
		metadata += "[" + label + "]\n";
	}

	/**
	 * Device description on which the picture has been taken
	 *
	 * @return device description
	 */
	public static String getDeviceDescription() {
		return deviceDescription;
	}

	/**
	 * Device description on which the picture has been taken
	 *
	 * @param description new description
	 */
	public static void setDeviceDescription(String description) {
		Image.deviceDescription = description;
	}

	/**
	 * Append a string to the metadata associated with the image
	 *
	 * @param metadataToAdd string to append to the metadata
	 */
	public void appendMetadata(String metadataToAdd) {
		// Appended verbatim, so the caller supplies any trailing newline.
		metadata += metadataToAdd;
	}

	/**
	 * Returns the format of this image.
	 *
	 * @return The format of this image.
	 */
	public ImageFormat getFormat() {
		return format;
	}

	/**
	 * Returns the format of this image, as a formatted string.
	 *
	 * @return The format of this image, as a string.
	 */
	public String getFormatString() {
		// Throws NullPointerException when the image was built with a null format.
		return format.name();
	}

	/**
	 * Returns the height of this image.
	 *
	 * @return The height of this image.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Returns the pixels of this image.
	 *
	 * @return The pixels of this image.
	 */
	public byte[] getImageData() {
		// Returns the internal array, so writes to it change this image.
		return imageData;
	}
	
	/**
	 * Returns the metadata related to this image
	 *
	 * @return The metadata of this image.
	 */
	public String getMetadata()
	{
		return metadata;
	}

	/**
	 * Returns the orientation of this image.
	 *
	 * @return The orientation of this image
	 */
	public ImageOrientation getOrientation() {
		return orientation;
	}

	/**
	 * Returns the orientation of this image, as a formatted string.
	 *
	 * @return The orientation of this image, as a string
	 */
	public String getOrientationString() {
		return orientation.name();
	}

	/**
	 * Returns the width of this image.
	 *
	 * @return The width of this image.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Sets the pixels of this image.
	 *
	 * @param imageData The pixels to be set.
	 */
	public void setImageData(byte[] imageData) 
	{
		// Unlike the constructor, this stores a copy. Null clears the pixels.
		this.imageData = imageData == null ? null : imageData.clone();
	}

	/**
	 * Sets the metadata associated with the image
	 *
	 * @param metadata string to set as metadata
	 */
	public void setMetadata(String metadata) {
		// Replaces everything, including the general block written at construction.
		this.metadata = metadata;
	}

	/**
	 * Serialize to string
	 *
	 * @return image ID
	 */
	public String toString() {
		if (_string == null) {
			_string = "Image " + id;
		}
		return _string;
	}
}
