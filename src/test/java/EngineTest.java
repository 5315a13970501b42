/*
 * Checks the engine's building blocks against one started MIDlet: sprites stepped by elapsed
 * milliseconds, a tile map painted through a scroll offset, the canvas's draw layers, and sounds
 * queued only while the sound switch is on. Two helpers make solid-colour images and read single
 * pixels back, so drawing is checked by colour.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

// the engine library: sprites from .sex data, tile maps, layers and sound
public class EngineTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
		canvas = Phone.canvas;
	}

	static Image filled(int width, int height, int color)
	{
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		return image;
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		// The alpha byte is masked off below, so results compare as plain 0xRRGGBB.
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test(timeout = 10000)
	public void theOldFormatLoadsAndItsLoopingSequenceWraps()
	{
		Sprite sprite = Sprite.loadSprite(Phone.engine, 0xE0);
		assertEquals(121, sprite.images[0].getWidth());
		assertEquals(11, sprite.cellWidth);
		assertEquals(0, sprite.frame);
		// 121 pixels in 11-pixel cells give 11 frames; frame 0 lasts 100 ms, so 99 ms keep it, one
		// more moves to frame 3, and 200 more wrap back to 0.
		sprite.update(99);
		assertEquals(0, sprite.frame);
		sprite.update(1);
		assertEquals(3, sprite.frame);
		sprite.update(200);
		assertEquals(0, sprite.frame);

		// a frame without a duration holds
		sprite = Sprite.loadSprite(Phone.engine, 0xE4);
		sprite.update(1000);
		assertEquals(3, sprite.frame);
	}

	@Test
	public void theNewFormatLoadsSeveralImagesWithOffsetsAndStaysOnTheLastFrame()
	{
		Sprite sprite = Sprite.loadSprite(Phone.engine, 0xE2);
		assertEquals(2, sprite.images.length);
		assertEquals(11, sprite.images[1].getWidth());
		assertEquals(0, sprite.imageIndex);
		assertEquals(2, sprite.frame);
		assertEquals(1, sprite.seqOffsetX);
		assertEquals(2, sprite.seqOffsetY);
		// The sprite starts on image 0, frame 2, offset (1, 2); 50 ms switch it to image 1, frame
		// 0, offset (-3, 4), and 500 ms more leave it on image 1.
		sprite.update(50);
		assertEquals(1, sprite.imageIndex);
		assertEquals(0, sprite.frame);
		assertEquals(-3, sprite.seqOffsetX);
		assertEquals(4, sprite.seqOffsetY);
		sprite.update(500);
		assertEquals(1, sprite.imageIndex);

		assertNull("palettized", Sprite.loadSprite(Phone.engine, 0xE3));
	}

	@Test
	public void aTileMapPaintsItsNonEmptyCellsUnderTheScrollOffset()
	{
		Image tiles = filled(16, 8, 0xFF0000);
		Graphics g = tiles.getGraphics();
		g.setColor(0x0000FF);
		g.fillRect(8, 0, 8, 8);
		// Tile 1 is the red left half, tile 2 the blue right half, 0 an empty cell, cells row by
		// row; shifted 8 px left, row 0 shows empty then blue, row 1 red then empty, and x 16 lies
		// past the map.
		TileMap map = new TileMap(3, 2, tiles, 8, 8, new byte[] { 1, 0, 2, 2, 1, 0 }, 24, 16);
		map.setOffset(-8, 0);
		Image screen = filled(24, 16, 0xFFFFFF);
		map.paintAt(screen.getGraphics(), 0, 0);

		assertEquals(0xFFFFFF, pixel(screen, 0, 0));
		assertEquals(0x0000FF, pixel(screen, 8, 0));
		assertEquals(0xFF0000, pixel(screen, 7, 8));
		assertEquals(0xFFFFFF, pixel(screen, 8, 8));
		assertEquals(0xFFFFFF, pixel(screen, 16, 0));
	}

	@Test
	public void aLayerPaintsItsLastElementFirstAndClearLayerEmptiesIt()
	{
		int layer = canvas.addLayer();
		canvas.addToLayer(layer, new Sprite(filled(8, 8, 0xFF0000), 8, 8));
		canvas.addToLayer(layer, new Sprite(filled(8, 8, 0x0000FF), 8, 8));
		Image screen = filled(8, 8, 0xFFFFFF);
		canvas.paintLayer(layer, screen.getGraphics(), 0, 0);
		// The red sprite, added first, covers the blue one, so painting runs from the last element
		// to the first.
		assertEquals(0xFF0000, pixel(screen, 4, 4));

		canvas.clearLayer(layer);
		assertEquals(0, canvas.layerSize(layer));
		screen = filled(8, 8, 0xFFFFFF);
		canvas.paintLayer(layer, screen.getGraphics(), 0, 0);
		assertEquals(0xFFFFFF, pixel(screen, 4, 4));
	}

	@Test
	public void soundPlaysOnlyWhenOnAndAMidiResourceKeepsItsPlayer()
	{
		// With the switch off, neither call queues a sound.
		Phone.engine.soundOn = false;
		canvas.playSoundIfReady(0x7E);
		canvas.playSound(0x7E);
		assertEquals(0, canvas.soundIds.size());

		Phone.engine.soundOn = true;
		canvas.playSound(0x7E);
		assertEquals(1, canvas.players.size());
		assertEquals(3, ((Integer) canvas.soundKinds.elementAt(0)).intValue());
		// A second request while that player exists adds none.
		canvas.playSoundIfReady(0x7E);
		assertEquals(1, canvas.players.size());
		canvas.stopSounds();
	}
}
