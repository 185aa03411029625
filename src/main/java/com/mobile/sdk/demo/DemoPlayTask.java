/*
 * Runs a standalone streaming test on a background thread: it initializes a client, logs in to one
 * device, opens channel 1 with itself as the stream callback, keeps the channel open for ten
 * seconds, then closes it. A failed init, timeout setting, login or channel open is printed but
 * does not stop the run, so the later steps still execute. onData only prints the channel and byte
 * count, and onEnd does nothing.
 */
package com.mobile.sdk.demo;

import unnamed.ErrorCode;
import unnamed.PreviewInfo;
import unnamed.LoginDeviceInfo;
import unnamed.StreamCallback;
import unnamed.DvrClient;

final class DemoPlayTask implements Runnable,StreamCallback
{
	/**
	 * channel 通道编号, data 数据, size 长度
	 */
	public final void onData(int channel,byte[] data,int size)
	{
		System.out.println(channel + "******************调用者收到数据**********************"+size);

	}
	
	public final void onEnd()
	{
		

	}
	
	public final void run()
	{
		try
        {
			DvrClient client = new DvrClient();
	        LoginDeviceInfo deviceInfo = new LoginDeviceInfo();
	        PreviewInfo previewInfo = new PreviewInfo();
			boolean ok = client.init(16, 1);
	        if(!ok)
	        {
	            System.out.println("NET_DVR_Init FAIL");
	        }
	        
	        ok = client.setConnectTimeout(10000);
	        if(!ok)
	        {
	            System.out.println("NET_DVR_SetConnectTime FAIL");
	        }	        
	        
	        // The system properties sdkdemo.host and sdkdemo.port point the demo at another device.
	        String host = System.getProperty("sdkdemo.host");
	        String port = System.getProperty("sdkdemo.port");
	        // Without the properties, the demo uses the built-in address, port 8000 and fixed
	        // credentials. A port property that is not a number throws NumberFormatException,
	        // which the outer catch prints, ending the run.
	        int loginResult = client.login(host != null ? host : "203.0.113.5",port != null ? Integer.parseInt(port) : 8000, "admin", "password",deviceInfo);	
	        if (loginResult == -1)
	        {
	            System.out.println("NET_DVR_Login FAIL,last Code:" + ErrorCode.getLastError());
	        }
	        	        
	        previewInfo.id = 1;
	        previewInfo.refCount = 1;
	        previewInfo.useCount = 1;
	        int channelIndex = client.openChannel(previewInfo, this);

	        if (channelIndex == -1)
	        {
	            
	            System.out.println("NET_DVR_RealPlay FAIL,last Code:" + ErrorCode.getLastError());
	        }
	        
	        
	        try 
	        {
				Thread.sleep(10000);
				client.closeChannel(channelIndex);
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
        
	}
}
