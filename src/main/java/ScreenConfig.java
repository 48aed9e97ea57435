/**
 * Holds the screen size and derived centre and unit sizes as static fields filled by initScreen,
 * along with two small constant tables and helpers that map key codes and states to small
 * integers.
 */
public final class ScreenConfig {
    public static int screenWidth ; //240
	public static int screenHeight ;                                 // 屏幕高度(像素)
	public static int centerX       ;                                // X轴中心位置(像素)
	public static int centerY      ;                                 // Y轴中心位置(像素)
	public static int unitWidth      ;                                // 最小单位宽(像素) 60
	public static int unitHeight    ;                                 // 最小单位高(像素) 50
	public static int gapX            ;
	public static int fontHeight            ;

    /**
     * Must run before anything reads the sizes. Until then every field is 0, and TileMap divides
     * by screen-derived counts. gapX and fontHeight are never set here.
     */
    public static void initScreen() {
	    // The size is fixed at 240 by 320, so centerX is 120 and centerY is 160.
	    screenWidth = 240;
        screenHeight = 320;

        centerX = screenWidth / 2;

        centerY = screenHeight / 2;

        unitWidth = 60;

        unitHeight = 50;

    }

    public final static int[] sinTable =
	{
		0, 383, 500, 707, 866, 924, 1000
	};

	public final static int[] tanTable =
	{
		0, 414, 577, 1000, 1732, 2414, -1
	};

	// 将按键码(数字键及设备相关的负数键码)转换为动作索引
	public static int keyToIndex(int keyCode)
	{
		int index = 0;
		// Digit keys map to 10 through 19: '7' (code 55) gives 10 + 7 = 17.
		if (keyCode >= '0' && keyCode <= '9')
		{
			index = 10 + (keyCode - '0');
		}
		else if (keyCode == -8)
		{
			index = 38;
		}
		else
		{
			// Codes -1 to -7 return from the switch at once. Any other code falls through and
			// returns 0.
			switch (keyCode)
			{
				case -7:
					return (3);

				case -6:
					return (7);

				case -5:
					return (5);

				case -4:
					return (6);

				case -3:
					return (4);

				case -2:
					return (8);

				case -1:
					return (2);

				default:
					break;
			}
		}

		return (index);
	}

	public static int flagFromState(int state)
	{
		// Only state 1 gives 0. Every other value, including 0 and negatives, gives 1.
		if (state == 1)
			return (0);

		return (1);
	}
}
