import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet without a window, once per JVM, and plays it from the test thread. The
 * game runs on the emulator's event thread; keys and set-ups are queued there between two frames.
 */
final class Game
{
	static MainCanvas canvas;
	private static Display display;

	static MainCanvas start()
	{
		// The MIDlet runs in the test's class loader, so the static fields the tests read are the
		// game's own.
		Headless.main(new String[] {"--usesystemclassloader", "HoARe"});
		display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		waitFor("the canvas", () -> display.getCurrent() != null);
		canvas = (MainCanvas)display.getCurrent();
		return canvas;
	}

	/** Starts the game and ends the intro with a tap once it asks for fire. */
	static void startBattle()
	{
		start();
		// logo() is null until the canvas has built the intro. Phase 2 is when the intro waits for
		// fire.
		waitFor("the press fire phase", () -> logo() != null && logo().phase == 2);
		run(() -> canvas.pointerPressed(10, 10));
		// State 0 is the intro and state 1 the battle.
		waitFor("the battle after a tap", () -> (Integer)get(canvas, "state") == 1);
	}

	/**
	 * Lets go of the arrows in walk mode, removes the enemies and puts the hero, facing right, on
	 * the spot nearest the map's middle that has no tower and no blocking cell within margin
	 * pixels, then waits for the camera to show it.
	 */
	static void clearField(final int margin)
	{
		run(() ->
		{
			int best = Integer.MAX_VALUE;
			// Spots are tried on an 8 px grid. The hero's 32x48 box plus the margin on every side
			// must lie inside the map.
			for (int y = margin; y + 48 + margin <= MainCanvas.mapLayer.getHeight(); y += 8)
			{
				for (int x = margin; x + 32 + margin <= MainCanvas.mapLayer.getWidth(); x += 8)
				{
					// Doubled distance from the map's middle, with no halving. For a 768 px map, x
					// = 376 gives |752 - 768| = 16.
					final int distance = Math.abs(2 * x - MainCanvas.mapLayer.getWidth()) + Math.abs(2 * y - MainCanvas.mapLayer.getHeight());
					// With a strict <, the first spot found wins among equal distances. If no spot
					// is clear, safeX and safeY keep their old values.
					if (distance < best && isClear(x - margin, y - margin, 32 + 2 * margin, 48 + 2 * margin))
					{
						best = distance;
						BattleScene.safeX = x;
						BattleScene.safeY = y;
					}
				}
			}
			// Walks backwards so that a removal does not shift the next element under the index.
			for (int i = BattleScene.units.size() - 1; i >= 0; i--)
			{
				if (((PlayerState)BattleScene.units.elementAt(i)).type == 1)
				{
					BattleScene.units.removeElementAt(i);
				}
			}
			BattleScene.heroX = BattleScene.safeX;
			BattleScene.heroY = BattleScene.safeY;
			BattleScene.heroDir = 1;
			// A key still held from an earlier test would walk the hero off the chosen spot.
			MainCanvas.rightHeld = MainCanvas.leftHeld = MainCanvas.upHeld = MainCanvas.downHeld = false;
			MainCanvas.walkMode = true;
		});
		// The hero's whole 32x48 box must be on the screen once the camera offset is added.
		waitFor("the camera on the hero", () -> BattleScene.heroX + BattleScene.cameraX >= 0
				&& BattleScene.heroX + BattleScene.cameraX <= MainCanvas.screenWidth - 32
				&& BattleScene.heroY + BattleScene.cameraY >= 0
				&& BattleScene.heroY + BattleScene.cameraY <= MainCanvas.screenHeight - 48);
	}

	/** True when no tower and no blocking cell lies in the box, given in map pixels. */
	static boolean isClear(final int x, final int y, final int width, final int height)
	{
		for (int i = 0; i < BattleScene.units.size(); i++)
		{
			final PlayerState unit = (PlayerState)BattleScene.units.elementAt(i);
			// A tower is taken as 32 px wide and 74 px tall. Boxes that only touch at an edge do
			// not overlap.
			if (unit.type == 3 && unit.x < x + width && x < unit.x + 32
					&& unit.y < y + height && y < unit.y + 74)
			{
				return false;
			}
		}
		// The -1 keeps a box that ends exactly on a cell edge from taking in the next cell.
		for (int row = y / 32; row <= (y + height - 1) / 32; row++)
		{
			for (int column = x / 32; column <= (x + width - 1) / 32; column++)
			{
				if (MainCanvas.shadowLayer.getCell(column, row) != 0)
				{
					return false;
				}
			}
		}
		return true;
	}

