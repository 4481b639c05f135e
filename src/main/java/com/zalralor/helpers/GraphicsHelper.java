package com.zalralor.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class GraphicsHelper {

    public static Bitmap getScaledBitmap(int drawableRes, int size) {
        Bitmap bitmap = BitmapFactory.decodeResource(App.get().getResources(), drawableRes);
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    /**
     * Scales the source to width by height, blurs it with a box of the given radius and draws it
     * at x on a bitmap that leaves bottomOffset pixels empty below it.
     */
    public static Bitmap blur(Context context, Bitmap source, int radius, int width, int height, int x, int bottomOffset) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] pass = new int[pixels.length];
        boxBlur(pixels, pass, width, height, radius, 1, width);
        boxBlur(pass, pixels, height, width, radius, width, 1);

        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Bitmap result = Bitmap.createBitmap(x + width, height + bottomOffset, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(blurred, x, 0, null);
        return result;
    }

    /**
     * Averages each pixel with its neighbours along one direction: step is the distance between
     * neighbours, lineStep the distance between the lines of that direction.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = in[start + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
