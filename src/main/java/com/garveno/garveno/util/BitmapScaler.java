/*
 * Returns a new filtered bitmap stretched to the given size; a null or recycled source, or a
 * non-positive size, gives null.
 */
package com.garveno.garveno.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapScaler {
    public static Bitmap scale(Bitmap bitmap, double scaleWidth, double scaleHeight) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (scaleWidth <= 0 || scaleHeight <= 0) {
            return null;
        }
        // 获取图片的宽和高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 计算缩放率，新尺寸除原始尺寸
        float scaleX = (float)scaleWidth / width;
        float scaleY = (float)scaleHeight / height;
        // 创建矩阵对象
        Matrix matrix = new Matrix();
        // 缩放图片动作
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
}
