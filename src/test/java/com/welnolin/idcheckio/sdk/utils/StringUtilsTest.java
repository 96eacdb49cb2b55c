/*
 * Checks three StringUtils helpers: hex formatting of bytes, case-insensitive containment and
 * trimming to a non-null string.
 */
package com.welnolin.idcheckio.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void bytesAreFormattedAsColonSeparatedHexPairs() {
		// Each byte becomes two uppercase hex digits, so -1 prints FF and 0x0A keeps its leading
		// zero, with colons only between pairs.
		assertEquals("0A:FF:7F", StringUtils.INSTANCE.byte2HexFormatted(new byte[] {0x0A, -1, 0x7F}));
		assertEquals("", StringUtils.INSTANCE.byte2HexFormatted(new byte[0]));
	}

	@Test
	public void containsIgnoreCaseHandlesNullsEmptyAndOtherCharSequences() {
		assertTrue(StringUtils.INSTANCE.containsIgnoreCase("Welcome", "COME"));
		assertTrue(StringUtils.INSTANCE.containsIgnoreCase(new StringBuilder("abc"), new StringBuilder("B")));
		assertTrue(StringUtils.INSTANCE.containsIgnoreCase("", ""));
		// A needle longer than the text is not contained.
		assertFalse(StringUtils.INSTANCE.containsIgnoreCase("ab", "abc"));
		// A null on either side yields false instead of throwing.
		assertFalse(StringUtils.INSTANCE.containsIgnoreCase(null, "a"));
		assertFalse(StringUtils.INSTANCE.containsIgnoreCase("a", null));
	}

	@Test
	public void trimToEmptyDropsControlCharactersAtBothEnds() {
		assertEquals("ab", StringUtils.INSTANCE.trimToEmpty("  ab \n"));
		assertEquals("", StringUtils.INSTANCE.trimToEmpty(" \t "));
		// Null input gives an empty string, not null.
		assertEquals("", StringUtils.INSTANCE.trimToEmpty(null));
	}
}
