/*
 * Holds the intro state for MainCanvas.paint, which steps phase, offset and fillColor each frame.
 * A 74x82 solid overlay is drawn over the logo and is rebuilt through createFrame as its alpha
 * falls. The one pixels buffer is reused for every rebuild.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LogoScreen
{
	int        width;
	int        height;
	Image      logoImage;
	Image      titleImage;
	Image      frameImage;
	int        titleY;
	int        titleX;
	int        logoY;
	int        logoX;
	private int[]  pixels;
	int        fillColor;
	int        offset;
	int        phase;
	boolean    done;

	public LogoScreen(final int width, final int height)
	{
		this.fillColor = 0xFF000000;
		// Starting at -30, phase counts up once per paint. The first 31 frames only show the logo
		// under the opaque overlay.
		this.phase = -30;
		this.done = false;
		this.width = width;
		this.height = height;
		try
		{
			this.logoImage = Image.createImage(Image.createImage("/logo.png"), 25, 0, 74, 82, Sprite.TRANS_NONE);
			this.titleImage = Image.createImage(Image.createImage("/logo.png"), 0, 82, 128, 18, Sprite.TRANS_NONE);
		}
		catch (Exception ex) {}
		// 6068 is exactly 74*82, one int per overlay pixel.
		this.pixels = new int[6068];
		this.frameImage = this.createFrame(this.fillColor);
		// These values center the 74x82 logo and the 128x18 title on the screen.
		this.logoX = this.width / 2 - 37;
		this.logoY = this.height / 2 - 41;
		this.titleX = this.width / 2 - 64;
		this.titleY = this.height / 2 - 9;
	}

	// builds a 74x82 image filled with one ARGB color
	final Image createFrame(final int color)
	{
		for (int i = 0; i < this.pixels.length; ++i)
		{
			this.pixels[i] = color;
		}
		return Image.createRGBImage(this.pixels, 74, 82, true);
	}
}
