/*
 * Stand-in for the device's screen capture (the display's frame buffer, which this host lacks):
 * a picture of the given size showing a plain screen, a light background with one dark window.
 * A screen of no size gives no picture (null), as a failed capture does. The layers are the
 * device's and are not used here.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class ScreenCapture {
    public static Bitmap screenshot(int width, int height, int minLayer, int maxLayer) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.rgb(0xE3, 0xEA, 0xF2));
        Paint window = new Paint();
        window.setColor(Color.rgb(0x2B, 0x4C, 0x7E));
        canvas.drawRect(width / 8f, height / 6f, width * 7 / 8f, height / 2f, window);
        return screen;
    }
}
