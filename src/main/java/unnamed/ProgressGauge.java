/*
 * Shows a form holding a non-interactive gauge and animates it on its own thread until
 * stopRequested is set, then clears running.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class ProgressGauge implements Runnable
{
    // True from construction, so a task that ends before run starts still waits for the gauge.
    public volatile boolean running = true;
    public volatile boolean stopRequested = false;

    private String title = "";
    private String content = "";

    public ProgressGauge(String title, String content)
    {
        this.title = title;
        this.content = content;
    }

    public final void run()
    {
        running = true;

        Form form = new Form(title);
        Gauge progressGauge = new Gauge(content, false, 100, 0);
        progressGauge.setLayout(2083);
        form.append(progressGauge);

        // Replaces whatever the display was showing, and the form stays until something else is
        // made current.
        Display.getDisplay(AppState.getMidlet()).setCurrent(form);

        int progress = 0;
        while (!stopRequested)
        {
            // progress goes up by two each pass, every 100 ms, and starts again from 0 once it
            // passes 100.
            if (progress++ > 100)
            {
                progress = 0;
            }

            progressGauge.setValue(progress++);

            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only printed, and the loop keeps going until stopRequested is
                // set.
                e.printStackTrace();
            }
        }

        running = false;
    }
}
