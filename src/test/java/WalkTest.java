/*
 * Checks movement on a clear field: each arrow walks the hero one way and stops on release, after
 * '3' the arrows move the map instead, blocking cells and towers stop the hero, and an enemy
 * walking up shows legs frames 16 to 18 only. Positions are read and keys released within one
 * game-thread call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class WalkTest extends BattleField
{
	@Test
	public void eachArrowWalksTheHeroItsOwnWayUntilReleased()
	{
		walk(Canvas.RIGHT, 1, 1, 0);
		walk(Canvas.DOWN, 2, 0, 1);
		walk(Canvas.LEFT, 3, -1, 0);
		walk(Canvas.UP, 4, 0, -1);
	}

	private static void walk(final int action, final int heroDir, final int dx, final int dy)
	{
		final int key = Game.canvas.getKeyCode(action);
		final int x = BattleScene.heroX;
		final int y = BattleScene.heroY;
		Game.press(key);
		// Distance along the arrow's axis: for RIGHT, dx 1 and dy 0, this is heroX - x, so the
		// hero must walk 16 px right.
		Game.waitFor("a walk towards " + heroDir, () -> (BattleScene.heroX - x) * dx + (BattleScene.heroY - y) * dy >= 16);
		final int[] at = Game.call(() ->
		{
			Game.canvas.keyReleased(key);
			return new int[] {BattleScene.heroX, BattleScene.heroY, BattleScene.heroDir};
		});
		assertEquals("heroDir", heroDir, at[2]);
		// A horizontal walk must leave y as it was, and a vertical one x.
		assertEquals("no step across", 0, dx == 0 ? at[0] - x : at[1] - y);
		Game.pause(200);
		assertEquals("stopped x", at[0], BattleScene.heroX);
		assertEquals("stopped y", at[1], BattleScene.heroY);
	}

	@Test
	public void afterThreeTheArrowsScrollTheMapAndLeaveTheHero()
	{
		// clearField sets walkMode before each test, so the mode '3' picks here does not carry
		// into the next test.
		Game.press('3');
		final int x = BattleScene.heroX;
		final int y = BattleScene.heroY;
		// RIGHT moves the map layer left, so its x must fall by at least 16.
		scroll(Canvas.RIGHT, -1, 0);
		scroll(Canvas.LEFT, 1, 0);
		scroll(Canvas.DOWN, 0, -1);
		scroll(Canvas.UP, 0, 1);
		assertEquals(x, BattleScene.heroX);
		assertEquals(y, BattleScene.heroY);
	}

	private static void scroll(final int action, final int dx, final int dy)
	{
		final int key = Game.canvas.getKeyCode(action);
		final int x = MainCanvas.mapLayer.getX();
		final int y = MainCanvas.mapLayer.getY();
		Game.press(key);
		Game.waitFor("the map scrolled", () -> (MainCanvas.mapLayer.getX() - x) * dx + (MainCanvas.mapLayer.getY() - y) * dy >= 16);
		Game.release(key);
	}

	@Test
	public void theHeroStaysOutOfBlockingCellsAndTowers()
	{
		// {left edge of the obstacle, hero x, hero y} with the hero's feet level with its base
		final int[] cell = Game.call(() ->
		{
			for (int row = 1; row < MainCanvas.shadowLayer.getRows(); row++)
			{
				for (int column = 2; column < MainCanvas.shadowLayer.getColumns(); column++)
				{
					// A 58 px box ending at the cell's left edge: for column 2, row 1 the hero
					// starts at x 6, y 0 and the edge is at 64; lower rows and columns would go
					// negative.
					final int x = column * 32 - 58;
					if (MainCanvas.shadowLayer.getCell(column, row) != 0 && Game.isClear(x, row * 32 - 32, 58, 48))
					{
						return new int[] {column * 32, x, row * 32 - 32};
					}
				}
			}
			return null;
		});
		walkInto(cell, 18);
		final int[] tower = Game.call(() ->
		{
			for (int i = 0; i < BattleScene.units.size(); i++)
			{
				final PlayerState unit = (PlayerState)BattleScene.units.elementAt(i);
				final int x = unit.x - 62;
				// The hero's 62 px box ends at the tower's left side; x >= 0 keeps it on the map.
				if (unit.type == 3 && x >= 0 && Game.isClear(x, unit.y + 22, 62, 48))
				{
					return new int[] {unit.x, x, unit.y + 22};
				}
			}
			return null;
		});
		walkInto(tower, 22);
	}

	/** Holds RIGHT from the hero's spot; feet is where its blocked foot ends, from its left side. */
	private static void walkInto(final int[] obstacle, final int feet)
	{
		assertNotNull("an obstacle with a clear way to it", obstacle);
		Game.run(() ->
		{
			BattleScene.heroX = BattleScene.safeX = obstacle[1];
			BattleScene.heroY = BattleScene.safeY = obstacle[2];
		});
		final int right = Game.canvas.getKeyCode(Canvas.RIGHT);
		Game.press(right);
		// With feet 18 and an edge at 64, this waits for heroX >= 40; the 300 ms after it give the
		// hero time to pass the edge if nothing stops it.
		Game.waitFor("the hero at the obstacle", () -> BattleScene.heroX + feet >= obstacle[0] - 6);
		Game.pause(300);
		final int x = Game.call(() ->
		{
			Game.canvas.keyReleased(right);
			return BattleScene.heroX;
		});
		assertTrue("kept out: " + x, x + feet <= obstacle[0]);
	}

	@Test
	public void anEnemyWalkingUpShowsOnlyItsUpFrames()
	{
		final PlayerState enemy = Game.enemyAt(56, 16);
		final int y = Game.call(() ->
		{
			enemy.walksUp = true;
			return enemy.y;
		});
		final Sprite legs = (Sprite)Game.get(BattleScene.class, "legsSprite");
		final TreeSet<Integer> frames = new TreeSet<Integer>();
		// Each pass asks the game thread: -1 once walksUp is cleared ends the loop, -2 while the
		// enemy has not yet risen above its start, otherwise the legs sprite's current frame.
		for (int frame = -2; frame != -1; frame = Game.call(() -> !enemy.walksUp ? -1 : enemy.y < y ? legs.getFrame() : -2))
		{
			if (frame >= 0)
			{
				frames.add(frame);
			}
		}
		assertTrue("frames " + frames, frames.size() >= 2);
		assertTrue("frames " + frames, frames.first() >= 16 && frames.last() <= 18);
	}
}
