package jp.co.brivetor.smacame;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView drawn through its image matrix (ScaleType MATRIX): two fingers zoom and one finger pans,
 * starting from the matrix given with setImageMatrix.
 */
public class TouchImageView extends ImageView {
    private final ScaleGestureDetector mScaleDetector;
    private float mLastX, mLastY;
    private int mLastPointers;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Pans only while one finger stays down, so lifting one finger of a pinch does not make the image jump.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && mLastPointers == 1) {
            Matrix matrix = new Matrix(getImageMatrix());
            matrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
            setImageMatrix(matrix);
        }
        mLastX = event.getX();
        mLastY = event.getY();
        mLastPointers = event.getPointerCount();
        return true;
    }
}
