/*
 * Calls session.receiveData() every 200 ms on its own thread until stopRequested is set, and keeps
 * running true while the loop is active.
 */
package unnamed;

public final class RealPlayReceiver implements Runnable 
{
	private RealPlaySession session = null;
	public volatile boolean stopRequested = false;
	public volatile boolean running = false;
	
	public RealPlayReceiver(RealPlaySession session)
	{
		this.session = session;
		stopRequested = false;
	}
	
	public final void run()
	{
		System.out.println("####################REALPLAY Receiver Start####################");
		running = true;
		while(!stopRequested) 
		{
		  try 
		  {
			 // Exceptions are printed and the loop goes on, so only stopRequested ends it.
			 session.receiveData();
			 Thread.sleep(200L);
		  }
		  catch(Exception e) 
		  {
			 e.printStackTrace();
		  }
		}
		running = false;
		System.out.println("####################REALPLAY Receiver Stop####################");
	}
}
