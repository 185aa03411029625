package unnamed;

/**
 * Callbacks for value arrays, status codes, error codes and closing.
 */
public interface StatusListener
{

    public abstract void onValues(int[] values);

	/**
	 * 状态
	 */
    public abstract void onStatus(int status);

	/**
	 * 错误
	 */
    public abstract void onError(int error);

	public abstract void onClose(int i);
}
