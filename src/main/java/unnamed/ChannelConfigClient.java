package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import com.hikvision.psdemux.PesPacket;

public final class ChannelConfigClient
{
    private DvrClient connectionParams = null;
  
    private SocketConnection socket = null; 
    private DataInputStream inputStream = null; 
    private DataOutputStream outputStream = null; 
    private ConfigRequestPacket requestPacket = null;
    private byte[] receiveBuffer = null;  
  
    public final boolean initialize(DvrClient params)
    { 
    	requestPacket = new ConfigRequestPacket(); 
    	
    	if(requestPacket == null)
    	{
    		return false;
    	}
     
    	receiveBuffer = new byte[5120]; 
    	if(receiveBuffer == null)
    	{
    		return false;
    	}
   
    	this.connectionParams = params; 
    	return true;
    }
  
    public final int sendRequest(LoginInfo device, int type, BaseTable table) throws IOException
    {  
    	
        try 
        {            
        	// Prepare Request Packet
        	 ConfigRequestPacket ch = requestPacket;
        	 int t = type;
        	 LoginInfo d = device;
        	 ch.size = 32;
        	 ch.reserved[0]  = ch.reserved[1] = ch.reserved[2] = 0 ;
        	 ch.type = 99;
        	 ch.command = t;
        	 
        	System.arraycopy(d.ip, 0, ch.clientIp, 0, 4);
        	ch.userId = d.userId;
        	System.arraycopy(d.mac, 0, ch.mac, 0, 6);
        	          	 
        	ch.padding[0] = ch.padding[1] = 0;        	
        	
        	byte[] buf = new byte[32];
        	PesPacket.writeInt(ch.size, buf, 0);
        	buf[4] = ch.type;
        	System.arraycopy(ch.reserved, 0, buf, 5, 3);
        	PesPacket.writeInt(0, buf, 8);
        	PesPacket.writeInt(ch.command, buf, 12);
        	System.arraycopy(ch.clientIp, 0, buf, 16, 4);
        	PesPacket.writeInt(ch.userId, buf, 20);
        	System.arraycopy(ch.mac, 0, buf, 24, 6);
        	System.arraycopy(ch.padding, 0, buf, 30, 2);	        	
        	
        	byte req[] = buf;
        	
        	// Make Socket Connection    
        	 String url = "";
            if(connectionParams.platform == 4096)
            {
               if(connectionParams.networkType == 256)
               {        	  
               	url = new StringBuffer("socket://").append(device.address).append(":").append(device.port).append(";interface=wifi").toString();           	
               }
               else
               {        	 
               	url = new StringBuffer("socket://").append(device.address).append(":").append(device.port).append(";deviceside=true").toString();	  
               }
            }
            else
            {
            	url = new StringBuffer("socket://").append(device.address).append(":").append(device.port).toString();
            }
           
            socket = (SocketConnection)Connector.open(url, Connector.READ_WRITE, true); 
            // Open Stream
            inputStream = socket.openDataInputStream();
            outputStream = socket.openDataOutputStream();

            // Send Request
            outputStream.write(req, 0, req.length);
            outputStream.flush();                        
                        
            int nRet = 0;
            int nTotalRecifieddData = 0;
            int nTotalWatingDataLength = 0;
            // Shared wait counter for the header and the body reads
            int nWaitCount = 0;
            
            // Read Response 
            while(true)
            {	              	
            	nWaitCount++;
            	if(nWaitCount >= connectionParams.connectTimeout/200)
            	{
            		ErrorCode.setLastError(10);
            		return -1;
            	}
            	 int nWaitingDataLength = inputStream.available();
                if(nWaitingDataLength >= 16)
                {
                	nRet = inputStream.read(receiveBuffer, 0, 16);
                	nTotalRecifieddData = nRet;
                    if( nRet != 16)
                    {                            			                   	 	
                    	ErrorCode.setLastError(9);                    	
                    	return -1;
                    }
                    nTotalWatingDataLength = PesPacket.readInt(receiveBuffer, 0);                
                    if(nTotalWatingDataLength < 16 || nTotalWatingDataLength > receiveBuffer.length)
                    {
                    	ErrorCode.setLastError(9);
                    	return -1;
                    }
                    while(true)
                    {
                        nWaitCount++;
                        if(nWaitCount >= connectionParams.connectTimeout/200)
                        {                       	                        	
                        	ErrorCode.setLastError(10);
                        	return -1;
                        }

                        nRet = inputStream.read(receiveBuffer, nTotalRecifieddData, (nTotalWatingDataLength - nTotalRecifieddData));
                        if(nRet < 0)
                        {
                        	ErrorCode.setLastError(9);
                        	return -1;
                        }
                        nTotalRecifieddData += nRet;

                        if(nTotalRecifieddData >= nTotalWatingDataLength)
                        {
                            break;
                        }

                        Thread.sleep(100);
                    }
                    
                    int nStatCode = PesPacket.readInt(receiveBuffer, 8);
            		ErrorCode.mapStatus(nStatCode);
            		
                    if(nStatCode == 1)
                    {
                      for(int z=0; z<32; z++)
                      {
                    	  System.arraycopy(receiveBuffer, 24+z*112, ((ChannelTable)table).analogChannels[z].name, 0, 32);
                    	  System.arraycopy(receiveBuffer, 56+z*112, ((ChannelTable)table).analogChannels[z].code, 0, 16);
                    	  System.arraycopy(receiveBuffer, 72+z*112, ((ChannelTable)table).analogChannels[z].value, 0, 24);
                    	  System.arraycopy(receiveBuffer, 98+z*112, ((ChannelTable)table).analogChannels[z].extra, 0, 34);
                  	  }                  	  
                      System.arraycopy(receiveBuffer, 3604, ((ChannelTable)table).analogOnline, 0, 4);
                  	  for(int k=0; k<32; k++)
                  	  {
                  		((ChannelTable)table).ipChannels[k].enabled = receiveBuffer[3608+k*36];
                  		((ChannelTable)table).ipChannels[k].status = receiveBuffer[3609+k*36];
                  		System.arraycopy(receiveBuffer, 3611 +k*36, ((ChannelTable)table).ipChannels[k].buffer, 0, 33);
                  	  }
                  	  return 0;
                    }
                    else
                    {                    	
                    	return -1;
                    }                                     
                }
                else
                {                	
                	Thread.sleep(200);
                }
            }                                 
        } 
        catch(Exception e) 
        {
            e.printStackTrace();            
            ErrorCode.setLastError(76);
            return -1;
        } 
        finally 
        {
        	if(inputStream != null)
        	{              
        		inputStream.close();
        		inputStream = null;
        	}
        	if(outputStream != null)
        	{
        		outputStream.close();
        		outputStream = null;
        	}
        	if(socket != null)
        	{
        		socket.close();
        		socket = null;
        	}
        }
    } 
}
