/*
 * Checks the shipped data against the code that reads it. Each of the 173 images must split evenly
 * into its frame size from Assets.sizes and hold at least as many frames as its callers use. Every
 * language's string table must have at least 354 entries, with the bracketed tokens the code
 * replaces at fixed indices.
 */
package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class DataFilesTest {

	/** Image id, then the fewest frames its callers use (the highest frame index they set + 1). */
	private static final int[][] FRAMES_USED = {
			{ 21, 3 }, { 22, 2 }, { 30, 19 }, { 46, 22 }, { 50, 4 }, { 51, 18 }, { 62, 18 }, { 63, 18 },
			{ 65, 9 }, { 66, 8 }, { 80, 5 }, { 82, 12 }, { 83, 8 }, { 84, 6 }, { 89, 13 }, { 96, 8 },
			{ 98, 3 }, { 107, 3 }, { 108, 4 }, { 112, 13 }, { 113, 3 }, { 118, 9 }, { 124, 5 },
			{ 131, 9 }, { 137, 4 }, { 143, 4 }, { 153, 2 }, { 157, 3 }, { 168, 2 }, { 169, 2 },
			{ 172, 3 } };

	private static BufferedImage image(int id) throws Exception {
		InputStream in = DataFilesTest.class.getResourceAsStream("/com/lannolor/deathrace/" + Assets.fileNames[id] + ".png");
		assertNotNull(Assets.fileNames[id], in);
		return ImageIO.read(in);
	}

	/** Screen.createSprite(i) makes a Sprite of frame size sizes[i], which must split the image. */
	@Test
	public void everyImageSplitsIntoTheFramesItsCallersUse() throws Exception {
		assertEquals(173, Assets.fileNames.length);
		assertEquals(173, Assets.sizes.length);
		for (int i = 0; i < Assets.fileNames.length; i++) {
			BufferedImage image = image(i);
			// The message names the file, so a failure points at the image whose width or height
			// leaves a remainder.
			assertEquals(Assets.fileNames[i], 0, image.getWidth() % Assets.sizes[i][0]);
			assertEquals(Assets.fileNames[i], 0, image.getHeight() % Assets.sizes[i][1]);
		}
		for (int i = 0; i < FRAMES_USED.length; i++) {
			int id = FRAMES_USED[i][0];
			BufferedImage image = image(id);
			// Frames are columns times rows; for example, a 96 by 64 image cut into 32 by 32
			// frames holds 3 × 2 = 6.
			int frames = image.getWidth() / Assets.sizes[id][0] * (image.getHeight() / Assets.sizes[id][1]);
			assertTrue(Assets.fileNames[id] + " has " + frames + " frames", frames >= FRAMES_USED[i][1]);
		}
	}

	private static String[] strings(String code) throws Exception {
		String name = "strings_" + code + ".mas";
		// The null check names the language code, so a missing file fails here rather than inside
		// table.
		assertNotNull(code, GamePhone.stream(name));
		return GamePhone.table(name);
	}

	/** Each registered language has a table that holds every id and the tokens the code replaces. */
	@Test
	public void everyLanguageHasAStringTableWithTheReplacedTokens() throws Exception {
		String[] codes = { "en", "de", "fr", "es", "pt", "it", "ar", "ru" };
		for (int i = 0; i < codes.length; i++) {
			String[] s = strings(codes[i]);
			assertTrue(s.length >= 354);
			// Entry 170 needs two bracketed tokens: the text after its first closing bracket must
			// hold another opening bracket followed by a closing one.
			String second = s[170].substring(s[170].indexOf(']') + 1);
			assertTrue(s[170], second.indexOf('[') < second.indexOf(']') && second.indexOf('[') >= 0);
			assertTrue(s[229].indexOf('[') < s[229].indexOf(']'));
			assertTrue(s[191].indexOf('[') >= 0 && s[285].indexOf('[') >= 0);
			assertTrue(s[34].indexOf("[Ver]") >= 0);
			int[] cost = { 167, 173, 349, 350, 352 };
			for (int j = 0; j < cost.length; j++) {
				assertTrue(s[cost[j]], s[cost[j]].indexOf("[COST]") >= 0);
			}
			assertTrue(s[117].indexOf("[X]") >= 0 && s[261].indexOf("[X]") >= 0 && s[166].indexOf("[NAME]") >= 0);
			assertTrue(s[345].indexOf("[x]") >= 0);
		}
	}
}
