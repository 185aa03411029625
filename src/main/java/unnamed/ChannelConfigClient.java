/*
 * Sends one 32-byte configuration request over a new socket, waits for a reply, and on success
 * copies the channel records into a ChannelTable. initialize must run first, because sendRequest
 * uses the request packet, the receive buffer and the DvrClient settings it stores. The reply
 * starts with a 16-byte header whose first int is the total reply length. The body is then read
 * until complete, and its status int decides whether the table is filled. The socket and streams
 * live only for one call, and the finally block closes them each time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import com.hikvision.psdemux.PesPacket;

public final class ChannelConfigClient
{
    /**
     * Source of platform, networkType and connectTimeout, all read during sendRequest.
     */
    private DvrClient client = null;
  
    private SocketConnection socket = null; 
    private DataInputStream inputStream = null; 
    private DataOutputStream outputStream = null; 
    private ConfigRequestPacket requestPacket = null;
    /**
     * Caps the reply length. The table offsets reach byte 4760 (3611 + 31*36 + 33), which fits in
     * 5120.
     */
    private byte[] receiveBuffer = null;  
  
    public final boolean initialize(DvrClient client)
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
   
    	this.client = client; 
    	return true;
    }
  
    /**
     * Returns 0 after filling table, otherwise -1. table must be a ChannelTable whose 32 analog
     * and 32 IP entries already exist. A wrong type throws ClassCastException, which the catch
     * turns into code 76.
     */
    public final int sendRequest(LoginInfo device, int command, BaseTable table) throws IOException
    {  
    	
        try 
        {            
        	// Prepare Request Packet
        	 requestPacket.size = 32;
        	 requestPacket.reserved[0]  = requestPacket.reserved[1] = requestPacket.reserved[2] = 0 ;
        	 requestPacket.type = 99;
        	 requestPacket.command = command;
        	 
        	System.arraycopy(device.ip, 0, requestPacket.clientIp, 0, 4);
        	requestPacket.userId = device.userId;
        	System.arraycopy(device.mac, 0, requestPacket.mac, 0, 6);
        	          	 
        	requestPacket.padding[0] = requestPacket.padding[1] = 0;        	
        	
        	// Layout: size at 0, type byte at 4, reserved 5..7, a zero int at 8, command at 12,
        	// client IP 16..19, userId at 20, MAC 24..29, padding 30..31.
        	byte[] buf = new byte[32];
        	PesPacket.writeInt(requestPacket.size, buf, 0);
        	buf[4] = requestPacket.type;
        	System.arraycopy(requestPacket.reserved, 0, buf, 5, 3);
        	PesPacket.writeInt(0, buf, 8);
        	PesPacket.writeInt(requestPacket.command, buf, 12);
        	System.arraycopy(requestPacket.clientIp, 0, buf, 16, 4);
        	PesPacket.writeInt(requestPacket.userId, buf, 20);
        	System.arraycopy(requestPacket.mac, 0, buf, 24, 6);
        	System.arraycopy(requestPacket.padding, 0, buf, 30, 2);	        	
        	
        	// Make Socket Connection    
        	 String url = "";
            // Platform 4096 adds a connection suffix chosen by networkType. Only 1 and 256 pass
            // setNetworkType, and 256 picks the wifi interface.
            if(client.platform == 4096)
            {
               if(client.networkType == 256)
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
           
            // The true flag asks Connector to throw timeout exceptions.
            socket = (SocketConnection)Connector.open(url, Connector.READ_WRITE, true); 
            // Open Stream
            inputStream = socket.openDataInputStream();
            outputStream = socket.openDataOutputStream();

            // Send Request
            outputStream.write(buf, 0, buf.length);
            outputStream.flush();                        
                        
            // Both loops share waitCount against connectTimeout/200. With the default 20000 the
            // 100th pass fails with code 10. Any timeout under 200 gives a limit of 0, so the
            // first pass fails.
            int readCount = 0;
            int receivedLength = 0;
            int packetLength = 0;
            // Shared wait counter for the header and the body reads
            int waitCount = 0;
            
            // Read Response 
            while(true)
            {	              	
            	waitCount++;
            	if(waitCount >= client.connectTimeout/200)
            	{
            		ErrorCode.setLastError(10);
            		return -1;
            	}
            	 int availableLength = inputStream.available();
                // The read waits until the full header is available. A short read still fails with
                // code 9.
                if(availableLength >= 16)
                {
                	readCount = inputStream.read(receiveBuffer, 0, 16);
                	receivedLength = readCount;
                    if( readCount != 16)
                    {                            			                   	 	
                    	ErrorCode.setLastError(9);                    	
                    	return -1;
                    }
                    // Rejects lengths outside 16..5120. A reply of exactly 16 bytes passes
                    // straight through the body loop, since a zero-length read leaves
                    // receivedLength at 16.
                    packetLength = PesPacket.readInt(receiveBuffer, 0);                
                    if(packetLength < 16 || packetLength > receiveBuffer.length)
                    {
                    	ErrorCode.setLastError(9);
                    	return -1;
                    }
                    // Accumulates partial reads with 100 ms pauses. End of stream (-1) fails with
                    // code 9.
                    while(true)
                    {
                        waitCount++;
                        if(waitCount >= client.connectTimeout/200)
                        {                       	                        	
                        	ErrorCode.setLastError(10);
                        	return -1;
                        }

                        readCount = inputStream.read(receiveBuffer, receivedLength, (packetLength - receivedLength));
                        if(readCount < 0)
                        {
                        	ErrorCode.setLastError(9);
                        	return -1;
                        }
                        receivedLength += readCount;

                        if(receivedLength >= packetLength)
                        {
                            break;
                        }

                        Thread.sleep(100);
                    }
                    
                    // The status at offset 8 is passed to mapStatus before the check, whatever its
                    // value.
                    int status = PesPacket.readInt(receiveBuffer, 8);
            		ErrorCode.mapStatus(status);
            		
                    if(status == 1)
                    {
                      // Each analog entry takes a 112-byte slot from offset 24: name at +0, code
                      // at +32, value at +48 and extra at +74. For z = 1, name starts at 136.
                      for(int z=0; z<32; z++)
                      {
                    	  System.arraycopy(receiveBuffer, 24+z*112, ((ChannelTable)table).analogChannels[z].name, 0, 32);
                    	  System.arraycopy(receiveBuffer, 56+z*112, ((ChannelTable)table).analogChannels[z].code, 0, 16);
                    	  System.arraycopy(receiveBuffer, 72+z*112, ((ChannelTable)table).analogChannels[z].value, 0, 24);
                    	  System.arraycopy(receiveBuffer, 98+z*112, ((ChannelTable)table).analogChannels[z].extra, 0, 34);
                  	  }                  	  
                      // These are the four bytes at 3604, after the last slot's extra field.
                      System.arraycopy(receiveBuffer, 3604, ((ChannelTable)table).analogOnline, 0, 4);
                  	  // Each IP entry takes a 36-byte slot from 3608: enabled at +0, status at +1
                  	  // and buffer at +3. Byte +2 is not read.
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
                    	// No code is set here, so any code set by mapStatus is kept.
                    	return -1;
                    }                                     
                }
                else
                {                	
                	// The header isn't complete yet, so the loop sleeps 200 ms and polls again.
                	Thread.sleep(200);
                }
            }                                 
        } 
        catch(Exception e) 
        {
            // Failures to connect or read, the InterruptedException from sleep, and a bad table
            // cast all end here with code 76.
            e.printStackTrace();            
            ErrorCode.setLastError(76);
            return -1;
        } 
        finally 
        {
        	// This runs on every return and closes input, output, then the socket. Nulling them
        	// lets the next call start fresh. A close failure propagates as the declared
        	// IOException.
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
