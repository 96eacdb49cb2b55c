package com.welnolin.android.reiki.tests;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class SmartCropHarnessTest {

	/** The program reads essai.nv21 (a card on a black frame) and prints what the engine found. */
	@Test
	public void printsTheEdgesAndVerifyStatusOfTheFrame() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SmartCropTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().startsWith(
				"Result : EDGES_FOUND\nResult : 0\nMetadata : \n[general]\nversion=1.0\n"));
	}
}
