package unnamed;

/**
 * A task that handles real-time video playback.
 * It starts a real-time play session and feeds the received
 * stream data to the player of the live-view screen.
 */
public final class RealPlayTask implements Runnable, StreamCallback {
    private volatile boolean running = true; // True until run() ends, so a stop before run() waits too
    private boolean started = false;     // Set once the first data block has been fed
    private byte[] buffer = null;        // Buffer allocated by allocateBuffer()
    private int playHandle = -1;         // Handle to the real-time play session
    private BrowseScreen screen = null;  // Reference to the screen for display
    private PreviewInfo request = null; // Configuration for the real-time play request

    /**
     * Creates a new RealPlayTask with the specified screen and request configuration.
     *
     * @param screen Reference to the screen for display
     * @param request Configuration for the real-time play request
     */
    public RealPlayTask(BrowseScreen screen, PreviewInfo request) {
        this.screen = screen;
        this.request = request;
    }

    /**
     * Allocates the buffer.
     *
     * @return True if the buffer was successfully allocated, false otherwise
     */
    public final boolean allocateBuffer() {
        buffer = new byte[40];
        if (buffer == null) {
            return false;
        }
        return true;
    }

    /**
     * Stops the real-time play session.
     * Waits for the task to finish before stopping the session.
     *
     * @return True if the stream was successfully stopped, false otherwise
     */
    public final boolean stopRealPlay() {
        // Waits in 100 ms steps until run() has left its try block, so playHandle is final before
        // it is used. Called before run(), this waits for run() as well.
        try {
            while (running) {
                Thread.sleep(100L);
            }
            AppState.getClient().closeChannel(playHandle);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gets the handle of the current real-time play session.
     *
     * @return The play handle, or -1 if no session is active
     */
    public final int getPlayHandle() {
        return playHandle;
    }

    /**
     * Main execution thread for the real-time play task.
     * Establishes the real-time play session and updates the UI state accordingly.
     */
    public final void run() {
        System.out.println("iVMS->RealPlayThread RealPlay T START");
        // Set before play() so stopRealPlay waits until the handle has been stored.
        running = true;
        try {
            playHandle = AppState.getClient().openChannel(request, this);
            if (playHandle == -1) {
                System.out.println("NET_DVR_RealPlay FAIL,last Code:" + ErrorCode.getLastError());
                // State -5 marks failure, and the error code is stored before repaint so the
                // redraw sees both.
                AppState.setState(-5);
                AppState.setErrorCode(ErrorCode.getLastError());
                screen.repaint();
                return;
            }
            AppState.setState(5);
            screen.repaint();
        } catch (Exception e) {
            e.printStackTrace();
            // A play that throws fails as one that returns -1 does, with -1 as the code.
            AppState.setState(-5);
            AppState.setErrorCode(-1);
            screen.repaint();
        } finally {
            // Cleared in finally so stopRealPlay stops waiting even when play() fails or throws.
            running = false;
            System.out.println("iVMS->RealPlayThread RealPlay T STOP");
        }
    }

    /**
     * Callback method that handles incoming stream data.
     * Feeds the data to the player; the first block is fed with mode 0, later ones with mode 1.
     *
     * @param streamType The type of stream data
     * @param data The data buffer
     * @param length The length of the data
     */
    public final void onData(int streamType, byte[] data, int length) {
        // streamType is ignored, and every block goes to the same player.
        try {
            // started is never reset, so mode 0 is used once per task. A new session needs a new
            // task.
            if (!started) {
                screen.playerSdk.feedData(data, length, 0);
                started = true;
            } else {
                screen.playerSdk.feedData(data, length, 1);
            }
            // Set only when feedData returned without throwing.
            AppState.dataReceived = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Message callback; only logs that it was called.
     */
    public final void onEnd() {
        System.out.println("****************************NET_DVR_MsgFun");
    }
}
