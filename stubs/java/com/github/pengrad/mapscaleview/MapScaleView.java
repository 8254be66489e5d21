// Stand-in for com.github.pengrad:mapscaleview's MapScaleView (not served): a scale bar for a
// Web Mercator map with 256-pixel tiles. update(zoom, latitude) works out the ground length of the
// view's width there (40075016.686 m * cos(latitude) / (256 * 2^zoom) per pixel) and draws a bar
// of the largest round length (1, 2 or 5 times a power of ten) that fits, labelled in m or km;
// after metersAndMiles() a second bar in ft or mi. With expand-RTL on, the bars grow from the
// right in a right-to-left layout; with the outline on, the text and bars get a white outline.
package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapScaleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float zoom = -1;
    private double latitude;
    private boolean miles, outline = true, expandRtl;

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
    }

    public void update(float zoom, double latitude) {
        this.zoom = zoom;
        this.latitude = latitude;
        invalidate();
    }

    public void metersAndMiles() {
        miles = true;
        invalidate();
    }

    public void setOutlineEnabled(boolean enabled) {
        outline = enabled;
        invalidate();
    }

    public void setExpandRtlEnabled(boolean enabled) {
        expandRtl = enabled;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(Math.round(100 * density), widthMeasureSpec),
                resolveSize(Math.round((miles ? 44 : 24) * density), heightMeasureSpec));
    }

    /** The largest 1, 2 or 5 times a power of ten not above max. */
    private static double round(double max) {
        double power = Math.pow(10, Math.floor(Math.log10(max)));
        return max >= 5 * power ? 5 * power : max >= 2 * power ? 2 * power : power;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * density;
        if (zoom < 0 || width <= 0) return;
        double metresPerPixel = 40075016.686 * Math.cos(Math.toRadians(latitude)) / (256 * Math.pow(2, zoom));
        double metres = round(width * metresPerPixel);
        draw(canvas, 14 * density, metres / metresPerPixel, metres < 1000 ? (int) metres + " m" : (int) (metres / 1000) + " km");
        if (!miles) return;
        double feet = width * metresPerPixel / 0.3048;
        double length = feet < 5280 ? round(feet) : round(feet / 5280);
        draw(canvas, 34 * density, feet < 5280 ? length * 0.3048 / metresPerPixel : length * 1609.344 / metresPerPixel,
                feet < 5280 ? (int) length + " ft" : (int) length + " mi");
    }

    private void draw(Canvas canvas, float y, double pixels, String text) {
        boolean rtl = expandRtl && getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float start = rtl ? getWidth() - getPaddingRight() - density : getPaddingLeft() + density;
        float end = rtl ? (float) (start - pixels) : (float) (start + pixels);
        for (int pass = outline ? 0 : 1; pass < 2; pass++) {
            paint.setColor(pass == 0 ? Color.WHITE : Color.DKGRAY);
            paint.setStrokeWidth((pass == 0 ? 4 : 2) * density);
            paint.setStyle(pass == 0 ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL);
            paint.setTextAlign(rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(text, start, y - 3 * density, paint);
            canvas.drawLine(start, y, end, y, paint);
            canvas.drawLine(end, y, end, y - 5 * density, paint);
        }
    }
}
