package game.core.data;

/**
 * The game's social state. facebookStep is 1 while publish permissions are being asked for, and 2
 * once the sign-in screen's result came back.
 */
public class SocialState
{
	public static int facebookStep = 0;
}
