package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 图像浏览界面
 */
public final class BrowseScreen extends Canvas implements PictureListener, Runnable, CommandListener {

	// 返回
	private Command backCommand = new Command(LanguageResources
			.getString("browsescreen.cmd.back"), Command.BACK, 1);

	/**
	 * Enlarge and normal take each other's place in the menu; both are offered only while PTZ mode
	 * is on.
	 */
	private Command enlargeCommand = new Command(LanguageResources
			.getString("browsescreen.cmd.enlarge"), Command.ITEM, 9);

	private Command normalCommand = new Command(LanguageResources
			.getString("browsescreen.cmd.normal"), Command.ITEM, 9);

	// 开始云台控制
	private Command beginPtzCommand = new Command(LanguageResources
			.getString("browsescreen.cmd.beginptz"), Command.ITEM, 3);

	// 结束云台控制
	private Command stopPtzCommand = new Command(LanguageResources
			.getString("browsescreen.cmd.stopptz"), Command.ITEM, 3);

	/**
	 * Direction, zoom and preset commands are added only in PTZ mode; priorities 10 to 16 keep
	 * them in this order.
	 */
	private Command upCommand = new Command(LanguageResources
			.getString("browsescreen.cmd.up"), Command.ITEM, 10);

	private Command downCommand = new Command(LanguageResources
			.getString("browsescreen.cmd.down"), Command.ITEM, 11);

	private Command leftCommand = new Command(LanguageResources
			.getString("browsescreen.cmd.left"), Command.ITEM, 12);

	private Command rightCommand = new Command(LanguageResources
			.getString("browsescreen.cmd.right"), Command.ITEM, 13);

	private Command zoomInCommand = new Command(LanguageResources
			.getString("browsescreen.cmd.zoomin"), Command.ITEM, 14);

	private Command zoomOutCommand = new Command(LanguageResources
			.getString("browsescreen.cmd.zoomout"), Command.ITEM, 15);

	private Command presetCommand = new Command(LanguageResources
			.getString("browsescreen.cmd.preset"), Command.ITEM, 16);

	// 实时浏览线程
	private RealPlayTask realPlayer = null;

	// 当前画面参数
	private PreviewInfo playParams = null;

	// 网络监测线程
	private NetCheckThread netChecker = null;

	// 云台控制模式
	private boolean ptzMode = false;

	// 播放SDK
	public StreamInput playerSdk = null;

	// 图像数据
	private int[] frameBuffer = null;

	// 启动标志
	private volatile boolean running = false;

	/**
	 * One status line per startup step; paint shows as many as the current state has reached.
	 */
	private String createPlayerText = LanguageResources
			.getString("browsescreen.createplayer");

	private String initPlayerText = LanguageResources
			.getString("browsescreen.initplayer");

	private String startRealPlayText = LanguageResources
			.getString("browsescreen.startrealplay");

	private String startNetListenerText = LanguageResources
			.getString("browsescreen.startnetlistener");

	private String loadText = LanguageResources
			.getString("browsescreen.load");

	private String errorText = LanguageResources
			.getString("browsescreen.error");

	// 绘图参数
	private int offsetX = 0;

	private int offsetY = 0;

	/**
	 * Used for centring and as the drawRGB scan length, so frameBuffer must hold at least
	 * videoWidth × videoHeight ints (176 × 144 = 25344 by default).
	 */
	private int videoWidth = 176;

	private int videoHeight = 144;

	// ★触摸屏相关
	// 点击或滑动的坐标轴历史值
	private int[][] touchHistory = new int[8][2];

	// 触屏坐标轴数值数组的下标游标
	private short touchCount = 0;

	// 触屏状态：点下
	private boolean pointerDown = false;

	// 是否已滑动
	private boolean swipeDetected = false;

	/**
	 * Builds a bare screen with no title, no commands, no AppState registration and no startup
	 * thread.
	 */
	public BrowseScreen(){
		
	}
	
