/**
 * One blood, meat or ekrb sprite. age grows by 2 per frame and selects frame.
 */
public final class BloodDrop
{
	int x;
	int y;
	int age;
	boolean isMeat;
	boolean isEkrb;
	int frame;
}
