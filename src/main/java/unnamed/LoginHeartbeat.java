/*
 * Calls the client's heartbeat about every ten seconds on its own thread until stopRequested is
 * set. running shows whether the loop is still alive.
 */
package unnamed;

public final class LoginHeartbeat implements Runnable
{
    private NetLoginClient client = null;

    public volatile boolean stopRequested = false;
    public volatile boolean running = false;

    public LoginHeartbeat(NetLoginClient client)
    {
        this.client = client;
    }

    public final void run()
    {
        System.out.println("####################LOGIN HEATBEAT Start####################");

        try
        {
            running = true;
            // Starting at 50 makes the first pass send a heartbeat at once; after that, one goes
            // out every 50 sleeps of 200 ms.
            int counter = 50;

            while (!stopRequested)
            {
                ++counter;
                if (counter >= 50)
                {
                    client.heartbeat();

                    counter = 0;
                }

                Thread.sleep(200);
            }
        }
        catch (Exception exception)
        {
            // Any exception, including one from heartbeat, ends the loop.
            exception.printStackTrace();
        }
        finally
        {
            running = false;
        }

        System.out.println("####################LOGIN HEATBEAT Stop####################");
    }
}