	/**
	 * 初始画面框架
	 */
	public BrowseScreen(PreviewInfo pictureSlot) {
		super();

		// 设置画面标题
		setTitle(LanguageResources.getString("browsescreen.title"));

		// 设置监听对象
		AppState.setBrowseScreen(this);

		// 请求播放的画面信息
		playParams = pictureSlot;

		// 返回
		addCommand(backCommand);

		setCommandListener(this);

		// Started last, after playParams and the command listener are set, because run reads
		// playParams and hands this screen to the player SDK. running is set first, so a Back
		// pressed before run starts still waits for it.
		running = true;
		new Thread(this).start();
	}

	/**
	 * ★图像绘制
	 */
	protected final void paint(Graphics g) {
		int foreground = 0xffffff;
		Font prevFont = null;

		// 计算居中显示参数
		offsetX = (getWidth() - videoWidth) / 2;

		// Negative when the screen is smaller than the frame, which clips the frame evenly on both
		// sides; a 240 × 320 screen gives offsets 32 and 88.
		offsetY = (getHeight() - videoHeight) / 2;

		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		prevFont = g.getFont();
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM));
		// Once the first frame arrives, the startup text is no longer drawn.
		if (frameBuffer != null) {
			g.drawRGB(frameBuffer, 0, videoWidth, offsetX, offsetY, videoWidth,
					videoHeight, false);
		} else {
			// Rows sit at sixths of the height with anchor 0 (top-left). A failed step prints the
			// error and the error code in the row after the last step that succeeded.
			g.setColor(0xffffff);
			// 按启动进度显示各步骤，负数为失败的步骤
			switch (AppState.getState()) {
			case 5:
				// 创建Player对象和线程
				g.drawString(createPlayerText, 20, getHeight() / 6,
						0);
				// 初始化播放资源
				g.drawString(initPlayerText, 20, getHeight() * 2 / 6,
						0);
				// 启动实时监控线程
				g.drawString(startRealPlayText, 20, getHeight() * 3 / 6,
						0);
				// 启动网络监听线程
				g.drawString(startNetListenerText, 20, getHeight() * 4 / 6,
						0);
				// 增加“载入中”字样的提示
				g.drawString(loadText, 20, getHeight() * 5 / 6, 0);
				break;

			case 1:
				// 创建Player对象和线程
				g.drawString(createPlayerText, 20, getHeight() / 6,
						0);
				break;

			case 2:
				// 创建Player对象和线程
				g.drawString(createPlayerText, 20, getHeight() / 6,
						0);

				// 初始化播放资源
				g.drawString(initPlayerText, 20, getHeight() * 2 / 6,
						0);
				break;

			case 3:
				// 创建Player对象和线程
				g.drawString(createPlayerText, 20, getHeight() / 6,
						0);

				// 初始化播放资源
				g.drawString(initPlayerText, 20, getHeight() * 2 / 6,
						0);

				// 启动实时监控线程
				g.drawString(startRealPlayText, 20, getHeight() * 3 / 6,
						0);
				break;

			case 4:
				// 创建Player对象和线程
				g.drawString(createPlayerText, 20, getHeight() / 6,
						0);

				// 初始化播放资源
				g.drawString(initPlayerText, 20, getHeight() * 2 / 6,
						0);

				// 启动实时监控线程
				g.drawString(startRealPlayText, 20, getHeight() * 3 / 6,
						0);

				// 启动网络监听线程
				g.drawString(startNetListenerText, 20, getHeight() * 4 / 6,
						0);
				break;
			case -5:
				// 创建Player对象和线程
				g.drawString(createPlayerText, 20, getHeight() / 6,
						0);

				// 初始化播放资源
				g.drawString(initPlayerText, 20, getHeight() * 2 / 6,
						0);

				// 启动实时监控线程
				g.drawString(startRealPlayText, 20, getHeight() * 3 / 6,
						0);

				// 启动网络监听线程
				g.drawString(startNetListenerText, 20, getHeight() * 4 / 6,
						0);

				// 错误信息
				g.drawString(errorText + AppState.getErrorCode(), 20,
						getHeight() * 5 / 6, 0);
				break;

			case -2:
				// 创建Player对象和线程
				g.drawString(createPlayerText, 20, getHeight() / 6,
						0);

				// 错误信息
				g.drawString(errorText + AppState.getErrorCode(), 20,
						getHeight() * 2 / 6, 0);
				break;

			case -3:
				// 创建Player对象和线程
				g.drawString(createPlayerText, 20, getHeight() / 6,
						0);

				// 初始化播放资源
				g.drawString(initPlayerText, 20, getHeight() * 2 / 6,
						0);

				// 错误信息
				g.drawString(errorText + AppState.getErrorCode(), 20,
						getHeight() * 3 / 6, 0);
				break;

			case -4:
				// 创建Player对象和线程
				g.drawString(createPlayerText, 20, getHeight() / 6,
						0);

				// 初始化播放资源
				g.drawString(initPlayerText, 20, getHeight() * 2 / 6,
						0);

				// 启动实时监控线程
				g.drawString(startRealPlayText, 20, getHeight() * 3 / 6,
						0);

				// 错误信息
				g.drawString(errorText + AppState.getErrorCode(), 20,
						getHeight() * 4 / 6, 0);
				break;
			}
			g.setColor(foreground);
		}
		g.setFont(prevFont);
	}

	/**
	 * ★开始播放线程
	 */
	public final void run() {
		int ret = 0;
		try {
			// stopPlayback waits on this flag, so teardown cannot overlap startup; the finally
			// block clears it on every return and on exceptions.
			running = true;


			// Each step publishes its state and repaints before doing its work, so paint shows
			// which step is in progress.
			AppState.setState(1);
			repaint();
			// 创建播放SDK
			playerSdk = new StreamInput();
			if (playerSdk == null) {
				System.out
						.println("iVMS->BrowseScreen::run new player sdk fail");
				AppState.setState(-1);
				AppState.setErrorCode(-1);
				repaint();
				return;
			}

			// 初始化播放SDK
			AppState.setState(2);

			repaint();

			ret = playerSdk.init(this);
			// A result of zero or less counts as failure.
			if (ret <= 0) {
				System.out.println("iVMS->BrowseScreen::run PlayerSDK_Init fail");
				AppState.setState(-2);
				AppState.setErrorCode(-1);

				repaint();
				return;
			}

			// 开始请求图像数据
			AppState.setState(3);

			repaint();

			// 监控图像拉流线程
			realPlayer = new RealPlayTask(this, playParams);
			// If the buffer cannot be allocated, the play thread is never started.
			if ((realPlayer == null) || !realPlayer.allocateBuffer()) {
				AppState.setState(-3);
				AppState.setErrorCode(-1);

				repaint();
				return;
			}
			// 启动实时浏览线程
			new Thread(realPlayer).start();

			// Set only after the play thread is running.
			AppState.setState(4);
			repaint();

			// 启动网络监听线程
			netChecker = new NetCheckThread();
			if (netChecker == null) {
				AppState.setState(-4);
				AppState.setErrorCode(-1);

				repaint();
				return;
			}

			// 启动网络监听
			new Thread(netChecker).start();
		} catch (Exception e) {
			// A step that throws fails as its check above would: its state made negative, error
			// code -1, and a repaint.
			e.printStackTrace();
			AppState.setState(-AppState.getState());
			AppState.setErrorCode(-1);
			repaint();
		} finally {
			running = false;
		}
	}

	/**
	 * ★按键处理
	 */
	protected final void keyPressed(int keyCode) {
		// 数字键控制云台
		switch (keyCode) {
		// # and * zoom (11 in, 12 out); 2, 4, 6 and 8 move like the direction keys and
		// return, so a phone that also maps them to game actions sends one request per press.
		case Canvas.KEY_POUND:
			ptzControl(11, 1000);
			break;
		case Canvas.KEY_STAR:
			ptzControl(12, 1000);
			break;
		case Canvas.KEY_NUM2:
			ptzControl(21, 1000);
			return;
		case Canvas.KEY_NUM4:
			ptzControl(23, 1000);
			return;
		case Canvas.KEY_NUM6:
			ptzControl(24, 1000);
			return;
		case Canvas.KEY_NUM8:
			ptzControl(22, 1000);
			return;
		}
		
		// 方向键控制云台
		switch (getGameAction(keyCode)) {
		// 向上
		case Canvas.UP:
			ptzControl(21, 1000);
			break;
		case Canvas.DOWN:
			ptzControl(22, 1000);
			break;
		case Canvas.LEFT:
			ptzControl(23, 1000);
			break;
		case Canvas.RIGHT:
			ptzControl(24, 1000);
			break;
		}

	}

	/**
	 * 控制
	 * 
	 * @param action 动作（21上 22下 23左 24右 11拉近 12拉远）
	 * @param duration 参数 (ignored: PtzTask is always given 1000 ms)
	 */
	private void ptzControl(int action, int duration) {
		
		// Requests are dropped outside PTZ mode, so keys, swipes and commands do nothing until it
		// is started.
		if (!ptzMode) {
			return;
		}
		// Each request runs on its own thread so the event handler returns at once; the duration
		// passed is always 1000.
		new Thread(new PtzTask(0, realPlayer.getPlayHandle(),
				action, 1000, 0)).start();
	}

	/**
	 * ★触摸屏处理
	 */
	// 清空历史数据
	private void clearTouchHistory() {
		for (int i = 0; i < touchHistory.length; i++) {
			int[] ps = touchHistory[i];

			ps[1] = 0;
			ps[0] = 0;
		}
		touchCount = 0;
	}

	// 点下
	protected final void pointerPressed(int x, int y) {
		pointerDown = true;
		swipeDetected = false;
		touchCount = 0;
		clearTouchHistory();
	}

	// 释放
	protected final void pointerReleased(int x, int y) {
		int distX = 0;
		int distY = 0;

		// ★处理拖拽动作
		pointerDown = false;
		if (swipeDetected) {
			// A swipe always holds exactly eight samples, so this measures from the first to the
			// eighth drag point. The dominant axis must move at least 8 pixels.
			distY = (touchHistory[touchCount - 1][1] - touchHistory[0][1]);
			distX = (touchHistory[touchCount - 1][0] - touchHistory[0][0]);

			// 向下
			if (distY >= 8 && distY > distX
					&& distY > (-distX)) {
				ptzControl(22, 1000);
			}
			// 向上
			else if (distY <= (-8)
					&& distY < (-distX) && distY < distX) {
				ptzControl(21, 1000);
			}
			// 向左
			else if (distX <= (-8)
					&& distX < (-distY) && distX < distY) {
				ptzControl(23, 1000);
			}
			// 向右
			else if (distX >= 8 && distX > distY
					&& distX > (-distY)) {
				ptzControl(24, 1000);
			}
			// 向左上
			else if (distX <= (-8)
					&& distY <= (-8)) {
				// Reached only when both axes move at least 8 pixels by equal amounts, such as dx
				// = dy = -10; these cases are only logged.
				System.out.println("向左上");
			}
			// 向左下
			else if (distX <= (-8)
					&& distY >= 8) {
				System.out.println("向左下");
			}
			// 向右上
			else if (distX >= 8
					&& distY <= (-8)) {
				System.out.println("向右上");
			}
			// 向右下
			else if (distX >= 8
					&& distY >= 8) {
				System.out.println("向右下");
			}
		}
		clearTouchHistory();

	}

	// 拖拽
	protected final void pointerDragged(int x, int y) {
		if (pointerDown && !swipeDetected) {
			// Only the first eight drag events are recorded. Storing index 7 marks the swipe and
			// stops recording, so shorter drags are ignored on release.
			swipeDetected = touchCount == 7;
			touchHistory[touchCount][0] = x;
			touchHistory[touchCount][1] = y;
			touchCount++;
		}
	}

	/**
	 * 执行操作
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// 返回
		if (command == backCommand) {
			// Playback is stopped before returning to the channel list held in AppState; stopPlayback
			// blocks while startup is still running.
			stopPlayback();
			AppState.getDisplay().setCurrent(AppState.getChannelList());
			return;
		}
		// 画面放大
		else if (command == enlargeCommand) {
			playerSdk.setPlayMode(1);
			removeCommand(enlargeCommand);
			addCommand(normalCommand);
			return;
		}
		// 画面还原
		else if (command == normalCommand) {
			playerSdk.setPlayMode(0);
			removeCommand(normalCommand);
			addCommand(enlargeCommand);
			return;
		}
		// 开始云台控制
		else if (command == beginPtzCommand) {
			// Enlarge is offered only from here, so zoom mode is tied to PTZ mode.
			removeCommand(beginPtzCommand);
			addCommand(stopPtzCommand);
			addCommand(enlargeCommand);
			addCommand(upCommand);
			addCommand(downCommand);
			addCommand(leftCommand);
			addCommand(rightCommand);
			addCommand(zoomInCommand);
			addCommand(zoomOutCommand);
			addCommand(presetCommand);
			// 修改云台控制模式状态
			ptzMode = true;

			return;
		}
		// 结束云台控制
		else if (command == stopPtzCommand) {
			// Enlarge and normal are both removed because either may be showing; removing a
			// command that is not present has no effect.
			removeCommand(normalCommand);
			removeCommand(enlargeCommand);
			removeCommand(stopPtzCommand);
			removeCommand(enlargeCommand);

			removeCommand(upCommand);
			removeCommand(downCommand);
			removeCommand(leftCommand);
			removeCommand(rightCommand);
			removeCommand(zoomInCommand);
			removeCommand(zoomOutCommand);
			removeCommand(presetCommand);

			addCommand(beginPtzCommand);

			// 修改云台控制模式状态
			ptzMode = false;

			return;
		}
		// 向上
		else if (command == upCommand) {
			ptzControl(21, 1000);
		}
		// 向下
		else if (command == downCommand) {
			ptzControl(22, 1000);
		}
		// 向左
		else if (command == leftCommand) {
			ptzControl(23, 1000);
		}
		// 向右
		else if (command == rightCommand) {
			ptzControl(24, 1000);
		}
		// 拉近
		else if (command == zoomInCommand) {
			ptzControl(11, 1000);
		}
		// 拉远
		else if (command == zoomOutCommand) {
			ptzControl(12, 1000);
		}
		// 预置位
		else if (command == presetCommand) {
			// The preset form replaces this screen without stopping playback.
			PresetScreen preset = new PresetScreen(realPlayer.getPlayHandle());
			AppState.getDisplay().setCurrent(preset);
		}
	}

	public final void setWidth(int width) {
		// The value received here becomes the frame width used by paint.
		videoWidth = width;

	}

	public final void setPixels(int[] pixels) {

		// The array is kept as is and drawn on the next paint.
		frameBuffer = pixels;
		repaint();
	}

	public final void setHeight(int height) {
		// The value received here becomes the frame height used by paint.
		videoHeight = height;

	}

	public final void onFirstPicture(int mode) {

		// Any mode value enables PTZ; adding a command that is already present has no effect.
		addCommand(beginPtzCommand);
	}

	/**
	 * 停止播放
	 */
	public final void stopPlayback() {
		// 等待运行线程结束
		while (running) {
			// Polls every 100 ms until run has returned.
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		System.out
				.println("iVMS->BrowserScreen::stop request Thread Successfully");

		// 停止实时监控线程
		if (realPlayer != null) {
			// Teardown order is play thread, then SDK, then network checker. Each field is set to
			// null so a repeat call skips it.
			realPlayer.stopRealPlay();
			realPlayer = null;
		}

		System.out
				.println("iVMS->BrowserScreen::Release stopRealplay Successfully");

		// 释放播放SDK

		if (playerSdk != null) {
			playerSdk.close();
			playerSdk = null;
		}
		System.out
				.println("iVMS->BrowserScreen::Release PlayerSDK Successfully");

		// 停止网络监听线程
		if (netChecker != null) {
			netChecker.stop();
			netChecker = null;
		}

		System.out
				.println("iVMS->BrowserScreen::stop net check thread Successfully");
	}
}
