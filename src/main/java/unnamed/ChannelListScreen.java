/*
 * Shows the channel Vector as a paged table on a Canvas and opens a live view of the chosen
 * channel. paint works out rowsPerPage and pageCount from the screen height, and keyPressed and
 * pointerPressed rely on those values from the last paint. selectedRow counts rows within the
 * current page from 1; 0 means the header strip is selected and no channel is. Opening a channel
 * builds a BrowseScreen, whose Back command returns to this screen through AppState. Logout hands
 * off to a progress gauge and a LogoutTask, each on its own thread.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 通道列表界面
 */
public final class ChannelListScreen extends Canvas implements CommandListener {

	// 预览
	private Command browseCommand = new Command(LanguageResources
			.getString("channellist.cmd.browse"), Command.ITEM, 1);

	// 注销
	private Command logoutCommand = new Command(LanguageResources
			.getString("channellist.cmd.logout"), Command.BACK, 1);

	// 当前页数
	private int currentPage = 1;

	// 被选择行
	private int selectedRow = 1;

	// 分割线和页码占用的高度
	private final static int ROW_HEIGHT = 25;

	// 每页显示的数量
	private int rowsPerPage = 0;

	// 总页数
	private int pageCount = 0;

	// 显示区域的宽度
	private int canvasWidth;

	// 显示区域的高度
	private int contentHeight;

	// 在线通道图标
	private Image onlineIcon = null;

	// 离线通道图标
	private Image offlineIcon = null;

	public LoginDeviceInfo loginInfo = null;

	// 表格数据
	public Vector channels = null;

	// 概要信息显示文本
	private String emptyText = LanguageResources
			.getString("channellist.emptystr");

	/**
	 * Drawn in the header and followed by "(currentPage/pageCount)".
	 */
	private String resultTitle = LanguageResources
			.getString("channellist.query.result");

	// 构造函数
	public ChannelListScreen(LoginDeviceInfo loginInfo, ChannelTable table, Vector channels) {
		// The screen registers itself before doing anything else, so BrowseScreen can later find
		// it through AppState.getChannelList() when Back is pressed.
		super();

		// 加入缓存
		AppState.setChannelList(this);
		setTitle(LanguageResources.getString("channellist.title"));

		this.loginInfo = loginInfo;

		// 通道数据
		this.channels = channels;

		// 创建图标
		// A failed load is only logged, and both icons stay null.
		try {
			// 通道图标
			onlineIcon = Image.createImage("/img/channel.png");
			offlineIcon = Image.createImage("/img/channelDisable.png");
		} catch (Exception e) {
			System.out.println("Create Image Failed in DeviceList");
		}

		// 添加菜单
		addCommand(browseCommand);
		addCommand(logoutCommand);
		setCommandListener(this);

	}

	// 打开被选中通道
	private void openSelectedChannel() {
		// 通道存在判断
		if ((channels == null) || (selectedRow == 0)) {
			// A selectedRow of 0 means the header is selected, so there is no channel to open.
			AlertUtil
					.showAlert(
							LanguageResources.getString("app.warning"),
							LanguageResources
									.getString("channellist.warning.realplay"),
							"alarm", AlertType.ALARM, Alert.FOREVER, this);
			return;
		}

		// 获取选中位置的通道ID
		int index = ((currentPage - 1) * rowsPerPage) + (selectedRow - 1);
		// selectedRow can point past the last item on the final page, because a tap sets it from y
		// alone; this check catches that case. For example, with 11 rows per page, page 2 and row
		// 3 give index 11 + 2 = 13, which is zero-based.
		if (index >= channels.size()) {
			AlertUtil
					.showAlert(
							LanguageResources.getString("app.warning"),
							LanguageResources
									.getString("channellist.warning.realplay"),
							"alarm", AlertType.ALARM, Alert.FOREVER, this);
			return;
		}
		int channelID = ((ChannelInfo) channels.elementAt(index)).id;
		// Only the channel id comes from the list; the other two arguments are fixed.
		PreviewInfo pictureSlot = new PreviewInfo(1, 1, channelID);

		// 打开预览界面
		BrowseScreen browseScreen = new BrowseScreen(pictureSlot);
		// The BrowseScreen constructor has already started its startup thread by this point, even
		// if this check fails and only the alert is shown.
		if (AppState.getDisplay() == null) {
			AlertUtil
					.showAlert(
							LanguageResources.getString("app.warning"),
							LanguageResources
									.getString("channellist.warning.realplay"),
							"alarm", AlertType.ALARM, Alert.FOREVER, this);
		} else {
			AppState.getDisplay().setCurrent(browseScreen);
		}
		return;
	}

