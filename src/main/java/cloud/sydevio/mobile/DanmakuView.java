/*
 * Draws scrolling comment text over the video area and takes no input. `update` swaps in the
 * object from DanmakuPacket.clean. `onDraw` reads the play position and video aspect from the
 * suppliers on every frame, then places each item by its age within an 8-second window. It redraws
 * about every 32 ms while any item is in view.
 */
package cloud.sydevio.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.function.DoubleSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class DanmakuView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DoubleSupplier position;
    private final DoubleSupplier aspect;
    private JSONArray items = new JSONArray();
    private boolean enabled;

    DanmakuView(Context context, DoubleSupplier position, DoubleSupplier aspect) {
        super(context);
        this.position = position;
        this.aspect = aspect;
        // The view takes no touches, focus or accessibility role, so it only paints.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
    }

    void update(JSONObject value) {
        enabled = value != null && value.optBoolean("enabled");
        // A null value clears the items, which also stops drawing.
        items = value == null ? null : value.optJSONArray("items");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enabled || items == null || items.length() == 0) return;
        float videoLeft = 0, videoTop = 0, videoWidth = getWidth(), videoHeight = getHeight();
        double videoAspect = aspect.getAsDouble();
        // Fits the video rectangle inside the view.
        if (videoAspect > 0) {
            // A 1000×500 view at a 16/9 aspect (about 1.78) is wider than the video, so the width
            // becomes 889 and the left edge sits near 55.5.
            if (videoWidth / videoHeight > videoAspect) {
                videoWidth = (float) (videoHeight * videoAspect);
                videoLeft = (getWidth() - videoWidth) / 2;
            } else {
                videoHeight = (float) (videoWidth / videoAspect);
                videoTop = (getHeight() - videoHeight) / 2;
            }
        }
        // Text is 22sp, capped at a fourteenth of the video height, with a floor of 13 px.
        float size = Math.max(13, Math.min(22 * getResources().getDisplayMetrics().scaledDensity, videoHeight / 14));
        paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setShadowLayer(3, 1, 1, Color.BLACK);
        double current = position.getAsDouble();
        canvas.save();
        canvas.clipRect(videoLeft, videoTop, videoLeft + videoWidth, videoTop + videoHeight);
        boolean active = false;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            double age = current - item.optDouble("time");
            // Only items from 0 to 8 seconds old are drawn.
            if (age < 0 || age >= 8) continue;
            active = true;
            String text = item.optString("text");
            // At age 0 the text starts at the right edge; at age 8 its right end has just passed
            // the left edge. At age 4 it is halfway across the video width plus the text width.
            float x = videoLeft + videoWidth - (float) (age / 8) * (videoWidth + paint.measureText(text));
            // Lanes stack down from the top, each one text size plus 8 px tall; y is the text
            // baseline.
            float y = videoTop + 8 + size + item.optInt("lane") * (size + 8);
            paint.setColor("room".equals(item.optString("kind")) ? 0xff9feaff : Color.WHITE);
            // The alpha is set after setColor because setColor overwrites it; 217 out of 255 is
            // about 85%.
            paint.setAlpha(217);
            canvas.drawText(text, x, y, paint);
        }
        canvas.restore();
        // Keep redrawing while any item is still travelling across the video area.
        if (active) postInvalidateDelayed(32);
    }
}
