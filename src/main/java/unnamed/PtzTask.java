package unnamed;

public final class PtzTask implements Runnable
{
    private int mode;
    private int channel;
    private int action;
    private int duration;
    private int speed;

    public PtzTask(int mode, int channel, int action, int duration, int speed)
    {
        this.mode = mode;
        this.channel = channel;
        this.action = action;
        this.duration = duration;
        this.speed = speed;
    }

    /**
     * Mode 0 starts the action, waits duration ms, then repeats the call with true. Mode 1 sends
     * one call with speed. Other modes do nothing.
     */
    public final void run()
    {
        try
        {
            if (mode == 0)
            {
                AppState.getHandler().ptzControl(channel, action, false);
                Thread.sleep(duration);
                AppState.getHandler().ptzControl(channel, action, true);
            }
            else if (mode == 1)
            {
                AppState.getHandler().ptzControlWithArg(channel, action, speed);
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt during the wait skips the second call entirely.
            e.printStackTrace();
        }
    }
}
