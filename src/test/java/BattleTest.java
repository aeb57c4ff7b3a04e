/*
 * Plays the battle through keys and shared state: shots wound and kill an enemy, off-screen blood
 * is culled, enemy fire hurts the hero, who heals or respawns, held '*' spawns enemies in tens,
 * '#' toggles the debug overlay and '0' restarts. State is read and changed on the game thread
 * through Game.call or Game.run, between two frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest extends BattleField
{
	@Test
	public void eachShotTakesAHundredUntilTheFifthKills()
	{
		final int fire = Game.canvas.getKeyCode(Canvas.FIRE);
		final PlayerState hero = Game.hero();
		final PlayerState enemy = Game.enemyAt(34, 4);
		for (int shot = 1; shot <= 5; shot++)
		{
			// Put back before every shot, so the enemy stands 34 px right of and 4 px below the
			// hero, which faces right.
			Game.run(() ->
			{
				Game.place(enemy, 34, 4);
				BattleScene.heroDir = 1;
			});
			// An enemy is hit on the frame its update sees the shot's first frame. Level with the
			// hero, the depth sort may swap the two between frames and skip or repeat that frame,
			// so its feet stand lower and it is updated after the hero.
			Game.waitFor("the enemy after the hero", () -> BattleScene.units.indexOf(enemy) > BattleScene.units.indexOf(hero));
			Game.press(fire);
			// Waiting for fireHeld to clear lets this press be taken before the next one comes.
			Game.waitFor("shot " + shot, () -> !MainCanvas.fireHeld);
			if (shot < 5)
			{
				// Starting from 500, each shot takes 100: after shot 3 the enemy has 500 - 300 =
				// 200 left.
				assertEquals("health after shot " + shot, 500 - 100 * shot, Game.call(() -> enemy.health).intValue());
				// Shot 2 leaves 300, above half of 500, and shot 3 leaves 200, below it; the step
				// drops from 2 to 1 at the same shot.
				assertEquals("wounded below half", shot >= 3, enemy.isWounded);
				assertEquals("step", shot >= 3 ? 1 : 2, enemy.step);
			}
		}
		assertFalse("blood", BloodEffects.bloods.isEmpty());
		// A health of -2 marks the death sequence.
		Game.waitFor("the death sequence", () -> enemy.health == -2);
		Game.waitFor("the enemy gone", () -> !BattleScene.units.contains(enemy));
		Game.waitFor("the blood aged out", () -> BloodEffects.bloods.isEmpty());
	}

	@Test
	public void aDropOffTheScreenOnTwoSidesIsRemovedAlone()
	{
		final BloodDrop[] drops = Game.call(() ->
		{
			// Drops left by earlier tests are removed, so only these two can be in the list.
			BloodEffects.bloods.removeAllElements();
			// the map's top left corner: beyond both the left and the top culling margin
			BloodEffects.spawnBlood(1, 1, false, false);
			final BloodDrop offScreen = BloodEffects.lastSpawned;
			BloodEffects.spawnBlood(BattleScene.heroX + 16, BattleScene.heroY + 40, false, false);
			return new BloodDrop[] {offScreen, BloodEffects.lastSpawned};
		});
		Game.waitFor("the off-screen drop removed", () -> !BloodEffects.bloods.contains(drops[0]));
		assertTrue("the drop by the hero stays", Game.call(() -> BloodEffects.bloods.contains(drops[1])));
	}

	@Test
	public void enemyFireHurtsTheHeroWhoHealsOnceTheHurtIsOver()
	{
		// over the hero's left side it touches the hero, chases it and fires right, as it faces
		final PlayerState enemy = Game.enemyAt(-20, 0);
		Game.waitFor("the red border", () -> BattleScene.heroBleeding);
		Game.waitFor("a hit", () -> BattleScene.heroHp < BattleScene.heroMaxHp);
		final int hp = Game.call(() ->
		{
			// The enemy is removed in the same call that reads the health, so no later hit can
			// lower it.
			BattleScene.units.removeElement(enemy);
			return BattleScene.heroHp;
		});
		Game.pause(300);
		assertEquals("no healing while hurt", hp, BattleScene.heroHp);
		Game.waitFor("healed", () -> BattleScene.heroHp == BattleScene.heroMaxHp);
	}

	@Test
	public void atZeroHpTheHeroDiesAndRespawnsWithTheCountdown()
	{
		final PlayerState enemy = Game.enemyAt(-20, 0);
		Game.waitFor("a hit", () -> BattleScene.heroHp < BattleScene.heroMaxHp);
		Game.run(() -> BattleScene.heroHp = 0);
		Game.waitFor("the death sequence", () -> BattleScene.heroHp == -2);
		Game.waitFor("the respawn", () -> BattleScene.heroHp == BattleScene.heroMaxHp);
		assertTrue("countdown ring", (Integer)Game.get(BattleScene.class, "respawnCountdown") > 0);
		Game.run(() -> BattleScene.units.removeElement(enemy));
	}

	@Test
	public void starHeldSpawnsTenEnemiesAtATimeUntilReleased()
	{
		final int before = BattleScene.units.size();
		Game.press('*');
		// Twenty, not ten, shows that spawning repeats while the key stays held.
		Game.waitFor("spawns", () -> BattleScene.units.size() >= before + 20);
		final int after = Game.call(() ->
		{
			// Releasing and counting in one call keeps a batch from landing between the two.
			Game.canvas.keyReleased('*');
			return BattleScene.units.size();
		});
		assertEquals("tens", 0, (after - before) % 10);
		Game.pause(200);
		assertEquals("no more after release", after, BattleScene.units.size());
	}

	@Test
	public void poundTurnsTheDebugOverlayOffAndOn()
	{
		// The overlay starts on, so the first press turns it off.
		Game.press('#');
		assertEquals(false, Game.get(MainCanvas.class, "showDebug"));
		Game.press('#');
		assertEquals(true, Game.get(MainCanvas.class, "showDebug"));
	}

	@Test
	public void zeroRestartsTheBattle()
	{
		Game.press('*');
		Game.waitFor("spawns", () -> BattleScene.units.size() > 20);
		// Every change and the '0' press happen in one call, before the next frame, so the counts
		// are those right after the restart.
		final int[] types = Game.call(() ->
		{
			BattleScene.heroX += 40;
			BattleScene.heroHp = 100;
			BattleScene.heroSpeed = 5;
			BloodEffects.spawnBlood(BattleScene.heroX, BattleScene.heroY, false, false);
			Game.canvas.keyPressed('0');
			return Game.unitTypes();
		});
		assertEquals(300, BattleScene.heroX);
		assertEquals(285, BattleScene.heroY);
		assertEquals(BattleScene.heroMaxHp, BattleScene.heroHp);
		assertEquals(2, BattleScene.heroSpeed);
		assertEquals("blood", 0, BloodEffects.bloods.size());
		assertEquals("enemies", 10, types[1]);
		assertEquals("hero", 1, types[2]);
		assertEquals("towers", 15, types[3]);
		Game.pause(200);
		// 10 + 1 + 15 = 26: with '*' still held, no new enemies appear after the restart.
		assertEquals("auto-spawn off", 26, BattleScene.units.size());
		Game.release('*');
	}
}
