package unnamed;

public final class PtzTask implements Runnable
{
    private int mode;
    private int playHandle;
    private int action;
    private int duration;
    private int argument;

    public PtzTask(int mode, int playHandle, int action, int duration, int argument)
    {
        this.mode = mode;
        this.playHandle = playHandle;
        this.action = action;
        this.duration = duration;
        this.argument = argument;
    }

    /**
     * Mode 0 starts the action, waits duration ms, then repeats the call with true. Mode 1 sends
     * one call with argument. Other modes do nothing.
     */
    public final void run()
    {
        try
        {
            if (mode == 0)
            {
                AppState.getClient().ptzControl(playHandle, action, false);
                Thread.sleep(duration);
                AppState.getClient().ptzControl(playHandle, action, true);
            }
            else if (mode == 1)
            {
                AppState.getClient().ptzControlWithArg(playHandle, action, argument);
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt during the wait skips the second call entirely.
            e.printStackTrace();
        }
    }
}
