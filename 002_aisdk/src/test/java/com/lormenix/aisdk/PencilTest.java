/*
 * Tests Pencil on a generated JPEG of a red circle and a blue triangle on a beige ground: the PNG
 * it writes must keep the 400x300 size, be pure gray, be mostly light and be dark along the
 * shapes' edges. One Pencil built before all tests is shared, and the version test rewrites
 * version.txt, restoring 0.41.
 */
package com.lormenix.aisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class PencilTest {
	private static Pencil pencil;

	@BeforeClass
	public static void start(){
		pencil = new Pencil();
	}

	@Test
	public void drawsInPencil() throws IOException {
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(230, 220, 200));
		g.fillRect(0, 0, 400, 300);
		g.setColor(Color.RED);
		g.fillOval(40, 40, 140, 140);
		g.setColor(Color.BLUE);
		g.fillPolygon(new int[]{230, 300, 370}, new int[]{240, 60, 240}, 3);
		ImageIO.write(img, "jpg", new File("target/shapes.jpg"));

		File out = new File("target/pencil.png");
		out.delete();
		assertEquals(Const.MERR_NORMAL, pencil.process("target/shapes.jpg", out.getPath()));
		BufferedImage drawing = ImageIO.read(out);
		assertEquals(400, drawing.getWidth());
		assertEquals(300, drawing.getHeight());

		long sum = 0;
		int circleEdge = 255;
		int triangleEdge = 255;
		for(int y=0; y<300; ++y){
			for(int x=0; x<400; ++x){
				Color c = new Color(drawing.getRGB(x, y));
				// Every pixel must be gray: equal red, green and blue.
				assertTrue(c.getRed() == c.getGreen() && c.getGreen() == c.getBlue());
				sum += c.getRed();
				// the circle's left edge and the triangle's left edge
				if(x >= 34 && x <= 46 && y > 100 && y < 120){
					// The circle spans x 40 to 180 and y 40 to 180, so this window straddles its
					// left edge at x 40 around its middle height of 110.
					circleEdge = Math.min(circleEdge, c.getRed());
				}else if(x >= 255 && x <= 275 && y > 140 && y < 160){
					// The triangle's left side runs from (230,240) to (300,60), crossing x 265 at
					// y 150, the middle of this window.
					triangleEdge = Math.min(triangleEdge, c.getRed());
				}
			}
		}
		// A mean gray above 180 over all 120000 pixels means the drawing is mostly light paper.
		assertTrue(sum / (400 * 300) > 180);
		assertTrue(circleEdge < 120 && triangleEdge < 120);
	}

	@Test
	public void rejectsBadInput(){
		assertEquals(Const.MERR_READ_IMAGE_FAILED, pencil.process("target/missing.jpg", ""));
		assertEquals(Const.MERR_INVALID_PARAM, pencil.process(null, ""));
		assertEquals(Const.MERR_OUT_FILENAME_NOT_LEGAL, pencil.process("target/shapes.jpg", "out.txt"));
		assertEquals(Const.MACT_FAILED, pencil.active("any"));
	}

	@Test
	public void versionFileDecidesRelease() throws IOException {
		File version = new File(Const.getLibPath(), "version.txt");
		assertEquals("0.41", new String(Files.readAllBytes(version.toPath()), "UTF-8"));
		assertFalse(Const.checkNeedUpdate());
		Const.writeVersion("0.40");
		assertTrue(Const.checkNeedUpdate());
		Const.writeVersion("0.41");
	}
}
