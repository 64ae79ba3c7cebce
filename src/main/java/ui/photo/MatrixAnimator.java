/*
 * Interpolates every element of a Matrix between two states on each frame, then pushes the
 * resulting scale to the owning PhotoView and redraws it. setMatrices must run before the animator
 * starts.
 */
package ui.photo;

import android.animation.ValueAnimator;
import android.graphics.Matrix;

import com.lorsalor.widget.TiledBitmapLayer;

public final class MatrixAnimator implements ValueAnimator.AnimatorUpdateListener {
	public final PhotoView owner;
	public final float[] endValues;
	public final float[] startValues;
	public final float[] deltaValues;

	public Matrix targetMatrix;

	public MatrixAnimator(PhotoView owner) {
		this.owner = owner;
		startValues = new float[9];
		endValues = new float[9];
		deltaValues = new float[9];
	}

	public void setMatrices(Matrix startMatrix, Matrix endMatrix) {
		// The start matrix itself becomes the target and is overwritten on every frame.
		targetMatrix = startMatrix;
		startMatrix.getValues(startValues);
		endMatrix.getValues(endValues);
		for (int i = 0; i < 9; ++i) {
			// deltaValues is the only lasting record of the start state, because startValues is
			// reused as scratch.
			deltaValues[i] = endValues[i] - startValues[i];
		}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		final float percent = (float) animation.getAnimatedValue();
		final float[] startValues = this.startValues;
		for (int index = 0; index < 9; index++) {
			// At 0 this yields the end values and at 1 the start values; for example, start 1, end
			// 3 and percent 0.25 give 3 − 2 × 0.25 = 2.5.
			startValues[index] = endValues[index] - deltaValues[index] * percent;
		}
		final Matrix matrix = targetMatrix;
		matrix.setValues(startValues);
		final float[] scaleVector = TiledBitmapLayer.UNIT_VECTOR;
		final float[] vector = TiledBitmapLayer.UNIT_VECTOR_2;
		// mapVectors ignores translation, so the absolute x component of the mapped vector is
		// taken as the scale.
		matrix.mapVectors(vector, scaleVector);
		final PhotoView owner = this.owner;
		owner.setScale(Math.abs(vector[0]));
		owner.view.invalidate();
	}
}
