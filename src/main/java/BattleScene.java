import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds every battle unit (enemy, hero, tower) in one Vector, and updates and draws them together
 * in renderScene each frame. All state is static, so a second instance reloads the images and
 * overwrites the shared sprites.
 */
public final class BattleScene {
    // enemybody.png: 20 frames of 32x40 in one row
    private static Image[] enemyBodyFrames; // 20 frames, indexed by the legs frame

    // herobodyran.png: same layout, drawn for wounded enemies
    private static Image[] woundedBodyFrames; // 20 frames

    // ran.png: 2x2 grid of 16x20 frames
    private static Image[] pieceFrames; // 4 frames

    // fire.png: 32x48 frames
    private static Sprite fireSprite;

    // bigblood.png: blood splatter, 32x32 frames
    private static Sprite bloodSprite;

    // herolegs.png: 32x8 frames, used for enemy legs
    private static Sprite legsSprite;

    // tower.png
    private static Image towerImage;

    // Tower spawn positions
    private static int[] towerXs = new int[15];
    /**
     * Filled in spawn order by type-3 spawns. The collision loops always walk all 15 slots, so
     * towerCount must reach 15 before those slots hold real towers; spawning more than 15 towers
     * would index past the end.
     */
    private static int[] towerYs = new int[15];
    static int towerCount = 0;

    /**
     * Each element is a PlayerState whose type field holds the unit type (1 enemy, 2 hero, 3
     * tower) and whose depth is the depth key used for sorting. Elements are removed only when
     * an enemy's death sequence ends.
     */
    static Vector units;

    // Unit being spawned or updated
    private static PlayerState currentUnit;

    /**
     * Toggles between 0 and 1, so the unit list is re-sorted only on every second call to
     * renderScene.
     */
    private static int frameTick = 0;

    // -----------------------------------------------------------------------
    // Hero state (map position)
    // -----------------------------------------------------------------------
    public static int heroX;         // map X
    public static int heroY;         // map Y
    public static int safeX;         // last safe X (before collision)
    public static int safeY;
    public static int heroSpeed;

    // -----------------------------------------------------------------------
    // Hero sprites
    // -----------------------------------------------------------------------
    public static Sprite heroLegs;     // herolegs.png - 32x8
    private static Sprite heroFire;      // fire.png - 32x48
    public static Sprite heroBody;     // herobody.png - 32x40
    public static int heroDir = 1;       // 1=right,2=down,3=left,4=up
    private static boolean heroHurt;     // set when enemy fire hits the hero
    private static int heroHurtTimer;
    private static Sprite heroBlood;     // blood on hero
    private static boolean heroHitFlag;  // set when hero fire hits an enemy

    public static int heroHp = 3000;
    public static int heroMaxHp = 3000;
    public static Sprite heroWoundedBody;  // herobodyran.png - 32x40, drawn at low HP
    private static boolean heroPendingBlood;
    private static boolean heroLowHp;    // HP below half

    public static boolean heroBleeding;
    // Sprite frame indices per direction
    static int frameRight = 0;
    static int frameLeft = 5;
    static int frameUp = 15;
    static int frameDown = 10;

    private static int respawnCountdown;

    private static int heroScatterOffset;

    // Hero HP bar values
    /**
     * This initializer runs when the class is loaded and calls MainCanvas.font, so MainCanvas.font
     * must already be set by then.
     */
    private static int hpWidth = MainCanvas.font.stringWidth("HP:" + heroHp + "/"
            + heroMaxHp) - 2;
    /**
     * Example: with 1500 of 3000 HP this gives 50 (percent), and a text width of 60 gives a bar 30
     * pixels wide.
     */
    public static int hpFraction = heroHp * 100 / heroMaxHp;
    public static int hpBarWidth = hpWidth * hpFraction / 100;

    /**
     * Counts frames of the hero's shot while fire is held. The cycle goes 2, 3, 4 and ends when
     * the count reaches 5. Damage to an enemy applies only while the count is 2, so each shot
     * deals it at most once.
     */
    private static int shotTick = 1;

    private static int heroDeathFrames;

    private static int walkTick;

    static int cameraX;
    static int cameraY;

    /**
     * Image loading failures are swallowed. A missing resource leaves a sprite null, and the
     * setVisible or defineCollisionRectangle calls after it then throw.
     */
    public BattleScene() {
        // Load all images and create sprites
        enemyBodyFrames = new Image[20];
        woundedBodyFrames = new Image[20];
        try {
            // Slice enemybody.png into 32x40 frames, one row of 20

            for (int f = 0; f < 20; f++) {
                // The whole sheet is decoded again on every pass of the loop. Only the 32x40 slice
                // at x = f*32 is kept, so the sheet must be at least 640 pixels wide.
                enemyBodyFrames[f] = Image.createImage(
                        Image.createImage("/enemybody.png"), f * 32, 0, 32, 40, Sprite.TRANS_NONE);
            }

            // Slice herobodyran.png into 32x40 frames, one row of 20

            for (int f = 0; f < 20; f++) {
                woundedBodyFrames[f] = Image.createImage(
                        Image.createImage("/herobodyran.png"), f * 32, 0, 32, 40, Sprite.TRANS_NONE);
            }

            // Slice ran.png into 4 frames (2 col x 2 row, each 16x20)
            // Layout: col0=0-15, col1=16-31; row0=0-19, row1=20-39
            // Frame order: top-left, top-right, bottom-left, bottom-right
            pieceFrames = new Image[4];
            pieceFrames[0] = Image.createImage(Image.createImage("/ran.png"), 0, 0, 16, 20, Sprite.TRANS_NONE);
            pieceFrames[1] = Image.createImage(Image.createImage("/ran.png"), 16, 0, 16, 20, Sprite.TRANS_NONE);
            pieceFrames[2] = Image.createImage(Image.createImage("/ran.png"), 0, 20, 16, 20, Sprite.TRANS_NONE);
            pieceFrames[3] = Image.createImage(Image.createImage("/ran.png"), 16, 20, 16, 20, Sprite.TRANS_NONE);

            // fire.png: 32x48 frames
            fireSprite = new Sprite(Image.createImage("/fire.png"), 32, 48);

            // bigblood.png: 32x32 frames (blood splatter)
            bloodSprite = new Sprite(Image.createImage("/bigblood.png"), 32, 32);

            // herolegs.png: 32x8 frames
            legsSprite = new Sprite(Image.createImage("/herolegs.png"), 32, 8);

            // tower.png
            towerImage = Image.createImage("/tower.png");
        } catch (IOException e) {
        } // end constructor images

        // Setup visibility
        fireSprite.setVisible(false);
        bloodSprite.setVisible(false);

        // legs sprite collision: narrow 4x8 box in the middle of the legs
        legsSprite.defineCollisionRectangle(14, 0, 4, 8);

        units = new Vector();

        // Hero initialization
        try {
            heroBody = new Sprite(Image.createImage("/herobody.png"), 32, 40);
            heroLegs = new Sprite(Image.createImage("/herolegs.png"), 32, 8);
            heroFire = new Sprite(Image.createImage("/fire.png"), 32, 48);
            heroBlood = new Sprite(Image.createImage("/bigblood.png"), 32, 32);
            heroWoundedBody = new Sprite(Image.createImage("/herobodyran.png"), 32, 40);
        } catch (Throwable t) {
        } // end try
        heroPendingBlood = false;
        heroLowHp = false;

        heroFire.setVisible(false);

        // heroLegs collision box: narrow 4x8 box in the middle of the legs
        heroLegs.defineCollisionRectangle(14, 0, 4, 8);

        // Initial map position of the hero. safeX and safeY are copied from it, so the first
        // collision revert has a valid place to return to.
        heroX = 300;
        heroY = 285;
        heroSpeed = 2;

        safeX = heroX;
        safeY = heroY;

        heroBody.setPosition(heroX + cameraX, heroY + cameraY);
        heroLegs.setPosition(heroX + cameraX, heroY + 40 + cameraY);

        // spawn 15 towers
        for (int i = 0; i < 15; i++) {
            // Towers take random positions and fill towerXs and towerYs. The loop runs exactly 15
            // times to match the fixed array size.
            spawnUnit(3);
        } // end for
        System.gc();
    }

