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
                                 AlertType t, int second, Displayable d) {
        Image j1 = null;
        try {
            // 根据图片文件名创建图片实例对象
            if ((image != null) && !image.equals(""))
            {
                j1 = Image.createImage("/img/" + image + ".png");
            }
        } catch (IOException iioexception) {
            System.out.println("****创建警告图示出错****");
        }
        // 根据上述参数创建警告框实例
        Alert a1 = new Alert(title, message, j1, t);
        // 如果非永久
        if (second != Alert.FOREVER) {
            // 设置警告框显示的时间，单位ms
            a1.setTimeout(second * 1000);
        } else {
            a1.setTimeout(Alert.FOREVER);
        }

        if (d != null) {
            // 设置当前窗口是警告并且指定下一个窗口
            AppState.getDisplay().setCurrent(a1, d);
        } else {
            // 设置当前窗口是警告并需要显示的警告
            AppState.getDisplay().setCurrent(a1);
        }
    }

     int[] counts;
     byte[][] pixelData;
     byte[][][] planeData;

    /**
     * Each dimension is padded by 64: 176 × 144 becomes 240 × 208, giving 49920 bytes in the first
     * plane and two quarter-size planes of 12480 bytes, for each of k entries.
     */
    public AlertUtil(int i, int j, int k)
    {
        i += 64;
        j += 64;
        int l = i * j;
        pixelData = new byte[k][l];
        planeData = new byte[k][2][l / 4];
        counts = new int[k];
    }

    public AlertUtil()
    {
    }
}
