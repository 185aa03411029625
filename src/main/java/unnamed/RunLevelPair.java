package unnamed;

public final class RunLevelPair
{
	/**
	 * One run/level pair: the level (0 ends the block) and the run of zeros before it
	 */
	short level;

	short run;

	/**
	 * Sets the level and the run
	 */
	public final void set(int level, int run)
	{
		this.level = (short) level;
		this.run = (short) run;
	}
}
