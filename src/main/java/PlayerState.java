public final class PlayerState
{
	int       lastX;
	int       lastY;
	int       step;
	int       facing;
	int       action;
	int       actionTick;
	boolean   walksRight;
	boolean   walksLeft;
	boolean   walksDown;
	boolean   walksUp;
	boolean   isAttacking;
	int       x;
	int       y;
	boolean   hitHero;
	int       attackFrame;
	int       health;
	int       hitDamage;
	boolean   isChasing;
	int       chaseFrames;
	long      lastShotTime;
	int       shotReady;
	boolean   isAlive;
	boolean   isWounded;
	boolean   isStruck;
	int       frameRight;
	int       frameLeft;
	int       frameUp;
	int       frameDown;
	int       deathFrames;
	int       pivotY;
	int       type;
	int       depth;
	int       scatterOffset;

	/**
	 * The defaults are attackFrame 1 and the first walk frames of each direction: right 0, left 5,
	 * up 15 and down 10. All other fields start at zero or false.
	 */
	public PlayerState()
	{
		this.attackFrame = 1;
		this.frameRight = 0;
		this.frameLeft = 5;
		this.frameUp = 15;
		this.frameDown = 10;
	}
}