    /**
     * Creates one unit and appends it to units. type is stored in the unit's type field and
     * selects the branch in renderScene. A type other than 1, 2 or 3 adds a unit that renderScene
     * never handles.
     */
    public static void spawnUnit(int type) {

        // Allocate new PlayerState for this unit
        currentUnit = new PlayerState();
        currentUnit.type = type;

        // type 1: enemy
        if (type == 1) {
            currentUnit.isWounded = false;

            // Pick one of three spawn points
            int spawnPoint = 1 + (MainCanvas.random.nextInt() >>> 1) % 3;
            if (spawnPoint == 1) {
                currentUnit.x = 194;
                currentUnit.y = 240;
            }
            if (spawnPoint == 2) {
                currentUnit.x = 50;
                currentUnit.y = 20;
            }
            if (spawnPoint == 3) {
                currentUnit.x = 190;
                currentUnit.y = 616;
            }

            // Remember spawn position as last position
            currentUnit.lastX = currentUnit.x;
            currentUnit.lastY = currentUnit.y;

            // Random initial action (1..4)
            currentUnit.action = 1 + (MainCanvas.random.nextInt() >>> 1) % 4;
            currentUnit.facing = 1;
            currentUnit.step = 2;
            currentUnit.attackFrame = 1;

            currentUnit.hitDamage = 10;
            // health starts at 500, and the HP bar in renderScene divides by 500, so the two must
            // change together. hitDamage is the damage this enemy deals to the hero per hit.
            currentUnit.health = 500;
            currentUnit.isAlive = true;
            // actionTick counts frames toward the next random action. The threshold is 32 / step:
            // 16 frames at step 2, 32 at step 1. Setting actionTick to the threshold forces a new
            // pick on the next frame; step must never be 0.
            currentUnit.actionTick = 32 / currentUnit.step;
        } // end type==1

        // type 2: hero
        if (type == 2) {
            currentUnit.x = heroX;
            currentUnit.y = heroY;
        } // end type==2

        // type 3: tower
        if (type == 3) {
            // Keeps a tower's x at least 1 and at most width-32. The map must be wider than 32 and
            // taller than 74, or the modulo divides by zero or goes negative.
            currentUnit.x = 1 + (MainCanvas.random.nextInt() >>> 1) % (MainCanvas.mapLayer.getWidth() - 32);
            currentUnit.y = 1 + (MainCanvas.random.nextInt() >>> 1) % (MainCanvas.mapLayer.getHeight() - 74);

            towerXs[towerCount] = currentUnit.x;
            towerYs[towerCount] = currentUnit.y;

            // Depth key is the tower's bottom row, so units standing lower on the map sort after
            // it and are drawn in front of it.
            currentUnit.depth = currentUnit.y + towerImage.getHeight() - 1;
            towerCount++;
        } // end type==3

        units.addElement(currentUnit);
    } // end spawnUnit()

    // quicksort by depth (Y-sort for depth ordering)
    private static void sortUnits(int lo, int hi) {
        int i = lo;
        int j = hi;
        // Middle element as pivot, so lists that are already nearly sorted from the last frame do
        // not degrade to the worst case.
        PlayerState pivot = (PlayerState) units.elementAt(lo + (hi - lo) / 2);

        while (i <= j) {
            while (((PlayerState) units.elementAt(i)).depth < pivot.depth) {
                i++;
            } // end while - increment i
            while (((PlayerState) units.elementAt(j)).depth > pivot.depth) {
                j--;
            } // end while - decrement j
            if (i <= j) {
                PlayerState tmp = (PlayerState) units.elementAt(i);
                units.setElementAt(units.elementAt(j), i);
                units.setElementAt(tmp, j);
                i++;
                j--;
            } // end if - swap
        } // end while - partition loop

        if (lo < j) {
            sortUnits(lo, j);
        } // end if - sort left half

        if (i < hi) {
            sortUnits(i, hi);
        } // end if - sort right half
    } // end sortUnits()

