/*
 * Reads raw pixels from a fixed file, runs document OCR on them and paints the face found on the
 * document in a Swing window. main shows a 1280x1280 frame holding this canvas; each paint call
 * reads the file again, builds and initializes a new SmartOCR, prints the document's fields, then
 * repacks the face pixels into a BufferedImage drawn at the origin. Any caught failure is printed
 * and leaves the canvas blank.
 */
package com.welnolin.android.axtdocprocess.tests;

import com.welnolin.android.axtdocprocess.Document;
import com.welnolin.android.axtdocprocess.SmartOCR;
import com.welnolin.android.etrace.utils.exceptions.NativeException;
import com.welnolin.android.reiki.utils.Image;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JFrame;

public class SmartOCRTest extends Canvas {

	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setSize(1280, 1280);
		frame.add(new SmartOCRTest());
		frame.setVisible(true);

	}
	
	

	public void paint(Graphics g) {
		super.paint(g);
		try {
			FileInputStream fis = new FileInputStream("/tmp/pwetpwet.bmp");
			byte[] imageData = new byte[fis.available()];
			fis.read(imageData,0, fis.available());
			fis.close();

			Image image = new Image(imageData, 1280, 720, Image.ImageFormat.RGBA, Image.ImageOrientation.ORIENTATION_0);
			
			SmartOCR smartOCR = new SmartOCR();
			smartOCR.initialize("/usr/local/share/axtdocprocess/ressources/");
			
			Document d = smartOCR.computeOCR(image, true);
			System.out.println(d);
			
			image = d.getFaceImage();
			// No face found on the document: nothing to show.
			if (image == null) {
				return;
			}
			BufferedImage bi = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
			// Sized by byte count, so for a 100x50 face the 20000 bytes give 20000 ints, of which
			// the loop fills the first 5000, one per pixel.
			int[] tab = new int[image.getImageData().length];
			System.out.println("Length : " + image.getImageData().length);
			
			// Repacks four RGBA bytes per pixel into opaque ARGB ints: byte 0 becomes red, byte 1
			// green and byte 2 blue. For example, bytes {0x10, 0x20, 0x30, x} give 0xFF102030.
			for (int i = 0; i < image.getImageData().length/4; i++) {
				tab[i] = 0xFF000000|((image.getImageData()[(i*4)+1]&0xFF) << 8)|((image.getImageData()[(i*4)]&0xFF) << 16)|(image.getImageData()[(i*4)+2]&0xFF);				
			}
			
			// Offset 0 and scan size equal to the width mean rows are packed back to back, width
			// ints each.
			bi.setRGB(0, 0, image.getWidth(), image.getHeight(), tab, 0, image.getWidth()
					);
			
			g.drawImage(bi, 0, 0, this);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NativeException e) {
			e.printStackTrace();
		}
		
	}

}
