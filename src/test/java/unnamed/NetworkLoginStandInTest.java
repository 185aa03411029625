/*
 * Exercises DvrClient directly over loopback TCP. Replies come either from DvrStandIn, configured
 * by option strings, or from device(). device() is a one-shot server thread that reads one
 * length-prefixed request, sends scripted pieces and reports whether the client closed.
 * player(ServerSocket) fills in the login info's address and port, so openChannel connects there
 * without a login. The static last error is checked after failures.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;

import com.hikvision.psdemux.PesPacket;

import dvr.DvrStandIn;

/**
 * DvrClient's challenged and timed-out logins and the SDK demo, against the stand-in DVR on a free
 * loopback port (the wrong password: LoginScreensStandInTest); replies in pieces, failed real plays,
 * closing and a new init after release, against a one-connection device.
 */
public class NetworkLoginStandInTest {

	private DvrStandIn dvr;

	@After
	public void closeStandIn() throws Exception {
		if (dvr != null) {
			dvr.close();
		}
	}

	/**
	 * init(16, 1) and setConnectTimeout with the given value must both succeed.
	 */
	private static DvrClient player(int bufferSize) {
		DvrClient player = new DvrClient();
		assertTrue(player.init(16, 1));
		assertTrue(player.setConnectTimeout(bufferSize));
		return player;
	}

	@Test
	public void challengedLoginAnswersWithTheKeyAndKeepsType99() throws Exception {
		dvr = DvrStandIn.start("port=0", "password=12345", "challenge");
		DvrClient player = player(20000);
		LoginDeviceInfo info = new LoginDeviceInfo();
		// 0 means success, and the filled-in info reports 4 analog channels.
		assertEquals(0, player.login("127.0.0.1", dvr.port(), "admin", "12345", info));
		assertNotNull(dvr.waitFor("login [99] admin: ok", 2000));
		assertEquals(4, info.analogChannelCount);
		// Waits up to 2 s for a heartbeat after login.
		assertNotNull(dvr.waitFor("heartbeat [99]", 2000));
		player.logout();
		assertNotNull(dvr.waitFor("logout [99]", 2000));

		// The same player, logged out, gets -1 for a wrong password.
		assertEquals(-1, player.login("127.0.0.1", dvr.port(), "admin", "54321", info));
		assertNotNull(dvr.waitFor("login [99]: wrong user name or password", 2000));
	}

	private static final StreamCallback IGNORE = new StreamCallback() {
		public void onData(int type, byte[] data, int length) {
		}

		public void onEnd() {
		}
	};