	// //////////////////菜单动作////////////////////////
	public final void commandAction(Command command, Displayable arg1) {
		// 注销
		if (command == logoutCommand) {
			// 创建进度条
			ProgressGauge progress = new ProgressGauge(LanguageResources
					.getString("logout.gauge.title"), LanguageResources
					.getString("logout.gauge.content"));
			// The gauge runs on its own thread, and LogoutTask is given the same gauge so it can
			// drive the progress while the logout runs in the background.
			new Thread(progress).start();

			// 开始后台注销
			LogoutTask logoutTask = new LogoutTask(progress);
			new Thread(logoutTask).start();
			return;
		}
		// 预览按钮
		else if (command == browseCommand) {
			
			// The Browse command takes the same path as the FIRE key.
			openSelectedChannel();
		}
		return;
	}

	// //////////////////////绘图////////////////////////
	protected final void paint(Graphics g) {
		ChannelInfo chan = null;

		// 通道总数
		int channelCount = channels.size();
		Font prevFont = g.getFont();

		// 保存前景色
		int foreColor = g.getColor();
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM));

		// 绘制背景
		g.setColor(0xffffff);

		g.fillRect(0, 0, getWidth(), getHeight());

		// Cached for the fills below; it is refreshed on every paint.
		canvasWidth = getWidth();

		// The header and every row are ROW_HEIGHT tall, so a 320-pixel screen gives 295 / 25 =
		// 11 rows. keyPressed uses the values from the last paint.
		contentHeight = getHeight() - ROW_HEIGHT;

		rowsPerPage = contentHeight / ROW_HEIGHT;

		// 如果表格是空的，显示概要信息并返回
		if (channelCount <= 0) {
			// 提示文字背景色
			g.setColor(0x760f00);
			// An empty list gets only the summary strip. The method returns before pageCount is
			// computed, so pageCount keeps its old value (0 before any non-empty paint).
			g.fillRect(0, 0, canvasWidth, ROW_HEIGHT);

			// 提示文字前景
			g.setColor(0xffffff);
			g.drawString(emptyText, 5 + 50, ROW_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);

			return;
		} 
		// 未选中状态
		else if (selectedRow == 0) {
			// 提示文字背景色
			g.setColor(0x760f00);
			// With nothing selected, the header takes the highlight colour, which is how the user
			// sees that the header is the current position.
			g.fillRect(0, 0, canvasWidth, ROW_HEIGHT);

			// 提示文字前景
			g.setColor(0xffffff);
		}
		// 选中状态
		else {
			g.setColor(0xffffff);
			g.fillRect(0, 0, canvasWidth, ROW_HEIGHT);
		}

		// 计算页数
		pageCount = channelCount % rowsPerPage == 0 ? channelCount / rowsPerPage
				: channelCount / rowsPerPage + 1;

		// 分隔栏
		g.setColor(0x000000);
		// 当前页码/总页数+提示文字
		g.drawString(
				resultTitle + "(" + currentPage + "/" + pageCount + ")", 5 + 50, ROW_HEIGHT,
				Graphics.BOTTOM | Graphics.LEFT);

		// channelCount is reused here as the index of the first item on the current page. For
		// example, page 3 with 11 rows starts at index 22.
		channelCount = (currentPage - 1) * rowsPerPage;
		// row is the 1-based row on the page. It fills y from row×25 to (row+1)×25, and its text
		// is anchored to the bottom edge.
		int row = 0;
		// Rows are drawn until the Vector runs out or, through the break below, the page is full.
		for (int index = channelCount; index < channels.size(); index++) {
			chan = (ChannelInfo) channels.elementAt(index);
			row++;

			// 高亮背景选中项
			if (row == selectedRow) {
				// The selected row is dark red with white text. Each row shows the 1-based list
				// number at x=5, the status icon at x=30 and the name at x=55.
				g.setColor(0x760f00);
				g.fillRect(0, row * ROW_HEIGHT, canvasWidth, ROW_HEIGHT);
				g.setColor(0xffffff);

				// num pos
				g.drawString((index + 1) + "", 5, ROW_HEIGHT * (row + 1),
						Graphics.BOTTOM | Graphics.LEFT);

				// 状态图标
				if (chan.status == 1) {

					// A status of 1 gets the online icon; any other status gets the offline icon.
					g.drawImage(onlineIcon, 30, ROW_HEIGHT * (row + 1),
							Graphics.BOTTOM | Graphics.LEFT);
				} else {

					g.drawImage(offlineIcon, 30, ROW_HEIGHT * (row + 1),
							Graphics.BOTTOM | Graphics.LEFT);
				}

				// 通道类型
				if (chan.type == 2) {
					// 通道名称
					g.drawString(
							LanguageResources.getString("channellist.ipchannel")
									+ chan.id, 5 + 50, ROW_HEIGHT * (row + 1),
							Graphics.BOTTOM | Graphics.LEFT);
				} else {
					// 通道名称
					g.drawString(LanguageResources
							.getString("channellist.analoychannel")
							+ chan.id, 5 + 50, ROW_HEIGHT * (row + 1),
							Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			// 未选中状态
			else {

				// 隔行变色
				if (row % 2 != 0) {
					// Rows that are not selected alternate in colour: odd rows are light grey and
					// even rows are white, both with black text.
					g.setColor(0xd3d3d3);
					g.fillRect(0, row * ROW_HEIGHT, canvasWidth, ROW_HEIGHT);
					g.setColor(0x000000);

					// num pos
					g.drawString((index + 1) + "", 5, ROW_HEIGHT * (row + 1),
							Graphics.BOTTOM | Graphics.LEFT);

					// 状态图标
					if (chan.status == 1) {

						g.drawImage(onlineIcon, 30, ROW_HEIGHT * (row + 1),
								Graphics.BOTTOM | Graphics.LEFT);
					} else {

						g.drawImage(offlineIcon, 30, ROW_HEIGHT * (row + 1),
								Graphics.BOTTOM | Graphics.LEFT);
					}

					// Type 2 is labelled as an IP channel; any other type gets the analog label.
					// Both labels are followed by the channel id.
					if (chan.type == 2) {
						// 通道名称
						g.drawString(LanguageResources
								.getString("channellist.ipchannel")
								+ chan.id, 5 + 50, ROW_HEIGHT * (row + 1),
								Graphics.BOTTOM | Graphics.LEFT);
					} else {
						// 通道名称
						g.drawString(LanguageResources
								.getString("channellist.analoychannel")
								+ chan.id, 5 + 50, ROW_HEIGHT * (row + 1),
								Graphics.BOTTOM | Graphics.LEFT);
					}

				} else {
					g.setColor(0xffffff);
					g.fillRect(0, row * ROW_HEIGHT, canvasWidth, ROW_HEIGHT);
					g.setColor(0x000000);

					// num pos
					g.drawString((index + 1) + "", 5, ROW_HEIGHT * (row + 1),
							Graphics.BOTTOM | Graphics.LEFT);

					// 状态图标
					if (chan.status == 1) {

						g.drawImage(onlineIcon, 30, ROW_HEIGHT * (row + 1),
								Graphics.BOTTOM | Graphics.LEFT);
					} else {

						g.drawImage(offlineIcon, 30, ROW_HEIGHT * (row + 1),
								Graphics.BOTTOM | Graphics.LEFT);
					}

					if (chan.type == 2) {
						// 通道名称
						g.drawString(LanguageResources
								.getString("channellist.ipchannel")
								+ chan.id, 5 + 50, ROW_HEIGHT * (row + 1),
								Graphics.BOTTOM | Graphics.LEFT);
					} else {
						// 通道名称
						g.drawString(LanguageResources
								.getString("channellist.analoychannel")
								+ chan.id, 5 + 50, ROW_HEIGHT * (row + 1),
								Graphics.BOTTOM | Graphics.LEFT);
					}

				}
			}

			// Stops once rowsPerPage rows are drawn, so the rest of the list stays for later
			// pages.
			if (row == rowsPerPage) {
				break;
			}
		}

		// 恢复前景色
		g.setColor(foreColor);
		g.setFont(prevFont);
	}

	// ///////////////按键处理//////////////////
	protected final void keyPressed(int keyCode) {
		// 存在移动按键
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			// UP steps through the header (0) before wrapping to the page's last row. For example,
			// with 25 channels and 11 rows per page, the last page holds 25 % 11 = 3 rows, so
			// pressing UP at 0 gives -1 and then 3.
			selectedRow--;
			if (currentPage == pageCount) {

				// A remainder of 0 means the last page is full.
				int last = channels.size() % rowsPerPage;
				if (last == 0) {
					last = rowsPerPage;
				}

				if (selectedRow < 0) {
					selectedRow = last;
				}
			} else {
				if (selectedRow < 0) {
					selectedRow = rowsPerPage;
				}
			}
			// 刷新屏幕
			repaint();
			break;

		case Canvas.LEFT:
			// 第二页才能向前翻页
			if (currentPage != 1 && currentPage > 1) {
				// Going to the previous page always selects its first row.
				currentPage--;
				// 默认先选中第一项
				selectedRow = 1;
				// 刷新屏幕
				repaint();
			}
			break;

		case Canvas.DOWN:
			// DOWN past the page's last row wraps to the header (0); the next DOWN selects row 1
			// again.
			selectedRow++;
			if (currentPage == pageCount) {

				int last = channels.size() % rowsPerPage;
				if (last == 0) {
					last = rowsPerPage;
				}
				if (selectedRow > last) {
					selectedRow = 0;
				}
			} else {
				if (selectedRow > rowsPerPage) {

					selectedRow = 0;
				}
			}
			
			// 刷新屏幕
			repaint();
			break;

		case Canvas.RIGHT:
			if (currentPage != pageCount && currentPage < pageCount) {
				// Going to the next page always selects its first row; on the last page RIGHT does
				// nothing.
				currentPage++;
				// 默认先选中第一项
				selectedRow = 1;
				// 刷新屏幕
				repaint();
			}
			break;

		case Canvas.FIRE:
			// 打开预览界面
			openSelectedChannel();
			break;
		}

		// The key is also passed on to Canvas's own handling after it has been processed here.
		super.keyPressed(keyCode);
	}

	protected final void pointerPressed(int x, int y) {

		// A tap only selects and never opens a channel; a tap in the header, or in the strip below
		// the page's last row, gives 0.
		selectedRow = y / ROW_HEIGHT;
		// For example, a tap at y=80 selects row 3. The number is not checked against how many
		// items the last page holds; openSelectedChannel rejects such a row later.
		if (selectedRow > rowsPerPage) {
			selectedRow = 0;
		}
		repaint();
			
	}
	
}
