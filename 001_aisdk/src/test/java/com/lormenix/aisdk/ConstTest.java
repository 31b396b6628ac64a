/*
 * Checks that an output name is accepted only with a base name before an image extension, and that
 * the extension is compared regardless of case.
 */
package com.lormenix.aisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConstTest {
	@Test
	public void outputNamesNeedAnImageExtension(){
		assertTrue(Const.checkImageFilenameLegal("a.jpg"));
		assertTrue(Const.checkImageFilenameLegal("a.PNG"));
		assertFalse(Const.checkImageFilenameLegal("a.txt"));
		assertFalse(Const.checkImageFilenameLegal("png"));
		assertFalse(Const.checkImageFilenameLegal(".png"));
	}
}
