/*
 * Shows the application's start screen: a black canvas with a logo image centred on it, a
 * localised title and ticker, and commands for the device list, the about form and exit. The
 * constructor registers this canvas with AppState before setting up commands and loading the logo.
 * The device list is reached from its command or the FIRE key, and both use one DeviceListCanvas
 * that is created on first use and then kept in AppState.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDletStateChangeException;

//主Canvas对象
public final class MainCanvas extends Canvas implements CommandListener
{
    
    //Canvas内的控件
    private Command            exitCommand;
    private Command            deviceListCommand;
    private Command            aboutCommand;
    private Command            helpCommand;
    
    //Logo图像
    private Image              logoImage;
    
    //构造函数
    public MainCanvas()
    {
        logoImage  = null;
        
        // In MIDP a lower priority number is more important, so exit and device list rank ahead of
        // about and help; the EXIT type lets the device put exit on its own soft key.
        exitCommand       = new Command(LanguageResources.getString("mainwindow.cmd.exit"), Command.EXIT, 1);
        deviceListCommand = new Command(LanguageResources.getString("mainwindow.cmd.devicelist"), Command.ITEM, 1);
        aboutCommand      = new Command(LanguageResources.getString("mainwindow.cmd.about"), Command.ITEM, 3);
        helpCommand       = new Command(LanguageResources.getString("mainwindow.cmd.help"), Command.ITEM, 4);

        // Stores this canvas in AppState while the constructor runs, before its commands and logo
        // are set up.
        AppState.setMainCanvas(this);
        
        Ticker ticker = new Ticker(LanguageResources.getString("mainwindow.ticker"));
        setTitle(LanguageResources.getString("mainwindow.title"));
        setTicker(ticker);
        // Only these three commands are attached, so commandAction receives only them from this
        // canvas.
        addCommand(deviceListCommand);
        addCommand(aboutCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        
        try
        {
            logoImage = null;
            
            // Screens at least 240 by 220 pixels get the large logo; for example a 176 by 208
            // screen fails the width test and gets the small one.
            if (getWidth() >= 240 && getHeight() >= 220)
            {
                logoImage = Image.createImage("/img/logo_b.png");
            }
            else
            {
                logoImage = Image.createImage("/img/logo_s.png");
            }
        }
        catch (Exception e)
        {
            // If the image cannot be loaded, the error is printed and logoImage stays null.
            e.printStackTrace();
        }
    }
    
    protected final void paint(Graphics g)
    {
        // The whole canvas is cleared on every repaint because the logo covers only the centre.
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        //在 屏幕中央 绘制Logo图像
        g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    /**
     * Commands are matched by identity against the fields created in the constructor; any other
     * command falls through and does nothing.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        //触发"Device List"按钮
        if (command == deviceListCommand)
        {
            showDeviceList();
            return;
        }
        
        //触发"About"按钮
        if (command == aboutCommand)
        {
            AboutForm aboutForm = new AboutForm();
            AppState.getDisplay().setCurrent(aboutForm);
            return;
        }
        
        //触发"Help"按钮
        if (command == helpCommand)
        {
            return;
        }
        
        //触发"Exit"按钮
        if (command == exitCommand)
        {
            try
            {
                // With unconditional set to false, destroyApp may refuse by throwing
                // MIDletStateChangeException, and in that case notifyDestroyed is skipped and the
                // application keeps running.
                AppState.getMidlet().destroyApp(false);
                AppState.getMidlet().notifyDestroyed();
            }
            catch (MIDletStateChangeException e)
            {
                e.printStackTrace();
            }
            
            return;
        }
    }
    
    //用户键盘交互事件(Keypad Action)
    protected final void keyPressed(int keyCode)
    {
        // getGameAction maps the device-specific key code to a portable action, so the centre or
        // select key of any handset reaches FIRE.
        switch (getGameAction(keyCode))
        {
        
            //方向键的"Button Fire"键
            case FIRE:
                showDeviceList();
                break;
                
            default:
                break;
        }
        
        // The key is still passed on to Canvas after it has been handled here.
        super.keyPressed(keyCode);
    }
    
    /**
     * Creates the device list only when AppState holds none, so later visits show the same canvas
     * with its earlier state.
     */
    private static void showDeviceList()
    {
        if (AppState.getDeviceList() == null)
        {
            AppState.setDeviceList(new DeviceListCanvas());
        }
        
        AppState.getDisplay().setCurrent(AppState.getDeviceList());
    }
}
