package com.mobile.sdk.demo;

import unnamed.ErrorCode;
import unnamed.PictureSlot;
import unnamed.LoginDeviceInfo;
import unnamed.StreamCallback;
import unnamed.DvrClient;

/**
 * Demo: logs in to one fixed device, opens one channel, prints each data callback and closes the
 * channel after 10 s.
 */
final class DemoPlayTask implements Runnable,StreamCallback
{
	/**
	 * pos 通道编号, data 数据, size 长度
	 */
	public final void onData(int pos,byte[] data,int size)
	{
		System.out.println(pos + "******************调用者收到数据**********************"+size);

	}
	
	public final void onEnd()
	{
		

	}
	
	public final void run()
	{
		try
        {
			DvrClient stream = new DvrClient();
	        LoginDeviceInfo loginInfo = new LoginDeviceInfo();
	        PictureSlot sdkPoriduceInfo = new PictureSlot();
			// Each failure below is only printed; the following steps still run.
			boolean init = stream.init(16, 1);
	        if(!init)
	        {
	            System.out.println("NET_DVR_Init FAIL");
	        }
	        
	        init = stream.setConnectTimeout(10000);
	        if(!init)
	        {
	            System.out.println("NET_DVR_SetConnectTime FAIL");
	        }	        
	        
	        // The system properties sdkdemo.host and sdkdemo.port point the demo at another device.
	        String host = System.getProperty("sdkdemo.host");
	        String port = System.getProperty("sdkdemo.port");
	        int loginId = stream.login(host != null ? host : "203.0.113.5",port != null ? Integer.parseInt(port) : 8000, "admin", "password",loginInfo);	
	        if (loginId == -1)
	        {
	            System.out.println("NET_DVR_Login FAIL,last Code:" + ErrorCode.getLastError());
	        }
	        	        
	        sdkPoriduceInfo.id = 1;
	        sdkPoriduceInfo.refCount = 1;
	        sdkPoriduceInfo.useCount = 1;
	        int realchannel = stream.openChannel(sdkPoriduceInfo, this);

	        if (realchannel == -1)
	        {
	            
	            System.out.println("NET_DVR_RealPlay FAIL,last Code:" + ErrorCode.getLastError());
	        }
	        
	        
	        try 
	        {
				// Lets data arrive for 10 s before the channel is closed.
				Thread.sleep(10000);
				stream.closeChannel(realchannel);
				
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
