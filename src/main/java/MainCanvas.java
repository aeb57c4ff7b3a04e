/*
 * Runs the game inside paint. Each call draws one frame, requests the next with repaint() and
 * sleeps out the rest of the frame time. State 0 animates the LogoScreen until a fire key or tap
 * skips ahead and its done flag moves the game to state 1. State 1 clamps the map; ages, culls and
 * draws the BloodEffects drops; renders BattleScene; then draws the HUD. Key handlers write the
 * held-direction flags and the hero's facing into static fields, and BloodEffects.lastSpawned
 * serves as the cursor in every blood pass.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class MainCanvas extends Canvas
{
	static boolean     rightHeld;
	static boolean     leftHeld;
	static boolean     upHeld;
	static boolean     downHeld;
	private Image iconImage;
	private int         fontHeight;
	static TiledLayer shadowLayer;
	private LogoScreen logo;
	private int         state;
	private boolean     spawnHeld;
	private int         barRed;
	private int         barGreen;
	private static boolean showDebug;
	private int         sleepTime;
	private int         frameToggle;
	private Assets      assets;
	static boolean     fireHeld;
	private int         gameAction;
	static int          screenWidth;
	static int          screenHeight;
	static Random       random;
	public static boolean walkMode;
	static Image        shadowImage;
	static TiledLayer   mapLayer;
	static boolean      isNokia;
	static Font         font;
	private static String platform;
	private static long  frameRate = 31L;
	private long        frameDelay;
	private long        lastFpsTime;
	private long        frameCount;
	private long        fps;

	static
	{
		walkMode = true;
	}


	public MainCanvas()
	{
		// Integer division gives 1000/31 = 32 ms per frame. frameRate is read here, before the
		// Nokia branch below sets it to 45.
		this.frameDelay = 1000L / frameRate;
		setFullScreenMode(true);
		random = new Random();
		this.state = 0;
		showDebug = false;
		platform = System.getProperty("microedition.platform");
		if (platform.indexOf("SonyEricsson") != -1)
		{
		}
		if (platform.indexOf("Nokia") != -1)
		{
		}
		if (platform.indexOf("Samsung") != -1)
		{
		}
		if (platform.indexOf("Siemens") != -1)
		{
		}
		// isNokia lowers the blood cap in BloodEffects and narrows the blood cull margin from 100
		// to 16 pixels.
		if (platform.indexOf("Nokia") != -1)
		{
			isNokia = true;
			frameRate = 45L;
		}
		else
		{
			isNokia = false;
		}
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.fontHeight = font.getHeight();
		this.assets = new Assets();
		try
		{
			shadowImage = Image.createImage("/shadow.png");
			mapLayer = this.assets.getMapLayer();
			shadowLayer = this.assets.getShadowLayer();
			this.iconImage = this.assets.iconImage;
			// Only the layers and icon copied out above are kept, and the Assets reference is
			// cleared.
			this.assets = null;
			new BattleScene();
			// The instance is dropped. Its constructor's job is to fill the BloodEffects static
			// images, list and cap that spawnBlood and paint use.
			new BloodEffects();
			this.logo = new LogoScreen(screenWidth, screenHeight);
		}
		catch (Throwable t) {}
		BattleScene.spawnUnit(2);
		for (int i = 0; i < 10; ++i)
		{
			BattleScene.spawnUnit(1);
		}
		System.gc();
	}

	@Override
	public final void hideNotify()
	{
		System.gc();
	}

	@Override
	public final void showNotify()
	{
		this.setFullScreenMode(true);
		System.gc();
	}

	@Override
	public final void paint(final Graphics g)
	{
		try
		{
			// The start time of this frame, used at the end to work out the sleep.
			final long ms = System.currentTimeMillis();
			g.setFont(font);
			switch (this.state)
			{
				case 0:
					{
						showDebug = false;
						final LogoScreen logoScreen = this.logo;
						// Drawing comes before the phase step. An overlay or offset changed in
						// this paint therefore shows up in the next one.
						g.setColor(0);
						g.fillRect(0, 0, logoScreen.width, logoScreen.height);
						// The logo rises by offset while the title drops by the same amount, so
						// the two move apart. The overlay tracks the logo's position.
						g.drawImage(logoScreen.logoImage, logoScreen.logoX, logoScreen.logoY - logoScreen.offset, Graphics.TOP | Graphics.LEFT);
						g.drawImage(logoScreen.frameImage, logoScreen.logoX, logoScreen.logoY - logoScreen.offset, Graphics.TOP | Graphics.LEFT);
						g.drawImage(logoScreen.titleImage, logoScreen.titleX, logoScreen.titleY + logoScreen.offset, Graphics.TOP | Graphics.LEFT);
						if (logoScreen.phase > 0)
						{
							switch (logoScreen.phase)
							{
								case 1:
									// The overlay is rebuilt before fillColor is lowered. Its
									// alpha runs 255, 247, ... down to 7 over the 32 frames it
									// takes offset to reach 32.
									logoScreen.frameImage = logoScreen.createFrame(logoScreen.fillColor);
									logoScreen.fillColor -= 0x08000000;
									++logoScreen.offset;
									if (logoScreen.offset == 32)
									{
										++logoScreen.phase;
										break;
									}
									break;
								// Phase 2 never advances itself. It shows the prompt until
								// keyPressed or pointerPressed sets phase 3.
								case 2:
									final Font fnt = Font.getDefaultFont();
									g.setColor(0xFF0000);
									final String txt = "\u0436\u043c\u0438 \u043e\u0433\u043e\u043d\u044c";
									g.drawString(txt, logoScreen.width / 2 - fnt.stringWidth(txt) / 2, logoScreen.height - fnt.getHeight(), Graphics.TOP | Graphics.LEFT);
									// From here fillColor is no longer a color but the step size
									// for phases 3 and 4, starting at 0.
									logoScreen.fillColor = 0;
									break;
								case 3:
									// From offset 32 the steps subtract 0, 1, 2, 3, 4, 5, 6,
									// giving 32, 31, 29, 26, 22, 17, 11. At 11 the phase becomes 4
									// with the step at 7.
									logoScreen.offset -= logoScreen.fillColor++;
									if (logoScreen.offset < 16)
									{
										++logoScreen.phase;
										break;
									}
									break;
								case 4:
									// The parts now fly apart faster and faster: 11+7=18, then
									// +8=26, and so on. Once offset passes 200 the logo is done.
									logoScreen.offset += logoScreen.fillColor++;
									if (logoScreen.offset > 200)
									{
										logoScreen.done = true;
										break;
									}
									break;
							}
						}
						else
						{
							++logoScreen.phase;
						}
						if (this.logo.done)
						{
							this.state = 1;
							// logo is null from here on. Any later use of it must first check that
							// state is 0.
							this.logo = null;
							showDebug = true;
							System.gc();
							break;
						}
						break;
					}
				case 1:
					// frameToggle alternates between 0 and 1, so a held * spawns ten units only
					// on every second frame.
					++this.frameToggle;
					if (this.frameToggle > 1)
					{
						this.frameToggle = 0;
					}
					if (this.spawnHeld && this.frameToggle == 1)
					{
						for (int i = 0; i < 10; ++i)
						{
							BattleScene.spawnUnit(1);
						}
					}
					// keep the map inside the screen
					if (mapLayer.getX() > 0)
					{
						// A positive x or y means the map edge has moved inside the screen, so it
						// snaps back to 0.
						mapLayer.setPosition(0, mapLayer.getY());
					}
					if (mapLayer.getY() > 0)
					{
						mapLayer.setPosition(mapLayer.getX(), 0);
					}
					// If the far edge would leave a gap, the map goes back to last frame's camera
					// position rather than to a computed limit.
					if (mapLayer.getX() + mapLayer.getWidth() < screenWidth)
					{
						mapLayer.setPosition(BattleScene.cameraX, mapLayer.getY());
					}
					if (mapLayer.getY() + mapLayer.getHeight() < screenHeight)
					{
						mapLayer.setPosition(mapLayer.getX(), BattleScene.cameraY);
					}
					// The camera equals the map's top-left, usually zero or negative. A map point
					// x is drawn at x + cameraX.
					BattleScene.cameraX = mapLayer.getX();
					BattleScene.cameraY = mapLayer.getY();
					mapLayer.paint(g);
					shadowLayer.setPosition(BattleScene.cameraX, BattleScene.cameraY);
					shadowLayer.paint(g);
					if (!BloodEffects.bloods.isEmpty())
					{
						try
						{
							// drop off-screen or expired drops and pick their animation frame, from the last
							// drop down, so a removal shifts no unvisited drop into index i
							for (int i = BloodEffects.bloods.size() - 1; i >= 0; --i)
							{
								// This overwrites lastSpawned, so after paint it holds whichever
								// drop the last loop visited, not the newest spawn.
								BloodEffects.lastSpawned = (BloodDrop)BloodEffects.bloods.elementAt(i);
								final int cameraX = BattleScene.cameraX;
								final int cameraY = BattleScene.cameraY;
								if (!BloodEffects.lastSpawned.isScreenSplash)
								{
									if (isNokia)
									{
										if (BloodEffects.lastSpawned.x + cameraX <= -16)
										{
											BloodEffects.bloods.removeElement(BloodEffects.lastSpawned);
										}
										if (BloodEffects.lastSpawned.y + cameraY <= -16)
										{
											BloodEffects.bloods.removeElement(BloodEffects.lastSpawned);
										}
										if (BloodEffects.lastSpawned.x + cameraX >= screenWidth + 16)
										{
											BloodEffects.bloods.removeElement(BloodEffects.lastSpawned);
										}
										if (BloodEffects.lastSpawned.y + cameraY >= screenHeight + 16)
										{
											BloodEffects.bloods.removeElement(BloodEffects.lastSpawned);
										}
									}
									else
									{
										// Off Nokia, drops stay in the list up to 100 pixels
										// beyond the screen. Scrolling back a little then still
										// shows them.
										if (BloodEffects.lastSpawned.x + cameraX <= -100)
										{
											BloodEffects.bloods.removeElement(BloodEffects.lastSpawned);
										}
										if (BloodEffects.lastSpawned.y + cameraY <= -100)
										{
											BloodEffects.bloods.removeElement(BloodEffects.lastSpawned);
										}
										if (BloodEffects.lastSpawned.x + cameraX >= screenWidth + 100)
										{
											BloodEffects.bloods.removeElement(BloodEffects.lastSpawned);
										}
										if (BloodEffects.lastSpawned.y + cameraY >= screenHeight + 100)
										{
											BloodEffects.bloods.removeElement(BloodEffects.lastSpawned);
										}
									}
								}
								// Each 10-age band maps to the next of six frames. A boundary age
								// goes to the higher frame because the later test overwrites it:
								// age 30 first gets frame 1, then 2.
								if (!BloodEffects.lastSpawned.isMeat && !BloodEffects.lastSpawned.isScreenSplash)
								{
									if (BloodEffects.lastSpawned.age < 20)
									{
										BloodEffects.lastSpawned.frame = 0;
									}
									if (BloodEffects.lastSpawned.age >= 20 && BloodEffects.lastSpawned.age <= 30)
									{
										BloodEffects.lastSpawned.frame = 1;
									}
									if (BloodEffects.lastSpawned.age >= 30 && BloodEffects.lastSpawned.age <= 40)
									{
										BloodEffects.lastSpawned.frame = 2;
									}
									if (BloodEffects.lastSpawned.age >= 40 && BloodEffects.lastSpawned.age <= 50)
									{
										BloodEffects.lastSpawned.frame = 3;
									}
									if (BloodEffects.lastSpawned.age >= 50 && BloodEffects.lastSpawned.age <= 60)
									{
										BloodEffects.lastSpawned.frame = 4;
									}
									if (BloodEffects.lastSpawned.age >= 60 && BloodEffects.lastSpawned.age <= 70)
									{
										BloodEffects.lastSpawned.frame = 5;
									}
								}
								// Meat uses the same age table as blood, applied to the meat
								// strip.
								if (BloodEffects.lastSpawned.isMeat && !BloodEffects.lastSpawned.isScreenSplash)
								{
									if (BloodEffects.lastSpawned.age < 20)
									{
										BloodEffects.lastSpawned.frame = 0;
									}
									if (BloodEffects.lastSpawned.age >= 20 && BloodEffects.lastSpawned.age <= 30)
									{
										BloodEffects.lastSpawned.frame = 1;
									}
									if (BloodEffects.lastSpawned.age >= 30 && BloodEffects.lastSpawned.age <= 40)
									{
										BloodEffects.lastSpawned.frame = 2;
									}
									if (BloodEffects.lastSpawned.age >= 40 && BloodEffects.lastSpawned.age <= 50)
									{
										BloodEffects.lastSpawned.frame = 3;
									}
									if (BloodEffects.lastSpawned.age >= 50 && BloodEffects.lastSpawned.age <= 60)
									{
										BloodEffects.lastSpawned.frame = 4;
									}
									if (BloodEffects.lastSpawned.age >= 60 && BloodEffects.lastSpawned.age <= 70)
									{
										BloodEffects.lastSpawned.frame = 5;
									}
								}
								// Ground drops start at age 0 and gain 2 per paint, so each lasts
								// 35 frames before it is removed at age 70.
								if (BloodEffects.lastSpawned.age >= 70 && !BloodEffects.lastSpawned.isScreenSplash)
								{
									BloodEffects.bloods.removeElement(BloodEffects.lastSpawned);
								}
							}
							for (int i = 0; i < BloodEffects.bloods.size(); ++i)
							{
								BloodEffects.lastSpawned = (BloodDrop)BloodEffects.bloods.elementAt(i);
								final int cameraX = BattleScene.cameraX;
								final int cameraY = BattleScene.cameraY;
								// Because & binds tighter than &&, the on-screen tests are joined
								// to !isScreenSplash without short-circuiting. The result is still
								// true only when every test holds.
								if (!BloodEffects.lastSpawned.isMeat
										&& !BloodEffects.lastSpawned.isScreenSplash
										& BloodEffects.lastSpawned.x + cameraX >= -16
										& BloodEffects.lastSpawned.x + cameraX <= screenWidth + 16
										& BloodEffects.lastSpawned.y + cameraY >= -16
										& BloodEffects.lastSpawned.y + cameraY <= screenHeight + 16)
								{
									// frame is 0..5 here, matching the six-image arrays.
									g.drawImage(BloodEffects.bloodImages[BloodEffects.lastSpawned.frame], BloodEffects.lastSpawned.x + cameraX, BloodEffects.lastSpawned.y + cameraY, Graphics.TOP | Graphics.LEFT);
								}
								if (BloodEffects.lastSpawned.isMeat
										&& !BloodEffects.lastSpawned.isScreenSplash
										& BloodEffects.lastSpawned.x + cameraX >= -16
										& BloodEffects.lastSpawned.x + cameraX <= screenWidth + 16
										& BloodEffects.lastSpawned.y + cameraY >= -16
										& BloodEffects.lastSpawned.y + cameraY <= screenHeight + 16)
								{
									g.drawImage(BloodEffects.meatImages[BloodEffects.lastSpawned.frame], BloodEffects.lastSpawned.x + cameraX, BloodEffects.lastSpawned.y + cameraY, Graphics.TOP | Graphics.LEFT);
								}
							}
						}
						catch (ArrayIndexOutOfBoundsException ex) {}
					}
					// Units are drawn after the ground blood and before the screen splash pass, so
					// the splashes appear on top of units.
					BattleScene.renderScene(g);
					if (!BloodEffects.bloods.isEmpty())
					{
						try
						{
							// This pass also adds 2 to the age of every drop, ground drops
							// included. It is the only place where age grows.
							for (int i = BloodEffects.bloods.size() - 1; i >= 0; --i)
							{
								BloodEffects.lastSpawned = (BloodDrop)BloodEffects.bloods.elementAt(i);
								if (BloodEffects.lastSpawned.isScreenSplash && !BloodEffects.lastSpawned.isMeat)
								{
									// Screen splash frames run 0, 1, 2 over ages 0 to 200, and the
									// entry is removed once its age passes 200.
									if (BloodEffects.lastSpawned.age >= 0 && BloodEffects.lastSpawned.age <= 70)
									{
										BloodEffects.lastSpawned.frame = 0;
									}
									if (BloodEffects.lastSpawned.age >= 70 && BloodEffects.lastSpawned.age <= 180)
									{
										BloodEffects.lastSpawned.frame = 1;
									}
									if (BloodEffects.lastSpawned.age >= 180 && BloodEffects.lastSpawned.age <= 200)
									{
										BloodEffects.lastSpawned.frame = 2;
									}
									if (BloodEffects.lastSpawned.age > 200)
									{
										// Removing by index while counting down leaves the lower
										// indices still to visit where they were. A splash
										// starting at age 1 is removed after 100 paints, at age
										// 201.
										BloodEffects.bloods.removeElementAt(i);
									}
								}
								BloodEffects.lastSpawned.age += 2;
							}
							// Screen splashes are drawn after BattleScene.renderScene and the
							// ground blood.
							for (int i = 0; i < BloodEffects.bloods.size(); ++i)
							{
								BloodEffects.lastSpawned = (BloodDrop)BloodEffects.bloods.elementAt(i);
								if (BloodEffects.lastSpawned.isScreenSplash && !BloodEffects.lastSpawned.isMeat)
								{
									// Screen splashes are drawn at their stored x and y with no
									// camera offset.
									g.drawImage(BloodEffects.screenSplashImages[BloodEffects.lastSpawned.frame], BloodEffects.lastSpawned.x, BloodEffects.lastSpawned.y, Graphics.TOP | Graphics.LEFT);
								}
							}
						}
						catch (ArrayIndexOutOfBoundsException ex) {}
					}
					break;
			}
			if (BattleScene.heroBleeding)
			{
				// While the hero bleeds, a 1-pixel red border outlines the whole screen.
				g.setColor(255, 0, 0);
				g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
			}
			g.setColor(255, 255, 0);
			if (this.state == 1)
			{
				// The HP text is right-aligned at the top. A 5-pixel black box under it, as wide
				// as the text, frames the bar.
				g.drawString("HP:" + BattleScene.heroHp + "/" + BattleScene.heroMaxHp, screenWidth - font.stringWidth("HP:" + BattleScene.heroHp + "/" + BattleScene.heroMaxHp), 0, Graphics.TOP | Graphics.LEFT);
				g.setColor(0, 0, 0);
				g.fillRect(screenWidth - font.stringWidth("HP:" + BattleScene.heroHp + "/" + BattleScene.heroMaxHp), this.fontHeight, font.stringWidth("HP:" + BattleScene.heroHp + "/" + BattleScene.heroMaxHp), 5);
				// The tests run in order, so a lower threshold overrides a higher one. 60 gives
				// green (0,140), 30 gives yellow (140,140), 10 gives red (140,0).
				if (BattleScene.hpFraction >= 50)
				{
					this.barRed = 0;
					this.barGreen = 140;
				}
				if (BattleScene.hpFraction < 50)
				{
					this.barRed = 140;
					this.barGreen = 140;
				}
				if (BattleScene.hpFraction < 25)
				{
					this.barRed = 140;
					this.barGreen = 0;
				}
				// Three 1-pixel rows lit +110, +40 and +0 shade the bar. At hpFraction 30 they are
				// (250,250,0), (180,180,0) and (140,140,0).
				g.setColor(this.barRed + 110, this.barGreen + 110, 0);
				g.fillRect(screenWidth - font.stringWidth("HP:" + BattleScene.heroHp + "/" + BattleScene.heroMaxHp) + 1, this.fontHeight + 1, BattleScene.hpBarWidth, 1);
				g.setColor(this.barRed + 40, this.barGreen + 40, 0);
				g.fillRect(screenWidth - font.stringWidth("HP:" + BattleScene.heroHp + "/" + BattleScene.heroMaxHp) + 1, this.fontHeight + 2, BattleScene.hpBarWidth, 1);
				g.setColor(this.barRed, this.barGreen, 0);
				g.fillRect(screenWidth - font.stringWidth("HP:" + BattleScene.heroHp + "/" + BattleScene.heroMaxHp) + 1, this.fontHeight + 3, BattleScene.hpBarWidth, 1);
				g.setColor(255, 255, 0);
			}
			if (showDebug)
			{
				// The debug lines show free memory, the last sleep in ms, total memory, the icon,
				// the unit count, the blood count and the hero speed.
				g.drawString("free:" + Runtime.getRuntime().freeMemory() / 1024L + "K" + " " + this.sleepTime + "d", screenWidth - font.stringWidth("free:" + Runtime.getRuntime().freeMemory() / 1024L + "K" + " " + this.sleepTime + "d"), screenHeight - (this.fontHeight << 1), Graphics.TOP | Graphics.LEFT);
				g.drawString("\u0412\u0441\u0435\u0433\u043e: " + Long.toString(Runtime.getRuntime().totalMemory() / 1024L) + " Kb", screenWidth - font.stringWidth("\u0412\u0441\u0435\u0433\u043e: " + Long.toString(Runtime.getRuntime().totalMemory() / 1024L) + " Kb"), screenHeight - this.fontHeight, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.iconImage, screenWidth - this.iconImage.getWidth(), (this.fontHeight << 1) + 5, Graphics.TOP | Graphics.LEFT);
				g.setColor(255, 255, 0);
				// The count shown is units.size() minus 16.
				g.drawString("Bots:" + (BattleScene.units.size() - 1 - 15), 0, this.fontHeight << 1, Graphics.TOP | Graphics.LEFT);
				g.drawString("bloodImage:" + BloodEffects.bloods.size(), 0, this.fontHeight, Graphics.TOP | Graphics.LEFT);
				g.drawString("speed:" + BattleScene.heroSpeed, screenWidth - font.stringWidth("speed:" + BattleScene.heroSpeed), this.fontHeight + 5, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(255, 255, 0);
			// fps is the number of paints in the last full second or more, refreshed once that
			// much time has passed.
			this.frameCount++;
			if (System.currentTimeMillis() - this.lastFpsTime >= 1000L)
			{
				this.fps = this.frameCount;
				this.frameCount = 0L;
				this.lastFpsTime = System.currentTimeMillis();
			}
			g.drawString("FPS:" + this.fps, 0, 0, Graphics.TOP | Graphics.LEFT);
			// paint calls repaint() itself, so the frame loop goes on only as long as paint keeps
			// running.
			this.repaint();
			final long elapsed = System.currentTimeMillis() - ms;
			try
			{
				// sleep for the rest of the frame time
				this.sleepTime = (int)((elapsed > this.frameDelay) ? 0L : (this.frameDelay - elapsed));
				Thread.sleep(this.sleepTime);
			}
			catch (InterruptedException ex) {}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			g.setColor(255, 255, 255);
			// Any error in a frame is printed and its text drawn in white at the top left.
			g.drawString(e + "", -20, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void keyPressed(final int keyCode)
	{
		// gameAction is kept in a field and overwritten by each press and release.
		this.gameAction = this.getGameAction(keyCode);
		// Fire skips the logo to phase 3 only after the initial delay has run out. A skip from the
		// fade (phase 1) resets the step that phase 2 would have reset.
		if (this.state == 0 && this.gameAction == FIRE && this.logo.phase > 0)
		{
			if (this.logo.phase == 1)
			{
				this.logo.fillColor = 0;
			}
			this.logo.phase = 3;
		}
		// During play a direction key turns the body, legs and wounded-body sprites together and
		// sets heroDir: 1 right, 2 down, 3 left, 4 up.
		if (this.state == 1)
		{
			switch (this.gameAction)
			{
				case UP:
					BattleScene.heroBody.setFrame(BattleScene.frameUp);
					BattleScene.heroLegs.setFrame(BattleScene.frameUp);
					BattleScene.heroWoundedBody.setFrame(BattleScene.frameUp);
					BattleScene.heroDir = 4;
					upHeld = true;
					break;
				case LEFT:
					BattleScene.heroBody.setFrame(BattleScene.frameLeft);
					BattleScene.heroLegs.setFrame(BattleScene.frameLeft);
					BattleScene.heroWoundedBody.setFrame(BattleScene.frameLeft);
					BattleScene.heroDir = 3;
					leftHeld = true;
					break;
				case RIGHT:
					BattleScene.heroBody.setFrame(BattleScene.frameRight);
					BattleScene.heroLegs.setFrame(BattleScene.frameRight);
					BattleScene.heroWoundedBody.setFrame(BattleScene.frameRight);
					BattleScene.heroDir = 1;
					rightHeld = true;
					break;
				case DOWN:
					BattleScene.heroBody.setFrame(BattleScene.frameDown);
					BattleScene.heroLegs.setFrame(BattleScene.frameDown);
					BattleScene.heroWoundedBody.setFrame(BattleScene.frameDown);
					BattleScene.heroDir = 2;
					// Held flags stay true until keyReleased clears the matching direction.
					downHeld = true;
					break;
				case FIRE:
					fireHeld = true;
					break;
			}
			// This second switch tests the raw keyCode after the game-action switch, so a key that
			// matches both takes both effects.
			switch (keyCode)
			{
				case KEY_POUND:
					showDebug = !showDebug;
					break;
				case KEY_STAR:
					// While * is held, paint spawns ten type-1 units on every second frame.
					// keyReleased clears the flag.
					this.spawnHeld = true;
					break;
				case KEY_NUM0:
					// restart the level
					showDebug = true;
					this.spawnHeld = false;
					walkMode = true;
					// The restart restores full HP, puts the hero back at 300,285 and makes that
					// the safe position. Clearing the held flags stops any move in progress.
					BattleScene.heroHp = BattleScene.heroMaxHp;
					BattleScene.heroX = 300;
					BattleScene.heroY = 285;
					BattleScene.heroSpeed = 2;
					BattleScene.safeX = BattleScene.heroX;
					BattleScene.safeY = BattleScene.heroY;
					downHeld = false;
					upHeld = false;
					leftHeld = false;
					rightHeld = false;
					// Unlike the constructor, the restart also spawns fifteen type-3 units. It
					// clears every drop as well.
					BattleScene.units.removeAllElements();
					BattleScene.towerCount = 0;
					BattleScene.spawnUnit(2);
					for (int i = 0; i < 10; ++i)
					{
						BattleScene.spawnUnit(1);
					}
					for (int i = 0; i < 15; ++i)
					{
						BattleScene.spawnUnit(3);
					}
					BloodEffects.bloods.removeAllElements();
					System.gc();
					break;
				case KEY_NUM3:
					// Key 3 flips walkMode.
					walkMode = !walkMode;
					break;
			}
		}
	}

	public final void keyReleased(final int keyCode)
	{
		// Releases are ignored during the logo, so a key held across the switch to play keeps no
		// flag set.
		if (this.state == 1)
		{
			this.gameAction = this.getGameAction(keyCode);
			switch (this.gameAction)
			{
				case UP:
					upHeld = false;
					break;
				case LEFT:
					leftHeld = false;
					break;
				case RIGHT:
					rightHeld = false;
					break;
				case DOWN:
					downHeld = false;
					break;
			}
			switch (keyCode)
			{
				case KEY_STAR:
					this.spawnHeld = false;
					break;
			}
		}
	}

	protected final void pointerPressed(final int x, final int y)
	{
		// The && chain is evaluated left to right and stops early, so logo.phase is read only
		// while state is 0, when logo is still set. A tap anywhere skips the intro the same way
		// the fire key does.
		if (x >= 0 & x <= screenWidth & y >= 0 & y <= screenHeight && this.state == 0 && this.logo.phase > 0)
		{
			if (this.logo.phase == 1)
			{
				this.logo.fillColor = 0;
			}
			this.logo.phase = 3;
		}
	}
}
