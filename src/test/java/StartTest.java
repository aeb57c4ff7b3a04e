/*
 * Starts the game itself, without BattleField, and checks that fire is ignored during the intro's
 * start delay but starts the battle, with its starting units and debug overlay, once the intro
 * asks for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest
{
	@Test
	public void fireEndsTheIntroOnlyAfterTheStartDelay()
	{
		final MainCanvas canvas = Game.start();
		final int fire = canvas.getKeyCode(Canvas.FIRE);
		// The phase is read in the same call as the press, before any frame can advance it.
		final int phase = Game.call(() ->
		{
			canvas.keyPressed(fire);
			return Game.logo().phase;
		});
		assertTrue("pressed during the start delay", phase <= 0);
		Game.waitFor("the press fire phase", () -> Game.logo().phase == 2);
		assertEquals("the intro still runs", 0, Game.get(canvas, "state"));

		Game.press(fire);
		Game.waitFor("the battle", () -> (Integer)Game.get(canvas, "state") == 1);
		final int[] types = Game.call(Game::unitTypes);
		assertEquals("enemies", 10, types[1]);
		assertEquals("hero", 1, types[2]);
		assertEquals("towers", 15, types[3]);
		assertEquals("debug overlay on", true, Game.get(MainCanvas.class, "showDebug"));
	}
}