	/** Adds one enemy, placed as place does. */
	static PlayerState enemyAt(final int dx, final int dy)
	{
		return call(() ->
		{
			BattleScene.spawnUnit(1);
			// spawnUnit appends the new unit, so it is the last element.
			return place((PlayerState)BattleScene.units.lastElement(), dx, dy);
		});
	}

	/**
	 * On the game thread: puts the enemy dx, dy pixels from the hero with the depth key of that
	 * spot, standing, with no new random action due for a while.
	 */
	static PlayerState place(final PlayerState enemy, final int dx, final int dy)
	{
		enemy.x = enemy.lastX = BattleScene.heroX + dx;
		enemy.y = enemy.lastY = BattleScene.heroY + dy;
		// The depth key is the feet line of the 48 px tall sprite.
		enemy.depth = enemy.y + 48;
		enemy.walksRight = enemy.walksLeft = enemy.walksUp = enemy.walksDown = false;
		enemy.actionTick = 0;
		return enemy;
	}

	/** The hero's unit. */
	static PlayerState hero()
	{
		return call(() ->
		{
			// There is no bound: with no hero the index runs out, and call rethrows that as an
			// AssertionError.
			for (int i = 0;; i++)
			{
				if (((PlayerState)BattleScene.units.elementAt(i)).type == 2)
				{
					return (PlayerState)BattleScene.units.elementAt(i);
				}
			}
		});
	}

	/** On the game thread: the number of units of each type, 1 enemy, 2 hero, 3 tower. */
	static int[] unitTypes()
	{
		final int[] count = new int[4];
		for (int i = 0; i < BattleScene.units.size(); i++)
		{
			// A type outside 0 to 3 throws.
			count[((PlayerState)BattleScene.units.elementAt(i)).type]++;
		}
		return count;
	}

	static LogoScreen logo()
	{
		return (LogoScreen)get(canvas, "logo");
	}

	/** Runs on the game's thread between two frames and returns what it gives. */
	static <T> T call(final Callable<T> work)
	{
		// Slot 0 holds the result and slot 1 anything thrown, so a failure on the game thread
		// resurfaces on the test thread.
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		display.callSerially(() ->
		{
			try
			{
				result[0] = work.call();
			}
			catch (Throwable t)
			{
				result[1] = t;
			}
			done.countDown();
		});
		try
		{
			// If the game thread is stuck, the test fails after 10 s instead of hanging.
			assertTrue("the game thread answers", done.await(10, TimeUnit.SECONDS));
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
		if (result[1] != null)
		{
			throw new AssertionError(result[1]);
		}
		@SuppressWarnings("unchecked")
		final T value = (T)result[0];
		return value;
	}

	static void run(final Runnable work)
	{
		call(() ->
		{
			work.run();
			return null;
		});
	}

	static void press(final int keyCode)
	{
		run(() -> canvas.keyPressed(keyCode));
	}

	static void release(final int keyCode)
	{
		run(() -> canvas.keyReleased(keyCode));
	}

	/** Polls from the test thread, often enough to see a state that lasts a single frame. */
	static void waitFor(final String what, final BooleanSupplier condition)
	{
		// Gives up after 20 s.
		final long end = System.currentTimeMillis() + 20000L;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			pause(1);
		}
	}

	static void pause(final long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Reads a private field; owner is the object, or the class for a static one. */
	static Object get(final Object owner, final String name)
	{
		try
		{
			final Class<?> type = owner instanceof Class ? (Class<?>)owner : owner.getClass();
			final Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// A static field is read with a null receiver.
			return field.get(owner instanceof Class ? null : owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
