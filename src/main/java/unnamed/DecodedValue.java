package unnamed;

public final class DecodedValue
{
	/**
	 * One run/level pair: the level (0 ends the block) and the run of zeros before it
	 */
	short value;

	short run;

	/**
	 * Sets the level and the run
	 */
	public final void setPosition(int mx, int my)
	{
		value = (short) mx;
		run = (short) my;
	}
}
