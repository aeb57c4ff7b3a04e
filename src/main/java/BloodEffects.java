/*
 * Sets up and spawns blood, meat and screen-splash drops, and holds them in one shared list with a
 * size cap. The constructor fills the static image arrays, the list and the cap, so it must run
 * before spawnBlood is called. MainCanvas.paint then ages, culls and draws the entries, using
 * lastSpawned as its loop cursor.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BloodEffects
{
	public static Vector    bloods;
	public static BloodDrop lastSpawned;
	private static int      maxBloods;
	static Image[]          bloodImages;
	static Image[]          meatImages;
	static Image[]          screenSplashImages;

	public BloodEffects()
	{
		bloods = new Vector();
		bloodImages = new Image[6];
		meatImages = new Image[6];
		screenSplashImages = new Image[3];
		int i = 0;
		try
		{
			while (i < 6)
			{
				// Each 16x16 frame i is cut from x = i*16 of a horizontal strip, so the strip must
				// hold at least six frames (three for the splash strip).
				meatImages[i] = Image.createImage(Image.createImage("/meat.png"), i * 16, 0, 16, 16, Sprite.TRANS_NONE);
				++i;
			}
			for (i = 0; i < 6; ++i)
			{
				bloodImages[i] = Image.createImage(Image.createImage("/blood.png"), i * 16, 0, 16, 16, Sprite.TRANS_NONE);
			}
			for (i = 0; i < 3; ++i)
			{
				screenSplashImages[i] = Image.createImage(Image.createImage("/ekrb.png"), i * 16, 0, 16, 16, Sprite.TRANS_NONE);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Nokia devices get half the cap: 100 drops against 200.
		if (MainCanvas.isNokia)
		{
			maxBloods = 100;
		}
		else
		{
			maxBloods = 200;
		}
		System.gc();
	}

	public static void spawnBlood(final int x, final int y, final boolean isMeat, final boolean isScreenSplash)
	{
		// x + mapX < width + mapX reduces to x < map width. So a point spawns only when it is
		// right of mapX, below cameraY, and inside the map's width and height. Over the cap, the
		// call does nothing.
		if (bloods.size() < maxBloods && x > MainCanvas.mapLayer.getX() && y > BattleScene.cameraY && x + MainCanvas.mapLayer.getX() < MainCanvas.mapLayer.getWidth() + MainCanvas.mapLayer.getX() && y + BattleScene.cameraY < MainCanvas.mapLayer.getHeight() + BattleScene.cameraY)
		{
			BloodEffects.lastSpawned = new BloodDrop();
			if (!isScreenSplash)
			{
				// (nextInt() >>> 1) % 15 is 0..14, so each axis moves by -15..-1. Drops therefore
				// land up and left of the hit point.
				BloodEffects.lastSpawned.x = x + (-15 + (MainCanvas.random.nextInt() >>> 1) % 15);
				BloodEffects.lastSpawned.y = y + (-15 + (MainCanvas.random.nextInt() >>> 1) % 15);
				BloodEffects.lastSpawned.age = 0;
			}
			else
			{
				BloodEffects.lastSpawned.x = x;
				BloodEffects.lastSpawned.y = y;
				// A start age of 1..10 staggers when screen splashes change frame and expire.
				BloodEffects.lastSpawned.age = 1 + (MainCanvas.random.nextInt() >>> 1) % 10;
			}
			BloodEffects.lastSpawned.isMeat = isMeat;
			BloodEffects.lastSpawned.isScreenSplash = isScreenSplash;
			BloodEffects.bloods.addElement(BloodEffects.lastSpawned);
		}
	}
}
