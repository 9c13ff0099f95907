/*
 * Draws a square or circular avatar bitmap showing the first letter of a nickname in white on a
 * colored background. The nickname is transliterated to ASCII before its first character is taken.
 * The background is a color resource named after that letter, or a shared fallback color for
 * anything outside A–Z. Finished bitmaps are kept in a static map of soft references, so repeat
 * calls for the same letter and shape can return the same bitmap until memory pressure clears it.
 */
package com.branoro.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.branoro.common.log.FxLog;
import com.branoro.connect.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import me.xuender.unidecode.Unidecode;

/**
 * 生成默认头像工具
 */
public class AvatarUtil {

    /**
     * BITMAP_SIZE is the side of the square bitmap in pixels, and TEXT_SIZE is the paint's text
     * size used for the letter.
     */
    public final static int BITMAP_SIZE  = 300;
    public final static int TEXT_SIZE = 160;

    /**
     * Shared by every call and keyed by the letter alone for square avatars, or by the letter plus
     * "_round" for circles. Entries are never removed, but a collected bitmap reads as null and is
     * rebuilt and put back.
     */
    private static HashMap<String,SoftReference<Bitmap>> headers = new HashMap<String,SoftReference<Bitmap>>();

    /**
     * 生成默认头像
     */
    public static Bitmap generateBitmap(String nickName,Context context) {
        // Same as the three-argument form with isCircle set to true.
        return generateBitmap(nickName,context,true);
    }

    /**
     * 生成默认头像
     */
    public static Bitmap generateBitmap(String nickName,Context context,boolean isCircle) {

        // firstCharacter stays 0 for a null or empty name, and also when transliteration yields an
        // empty string. All such names then share one cache key and the fallback color.
        int color ;
        char firstCharacter = 0;
        if(!TextUtils.isEmpty(nickName)){
            nickName = Unidecode.decode(nickName);
            if(!TextUtils.isEmpty(nickName)){
                firstCharacter = nickName.toUpperCase().charAt(0);
            }
        }

        if(!isCircle) {
            if (headers.containsKey(String.valueOf(firstCharacter))) {
                Bitmap bitmap = headers.get(String.valueOf(firstCharacter)).get();
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }else{
            if(headers.containsKey(String.valueOf(firstCharacter)+"_round")){
                Bitmap bitmap = headers.get(String.valueOf(firstCharacter)+"_round").get();
                if(bitmap != null){
                    return bitmap;
                }
            }
        }


        // Only uppercase ASCII letters take the per-letter color, because the name is upper-cased
        // first. The resource lookup assumes a color named exactly that letter exists in the app
        // package. Digits, symbols and char 0 fall through to the shared color.
        if(firstCharacter >= 65 && firstCharacter<=90){
            int colorId = context.getResources().getIdentifier(String.valueOf(firstCharacter),"color",context.getPackageName());
            color =context.getResources().getColor(colorId);
        }else{
            //其它颜色
            color = context.getResources().getColor(R.color.other_avatar);
        }

        Bitmap bitmap = null;
        try {
            // If allocation runs out of memory, the error is logged and the method returns null
            // without caching anything. The next call therefore tries again.
            bitmap = Bitmap
                    .createBitmap(BITMAP_SIZE, BITMAP_SIZE,
                            Bitmap.Config.ARGB_4444);
        } catch (OutOfMemoryError e) {
            FxLog.e(e.getMessage());
        }
        if(bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            if(!isCircle) {
                canvas.drawColor(color);
            }else{
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(color);
                canvas.drawCircle(BITMAP_SIZE/2,BITMAP_SIZE/2,BITMAP_SIZE/2,paint);
            }
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            // 计算文字宽高
            paint.setTextSize(TEXT_SIZE);
            Rect rect = new Rect();
            paint.getTextBounds(String.valueOf(firstCharacter), 0, String.valueOf(
                    firstCharacter).length(), rect);
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            paint.setTextAlign(Paint.Align.CENTER);
            float x = BITMAP_SIZE / 2;
            // This centers the font's full top-to-bottom box vertically. fm.top is negative, and
            // the division is integer. With top -170 and bottom 44, y = (300 - 44 - 170) / 2 + 170
            // = 43 + 170 = 213.
            float y = (BITMAP_SIZE - fm.bottom + fm.top) / 2 - fm.top;
            canvas.drawText(String.valueOf(firstCharacter), x, y, paint);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            // A circular bitmap is stored under the "_round" key, so it never satisfies a square
            // request and a square one never satisfies a circular request.
            headers.put(isCircle?String.valueOf(firstCharacter)+"_round":String.valueOf(firstCharacter),new SoftReference<Bitmap>(bitmap));
        }
        return bitmap;
    }
}
