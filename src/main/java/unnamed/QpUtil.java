package unnamed;

public final class QpUtil
{
	/** qp as an index into the FilterBase tables (qp 0..39); lower values filter as 0 */
	public static int filterTableQp(int qp)
	{
		if (qp < 0)
			return 0;
		return qp > 39 ? 39 : qp;
	}
}
