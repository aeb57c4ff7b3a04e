/*
 * Starts the game by creating the MainCanvas and making it the current display. Pausing only asks
 * for a garbage collection.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HoARe extends MIDlet
{
	private MainCanvas canvas;
	public static Display display;

	public HoARe()
	{
		display = Display.getDisplay(this);
		canvas = new MainCanvas();
		display.setCurrent(canvas);
		System.gc();
	}

	public void startApp(){}

	public void pauseApp()
	{
		System.gc();
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
