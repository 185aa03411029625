/*
 * Runnable that runs StreamDecoder.runDecodeLoop on the decoder it was given.
 */
package unnamed;

final class StreamDecoderTask implements Runnable
{
    private StreamDecoder target;

    StreamDecoderTask(StreamDecoder target)
    {
        this.target = target;
    }

    public final void run()
    {
        StreamDecoder.runDecodeLoop(target);
    }
}
