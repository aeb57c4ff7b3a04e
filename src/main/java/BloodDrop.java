/**
 * One blood, meat or screen splash sprite. age grows by 2 per frame and selects frame.
 */
public final class BloodDrop
{
	int x;
	int y;
	int age;
	boolean isMeat;
	boolean isScreenSplash;
	int frame;
}
