package unnamed;

/**
 * Wraps StreamDecoder.runDecodeLoop as a Runnable so it can run on its own thread.
 */
final class DelegateTask implements Runnable
{
    private StreamDecoder target;

    DelegateTask(StreamDecoder target)
    {
        this.target = target;
    }

    public final void run()
    {
        StreamDecoder.runDecodeLoop(target);
    }
}
