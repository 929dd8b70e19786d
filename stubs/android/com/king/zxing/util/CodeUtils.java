// Stand-in for ZXingLite's CodeUtils (com.king.zxing 1.x is not served here): draws a real QR code
// with zxing core, with the logo (if any) in its middle.
package com.king.zxing.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import java.util.EnumMap;
import java.util.Map;

public class CodeUtils {
    /** A heightPix-square QR code of content, black on white; null if it cannot be encoded. */
    public static Bitmap createQRCode(String content, int heightPix, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, logo == null ? ErrorCorrectionLevel.M : ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, heightPix, heightPix, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int[] pixels = new int[heightPix * heightPix];
        for (int y = 0; y < heightPix; y++) {
            for (int x = 0; x < heightPix; x++) pixels[y * heightPix + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, heightPix, heightPix, Bitmap.Config.ARGB_8888);
        if (logo == null) return bitmap;
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int side = heightPix / 5, left = (heightPix - side) / 2;
        new Canvas(out).drawBitmap(logo, null, new Rect(left, left, left + side, left + side), null);
        return out;
    }
}
