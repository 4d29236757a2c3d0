package android.os;

import android.content.Context;

/**
 * Stand-in for a device vendor's secondary-display ("sublcd") system service, which only that vendor's
 * phones carry. Other devices, and this host, return no such service from getSystemService("sublcd"), so
 * the app's LCD support stays off; the members are the ones com.seldezo.ui.lcd.LcdController calls.
 */
public class SublcdManager {
    public void registerEvent(Context context) {
    }

    public void unregisterEvent(Context context) {
    }

    public void flush(Context context) {
    }

    public void clearContentArea(Context context, boolean redraw) {
    }

    public void drawText(Context context, int left, int top, int width, int height, int textSize, String text,
            int color, int align, int lines) {
    }
}
