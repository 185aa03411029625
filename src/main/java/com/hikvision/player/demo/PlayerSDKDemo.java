/*
 * MIDlet whose start, pause and destroy callbacks do nothing at all.
 */
package com.hikvision.player.demo;

import javax.microedition.midlet.MIDlet;

public class PlayerSDKDemo extends MIDlet {

	protected void startApp() {

    }

	protected void pauseApp() {

	}

	protected void destroyApp(boolean unconditional) {
		
	}
}
