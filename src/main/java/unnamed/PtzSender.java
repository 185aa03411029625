/*
 * Builds a PTZ request header from login and preview details and sends it to the device over a new
 * socket, one connection per call. initialize must run before either send method, since both fill
 * the packet object it creates. That packet is shared and overwritten field by field on every
 * call, so two sends must not run at the same time. release drops the packet and buffer but keeps
 * the client.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class PtzSender {
	private DvrClient client;
	private PtzRequestPacket packet;
	/**
	 * Allocated as 5120 bytes by initialize and cleared by release; the send methods do not read
	 * it.
	 */
	private byte[]buffer;
	
    public PtzSender() {
        this.client = null;
        this.packet = null;
        this.buffer = null;
    }
    
    /**
     * new throws instead of returning null, so this returns true unless an allocation throws.
     */
    public final boolean initialize(final DvrClient client) {
    	this.packet = new PtzRequestPacket();
        if (this.packet == null) {
        	return false;
        }
        this.buffer = new byte[5120];
        if (this.buffer == null) {
            return false;
        }
        this.client = client;
        return true;
    }
    
    /**
     * Until initialize runs again, a send call meets a null packet, and the NullPointerException
     * is caught there, so the call returns -1.
     */
    public final void release() {
        if (this.packet != null) {
        	this.packet = null;
        }
        if (this.buffer != null) {
        	this.buffer = null;
        }
    }
    
/**
 * Returns 0 once the header bytes are written and flushed, or -1 if toBytes gives null (error 101
 * is recorded) or any Exception is thrown. No reply is read.
 */
public final int sendRequest(final PreviewInfo previewInfo, final LoginInfo loginInfo, final int ptzCommand) {
  try {
    SocketConnection socketConnection = null;
    DataInputStream dataInputStream = null;
    DataOutputStream dataOutputStream = null;
    try {
        final PtzRequestPacket packet = this.packet;
        packet.size = 44;
        packet.reserved[0] = 0;
        packet.reserved[1] = 0;
        packet.reserved[2] = 0;
        // Only loginType 1 gets type 99. Every other value, including 0, gets 90.
        if (loginInfo.loginType == 1) {
            packet.type = 99;
        }
        else {
            packet.type = 90;
        }
        packet.command = 197120;
        // Exactly 4 IP bytes and 6 MAC bytes are copied; a shorter source array throws, which is
        // caught and gives -1.
        System.arraycopy(loginInfo.ip, 0, packet.clientIp, 0, 4);
        packet.userId = loginInfo.userId;
        System.arraycopy(loginInfo.mac, 0, packet.mac, 0, 6);
        packet.padding[0] = 0;
        packet.padding[1] = 0;
        packet.channelNo = previewInfo.id;
        packet.ptzCommand = ptzCommand;
        // Reset on every call because sendRequestWithArg may have left an argument in the shared
        // packet.
        packet.ptzArgument = 0;
        final byte[] bytes;
        // On null, no socket is opened.
        if ((bytes = packet.toBytes()) == null) {
        	ErrorCode.setLastError(101);
            return -1;
        }
        String url;
        // Choose the connection suffix by network mode
        if (this.client.platform == 4096){
	        if (this.client.networkType == 256) {
	            url = new StringBuffer("socket://").append(loginInfo.address).append(":").append(loginInfo.port).append(";interface=wifi").toString();
	        }
	        else {
	            url = new StringBuffer("socket://").append(loginInfo.address).append(":").append(loginInfo.port).append(";deviceside=true").toString();
	        }
        }
        else {
            url = new StringBuffer("socket://").append(loginInfo.address).append(":").append(loginInfo.port).toString();
        }
        // true asks for timeout exceptions.
        socketConnection = (SocketConnection)Connector.open(url, Connector.READ_WRITE, true);
        // Opened only so it can be closed in finally; nothing is read from it.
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
        // Closes the input stream, then the output stream, then the connection. An IOException
        // from close is outside the inner catch, so it replaces the return value and reaches the
        // outer catch.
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
      // The close failure is rethrown unchanged, so the caller sees an exception instead of -1.
      throw sneakyThrow(thrown);
  }
}
    
  /**
   * Sends the same request as sendRequest, except that the header's ptzArgument field carries
   * argument instead of 0.
   */
  public final int sendRequestWithArg(final PreviewInfo previewInfo, final LoginInfo loginInfo, final int ptzCommand, final int argument) {
    try {
      SocketConnection socketConnection = null;
      DataInputStream dataInputStream = null;
      DataOutputStream dataOutputStream = null;
      try {
          final PtzRequestPacket packet = this.packet;
          packet.size = 44;
          packet.reserved[0] = 0;
          packet.reserved[1] = 0;
          packet.reserved[2] = 0;
          if (loginInfo.loginType == 1) {
              packet.type = 99;
          }
          else {
              packet.type = 90;
          }
          packet.command = 197120;
          System.arraycopy(loginInfo.ip, 0, packet.clientIp, 0, 4);
          packet.userId = loginInfo.userId;
          System.arraycopy(loginInfo.mac, 0, packet.mac, 0, 6);
          packet.padding[0] = 0;
          packet.padding[1] = 0;
          packet.channelNo = previewInfo.id;
          packet.ptzCommand = ptzCommand;
          // The only field that differs from sendRequest; the next sendRequest call resets it to
          // 0.
          packet.ptzArgument = argument;
          final byte[] bytes;
          if ((bytes = packet.toBytes()) == null) {
        	  ErrorCode.setLastError(101);
              return -1;
          }
          String url;
          // Choose the connection suffix by network mode
          if (this.client.platform == 4096){
              if (this.client.networkType == 256) {
                  url = new StringBuffer("socket://").append(loginInfo.address).append(":").append(loginInfo.port).append(";interface=wifi").toString();
              }
              else {
                  url = new StringBuffer("socket://").append(loginInfo.address).append(":").append(loginInfo.port).append(";deviceside=true").toString();
              }
          }
          else {
              url = new StringBuffer("socket://").append(loginInfo.address).append(":").append(loginInfo.port).toString();
          }
          socketConnection = (SocketConnection)Connector.open(url, Connector.READ_WRITE, true);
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
      // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
      // RuntimeException return type lets callers write "throw sneakyThrow(...)".
      throw (T) thrown;
  }
}
