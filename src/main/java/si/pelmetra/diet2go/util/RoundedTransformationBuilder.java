/*
 * Chained setters collect the radius, border and oval settings. build copies them into a Picasso
 * Transformation that paints the source through a BitmapShader into a new ARGB bitmap, shaped as a
 * rounded rectangle or an oval, and can stroke a border over it. The key holds all four values, so
 * Picasso's cache keeps images made with different settings apart.
 */
package si.pelmetra.diet2go.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Builds a Picasso transformation that rounds the image corners (or makes it oval) and can draw a
 * border along the edge. A radius larger than half the image side gives a full circle.
 */
public class RoundedTransformationBuilder {

	private float cornerRadius = 0;
	private float borderWidth = 0;
	private int borderColor = 0;
	private boolean oval = false;

	public RoundedTransformationBuilder cornerRadiusDp(float radius) {
		// Converts dp to pixels with the system density: 8 dp at density 2.0 gives 16 px.
		this.cornerRadius = radius * Resources.getSystem().getDisplayMetrics().density;
		return this;
	}

	/** Border width in pixels. */
	public RoundedTransformationBuilder borderWidth(float width) {
		this.borderWidth = width;
		return this;
	}

	public RoundedTransformationBuilder borderColor(int color) {
		this.borderColor = color;
		return this;
	}

	public RoundedTransformationBuilder oval(boolean oval) {
		this.oval = oval;
		return this;
	}

	public Transformation build() {
		// The transformation keeps copies of the settings, so setter calls after build do not
		// change it.
		final float radius = cornerRadius, width = borderWidth;
		final int color = borderColor;
		final boolean isOval = oval;

		return new Transformation() {
			@Override
			public Bitmap transform(Bitmap source) {
				Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);
				// The radius is capped at half the shorter side. For a 200x100 image with radius
				// 80, r is 50.
				float r = Math.min(radius, Math.min(source.getWidth(), source.getHeight()) / 2f);

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
				RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
				draw(canvas, rect, r, paint);

				if (width > 0) {
					Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
					border.setStyle(Paint.Style.STROKE);
					border.setStrokeWidth(width);
					border.setColor(color);
					// A stroke is centred on its path, so the rectangle is inset by half the width
					// to keep the whole border inside the bitmap. The radius shrinks by the same
					// amount and never goes below 0.
					rect.inset(width / 2, width / 2);
					draw(canvas, rect, Math.max(0, r - width / 2), border);
				}

				// Picasso expects a transformation that returns a new bitmap to recycle its input.
				source.recycle();
				return output;
			}

			private void draw(Canvas canvas, RectF rect, float r, Paint paint) {
				if (isOval) {
					canvas.drawOval(rect, paint);
				} else {
					canvas.drawRoundRect(rect, r, r, paint);
				}
			}

			@Override
			public String key() {
				return "rounded(r=" + radius + ", w=" + width + ", c=" + color + ", oval=" + isOval + ")";
			}
		};
	}
}
