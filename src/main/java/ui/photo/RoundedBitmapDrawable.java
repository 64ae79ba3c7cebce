/*
 * Draws its bitmap through a clamped shader into a rounded rectangle covering the whole view. The
 * fit matrix and target rectangle are recomputed lazily whenever needsUpdate is set.
 */
package ui.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import androidx.annotation.NonNull;

import com.lorsalor.widget.BitmapContent;
import com.lorsalor.widget.BitmapView;

/**
 * Draws a bitmap with rounded corners.
 */
public final class RoundedBitmapDrawable extends BitmapContent {
	public final BitmapShader shader;
	public final Paint paint;
	public final float cornerRadius;

	public RoundedBitmapDrawable(BitmapView view, Bitmap bitmap, float density, float cornerRadius) {
		super(view, bitmap, density);
		// CLAMP repeats the edge pixels wherever the rounded rectangle extends past the mapped
		// bitmap.
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		this.cornerRadius = cornerRadius;
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		// The matrix and rectangle are rebuilt only on the first draw after a change, then reused.
		if (needsUpdate) {
			computeScaleType();
			needsUpdate = false;
		}
		canvas.drawRoundRect(destRect, cornerRadius, cornerRadius, paint);
	}

	@Override
	public void computeScaleType() {
		final Matrix matrix = this.matrix;
		// applyFitMatrix fills the matrix and returns the scale it applied, which is stored as
		// currentScale.
		currentScale = applyFitMatrix(matrix);
		// The shader's local matrix places the bitmap in view coordinates, so the paint samples
		// the fitted image.
		shader.setLocalMatrix(matrix);
		final View view = this.view;
		// Rounding happens at the view's bounds, not the bitmap's.
		destRect.set(0, 0, view.getWidth(), view.getHeight());
	}
}
