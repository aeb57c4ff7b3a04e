public final class PlayerState
{
	int       mapX;
	int       mapY;
	int       ammo;
	int       damage;
	int       kills;
	int       score;
	boolean   isDead;
	boolean   isMoving;
	boolean   isShooting;
	boolean   isInvulnerable;
	boolean   isAttacking;
	int       comboCount;
	int       speed;
	boolean   isPaused;
	int       direction;
	int       health;
	int       maxHealth;
	boolean   isFacingLeft;
	int       level;
	long      lastShotTime;
	int       shotDelay;
	boolean   isReloading;
	boolean   isHit;
	boolean   isDying;
	int       frame;
	int       animationFrames;
	int       healthPercent;
	int       healthBarWidth;
	int       pivotX;
	int       pivotY;
	int       targetX;
	int       targetY;
	int       scatterOffset;

	/**
	 * The defaults are direction 1, five animation frames, healthPercent 15 and healthBarWidth 10.
	 * All other fields start at zero or false.
	 */
	public PlayerState()
	{
		this.direction = 1;
		this.frame = 0;
		this.animationFrames = 5;
		this.healthPercent = 15;
		this.healthBarWidth = 10;
	}
}
