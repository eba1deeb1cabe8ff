package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Base64;

import com.baidu.idl.face.platform.ui.utils.IntentUtil;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the Baidu face SDK's liveness camera: it "captures" one frame, a plain oval face
 * drawn on a light background, hands it over as PNG base64 through IntentUtil (plain and
 * security image alike) and finishes with RESULT_OK.
 */
public class FaceLivenessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String image = captureFrame();
        IntentUtil.getInstance().setBase64Img(image);
        IntentUtil.getInstance().setSecBase64Img(image);
        setResult(RESULT_OK);
        finish();
    }

    private static String captureFrame() {
        Bitmap frame = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(0xE0, 0xE8, 0xF0));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0xF0, 0xC8, 0xA0));
        canvas.drawOval(20, 20, 100, 140, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        frame.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
