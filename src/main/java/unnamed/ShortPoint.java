package unnamed;

public final class ShortPoint
{
	/**
	 * 类似java.awt.Point (x,y)坐标
	 */
	short x;

	short y;

	/**
	 * 设置当前坐标值
	 */
	public final void setPosition(int mx, int my)
	{
		x = (short) mx;
		y = (short) my;
	}
}
