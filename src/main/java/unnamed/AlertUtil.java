/*
 * Shows an Alert through a static helper: it loads an optional icon from /img/<name>.png, turns a
 * timeout in seconds into milliseconds or keeps Alert.FOREVER, then chooses what appears after the
 * alert. Instances serve a separate role: the sizing constructor allocates one full byte plane,
 * two quarter-size planes and a counter for each entry.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class AlertUtil
{


    /**
     * 显示警告框
     */
    public static void showAlert(String title, String message, String image,
                                 AlertType type, int seconds, Displayable next) {
        Image icon = null;
        try {
            // 根据图片文件名创建图片实例对象
            if ((image != null) && !image.equals(""))
            {
                // If the image cannot be read, the IOException is only logged and the alert is
                // shown without an icon.
                icon = Image.createImage("/img/" + image + ".png");
            }
        } catch (IOException e) {
            System.out.println("****创建警告图示出错****");
        }
        // 根据上述参数创建警告框实例
        Alert alert = new Alert(title, message, icon, type);
        // 如果非永久
        if (seconds != Alert.FOREVER) {
            // 设置警告框显示的时间，单位ms
            alert.setTimeout(seconds * 1000);
        } else {
            // A value such as 3 becomes 3000 ms above, while FOREVER keeps the alert until the
            // user dismisses it.
            alert.setTimeout(Alert.FOREVER);
        }

        // When next is null, MIDP's setCurrent(Alert) returns to the displayable that was current
        // before the alert.
        if (next != null) {
            // 设置当前窗口是警告并且指定下一个窗口
            AppState.getDisplay().setCurrent(alert, next);
        } else {
            // 设置当前窗口是警告并需要显示的警告
            AppState.getDisplay().setCurrent(alert);
        }
    }

     int[] counts;
     byte[][] pixelData;
     byte[][][] planeData;

    /**
     * Each dimension is padded by 64: 176 × 144 becomes 240 × 208, giving 49920 bytes in the first
     * plane and two quarter-size planes of 12480 bytes, for each of count entries.
     */
    public AlertUtil(int width, int height, int count)
    {
        width += 64;
        height += 64;
        int size = width * height;
        pixelData = new byte[count][size];
        planeData = new byte[count][2][size / 4];
        counts = new int[count];
    }

    public AlertUtil()
    {
    }
}
