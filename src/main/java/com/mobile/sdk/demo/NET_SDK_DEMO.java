package com.mobile.sdk.demo;

import javax.microedition.midlet.MIDlet;

public class NET_SDK_DEMO extends MIDlet

{
    
    
    protected void destroyApp(boolean param1)
    {

    }
    
    protected void pauseApp()
    {

    }
    
    protected void startApp()
    {
    	// Runs the demo on its own thread so startApp returns without waiting on the network.
    	DemoPlayTask t = new DemoPlayTask();    	
    	Thread thread = new Thread(t);
    	thread.start();
    }
}
