package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Builds a 44-byte request header and writes it to the device over a new socket that is opened and
 * closed on every call.
 */
public final class PtzSender {
	private DvrClient handler;
	private PtzRequestPacket packet;
	private byte[]buffer;
	
    public PtzSender() {
        this.handler = null;
        this.packet = null;
        this.buffer = null;
    }
    
    /**
     * Must be called before any send. Before this call, or after release, packet is null and a
     * send fails with -1 through the caught exception.
     */
    public final boolean initialize(final DvrClient handler) {
    	this.packet = new PtzRequestPacket();
        if (this.packet == null) {
        	return false;
        }
        this.buffer = new byte[5120];
        if (this.buffer == null) {
            return false;
        }
        this.handler = handler;
        return true;
    }
    
    public final void release() {
        if (this.packet != null) {
        	this.packet = null;
        }
        if (this.buffer != null) {
        	this.buffer = null;
        }
    }
    
/**
 * Returns 0 once the header has been written and flushed, and -1 on any caught exception. One
 * header object is overwritten on each call, so an instance serves one send at a time.
 */
public final int sendRequest(final PictureSlot slot, final LoginInfo channelInfo, final int sessionId) {
  try {
    SocketConnection socketConnection = null;
    DataInputStream dataInputStream = null;
    DataOutputStream dataOutputStream = null;
    try {
        final PtzRequestPacket packetHeader = this.packet;
        final PictureSlot pictureSlot = slot;
        final LoginInfo deviceInfo2 = channelInfo;
        final int n = sessionId;
        packetHeader.size = 44;
        packetHeader.reserved[0] = 0;
        packetHeader.reserved[1] = 0;
        packetHeader.reserved[2] = 0;
        // Only loginType 1 gets type 99. Every other value, including 0, gets 90.
        if (deviceInfo2.loginType == 1) {
            packetHeader.type = 99;
        }
        else {
            packetHeader.type = 90;
        }
        packetHeader.command = 197120;
        // Copies exactly 4 ip bytes and 6 mac bytes. A shorter source array throws, and the send
        // returns -1.
        System.arraycopy(deviceInfo2.ip, 0, packetHeader.clientIp, 0, 4);
        packetHeader.userId = deviceInfo2.userId;
        System.arraycopy(deviceInfo2.mac, 0, packetHeader.mac, 0, 6);
        packetHeader.padding[0] = 0;
        packetHeader.padding[1] = 0;
        packetHeader.channelNo = pictureSlot.id;
        packetHeader.ptzCommand = n;
        packetHeader.ptzArgument = 0;
        final byte[] bytes;
        if ((bytes = packetHeader.toBytes()) == null) {
        	ErrorCode.setLastError(101);
            return -1;
        }
        String s;
        // Choose the connection suffix by network mode
        if (this.handler.platform == 4096){
	        if (this.handler.networkType == 256) {
	            s = new StringBuffer("socket://").append(channelInfo.address).append(":").append(channelInfo.port).append(";interface=wifi").toString();
	        }
	        else {
	            s = new StringBuffer("socket://").append(channelInfo.address).append(":").append(channelInfo.port).append(";deviceside=true").toString();
	        }
        }
        else {
            s = new StringBuffer("socket://").append(channelInfo.address).append(":").append(channelInfo.port).toString();
        }
        // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
        socketConnection = (SocketConnection)Connector.open(s, 3, true);
        dataInputStream = socketConnection.openDataInputStream();
        dataOutputStream = socketConnection.openDataOutputStream();
        dataOutputStream.write(bytes, 0, bytes.length);
        dataOutputStream.flush();
        return 0;
    }
    catch (Exception ex) {
        ex.printStackTrace();
        return -1;
    }
    finally {
        // Closes the streams before the socket. An IOException from any close escapes unchecked
        // through the outer catch and overrides the 0 or -1 already chosen.
        if (dataInputStream != null) {
            dataInputStream.close();
        }
        if (dataOutputStream != null) {
            dataOutputStream.close();
        }
        if (socketConnection != null) {
            socketConnection.close();
        }
    }
  }
  catch (Throwable thrown) {
      // Lets a checked exception from close leave this method without a throws clause.
      throw sneakyThrow(thrown);
  }
}
    
  /**
   * Sends the same request as sendRequest, except that the header's checksum field carries
   * argument instead of 0.
   */
  public final int sendRequestWithArg(final PictureSlot slot, final LoginInfo deviceinfo, final int sessionId, final int argument) {
    try {
      SocketConnection socketConnection = null;
      DataInputStream dataInputStream = null;
      DataOutputStream dataOutputStream = null;
      try {
          final PtzRequestPacket packetHeader = this.packet;
          int checksum = argument;
          int timestamp = sessionId;
          PictureSlot slot2 = slot;
          LoginInfo deviceinfo2 = deviceinfo;
          packetHeader.size = 44;
          packetHeader.reserved[0] = 0;
          packetHeader.reserved[1] = 0;
          packetHeader.reserved[2] = 0;
          if (deviceinfo2.loginType == 1) {
              packetHeader.type = 99;
          }
          else {
              packetHeader.type = 90;
          }
          packetHeader.command = 197120;
          System.arraycopy(deviceinfo2.ip, 0, packetHeader.clientIp, 0, 4);
          packetHeader.userId = deviceinfo2.userId;
          System.arraycopy(deviceinfo2.mac, 0, packetHeader.mac, 0, 6);
          packetHeader.padding[0] = 0;
          packetHeader.padding[1] = 0;
          packetHeader.channelNo = slot2.id;
          packetHeader.ptzCommand = timestamp;
          packetHeader.ptzArgument = checksum;
          final byte[] bytes;
          if ((bytes = packetHeader.toBytes()) == null) {
        	  ErrorCode.setLastError(101);
              return -1;
          }
          String s;
          // Choose the connection suffix by network mode
          if (this.handler.platform == 4096){
              if (this.handler.networkType == 256) {
                  s = new StringBuffer("socket://").append(deviceinfo.address).append(":").append(deviceinfo.port).append(";interface=wifi").toString();
              }
              else {
                  s = new StringBuffer("socket://").append(deviceinfo.address).append(":").append(deviceinfo.port).append(";deviceside=true").toString();
              }
          }
          else {
              s = new StringBuffer("socket://").append(deviceinfo.address).append(":").append(deviceinfo.port).toString();
          }
          socketConnection = (SocketConnection)Connector.open(s, 3, true);
          dataInputStream = socketConnection.openDataInputStream();
          dataOutputStream = socketConnection.openDataOutputStream();
          dataOutputStream.write(bytes, 0, bytes.length);
          dataOutputStream.flush();
          return 0;
      }
      catch (Exception ex) {
          ex.printStackTrace();
          return -1;
      }
      finally {
          if (dataInputStream != null) {
              dataInputStream.close();
          }
          if (dataOutputStream != null) {
              dataOutputStream.close();
          }
          if (socketConnection != null) {
              socketConnection.close();
          }
      }
    }
    catch (Throwable thrown) {
        throw sneakyThrow(thrown);
    }
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
  }
}