	private static ServerSocket loopback() throws Exception {
		// Port 0 takes a free port. The backlog is 1, and the socket is bound to loopback only.
		return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	/** An initialised player whose requests go to the server, as after a login there. */
	private static DvrClient player(ServerSocket server) {
		DvrClient player = player(1000);
		player.getLoginClient().getLoginInfo().address = "127.0.0.1";
		player.getLoginClient().getLoginInfo().port = server.getLocalPort();
		return player;
	}

	/** A reply of the length with the status at 8 (the int at 16, user id or media header length, 0). */
	private static byte[] reply(int length, int status) {
		// For example, reply(20, 1) is 20 bytes with 20 at offset 0, 1 at offset 8 and zeros
		// elsewhere.
		byte[] r = new byte[length];
		PesPacket.writeInt(length, r, 0);
		PesPacket.writeInt(status, r, 8);
		return r;
	}

	/** A device for one connection: reads the request, writes each piece 300 ms after the last, then tells whether the client closed the socket, with no 3 s of silence before. */
	private static FutureTask<Boolean> device(ServerSocket server, byte[]... pieces) {
		FutureTask<Boolean> closed = new FutureTask<Boolean>(() -> {
			try (Socket s = server.accept()) {
				// Each read may wait 3 s; a longer silence ends the task with false.
				s.setSoTimeout(3000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				// The request's first int counts its own 4 bytes, so length - 4 bytes remain to
				// read.
				in.readFully(new byte[in.readInt() - 4]);
				for (byte[] piece : pieces) {
					// The 300 ms gap makes the client see each piece as a separate partial read.
					Thread.sleep(300);
					s.getOutputStream().write(piece);
				}
				// Drains until end of stream, which means the client closed its side.
				while (in.read() != -1) {
				}
				return true;
			} catch (SocketTimeoutException e) {
				return false;
			}
		});
		new Thread(closed).start();
		return closed;
	}

	@Test
	public void loginAndRealPlayRepliesArrivingInPiecesAreRead() throws Exception {
		DvrClient player = player(1000);
		try (ServerSocket server = loopback()) {
			byte[] login = reply(80, 1);
			// The 80-byte login reply arrives as 20 bytes, then 60.
			device(server, Arrays.copyOf(login, 20), Arrays.copyOfRange(login, 20, 80));
			assertEquals(0, player.login("127.0.0.1", server.getLocalPort(), "admin", "12345", new LoginDeviceInfo()));
		}
		player.logout();
		try (ServerSocket server = loopback()) {
			player = player(server);
			byte[] play = reply(20, 1);
			// Only the last 2 of the 20 reply bytes arrive late.
			device(server, Arrays.copyOf(play, 18), Arrays.copyOfRange(play, 18, 20));
			assertEquals(0, player.openChannel(new PreviewInfo(1, 1, 1), IGNORE));
			assertEquals(0, player.closeChannel(0));
		}
	}

	@Test
	public void failedRealPlayClosesItsSocket() throws Exception {
		try (ServerSocket server = loopback()) {
			DvrClient player = player(server);
			// No pieces at all, so the client's wait for a reply times out, giving last error 10.
			FutureTask<Boolean> closed = device(server);
			assertEquals(-1, player.openChannel(new PreviewInfo(1, 1, 1), IGNORE));
			assertEquals(10, ErrorCode.getLastError());
			assertTrue("closed after no reply", closed.get());
			// A 16-byte reply with status 7 must also fail and close the socket.
			closed = device(server, reply(16, 7));
			assertEquals(-1, player.openChannel(new PreviewInfo(1, 1, 1), IGNORE));
			assertTrue("closed after status 7", closed.get());
		}
	}

	@Test
	public void closeChannelWaitsForTheDataCallbackToReturn() throws Exception {
		// An array lets the anonymous callback write the flag. Both sides lock on it so the flag's
		// changes are visible between threads.
		final boolean[] inCallback = {false};
		StreamCallback slow = new StreamCallback() {
			public void onData(int type, byte[] data, int length) {
				// Only data with a positive length holds the callback for 1 s.
				if (length > 0) {
					synchronized (inCallback) {
						inCallback[0] = true;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					synchronized (inCallback) {
						inCallback[0] = false;
					}
				}
			}

			public void onEnd() {
			}
		};
		try (ServerSocket server = loopback()) {
			DvrClient player = player(server);
			// An OK reply, then 100 zero bytes as stream data, which reach the slow callback.
			device(server, reply(20, 1), new byte[100]);
			assertEquals(0, player.openChannel(new PreviewInfo(1, 1, 1), slow));
			// Waits up to about 2 s for the callback to start.
			for (int i = 0; i < 100 && !inCallback[0]; i++) {
				Thread.sleep(20);
			}
			assertTrue(inCallback[0]);
			// closeChannel must block until the sleeping callback returns; the flag is then read
			// under the same lock.
			assertEquals(0, player.closeChannel(0));
			synchronized (inCallback) {
				assertFalse("a callback still running after closeChannel", inCallback[0]);
			}
		}
	}

	@Test
	public void releasedPlayerInitsAndPlaysAgain() throws Exception {
		DvrClient player = player(1000);
		assertTrue(player.release());
		assertTrue(player.init(16, 1));
		try (ServerSocket server = loopback()) {
			// Set inline, because player(server) would build a new client instead of reusing the
			// released one.
			player.getLoginClient().getLoginInfo().address = "127.0.0.1";
			player.getLoginClient().getLoginInfo().port = server.getLocalPort();
			device(server, reply(20, 1));
			assertEquals(0, player.openChannel(new PreviewInfo(1, 1, 1), IGNORE));
			assertEquals(0, player.closeChannel(0));
		}
	}

	@Test
	public void silentDeviceTimesOutWithCode10() throws Exception {
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			// The server never accepts or replies, so login fails with -1 and last error 10.
			assertEquals(-1, player(1000).login("127.0.0.1", silent.getLocalPort(), "admin", "12345", new LoginDeviceInfo()));
			assertEquals(10, ErrorCode.getLastError());
		} finally {
			silent.close();
		}
	}

	/** The demo logs in, plays channel 1 for 10 s, printing each data callback, and closes it; it never logs out, so its stand-in stays up for the heartbeats. */
	@Test
	public void sdkDemoPlaysChannel1AndClosesIt() throws Exception {
		DvrStandIn demoDvr = DvrStandIn.start("port=0", "password=password", "recording=src/main/resources/20090605_141427.mp4");
		System.setProperty("sdkdemo.host", "127.0.0.1");
		System.setProperty("sdkdemo.port", String.valueOf(demoDvr.port()));
		// The demo's constructor is reached by reflection and made accessible before the call.
		Constructor<?> task = Class.forName("com.mobile.sdk.demo.DemoPlayTask").getDeclaredConstructor();
		task.setAccessible(true);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured as UTF-8 until run returns, then restored.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			((Runnable) task.newInstance()).run();
		} finally {
			System.setOut(out);
		}
		assertNotNull(demoDvr.waitFor("channel 1: ok, 40-byte media header", 0));
		assertNotNull(demoDvr.waitFor("real play channel 1: client closed the socket", 2000));
		String text = printed.toString("UTF-8");
		// With limit -1, trailing empty parts are kept, so the count equals the number of markers.
		// Three markers split into 4 parts.
		int callbacks = text.split("调用者收到数据", -1).length - 1;
		assertTrue(callbacks + " callbacks", callbacks >= 30);
		assertFalse(text.contains("FAIL"));
	}
}