    // AABB overlap check (first box is always 10x8)
    private static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax + 10 <= bx) {
            return false;
        } // end if

        if (ax >= bx + bw) {
            return false;
        } // end if

        if (ay + 8 <= by) {
            return false;
        } // end if

        if (ay >= by + bh) {
            return false;
        } // end if
        return true;
    } // end overlaps()

    public static void renderScene(Graphics g) {
        // Sort units every other tick
        ++frameTick;
        // The counter goes 0, 1, 0, 1, so the sort runs every other frame. Draw order may lag one
        // frame behind movement.
        if (frameTick > 1) {
            frameTick = 0;
        } // end if - keep counter under 2

        if (frameTick == 1) {
            sortUnits(0, units.size() - 1);
        } // end if - sort only on tick 1

        // Main unit update loop
        for (int i = 0; i < units.size(); i++) {
            currentUnit = (PlayerState) units.elementAt(i);

            // The order of the switch matters for drawing: units are painted in Vector order, so
            // after sorting, a unit with a lower depth is painted first and ends up behind.
            switch (currentUnit.type) {

                // ---------------------------------------------------------------
                case 1: { // ENEMY
                    // Visibility range check (camera-relative ±128 / ±100)
                    boolean enemyVisible =
                            currentUnit.x + cameraX >= -128
                            & currentUnit.x + cameraX <= MainCanvas.screenWidth + 128
                            & currentUnit.y + cameraY >= -100
                            & currentUnit.y + cameraY <= MainCanvas.screenHeight + 100;

                    // When an enemy is updated, break leaves the case here, so the death block
                    // further down runs only when health has dropped to 0 or below.
                    if (enemyVisible && currentUnit.type == 1 && currentUnit.health > 0) {

                        // Legs on the blocking layer end the chase
                        legsSprite.setPosition(currentUnit.x + cameraX, currentUnit.y + 40 + cameraY);
                        if (legsSprite.collidesWith(MainCanvas.shadowLayer, false)) {
                            currentUnit.isChasing = false;
                        }

                        // While the enemy chases the hero, random wandering is suspended.
                        if (!currentUnit.isChasing) {
                            ++currentUnit.actionTick;
                            // When the frame count passes the threshold, a new action 1..6 is
                            // picked. actionTick resets to 0, so the switch below applies the new
                            // action on this same frame.
                            if (currentUnit.actionTick > 32 / currentUnit.step) {
                                currentUnit.action = 1 + (MainCanvas.random.nextInt() >>> 1) % 6;
                                currentUnit.actionTick = 0;
                            }
                            if (currentUnit.actionTick == 0) {
                                switch (currentUnit.action) {
                                    case 1:
                                        currentUnit.walksUp = true;
                                        currentUnit.walksDown = false;
                                        currentUnit.walksLeft = false;
                                        currentUnit.walksRight = false;
                                        break;
                                    case 2:
                                        currentUnit.walksRight = true;
                                        currentUnit.walksUp = false;
                                        currentUnit.walksDown = false;
                                        currentUnit.walksLeft = false;
                                        break;
                                    case 3:
                                        currentUnit.walksDown = true;
                                        currentUnit.walksUp = false;
                                        currentUnit.walksRight = false;
                                        currentUnit.walksLeft = false;
                                        break;
                                    case 4:
                                        currentUnit.walksLeft = true;
                                        currentUnit.walksRight = false;
                                        currentUnit.walksUp = false;
                                        currentUnit.walksDown = false;
                                        break;
                                    case 5:
                                        // Action 5 skips straight to a new pick on the next frame.
                                        currentUnit.actionTick = 32 / currentUnit.step + 1;
                                        break;
                                    case 6:
                                        currentUnit.walksUp = false;
                                        currentUnit.walksDown = false;
                                        currentUnit.walksLeft = false;
                                        currentUnit.walksRight = false;
                                        // Action 6 stands idle for half the usual interval.
                                        // Example: step 2 gives 16 / 2 = 8 frames.
                                        currentUnit.actionTick = 32 / currentUnit.step / 2;
                                        break;
                                }
                            }
                        }

                        // Saves the position from before this frame's step. Collisions later
                        // restore this point.
                        currentUnit.lastX = currentUnit.x;
                        currentUnit.lastY = currentUnit.y;

                        // step is the step size and facing records the direction for idle and
                        // attack frames.
                        if (currentUnit.walksRight) {
                            boolean onScreen =
                                    currentUnit.x + cameraX >= -32
                                    & currentUnit.x + cameraX <= MainCanvas.screenWidth + 32
                                    & currentUnit.y + cameraY >= -56
                                    & currentUnit.y + cameraY <= MainCanvas.screenHeight + 16;
                            if (onScreen) {
                                // Cycles the walk frames 1..3. The other directions use 6..8,
                                // 16..18 and 11..13, matching the hero's strip layout.
                                if (currentUnit.frameRight > 2) {
                                    currentUnit.frameRight = 0;
                                }
                                ++currentUnit.frameRight;
                                legsSprite.setFrame(currentUnit.frameRight);
                            }
                            currentUnit.x += currentUnit.step;
                            currentUnit.facing = 1;
                        }

                        if (currentUnit.walksLeft) {
                            boolean onScreen =
                                    currentUnit.x + cameraX >= -32
                                    & currentUnit.x + cameraX <= MainCanvas.screenWidth + 32
                                    & currentUnit.y + cameraY >= -56
                                    & currentUnit.y + cameraY <= MainCanvas.screenHeight + 16;
                            if (onScreen) {
                                if (currentUnit.frameLeft > 7) {
                                    currentUnit.frameLeft = 5;
                                }
                                ++currentUnit.frameLeft;
                                legsSprite.setFrame(currentUnit.frameLeft);
                            }
                            currentUnit.x -= currentUnit.step;
                            currentUnit.facing = 3;
                        }

                        if (currentUnit.walksUp) {
                            boolean onScreen =
                                    currentUnit.x + cameraX >= -32
                                    & currentUnit.x + cameraX <= MainCanvas.screenWidth + 32
                                    & currentUnit.y + cameraY >= -56
                                    & currentUnit.y + cameraY <= MainCanvas.screenHeight + 16;
                            if (onScreen) {
                                if (currentUnit.frameUp > 17) {
                                    currentUnit.frameUp = 15;
                                }
                                ++currentUnit.frameUp;
                                legsSprite.setFrame(currentUnit.frameUp);
                            }
                            currentUnit.y -= currentUnit.step;
                            currentUnit.facing = 4;
                        }

                        if (currentUnit.walksDown) {
                            boolean onScreen =
                                    currentUnit.x + cameraX >= -32
                                    & currentUnit.x + cameraX <= MainCanvas.screenWidth + 32
                                    & currentUnit.y + cameraY >= -56
                                    & currentUnit.y + cameraY <= MainCanvas.screenHeight + 16;
                            if (onScreen) {
                                if (currentUnit.frameDown > 12) {
                                    currentUnit.frameDown = 10;
                                }
                                ++currentUnit.frameDown;
                                legsSprite.setFrame(currentUnit.frameDown);
                            }
                            currentUnit.y += currentUnit.step;
                            currentUnit.facing = 2;
                        }

                        // Idle frame for the facing
                        if (!currentUnit.walksRight
                                & !currentUnit.walksLeft
                                & !currentUnit.walksUp
                                & !currentUnit.walksDown) {
                            switch (currentUnit.facing) {
                                case 1:
                                    legsSprite.setFrame(0);
                                    break;
                                case 2:
                                    legsSprite.setFrame(10);
                                    break;
                                case 3:
                                    legsSprite.setFrame(5);
                                    break;
                                case 4:
                                    legsSprite.setFrame(15);
                                    break;
                            }
                        }

                        // Attack / shooting animation
                        if (currentUnit.isAttacking & currentUnit.shotReady == 1) {
                            ++currentUnit.attackFrame;
                            // bloodSprite and fireSprite are shared by all enemies, so their
                            // visibility and frame can carry over to whichever enemy is drawn
                            // next.
                            if (currentUnit.attackFrame != 5) {
                                bloodSprite.setVisible(true);
                                switch (currentUnit.facing) {
                                    case 1:
                                        fireSprite.setVisible(true);
                                        fireSprite.setPosition(currentUnit.x + 32 + cameraX, currentUnit.y + cameraY);
                                        if (currentUnit.attackFrame > 0 & currentUnit.attackFrame <= 3) {
                                            fireSprite.setFrame(0);
                                        }
                                        // At attackFrame 3 both range tests match, so the second
                                        // setFrame wins and frame 3 already shows the second fire
                                        // frame.
                                        if (currentUnit.attackFrame >= 3 & currentUnit.attackFrame <= 5) {
                                            fireSprite.setFrame(1);
                                        }
                                        fireSprite.paint(g);
                                        // hitHero is set once this enemy's fire has touched the
                                        // hero. From then on the attack frames also draw blood on
                                        // the hero.
                                        if (currentUnit.hitHero) {
                                            bloodSprite.setPosition(currentUnit.x + 32 + cameraX + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2),
                                                    currentUnit.y + cameraY + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2));
                                            bloodSprite.paint(g);
                                            bloodSprite.nextFrame();
                                            BloodEffects.spawnBlood(currentUnit.x + 48, currentUnit.y + 16, false, false);
                                            BloodEffects.spawnBlood(heroX, heroY + 40, false, false);
                                        }
                                        legsSprite.setFrame(4);
                                        break;

                                    case 2:
                                        fireSprite.setVisible(true);
                                        fireSprite.setPosition(currentUnit.x + cameraX, currentUnit.y + 40 + cameraY);
                                        if (currentUnit.attackFrame > 0 & currentUnit.attackFrame <= 3) {
                                            fireSprite.setFrame(6);
                                        }
                                        if (currentUnit.attackFrame >= 3 & currentUnit.attackFrame <= 5) {
                                            fireSprite.setFrame(7);
                                        }
                                        fireSprite.paint(g);
                                        if (currentUnit.hitHero) {
                                            bloodSprite.setPosition(currentUnit.x + cameraX + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2),
                                                    currentUnit.y + 40 + cameraY + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2));
                                            bloodSprite.paint(g);
                                            bloodSprite.nextFrame();
                                            BloodEffects.spawnBlood(currentUnit.x + 16, currentUnit.y + 16 + 40, false, false);
                                            BloodEffects.spawnBlood(heroX, heroY + 40, false, false);
                                        }
                                        legsSprite.setFrame(14);
                                        break;

                                    case 3:
                                        fireSprite.setVisible(true);
                                        fireSprite.setPosition(currentUnit.x - 32 + cameraX, currentUnit.y + cameraY);
                                        if (currentUnit.attackFrame > 0 & currentUnit.attackFrame <= 3) {
                                            fireSprite.setFrame(2);
                                        }
                                        if (currentUnit.attackFrame >= 3 & currentUnit.attackFrame <= 5) {
                                            fireSprite.setFrame(3);
                                        }
                                        fireSprite.paint(g);
                                        if (currentUnit.hitHero) {
                                            bloodSprite.setPosition(currentUnit.x - 32 + cameraX + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2),
                                                    currentUnit.y + cameraY + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2));
                                            bloodSprite.paint(g);
                                            bloodSprite.nextFrame();
                                            BloodEffects.spawnBlood(currentUnit.x - 16, currentUnit.y + 8 + 8, false, false);
                                            BloodEffects.spawnBlood(heroX, heroY + 40, false, false);
                                        }
                                        legsSprite.setFrame(9);
                                        break;

                                    case 4:
                                        fireSprite.setVisible(true);
                                        fireSprite.setPosition(currentUnit.x + cameraX, currentUnit.y - 40 + cameraY);
                                        if (currentUnit.attackFrame > 0 & currentUnit.attackFrame <= 3) {
                                            fireSprite.setFrame(4);
                                        }
                                        if (currentUnit.attackFrame >= 3 & currentUnit.attackFrame <= 5) {
                                            fireSprite.setFrame(5);
                                        }
                                        fireSprite.paint(g);
                                        if (currentUnit.hitHero) {
                                            bloodSprite.setPosition(currentUnit.x + cameraX + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2),
                                                    currentUnit.y - 40 + cameraY + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2));
                                            bloodSprite.paint(g);
                                            bloodSprite.nextFrame();
                                            BloodEffects.spawnBlood(currentUnit.x + 16, currentUnit.y + 16 - 40, false, false);
                                            BloodEffects.spawnBlood(heroX, heroY + 40, false, false);
                                        }
                                        legsSprite.setFrame(19);
                                        break;
                                }

                            } else {
                                // Animation complete — restore frame
                                switch (currentUnit.facing) {
                                    case 1:
                                        legsSprite.setFrame(currentUnit.frameRight);
                                        break;
                                    case 2:
                                        legsSprite.setFrame(currentUnit.frameDown);
                                        break;
                                    case 3:
                                        legsSprite.setFrame(currentUnit.frameLeft);
                                        break;
                                    case 4:
                                        legsSprite.setFrame(currentUnit.frameUp);
                                        break;
                                }
                                currentUnit.isAttacking = false;
                                currentUnit.attackFrame = 1;
                                currentUnit.shotReady = 0;
                                currentUnit.hitHero = false;
                                bloodSprite.setVisible(false);
                            }
                        } else {
                            // Cooldown check
                            fireSprite.setVisible(false);
                            // Lets a new attack start at most every 600 ms per enemy. Example: a
                            // shot at t=1000 allows the next one once t reaches 1600.
                            if (System.currentTimeMillis() - currentUnit.lastShotTime >= 600
                                    & currentUnit.shotReady == 0) {
                                currentUnit.lastShotTime = System.currentTimeMillis();
                                currentUnit.shotReady = 1;
                            }
                        }

                        // Position legs and get current frame for body blit
                        legsSprite.setPosition(currentUnit.x + cameraX, currentUnit.y + 40 + cameraY);
                        // The legs frame also picks the body image, since both strips share the
                        // same 20-frame layout. getFrame must stay below 20.
                        int bodyFrame = legsSprite.getFrame();

                        // Keep the enemy inside the map and restart its action counter
                        if (currentUnit.x + cameraX < cameraX) {
                            currentUnit.x += currentUnit.step;
                            currentUnit.actionTick = 32 / currentUnit.step;
                        } // end if - left edge
                        if (currentUnit.y + cameraY - 4 < cameraY) {
                            currentUnit.y += currentUnit.step;
                            currentUnit.actionTick = 32 / currentUnit.step;
                        } // end if - top edge
                        if (currentUnit.x + cameraX > cameraX + MainCanvas.mapLayer.getWidth() - 32) {
                            currentUnit.x -= currentUnit.step;
                            currentUnit.actionTick = 32 / currentUnit.step;
                        } // end if - right edge
                        if (currentUnit.y + cameraY > cameraY + MainCanvas.mapLayer.getHeight() - 48 - currentUnit.step) {
                            currentUnit.y -= currentUnit.step;
                            currentUnit.actionTick = 32 / currentUnit.step;
                        } // end if - bottom edge

                        // Hero body touches enemy body: enemy starts chasing
                        boolean enemyOnScreen =
                                currentUnit.x + cameraX >= -32
                                & currentUnit.x + cameraX <= MainCanvas.screenWidth + 32
                                & currentUnit.y + cameraY >= -56
                                & currentUnit.y + cameraY <= MainCanvas.screenHeight + 16;

                        if (enemyOnScreen) {
                            // Pixel test against the body image, placed at the enemy's screen
                            // position. Touching the hero's body starts a chase and an attack.
                            if (heroBody.collidesWith(enemyBodyFrames[bodyFrame], currentUnit.x + cameraX, currentUnit.y + cameraY, false)) {
                                currentUnit.actionTick = 0;
                                currentUnit.isAttacking = true;
                                currentUnit.isChasing = true;
                            } // end if - pixel-perfect hit
                        } // end if - on screen

                        if (currentUnit.isChasing) {
                            ++currentUnit.chaseFrames;
                        } // end if - chasing

                        // A chase lasts at most 100 frames after contact. chaseFrames is never
                        // cleared when a new contact restarts the chase, so a later chase can end
                        // sooner.
                        if (currentUnit.chaseFrames > 100) {
                            currentUnit.chaseFrames = 0;
                            currentUnit.isChasing = false;
                        } // end if - timeout reset

                        // Chase the hero
                        if (currentUnit.isChasing) {
                            currentUnit.action = 0;
                            currentUnit.walksUp = false;
                            currentUnit.walksRight = false;
                            currentUnit.walksLeft = false;
                            currentUnit.walksDown = false;
                            // A 30-pixel dead zone on each axis stops the chasing enemy from
                            // jittering once it is level with the hero. Both axes can be active at
                            // once, giving diagonal movement.
                            if (heroX > currentUnit.x + 30) {
                                currentUnit.walksRight = true;
                                currentUnit.isAttacking = true;
                            } // end if - hero to right
                            if (heroX + 30 < currentUnit.x) {
                                currentUnit.walksLeft = true;
                                currentUnit.isAttacking = true;
                            } // end if - hero to left
                            if (heroY > currentUnit.y + 30) {
                                currentUnit.walksDown = true;
                                currentUnit.isAttacking = true;
                            } // end if - hero below
                            if (heroY + 30 < currentUnit.y) {
                                currentUnit.walksUp = true;
                                currentUnit.isAttacking = true;
                            } // end if - hero above
                        } // end if - chase

                        // Enemy legs vs hero legs: enemy steps back
                        if (enemyOnScreen) {
                            // The enemy moves back to the position saved this frame and is forced
                            // to pick a new action. action=5 makes that pick skip to the next one.
                            if (legsSprite.collidesWith(heroLegs, false)) {
                                currentUnit.x = currentUnit.lastX;
                                currentUnit.y = currentUnit.lastY;
                                legsSprite.setPosition(currentUnit.x + cameraX, currentUnit.y + 40 + cameraY);
                                currentUnit.actionTick = 32 / currentUnit.step;
                                currentUnit.action = 5;
                                currentUnit.isAttacking = true;
                            } // end if - hit herolegs
                        } // end if - on screen

                        // Enemy vs shadowLayer collision (map blocker)
                        if (legsSprite.collidesWith(MainCanvas.shadowLayer, false)) {
                            currentUnit.x = currentUnit.lastX;
                            currentUnit.y = currentUnit.lastY;
                            legsSprite.setPosition(currentUnit.x + cameraX, currentUnit.y + 40 + cameraY);
                            if (!currentUnit.isChasing) {
                                currentUnit.actionTick = 32 / currentUnit.step;
                            } // end if
                            currentUnit.isChasing = false;
                        } // end if - shadow bump

                        // Enemy vs tower collision (AABB)
                        for (int t = 0; t < 15; t++) {
                            if (overlaps(currentUnit.x + 12 + cameraX,
                                    currentUnit.y + 40 + cameraY,
                                    10, 8,
                                    towerXs[t] + cameraX,
                                    towerYs[t] + 60 + cameraY,
                                    towerImage.getWidth(),
                                    towerImage.getHeight() - 60)) {
                                currentUnit.x = currentUnit.lastX;
                                currentUnit.y = currentUnit.lastY;
                                legsSprite.setPosition(currentUnit.x + cameraX, currentUnit.y + 40 + cameraY);
                                if (!currentUnit.isChasing) {
                                    currentUnit.actionTick = 32 / currentUnit.step;
                                } // end if
                                currentUnit.isChasing = false;
                            } // end if - hit tower
                        } // end for - tower blocking loop

                        // Position may have been reset above
                        enemyOnScreen =
                                currentUnit.x + cameraX >= -32
                                & currentUnit.x + cameraX <= MainCanvas.screenWidth + 32
                                & currentUnit.y + cameraY >= -56
                                & currentUnit.y + cameraY <= MainCanvas.screenHeight + 16;

                        // Hero legs vs enemy legs: hero steps back
                        if (enemyOnScreen) {
                            if (heroLegs.collidesWith(legsSprite, false)) {
                                // The hero also moves back to its own saved spot, so the two never
                                // overlap on the next frame.
                                heroX = safeX;
                                heroY = safeY;
                                heroBody.setPosition(heroX + cameraX, heroY + cameraY);
                                heroLegs.setPosition(heroX + cameraX, heroY + 40 + cameraY);
                                currentUnit.actionTick = 32 / currentUnit.step;
                                currentUnit.action = 5;
                                currentUnit.isAttacking = true;
                            } // end if - hit hero
                        } // end if - on screen

                        // Enemy fire hits the hero
                        if (enemyOnScreen) {
                            if (fireSprite.collidesWith(heroBody, true) | fireSprite.collidesWith(heroLegs, true)) {
                                currentUnit.hitHero = true;
                                heroBody.setPosition(heroX + cameraX, heroY + cameraY);
                                heroLegs.setPosition(heroX + cameraX, heroY + 40 + cameraY);
                                BloodEffects.spawnBlood(heroX + 16, heroY + 40, false, false);
                                heroHurt = true;
                                heroHurtTimer = 0;
                                // The fire overlaps the hero on several frames of one attack.
                                // Damage applies only on the frame where attackFrame is 2, so a hit
                                // costs hitDamage HP once: 10 when healthy, 5 when wounded.
                                if (currentUnit.attackFrame == 2) {
                                    heroHp -= currentUnit.hitDamage;
                                } // end if - damage once per shot
                                heroPendingBlood = true;
                                currentUnit.action = 0;
                                currentUnit.actionTick = 0;
                                currentUnit.walksUp = false;
                                currentUnit.walksDown = false;
                                currentUnit.walksLeft = false;
                                currentUnit.walksRight = false;
                                currentUnit.isAttacking = true;
                                currentUnit.isChasing = true;
                                currentUnit.chaseFrames = 0;
                            } // end if - fire hit hero
                        } // end if - on screen

                        // Enemy hit by heroFire / heroFire collides with enemy
                        if (enemyOnScreen) {
                            if (heroFire.collidesWith(enemyBodyFrames[bodyFrame], currentUnit.x + cameraX, currentUnit.y + cameraY, false)
                                    | heroFire.collidesWith(legsSprite, false)) {
                                // Hero fire overlaps for several frames of the same shot. Damage
                                // of 100 is applied only on the shot frame where shotTick is 2, so
                                // five hits kill a 500-health enemy.
                                if (shotTick == 2) {
                                    currentUnit.health -= 100;
                                } // end if - damage once per shot
                                currentUnit.isStruck = true;
                                heroHitFlag = true;
                                BloodEffects.spawnBlood(currentUnit.x + 16, currentUnit.y + 40, false, false);
                                currentUnit.actionTick = 32 / currentUnit.step;
                                currentUnit.action = 5;
                                currentUnit.isAttacking = true;
                                currentUnit.isChasing = true;
                            } // end if - fire hit
                        } // end if - on screen

                        // Enemy HP bar width from health (max 500)
                        // Example: 300 of 500 health gives 60, so the bar is 60*32/100 = 19 pixels
                        // wide. Negative health gives a negative width, which fillRect draws as
                        // nothing.
                        int hpPercent = currentUnit.health * 100 / 500;
                        int barWidth = hpPercent * 32 / 100;

                        boolean enemyHudVisible =
                                currentUnit.x + cameraX >= -32
                                & currentUnit.x + cameraX <= MainCanvas.screenWidth + 32
                                & currentUnit.y + cameraY >= -44
                                & currentUnit.y + cameraY <= MainCanvas.screenHeight + 4;

                        if (enemyHudVisible) {
                            g.setColor(0, 0, 0);
                            g.fillRect(currentUnit.x - 1 + cameraX, currentUnit.y - 4 + cameraY, 34, 4);
                            g.setColor(230, 0, 0);
                            g.fillRect(currentUnit.x + cameraX, currentUnit.y - 3 + cameraY, barWidth, 1);
                            g.setColor(150, 0, 0);
                            g.fillRect(currentUnit.x + cameraX, currentUnit.y - 2 + cameraY, barWidth, 1);
                        } // end if - hud visible

                        // Wounded (hpPercent < 50): slower, weaker, bleeding
                        if (hpPercent < 50) {
                            currentUnit.step = 1;
                            currentUnit.hitDamage = 5;
                            currentUnit.isWounded = true;
                            boolean bloodVisible =
                                    currentUnit.x + cameraX >= -32
                                    & currentUnit.x + cameraX <= MainCanvas.screenWidth + 32
                                    & currentUnit.y + cameraY >= -48
                                    & currentUnit.y + cameraY <= MainCanvas.screenHeight + 8;
                            if (bloodVisible) {
                                BloodEffects.spawnBlood(currentUnit.x + 16, currentUnit.y + 40, false, false);
                            } // end if - emit blood
                        } else {
                            currentUnit.isWounded = false;
                            currentUnit.step = 2;
                        } // end else - normal state

                        // Render enemy
                        legsSprite.setPosition(currentUnit.x + cameraX, currentUnit.y + 40 + cameraY);
                        boolean drawVisible =
                                currentUnit.x + cameraX >= -32
                                & currentUnit.x + cameraX <= MainCanvas.screenWidth + 32
                                & currentUnit.y + cameraY >= -48
                                & currentUnit.y + cameraY <= MainCanvas.screenHeight + 8;

                        if (drawVisible) {
                            // Shadow
                            g.drawImage(MainCanvas.shadowImage, currentUnit.x + cameraX, currentUnit.y + 36 + cameraY, Graphics.TOP | Graphics.LEFT);

                            // Enemy body while healthy
                            if (!currentUnit.isWounded) {
                                g.drawImage(enemyBodyFrames[bodyFrame], currentUnit.x + cameraX, currentUnit.y + cameraY, Graphics.TOP | Graphics.LEFT);
                            } // end if - not hit

                            // Wounded enemy is drawn with the wounded body
                            if (currentUnit.isWounded & currentUnit.isAlive) {
                                g.drawImage(woundedBodyFrames[bodyFrame], currentUnit.x + cameraX, currentUnit.y + cameraY, Graphics.TOP | Graphics.LEFT);
                            } // end if - wounded

                            // Re-position legs after potential updates
                            legsSprite.setPosition(currentUnit.x + cameraX, currentUnit.y + 40 + cameraY);
                            legsSprite.paint(g);

                            // Blood splatter when hit by hero fire
                            if (currentUnit.isStruck) {
                                bloodSprite.setVisible(true);
                                bloodSprite.setPosition(
                                        currentUnit.x + cameraX - 2 + (MainCanvas.random.nextInt() >>> 1) % 2,
                                        currentUnit.y + cameraY + 6 - 2 + (MainCanvas.random.nextInt() >>> 1) % 2);
                                bloodSprite.paint(g);
                                bloodSprite.nextFrame();
                                currentUnit.isStruck = false;
                            } else {
                                bloodSprite.setVisible(false);
                            } // end if - hit blood

                        } // end if - drawVisible

                        // Depth key is the feet line, 48 pixels below the top, which keeps enemies
                        // consistent with the hero's key.
                        currentUnit.depth = currentUnit.y + 48;
                        break;
                    } // end if - enemy update block

                    // Enemy death sequence
                    if (currentUnit.health <= 0 & currentUnit.type == 1) {
                        currentUnit.isAlive = false;
                        currentUnit.isAttacking = false;

                        currentUnit.x = currentUnit.lastX;
                        currentUnit.y = currentUnit.lastY;

                        // deathFrames counts frames since death. Pieces scatter on every frame
                        // except the third, and the final burst plus removal happen on frame 16.
                        ++currentUnit.deathFrames;

                        // Shadow
                        g.drawImage(MainCanvas.shadowImage, currentUnit.lastX + cameraX, currentUnit.lastY + 40 - 4 + cameraY, Graphics.TOP | Graphics.LEFT);

                        // Legs at knockdown frame
                        legsSprite.setFrame(10);
                        legsSprite.setPosition(currentUnit.lastX + cameraX, currentUnit.lastY + 40 + cameraY);
                        legsSprite.paint(g);

                        currentUnit.health = -2;  // stays in the death sequence

                        // Corpse blood
                        BloodEffects.spawnBlood(
                                currentUnit.lastX + 40 - 32 + (MainCanvas.random.nextInt() >>> 1) % 16,
                                currentUnit.lastY + 20 + (MainCanvas.random.nextInt() >>> 1) % 32,
                                true, false);

                        // Scatter the four ran.png pieces outward
                        if (currentUnit.deathFrames != 3) {
                            // The four pieces fly out diagonally, 3 pixels further each frame.
                            // Example: after 5 frames scatterOffset is -15.
                            currentUnit.scatterOffset -= 3;

                            g.drawImage(pieceFrames[2], currentUnit.lastX + currentUnit.scatterOffset - 6 + cameraX, currentUnit.lastY - currentUnit.scatterOffset + 16 + cameraY, Graphics.TOP | Graphics.LEFT);
                            BloodEffects.spawnBlood(currentUnit.lastX - 6 + currentUnit.scatterOffset, currentUnit.lastY - currentUnit.scatterOffset + 18, false, false);

                            g.drawImage(pieceFrames[0], currentUnit.lastX + currentUnit.scatterOffset + 6 + cameraX, currentUnit.lastY + currentUnit.scatterOffset + 16 + cameraY, Graphics.TOP | Graphics.LEFT);
                            BloodEffects.spawnBlood(currentUnit.lastX + 6 + currentUnit.scatterOffset, currentUnit.lastY + currentUnit.scatterOffset + 18, false, false);

                            g.drawImage(pieceFrames[1], currentUnit.lastX - currentUnit.scatterOffset + 6 + cameraX, currentUnit.lastY + currentUnit.scatterOffset + 16 + cameraY, Graphics.TOP | Graphics.LEFT);
                            BloodEffects.spawnBlood(currentUnit.lastX + 6 - currentUnit.scatterOffset, currentUnit.lastY + currentUnit.scatterOffset + 18, false, false);

                            g.drawImage(pieceFrames[3], currentUnit.lastX - currentUnit.scatterOffset + 6 + cameraX, currentUnit.lastY - currentUnit.scatterOffset + 16 + cameraY, Graphics.TOP | Graphics.LEFT);
                            BloodEffects.spawnBlood(currentUnit.lastX + 6 - currentUnit.scatterOffset, currentUnit.lastY - currentUnit.scatterOffset + 18, false, false);

                        } // end if - deathFrames != 3

                        // Final death burst at deathFrames > 15
                        if (currentUnit.deathFrames > 15) {
                            // Random individual blood drops
                            BloodEffects.spawnBlood(
                                    currentUnit.lastX + 40 - 32 + (MainCanvas.random.nextInt() >>> 1) % 16,
                                    currentUnit.lastY + 20 + (MainCanvas.random.nextInt() >>> 1) % 32,
                                    false, false);
                            BloodEffects.spawnBlood(
                                    currentUnit.lastX + 40 - 32 + (MainCanvas.random.nextInt() >>> 1) % 16,
                                    currentUnit.lastY + 20 + (MainCanvas.random.nextInt() >>> 1) % 32,
                                    true, false);

                            // Blood over the body, then at each scattered piece
                            for (int n = 0; n < 4; n++) {
                                BloodEffects.spawnBlood(
                                        currentUnit.lastX + cameraX + (MainCanvas.random.nextInt() >>> 1) % 32,
                                        currentUnit.lastY + cameraY + (MainCanvas.random.nextInt() >>> 1) % 48,
                                        false, true);
                            } // end for - body blood
                            for (int n = 0; n < 2; n++) {
                                BloodEffects.spawnBlood(currentUnit.lastX - 6 + currentUnit.scatterOffset, currentUnit.lastY - currentUnit.scatterOffset + 18, true, false);
                                BloodEffects.spawnBlood(currentUnit.lastX + 6 + currentUnit.scatterOffset, currentUnit.lastY + currentUnit.scatterOffset + 18, true, false);
                                BloodEffects.spawnBlood(currentUnit.lastX + 6 - currentUnit.scatterOffset, currentUnit.lastY + currentUnit.scatterOffset + 18, true, false);
                                BloodEffects.spawnBlood(currentUnit.lastX + 6 - currentUnit.scatterOffset, currentUnit.lastY - currentUnit.scatterOffset + 18, true, false);
                            } // end for - piece blood
                        } // end if - deathFrames > 15

                        if (currentUnit.deathFrames > 15) {
                            // The element is removed while the loop runs, so the following unit
                            // shifts into index i, which the loop visits again.
                            units.removeElementAt(i--);
                        } // end if - remove from vector

                    } // end if - death sequence

                    break;
                } // end case 1

                // ---------------------------------------------------------------
                case 2: { // HERO / PLAYER
                    currentUnit.x = heroX;
                    currentUnit.y = heroY;

                    // The hero's safe spot is taken before any key moves it. Every collision check
                    // below reverts to this frame-start position.
                    safeX = heroX;
                    safeY = heroY;

                    // Walking mode: keys move the hero
                    if (MainCanvas.walkMode) {
                        // Moving right
                        if (MainCanvas.rightHeld) {
                            if (frameRight > 2) {
                                frameRight = 0;
                            } // end if
                            ++frameRight;
                            heroBody.setFrame(frameRight);
                            heroWoundedBody.setFrame(frameRight);
                            heroLegs.setFrame(frameRight);
                            heroX += heroSpeed;
                            heroDir = 1;
                        } // end if - right

                        // Moving left
                        if (MainCanvas.leftHeld) {
                            if (frameLeft > 7) {
                                frameLeft = 5;
                            } // end if
                            ++frameLeft;
                            heroBody.setFrame(frameLeft);
                            heroWoundedBody.setFrame(frameLeft);
                            heroLegs.setFrame(frameLeft);
                            heroX -= heroSpeed;
                            heroDir = 3;
                        } // end if - left

                        // Moving up
                        if (MainCanvas.upHeld) {
                            if (frameUp > 17) {
                                frameUp = 15;
                            } // end if
                            ++frameUp;
                            heroBody.setFrame(frameUp);
                            // Sets the wounded body to the left walk frame, not the up frame. The
                            // wounded body copies heroBody's frame anyway before it is drawn.
                            heroWoundedBody.setFrame(frameLeft);
                            heroLegs.setFrame(frameUp);
                            heroY -= heroSpeed;
                            heroDir = 4;
                        } // end if - up

                        // Moving down
                        if (MainCanvas.downHeld) {
                            if (frameDown > 12) {
                                frameDown = 10;
                            } // end if
                            ++frameDown;
                            heroBody.setFrame(frameDown);
                            heroWoundedBody.setFrame(frameDown);
                            heroLegs.setFrame(frameDown);
                            heroY += heroSpeed;
                            heroDir = 2;
                        } // end if - down
                    } else {
                        // Map scroll mode (no directional sprite animation)
                        if (MainCanvas.rightHeld) {
                            MainCanvas.mapLayer.move(-8, 0);
                        } // end if - scroll right
                        if (MainCanvas.leftHeld) {
                            MainCanvas.mapLayer.move(8, 0);
                        } // end if - scroll left
                        if (MainCanvas.upHeld) {
                            MainCanvas.mapLayer.move(0, 8);
                        } // end if - scroll up
                        if (MainCanvas.downHeld) {
                            MainCanvas.mapLayer.move(0, -8);
                        } // end if - scroll down
                    }

                    // Speed ramp tick (cycles 0..6)
                    ++walkTick;
                    if (walkTick > 6) {
                        walkTick = 0;
                    } // end if - wrap

                    // Speed ramp: accelerate when moving, decelerate when still
                    if (!MainCanvas.rightHeld & !MainCanvas.downHeld & !MainCanvas.upHeld & !MainCanvas.leftHeld) {
                        if (heroSpeed > 2 & walkTick == 3) {
                            --heroSpeed;
                        } // end if - decelerate

                        // Idle frame when still
                        if (heroDir == 1) {
                            heroBody.setFrame(0);
                            heroLegs.setFrame(0);
                            heroWoundedBody.setFrame(0);
                        } // end if - right idle
                        if (heroDir == 2) {
                            heroBody.setFrame(10);
                            heroLegs.setFrame(10);
                            heroWoundedBody.setFrame(10);
                        } // end if - down idle
                        if (heroDir == 3) {
                            heroBody.setFrame(5);
                            heroLegs.setFrame(5);
                            heroWoundedBody.setFrame(5);
                        } // end if - left idle
                        if (heroDir == 4) {
                            heroBody.setFrame(15);
                            heroLegs.setFrame(15);
                            heroWoundedBody.setFrame(15);
                        } // end if - up idle
                    } else if (heroSpeed < 6 & walkTick == 3) {
                        ++heroSpeed;
                    } // end if - accelerate

                    // Firing logic
                    if (MainCanvas.fireHeld) {
                        ++shotTick;

                        // While fire is held, shotTick runs 2, 3, 4 and draws the shot. At 5 the
                        // shot ends, fireHeld is cleared and the counter goes back to 1. Each
                        // press gives one 3-frame shot.
                        if (shotTick != 5) {
                            // Directional fire
                            if (heroDir == 1) {
                                heroFire.setVisible(true);
                                heroFire.setPosition(heroX + 32 + cameraX, heroY + cameraY);
                                if (shotTick > 0 & shotTick <= 3) {
                                    heroFire.setFrame(0);
                                }
                                if (shotTick >= 3 & shotTick <= 5) {
                                    heroFire.setFrame(1);
                                }
                                heroFire.paint(g);
                                // heroHitFlag is set by any enemy struck this frame, so blood
                                // shows at the muzzle of the next drawn shot frame.
                                if (heroHitFlag) {
                                    heroBlood.setPosition(heroX + 32 + cameraX + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2),
                                            heroY + cameraY + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2));
                                    heroBlood.paint(g);
                                    heroBlood.nextFrame();
                                    BloodEffects.spawnBlood(heroX + 32 + 16, heroY + 16, false, false);
                                } // end if - fire hit blood
                                heroWoundedBody.setFrame(4);
                                heroBody.setFrame(4);
                                heroLegs.setFrame(4);
                            } // end if - fire right

                            if (heroDir == 2) {
                                heroFire.setVisible(true);
                                heroFire.setPosition(heroX + cameraX, heroY + 40 + cameraY);
                                if (shotTick > 0 & shotTick <= 3) {
                                    heroFire.setFrame(6);
                                }
                                if (shotTick >= 3 & shotTick <= 5) {
                                    heroFire.setFrame(7);
                                }
                                heroFire.paint(g);
                                if (heroHitFlag) {
                                    heroBlood.setPosition(heroX + cameraX + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2),
                                            heroY + 40 + cameraY + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2));
                                    heroBlood.paint(g);
                                    heroBlood.nextFrame();
                                    BloodEffects.spawnBlood(heroX + 16, heroY + 16 + 40, false, false);
                                } // end if - fire hit blood
                                heroWoundedBody.setFrame(14);
                                heroBody.setFrame(14);
                                heroLegs.setFrame(14);
                            } // end if - fire down

                            if (heroDir == 3) {
                                heroFire.setVisible(true);
                                heroFire.setPosition(heroX - 32 + cameraX, heroY + cameraY);
                                if (shotTick > 0 & shotTick <= 3) {
                                    heroFire.setFrame(2);
                                }
                                if (shotTick >= 3 & shotTick <= 5) {
                                    heroFire.setFrame(3);
                                }
                                heroFire.paint(g);
                                if (heroHitFlag) {
                                    heroBlood.setPosition(heroX - 32 + cameraX + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2),
                                            heroY + cameraY + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2));
                                    heroBlood.paint(g);
                                    heroBlood.nextFrame();
                                    BloodEffects.spawnBlood(heroX - 32 + 16, heroY + 16, false, false);
                                } // end if - fire hit blood
                                heroWoundedBody.setFrame(9);
                                heroBody.setFrame(9);
                                heroLegs.setFrame(9);
                            } // end if - fire left

                            if (heroDir == 4) {
                                heroFire.setVisible(true);
                                heroFire.setPosition(heroX + cameraX, heroY - 40 + cameraY);
                                if (shotTick > 0 & shotTick <= 3) {
                                    heroFire.setFrame(4);
                                }
                                if (shotTick >= 3 & shotTick <= 5) {
                                    heroFire.setFrame(5);
                                }
                                heroFire.paint(g);
                                if (heroHitFlag) {
                                    heroBlood.setPosition(heroX + cameraX + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2),
                                            heroY + 6 - 40 + cameraY + (-2 + (MainCanvas.random.nextInt() >>> 1) % 2));
                                    heroBlood.paint(g);
                                    heroBlood.nextFrame();
                                    BloodEffects.spawnBlood(heroX + 16, heroY + 16 - 40, false, false);
                                } // end if - fire hit blood
                                heroWoundedBody.setFrame(19);
                                heroBody.setFrame(19);
                                heroLegs.setFrame(19);
                            } // end if - fire up

                        } else {
                            // Shot finished: restore the walk frame for the direction
                            if (heroDir == 3) {
                                heroWoundedBody.setFrame(frameLeft);
                                heroBody.setFrame(frameLeft);
                                heroLegs.setFrame(frameLeft);
                            } // end if - left frame
                            if (heroDir == 2) {
                                heroWoundedBody.setFrame(frameDown);
                                heroBody.setFrame(frameDown);
                                heroLegs.setFrame(frameDown);
                            } // end if - down frame
                            if (heroDir == 1) {
                                heroWoundedBody.setFrame(frameRight);
                                heroBody.setFrame(frameRight);
                                heroLegs.setFrame(frameRight);
                            } // end if - right frame
                            if (heroDir == 4) {
                                heroWoundedBody.setFrame(frameUp);
                                heroBody.setFrame(frameUp);
                                heroLegs.setFrame(frameUp);
                            } // end if - up frame
                            // Clearing fireHeld here means holding the key does not auto-repeat,
                            // unless MainCanvas sets the flag again.
                            MainCanvas.fireHeld = false;
                            shotTick = 1;
                            heroHitFlag = false;
                        } // end if - shot cycle
                    } else {
                        heroFire.setVisible(false);
                    } // end if - fireHeld

                    // Position sprites in camera space
                    heroBody.setPosition(heroX + cameraX, heroY + cameraY);
                    heroLegs.setPosition(heroX + cameraX, heroY + 40 + cameraY);

                    // Hard clamp to map bounds
                    if (heroBody.getX() < MainCanvas.mapLayer.getX()) {
                        heroX += heroSpeed;
                        heroBody.setPosition(heroX + cameraX, heroY + cameraY);
                        heroLegs.setPosition(heroX + cameraX, heroY + 40 + cameraY);
                    } // end if - clamp left
                    if (heroBody.getY() < MainCanvas.mapLayer.getY()) {
                        heroY += heroSpeed;
                        heroBody.setPosition(heroX + cameraX, heroY + cameraY);
                        heroLegs.setPosition(heroX + cameraX, heroY + 40 + cameraY);
                    } // end if - clamp top
                    if (heroBody.getX() > MainCanvas.mapLayer.getX() + MainCanvas.mapLayer.getWidth() - 32) {
                        heroX -= heroSpeed;
                        heroBody.setPosition(heroX + cameraX, heroY + cameraY);
                        heroLegs.setPosition(heroX + cameraX, heroY + 40 + cameraY);
                    } // end if - clamp right
                    if (heroBody.getY() > MainCanvas.mapLayer.getY() + MainCanvas.mapLayer.getHeight() - 48) {
                        heroY -= heroSpeed;
                        heroBody.setPosition(heroX + cameraX, heroY + cameraY);
                        heroLegs.setPosition(heroX + cameraX, heroY + 40 + cameraY);
                    } // end if - clamp bottom

                    // Hero legs vs shadowLayer collision — revert to safe position
                    if (heroLegs.collidesWith(MainCanvas.shadowLayer, false)) {
                        heroX = safeX;
                        heroY = safeY;
                        heroBody.setPosition(heroX + cameraX, heroY + cameraY);
                        heroLegs.setPosition(heroX + cameraX, heroY + 40 + cameraY);
                    } // end if - shadow collision

                    // Hero legs vs tower collision
                    for (int t = 0; t < 15; t++) {
                        if (overlaps(heroX + 12 + cameraX,
                                heroY + 40 + cameraY,
                                10, 8,
                                towerXs[t] + cameraX,
                                towerYs[t] + 60 + cameraY,
                                towerImage.getWidth(),
                                towerImage.getHeight() - 60)) {
                            heroX = safeX;
                            heroY = safeY;
                            heroBody.setPosition(heroX + cameraX, heroY + cameraY);
                            heroLegs.setPosition(heroX + cameraX, heroY + 40 + cameraY);
                        } // end if - tower collision
                    } // end for - tower collision loop

                    // Hero HP clamp
                    if (heroHp > heroMaxHp) {
                        heroHp = heroMaxHp;
                    } // end if - clamp hp

                    // Hurt indicator expires
                    if (heroHurtTimer > 30) {
                        heroHurt = false;
                    } // end if - timer expired

                    // Scroll the map to keep the hero on screen
                    if (MainCanvas.walkMode) {
                        // A coarse 8-pixel scroll when the hero goes past the screen edges. The
                        // heroDir switch below then eases the hero toward a resting spot for each
                        // facing, one heroSpeed step at a time.
                        if (heroBody.getX() > MainCanvas.screenWidth - 32) {
                            MainCanvas.mapLayer.move(-8, 0);
                        } // end if - past right edge
                        if (heroBody.getX() < 0) {
                            MainCanvas.mapLayer.move(8, 0);
                        } // end if - x negative
                        if (heroBody.getY() > MainCanvas.screenHeight - 40 - 8) {
                            MainCanvas.mapLayer.move(0, -8);
                        } // end if - past bottom edge
                        if (heroBody.getY() < 0) {
                            MainCanvas.mapLayer.move(0, 8);
                        } // end if - y negative

                        // Directional camera-scroll mode
                        switch (heroDir) {
                            case 1:
                                if (heroBody.getX() < 32) {
                                    // heroBody and the map move together, so the hero's map
                                    // position does not change. Only the view shifts.
                                    heroBody.move(heroSpeed, 0);
                                    MainCanvas.mapLayer.move(heroSpeed, 0);
                                } // end if - left edge
                                if (heroBody.getX() > MainCanvas.screenWidth / 2 - 32) {
                                    heroBody.move(-heroSpeed, 0);
                                    MainCanvas.mapLayer.move(-heroSpeed, 0);
                                } // end if - right edge
                                if (heroBody.getY() < MainCanvas.screenHeight / 2 - 24) {
                                    heroBody.move(0, heroSpeed);
                                    MainCanvas.mapLayer.move(0, heroSpeed);
                                } // end if - top edge
                                if (heroBody.getY() > MainCanvas.screenHeight / 2 - 24) {
                                    heroBody.move(0, -heroSpeed);
                                    MainCanvas.mapLayer.move(0, -heroSpeed);
                                } // end if - bottom edge
                                break;

                            case 2:
                                if (heroBody.getX() < MainCanvas.screenWidth / 2 - 16) {
                                    heroBody.move(heroSpeed, 0);
                                    MainCanvas.mapLayer.move(heroSpeed, 0);
                                } // end if
                                if (heroBody.getX() > MainCanvas.screenWidth / 2 - 16) {
                                    heroBody.move(-heroSpeed, 0);
                                    MainCanvas.mapLayer.move(-heroSpeed, 0);
                                } // end if
                                if (heroBody.getY() < 48) {
                                    heroBody.move(0, heroSpeed);
                                    MainCanvas.mapLayer.move(0, heroSpeed);
                                } // end if
                                if (heroBody.getY() > MainCanvas.screenHeight / 2 - 48) {
                                    heroBody.move(0, -heroSpeed);
                                    MainCanvas.mapLayer.move(0, -heroSpeed);
                                } // end if
                                break;

                            case 3:
                                if (heroBody.getX() < MainCanvas.screenWidth / 2 - 16 + 32) {
                                    heroBody.move(heroSpeed, 0);
                                    MainCanvas.mapLayer.move(heroSpeed, 0);
                                } // end if
                                if (heroBody.getX() > MainCanvas.screenWidth - 64 + 16) {
                                    heroBody.move(-heroSpeed, 0);
                                    MainCanvas.mapLayer.move(-heroSpeed, 0);
                                } // end if
                                if (heroBody.getY() < MainCanvas.screenHeight / 2 - 24) {
                                    heroBody.move(0, heroSpeed);
                                    MainCanvas.mapLayer.move(0, heroSpeed);
                                } // end if
                                if (heroBody.getY() > MainCanvas.screenHeight / 2 - 24) {
                                    heroBody.move(0, -heroSpeed);
                                    MainCanvas.mapLayer.move(0, -heroSpeed);
                                } // end if
                                break;

                            case 4:
                                if (heroBody.getX() < MainCanvas.screenWidth / 2 - 16) {
                                    heroBody.move(heroSpeed, 0);
                                    MainCanvas.mapLayer.move(heroSpeed, 0);
                                } // end if
                                if (heroBody.getX() > MainCanvas.screenWidth / 2 - 16) {
                                    heroBody.move(-heroSpeed, 0);
                                    MainCanvas.mapLayer.move(-heroSpeed, 0);
                                } // end if
                                if (heroBody.getY() < MainCanvas.screenHeight / 2 - 24 + 16) {
                                    heroBody.move(0, heroSpeed);
                                    MainCanvas.mapLayer.move(0, heroSpeed);
                                } // end if
                                if (heroBody.getY() > MainCanvas.screenHeight - 96 + 32) {
                                    heroBody.move(0, -heroSpeed);
                                    MainCanvas.mapLayer.move(0, -heroSpeed);
                                } // end if
                                break;
                        } // end switch - heroDir camera
                    } // end if - walkMode camera

                    // Hero rendering
                    boolean heroVisible =
                            heroX + cameraX >= -32
                            & heroX + cameraX <= MainCanvas.screenWidth + 32
                            & heroY + cameraY >= -56
                            & heroY + cameraY <= MainCanvas.screenHeight + 16;

                    if (heroVisible) {
                        // Hero shadow
                        g.drawImage(MainCanvas.shadowImage, heroX + cameraX, heroY + 36 + cameraY, Graphics.TOP | Graphics.LEFT);

                        // Hero body
                        if (!heroLowHp & heroHp > 0) {
                            heroBody.setPosition(heroX + cameraX, heroY + cameraY);
                            heroBody.paint(g);
                        } // end if - draw body normal

                        if (heroLowHp & heroHp > 0) {
                            // Body swaps to the wounded sprite while HP is low
                            heroWoundedBody.setFrame(heroBody.getFrame());
                            heroWoundedBody.setPosition(heroX + cameraX, heroY + cameraY);
                            heroWoundedBody.paint(g);
                        } // end if - draw low-HP body

                        if (heroHp > 0) {
                            // Hero legs
                            heroLegs.setPosition(heroX + cameraX, heroY + 40 + cameraY);
                            heroLegs.paint(g);
                        } // end if - draw legs

                        // Hero death (hp <= 0)
                        if (heroHp <= 0) {
                            // Reaching 0 HP restarts the respawn countdown of 400 frames every
                            // frame during the death sequence. The count starts for real once HP
                            // has been restored.
                            respawnCountdown = 400; // invulnerability countdown after respawn
                            heroX = safeX;
                            heroY = safeY;
                            ++heroDeathFrames;
                            // heroHp stays at -2 so this branch runs on each frame. heroDeathFrames
                            // counts these frames the same way deathFrames does for enemies, and
                            // the hero respawns on frame 16.
                            heroHp = -2;

                            if (heroDeathFrames != 3) {
                                // Scatter the four ran.png pieces from the hero position
                                heroScatterOffset -= 3;

                                g.drawImage(pieceFrames[2], heroX + heroScatterOffset - 6 + cameraX, heroY - heroScatterOffset + 16 + cameraY, Graphics.TOP | Graphics.LEFT);
                                BloodEffects.spawnBlood(heroX - 6 + heroScatterOffset, heroY - heroScatterOffset + 18, false, false);

                                g.drawImage(pieceFrames[0], heroX + heroScatterOffset + 6 + cameraX, heroY + heroScatterOffset + 16 + cameraY, Graphics.TOP | Graphics.LEFT);
                                BloodEffects.spawnBlood(heroX + 6 + heroScatterOffset, heroY + heroScatterOffset + 18, false, false);

                                g.drawImage(pieceFrames[1], heroX - heroScatterOffset + 6 + cameraX, heroY + heroScatterOffset + 16 + cameraY, Graphics.TOP | Graphics.LEFT);
                                BloodEffects.spawnBlood(heroX + 6 - heroScatterOffset, heroY + heroScatterOffset + 18, false, false);

                                g.drawImage(pieceFrames[3], heroX - heroScatterOffset + 6 + cameraX, heroY - heroScatterOffset + 16 + cameraY, Graphics.TOP | Graphics.LEFT);
                                BloodEffects.spawnBlood(heroX + 6 - heroScatterOffset, heroY - heroScatterOffset + 18, false, false);
                            } // end if - scatter

                            // Draw legs at knockdown frame
                            heroLegs.setFrame(10);
                            heroLegs.paint(g);

                            if (heroDeathFrames > 15) {
                                BloodEffects.spawnBlood(heroX - 6 + heroScatterOffset, heroY - heroScatterOffset + 18, true, false);
                                BloodEffects.spawnBlood(heroX + 6 + heroScatterOffset, heroY + heroScatterOffset + 18, true, false);
                                BloodEffects.spawnBlood(heroX + 6 - heroScatterOffset, heroY + heroScatterOffset + 18, true, false);
                                BloodEffects.spawnBlood(heroX + 6 - heroScatterOffset, heroY - heroScatterOffset + 18, true, false);

                                // Reset hero for respawn
                                heroHp = heroMaxHp;
                                heroDeathFrames = 0;
                                heroScatterOffset = 0;
                            } // end if - death burst + reset

                        } else {
                            // Hero alive — countdown and invincibility ring
                            if (respawnCountdown >= 0) {
                                --respawnCountdown;
                            } // end if - countdown

                            if (respawnCountdown > 0) {
                                // HP stays full while the countdown runs
                                heroHp = heroMaxHp;
                                g.setColor(255, 255, 255);
                                // The arc's sweep is the remaining count in degrees, so the ring
                                // shrinks as the countdown runs out. With a count of 400, the arc
                                // draws more than a full circle.
                                g.drawArc(heroX + cameraX, heroY + cameraY, 32, 48, 360, respawnCountdown);
                                g.drawString("" + respawnCountdown, heroX + cameraX, heroY - 30 + cameraY, Graphics.TOP | Graphics.LEFT);
                            } // end if - invincibility ring
                        } // end else - alive

                    } // end if - heroVisible

                    // Hero HP HUD update
                    hpWidth = MainCanvas.font.stringWidth("HP:" + heroHp + "/" + heroMaxHp) - 2;
                    // A negative HP (-2 during death) gives a negative fraction and bar width. The
                    // low-HP branches below then fire during the death frames.
                    hpFraction = heroHp * 100 / heroMaxHp;
                    hpBarWidth = hpWidth * hpFraction / 100;

                    // Hero pending blood visual
                    if (heroPendingBlood) {
                        heroBleeding = true;
                        heroBlood.setPosition(
                                heroX + cameraX - 3 + (MainCanvas.random.nextInt() >>> 1) % 3,
                                heroY + 6 + cameraY - 3 + (MainCanvas.random.nextInt() >>> 1) % 3);
                        heroBlood.paint(g);
                        heroBlood.nextFrame();
                        heroPendingBlood = false;
                    } else {
                        heroBleeding = false;
                    } // end if - pending blood

                    // Hurt ">_<" indicator, otherwise HP regenerates
                    if (heroHurt) {
                        g.setColor(255, 60, 0);
                        g.drawString(">_<", heroX + cameraX, heroY - 20 + cameraY, Graphics.TOP | Graphics.LEFT);
                        heroHurtTimer++;
                    } else if (heroHp < heroMaxHp) {
                        // Regenerates 5 HP per frame while not hurt. The clamp to max runs early
                        // in the next frame, so HP can briefly exceed max by up to 4.
                        heroHp += 5;
                    } // end else - HP regen tick

                    // Low HP warning
                    if (hpFraction < 50) {
                        heroLowHp = true;
                        boolean warnVisible =
                                heroX + cameraX >= -32
                                & heroX + cameraX <= MainCanvas.screenWidth + 32
                                & heroY + cameraY >= -56
                                & heroY + cameraY <= MainCanvas.screenHeight + 16;
                        if (warnVisible) {
                            BloodEffects.spawnBlood(heroX + 16, heroY + 40, false, false);
                        } // end if - on screen blood
                        g.setColor(255, 255, 0);
                        g.drawString("Аааа", heroX + cameraX, heroY - MainCanvas.font.getHeight() + cameraY, Graphics.TOP | Graphics.LEFT);
                        heroBleeding = true;
                    } // end if - low hp warning

                    if (hpFraction >= 50) {
                        heroLowHp = false;
                    } // end if - hp recovered

                    // Critical HP: slow speed + blood rain
                    if (hpFraction < 30) {
                        heroSpeed = 2;
                        BloodEffects.spawnBlood(heroX + 16, heroY + 40, false, false);
                        BloodEffects.spawnBlood(
                                1 + (MainCanvas.random.nextInt() >>> 1) % (MainCanvas.screenWidth - 16),
                                1 + (MainCanvas.random.nextInt() >>> 1) % (MainCanvas.screenHeight - 16),
                                false, true);
                    } // end if - crit blood1

                    // Extreme: more blood rain
                    if (hpFraction < 20) {
                        BloodEffects.spawnBlood(
                                1 + (MainCanvas.random.nextInt() >>> 1) % (MainCanvas.screenWidth - 16),
                                1 + (MainCanvas.random.nextInt() >>> 1) % (MainCanvas.screenHeight - 16),
                                false, true);
                    } // end if - extreme blood

                    // Depth key is the hero's feet line, using the same +48 offset as the enemies.
                    currentUnit.depth = heroY + 48;
                    break;
                } // end case 2

                // ---------------------------------------------------------------
                case 3: { // TOWER
                    // Towers are about 74 pixels tall, hence the larger vertical margins compared
                    // with the 48-pixel units.
                    boolean towerVisible =
                            currentUnit.x + cameraX >= -32
                            & currentUnit.x + cameraX <= MainCanvas.screenWidth + 32
                            & currentUnit.y + cameraY >= -74
                            & currentUnit.y + cameraY <= MainCanvas.screenHeight + 70;
                    if (towerVisible) {
                        g.drawImage(towerImage, currentUnit.x + cameraX, currentUnit.y + cameraY, Graphics.TOP | Graphics.LEFT);
                    } // end if - tower on screen
                    break;
                } // end case 3

            } // end switch - unit type dispatch
        } // end for - main unit loop

    } // end renderScene()

}
