/*
 * A MIDlet whose startApp only starts DemoPlayTask on a new thread, so it returns at once; pause
 * and destroy do nothing.
 */
package com.mobile.sdk.demo;

import javax.microedition.midlet.MIDlet;

public class NET_SDK_DEMO extends MIDlet

{
    
    
    protected void destroyApp(boolean unconditional)
    {

    }
    
    protected void pauseApp()
    {

    }
    
    protected void startApp()
    {
    	new Thread(new DemoPlayTask()).start();
    }
}
