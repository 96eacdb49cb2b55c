/*
 * Runs edge detection and image verification on one raw camera frame and prints the results. The
 * whole file is read into bytes and wrapped, without copying, as a 1280x720 NV21 image; edges are
 * computed with the ID ratio set, then the image is verified against itself. Each caught exception
 * is printed.
 */
package com.welnolin.android.reiki.tests;

import com.welnolin.android.etrace.utils.exceptions.ExpirationException;
import com.welnolin.android.etrace.utils.exceptions.NativeException;
import com.welnolin.android.reiki.SmartCrop;
import com.welnolin.android.reiki.utils.EdgeResult;
import com.welnolin.android.reiki.utils.Image;
import com.welnolin.android.reiki.utils.RatioSetEnum;
import com.welnolin.android.reiki.utils.VerifyImageResult;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SmartCropTest
{
	public static void main(String[] args) 
	{
		try
		{
			SmartCrop smartCrop = new SmartCrop();
			
			FileInputStream fis = new FileInputStream("essai.nv21");
			byte[] imageData = new byte[fis.available()];
			fis.read(imageData,0, fis.available());
			fis.close();

			Image image = new Image(imageData, 1280, 720, Image.ImageFormat.NV21, Image.ImageOrientation.ORIENTATION_0);
			
			EdgeResult res = smartCrop.computeEdges(image, RatioSetEnum.RATIO_ID);
			System.out.println("Result : " + res.getResult());
			
			VerifyImageResult res2 = smartCrop.verifyImage(image, image);
			System.out.println("Result : " + res2.getStatus());
			// Holds the general block written by the Image constructor: version, creation date and
			// device, one key=value per line.
			System.out.println("Metadata : \n" + image.getMetadata());
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch (ExpirationException e) 
		{
			e.printStackTrace();
		}
		catch (NativeException e) 
		{
			e.printStackTrace();
		}
	}
}
