/*
 * Tests LPR against a synthetic image: setup draws two white plate boxes with known text at known
 * positions into target/plates.png and builds one LPR that every test shares. Results go into a
 * caller-owned list; a successful call replaces its contents, while the output-name error leaves
 * it as it was. The version test rewrites version.txt under Const.getLibPath() and writes 0.42
 * back afterwards.
 */
package com.lormenix.aisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class LPRTest {
	private static final String IMAGE = "target/plates.png";
	private static LPR lpr;

	@BeforeClass
	public static void drawPlates() throws IOException {
		// 900x400 holds both 320x100 plates, at (60,80) and (500,240), apart from each other and
		// fully inside.
		BufferedImage img = new BufferedImage(900, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(40, 40, 40));
		g.fillRect(0, 0, 900, 400);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
		drawPlate(g, 60, 80, "ABC123");
		drawPlate(g, 500, 240, "XYZ789");
		ImageIO.write(img, "png", new File(IMAGE));
		lpr = new LPR();
	}

	private static void drawPlate(Graphics2D g, int left, int top, String plateNo){
		g.setColor(Color.WHITE);
		g.fillRect(left, top, 320, 100);
		g.setColor(Color.BLACK);
		// Text starts 30 px in with its baseline 75 px down, so it sits inside the white box that
		// counts as the plate's rect.
		g.drawString(plateNo, left + 30, top + 75);
	}

	private static void assertPlate(EventInfo e, String plateNo, int left, int top){
		assertEquals(plateNo, e.plateNo);
		// Each edge may be off by 2 px; ABC123, for example, is expected at 60,80 to 380,180.
		assertEquals(left, e.rect.left, 2);
		assertEquals(top, e.rect.top, 2);
		assertEquals(left + 320, e.rect.right, 2);
		assertEquals(top + 100, e.rect.bottom, 2);
		assertTrue(e.confidence > 0.5 && e.confidence <= 1);
	}

	@Test
	public void readsEachPlate(){
		List<EventInfo> plates = new ArrayList<EventInfo>();
		File out = new File("target/plates_out.jpg");
		out.delete();
		assertEquals(Const.MERR_NORMAL, lpr.process(IMAGE, out.getPath(), null, plates));
		assertTrue(out.exists());
		assertEquals(2, plates.size());
		// Plates may come back in either order; the first one's leading letter decides which is
		// which.
		boolean abcFirst = plates.get(0).plateNo.startsWith("A");
		assertPlate(plates.get(abcFirst ? 0 : 1), "ABC123", 60, 80);
		assertPlate(plates.get(abcFirst ? 1 : 0), "XYZ789", 500, 240);

		// The roi holds only the second plate; the list from the first call drops to one entry,
		// whose rect is still in full-image pixels.
		assertEquals(Const.MERR_NORMAL, lpr.process(IMAGE, null, new Rect(450, 200, 900, 400), plates));
		assertEquals(1, plates.size());
		assertPlate(plates.get(0), "XYZ789", 500, 240);

		// a roi with nothing of the image in it searches the whole image
		assertEquals(Const.MERR_NORMAL, lpr.process(IMAGE, null, new Rect(2000, 2000, 2100, 2100), plates));
		assertEquals(2, plates.size());
	}

	@Test
	public void rejectsBadInput(){
		List<EventInfo> plates = new ArrayList<EventInfo>();
		assertEquals(Const.MERR_READ_IMAGE_FAILED, lpr.process("target/missing.png", null, null, plates));

		EventInfo kept = new EventInfo(new Rect(1, 2, 3, 4), 1, "KEPT");
		plates.add(kept);
		assertEquals(Const.MERR_OUT_FILENAME_NOT_LEGAL, lpr.process(IMAGE, "out.txt", null, plates));
		assertEquals(1, plates.size());
		assertSame(kept, plates.get(0));

		assertEquals(Const.MERR_INVALID_PARAM, lpr.process(null, null, null, plates));
		// Left 10 beyond right 5 is rejected rather than treated as an empty roi.
		assertEquals(Const.MERR_INVALID_PARAM, lpr.process(IMAGE, null, new Rect(10, 0, 5, 10), plates));
		assertEquals(Const.MACT_FAILED, lpr.active("any"));
	}

	@Test
	public void versionFileDecidesRelease() throws IOException {
		File version = new File(Const.getLibPath(), "version.txt");
		assertEquals("0.42", new String(Files.readAllBytes(version.toPath()), "UTF-8"));
		assertFalse(Const.checkNeedUpdate());
		Const.writeVersion("0.41");
		assertTrue(Const.checkNeedUpdate());
		Const.writeVersion("0.42");
	}
}
