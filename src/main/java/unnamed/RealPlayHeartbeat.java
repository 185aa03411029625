/*
 * Keeps a real-play session alive on its own thread. run polls every 200 ms and calls
 * session.sendHeartbeat every 15th poll, about every 3 seconds, until stopRequested is set.
 * running is true while the loop is active.
 */
package unnamed;

public final class RealPlayHeartbeat
    implements Runnable
{

    public RealPlayHeartbeat(RealPlaySession session)
    {
        this.session = session;
    }

    public final void run()
    {
        System.out.println("####################REALPLAY HEATBEAT Start####################");
        running = true;
        // Starting at 15 makes the first pass send a heartbeat at once.
        int counter = 15;
        while(!stopRequested) 
            try
            {
                counter++;
                if(counter >= 15)
                {
                    System.out.println("J2ME NET_SDK->NET_DVR_RealPlayHeartBeat::run() RealPlay HeartBeat Successfully");
                    session.sendHeartbeat();
                    counter = 0;
                }
                Thread.sleep(200L);
            }
            catch(Exception exception)
            {
                // A failed send or an interrupted sleep is printed, and the loop goes on.
                exception.printStackTrace();
            }
        running = false;
        System.out.println("####################REALPLAY HEATBEAT Stop####################");
    }

    private RealPlaySession session;
    public volatile boolean stopRequested;
    public volatile boolean running;
}
