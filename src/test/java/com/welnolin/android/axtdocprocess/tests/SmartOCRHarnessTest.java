/*
 * Paints the SmartOCRTest window onto an off-screen 1280 by 1280 ARGB image while capturing
 * standard output, then checks the printed text and two pixels.
 */
package com.welnolin.android.axtdocprocess.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class SmartOCRHarnessTest {

	/** What the window paints from pwetpwet.bmp (a card whose portrait is 0xC89678), drawn off-screen. */
	@Test
	public void paintsTheFaceOfTheDocumentInItsColours() throws Exception {
		// A copy of the bitmap is placed in /tmp, replacing any earlier copy, before painting
		// starts.
		Files.copy(Paths.get("pwetpwet.bmp"), Paths.get("/tmp/pwetpwet.bmp"), StandardCopyOption.REPLACE_EXISTING);
		BufferedImage window = new BufferedImage(1280, 1280, BufferedImage.TYPE_INT_ARGB);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			new SmartOCRTest().paint(window.getGraphics());
		} finally {
			// Restored in finally, so a throwing paint cannot leave later output going into the
			// buffer.
			System.setOut(out);
		}
		// The captured text is the failure message, so a failing run shows what was printed.
		assertTrue(printed.toString(), printed.toString().contains("Length : "));
		// getRGB returns ARGB, so the painted colour comes back with a full FF alpha.
		assertEquals(0xFFC89678, window.getRGB(10, 10));
		// 0 is fully transparent, meaning the centre pixel was never painted.
		assertEquals(0, window.getRGB(640, 640));
	}
}
