/*
 * Calls deliverPending on one session about every 200 ms until stopRequested is set. running stays
 * true while the loop runs, and exceptions are printed without ending the loop.
 */
package unnamed;

public final class RealPlayCallbackThread implements Runnable
{
    private RealPlaySession session;
    /**
     * volatile so that a stop request set by another thread is seen by the loop.
     */
    public volatile boolean stopRequested;
    public volatile boolean running;
    
    public RealPlayCallbackThread(final RealPlaySession session) {
        this.session = session;
    }
    
    public final void run() {
        System.out.println("####################REALPLAY CALLBACK Start####################");
        this.running = true;
        while (!this.stopRequested) {
            try {
                this.session.deliverPending();
                Thread.sleep(200L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.running = false;
        System.out.println("####################REALPLAY CALLBACK Stop####################");
    }
}
