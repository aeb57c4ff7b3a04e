import org.junit.Before;
import org.junit.BeforeClass;

/** The battle, started once for each test class; each test begins on a clear field. */
public abstract class BattleField
{
	@BeforeClass
	public static void startBattle()
	{
		Game.startBattle();
	}

	@Before
	public void clearField()
	{
		// 64 is the margin in map pixels kept free of towers and blocking cells around the hero.
		Game.clearField(64);
	}
}
