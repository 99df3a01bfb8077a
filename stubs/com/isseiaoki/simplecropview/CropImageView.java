// Stand-in for the SimpleCropView fork the project extends (not served): shows a picture fit-centre with
// a crop frame the user drags and resizes, rotates it by quarter turns and crops the frame out of it.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.animation.SimpleValueAnimator;
import com.isseiaoki.simplecropview.animation.SimpleValueAnimatorListener;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.util.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CropImageView extends ImageView {
    /** Width to height of the frame; 0 for FIT_IMAGE (the image's own) and FREE (any). */
    public enum CropMode {
        SQUARE(1f), RATIO_16_9(16f / 9), RATIO_9_19(9f / 19), RATIO_19_9(19f / 9), FIT_IMAGE(0), FREE(0);

        private final float ratio;

        CropMode(float ratio) {
            this.ratio = ratio;
        }
    }

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_180D(180), ROTATE_270D(270);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ShowMode {SHOW_ALWAYS, NOT_SHOW}

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SimpleValueAnimator mAnimator = new SimpleValueAnimator();
    private final Matrix mMatrix = new Matrix();
    private final Paint mPaintBitmap = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mPaintOverlay = new Paint();
    private final Paint mPaintFrame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintGuide = new Paint();
    private final Paint mPaintHandle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mOverlayPath = new Path();

    /** Clockwise, about mCenter, where the image centre is drawn. */
    public float mAngle;
    protected float mScale = 1f;
    protected PointF mCenter = new PointF();
    protected float mImgWidth, mImgHeight;
    /** On screen: the rotated image's bounds, and the crop frame. */
    protected RectF mImageRect = new RectF();
    protected RectF mFrameRect = new RectF();
    protected CropMode mCropMode = CropMode.FREE;
    protected int mHandleSize, mTouchPadding;
    protected boolean mIsEnabled = true, mIsAnimationEnabled = true, mIsAnimating;
    protected int mOutputImageWidth, mOutputImageHeight;

    private boolean mIsInitialized, mShowHandle = true;
    private int mViewWidth, mViewHeight, mOutputWidth;
    private final float mMinFrameSize;
    private Uri mSourceUri;
    private Bitmap.CompressFormat mCompressFormat;
    private int mCompressQuality;
    // The corner being dragged as -1 (left/top) or 1 (right/bottom) on each axis, 0 and 0 to move the frame.
    private boolean mDragging;
    private int mDragX, mDragY;
    private float mLastX, mLastY;

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mHandleSize = (int) (8 * density);
        mTouchPadding = (int) (12 * density);
        mMinFrameSize = 50 * density;
        mPaintOverlay.setColor(0xAA1C1C1C);
        mOverlayPath.setFillType(Path.FillType.EVEN_ODD);
        mPaintFrame.setStyle(Paint.Style.STROKE);
        mPaintFrame.setStrokeWidth(density);
        mPaintFrame.setColor(Color.WHITE);
        mPaintGuide.setStrokeWidth(density);
        mPaintGuide.setColor(0xAAFFFFFF);
        mPaintHandle.setColor(Color.WHITE);
    }

    public void loadAsync(Uri sourceUri, LoadCallback callback) {
        int size = Math.max(getWidth(), getHeight());
        if (size == 0) size = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        final int requestSize = size;
        EXECUTOR.execute(() -> {
            try {
                Bitmap bitmap = Utils.decodeSampledBitmapFromUri(getContext(), sourceUri, requestSize);
                mainHandler.post(() -> {
                    mSourceUri = sourceUri;
                    mAngle = 0;
                    mIsInitialized = false;
                    setImageDrawableInternal(new BitmapDrawable(getResources(), bitmap));
                    setupLayout(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
                    callback.onSuccess();
                });
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }

    /** Crops on a worker thread and answers on the main thread. */
    public void cropAsync(Uri sourceUri, CropCallback callback) {
        if (sourceUri != null) mSourceUri = sourceUri;
        EXECUTOR.execute(() -> {
            try {
                Bitmap cropped = cropImage();
                mainHandler.post(() -> callback.onSuccess(cropped));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }

    /**
     * The frame is cut from the shown bitmap, which loadAsync sampled down to about the view's
     * size, even when a source Uri is set. SimpleCropView instead decodes that region from the
     * source Uri at full resolution.
     */
    protected Bitmap cropImage() throws IllegalStateException {
        Bitmap bitmap = scaleBitmapIfNeeded(getCroppedBitmap());
        mOutputImageWidth = bitmap.getWidth();
        mOutputImageHeight = bitmap.getHeight();
        return bitmap;
    }

    /** The frame's part of the shown image, turned as shown. */
    public Bitmap getCroppedBitmap() {
        Bitmap source = getBitmap();
        if (source == null || !mIsInitialized) throw new IllegalStateException("No image is shown");
        Matrix rotation = new Matrix();
        rotation.setRotate(mAngle);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotation, true);
        Rect rect = calcCropRect(source.getWidth(), source.getHeight());
        return Bitmap.createBitmap(rotated, rect.left, rect.top, Math.max(1, rect.width()), Math.max(1, rect.height()));
    }

    protected Bitmap scaleBitmapIfNeeded(Bitmap bitmap) {
        if (mOutputWidth <= 0 || mOutputWidth == bitmap.getWidth()) return bitmap;
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) mOutputWidth / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, mOutputWidth, height, true);
    }

    /** The frame in pixels of the turned image. */
    protected RectF getActualCropRect() {
        float w = getRotatedWidth(mAngle, mImgWidth, mImgHeight), h = getRotatedHeight(mAngle, mImgWidth, mImgHeight);
        return new RectF(Math.max(0, (mFrameRect.left - mImageRect.left) / mScale),
                Math.max(0, (mFrameRect.top - mImageRect.top) / mScale),
                Math.min(w, (mFrameRect.right - mImageRect.left) / mScale),
                Math.min(h, (mFrameRect.bottom - mImageRect.top) / mScale));
    }

    /** The frame in pixels of the turned image, for that image at the given (unturned) size. */
    protected Rect calcCropRect(int originalImageWidth, int originalImageHeight) {
        float k = originalImageWidth / mImgWidth;
        RectF r = getActualCropRect();
        return new Rect(Math.round(r.left * k), Math.round(r.top * k), Math.round(r.right * k), Math.round(r.bottom * k));
    }

    protected float getRotatedWidth(float angle, float width, float height) {
        return angle % 180 == 0 ? width : height;
    }

    protected float getRotatedHeight(float angle, float width, float height) {
        return angle % 180 == 0 ? height : width;
    }

    /** Scale that fits the image, turned by angle, into the view. */
    protected float calcScale(int viewW, int viewH, float angle) {
        return Math.min(viewW / getRotatedWidth(angle, mImgWidth, mImgHeight), viewH / getRotatedHeight(angle, mImgWidth, mImgHeight));
    }

    /** Fits the image in the padded view of that size and sets the crop mode's frame. */
    public void setupLayout(int viewW, int viewH) {
        if (viewW <= 0 || viewH <= 0 || getBitmap() == null) return;
        mViewWidth = viewW;
        mViewHeight = viewH;
        mCenter = new PointF(getPaddingLeft() + viewW * 0.5f, getPaddingTop() + viewH * 0.5f);
        mScale = calcScale(viewW, viewH, mAngle);
        setupLayoutCalc();
        mFrameRect = calcFrameRect(mImageRect);
        mIsInitialized = true;
        invalidate();
    }

    /** Places the image by mScale, mCenter and mAngle; the frame is left as it is. */
    protected void setupLayoutCalc() {
        mMatrix.setTranslate(mCenter.x - mImgWidth * 0.5f, mCenter.y - mImgHeight * 0.5f);
        mMatrix.postScale(mScale, mScale, mCenter.x, mCenter.y);
        mMatrix.postRotate(mAngle, mCenter.x, mCenter.y);
        mImageRect = new RectF(0, 0, mImgWidth, mImgHeight);
        mMatrix.mapRect(mImageRect);
    }

    private float getRatio(RectF imageRect) {
        return mCropMode == CropMode.FIT_IMAGE ? imageRect.width() / imageRect.height() : mCropMode.ratio;
    }

    /** The largest frame of the mode's ratio, centred in the image. */
    private RectF calcFrameRect(RectF imageRect) {
        float ratio = getRatio(imageRect), w = imageRect.width(), h = imageRect.height();
        if (ratio <= 0) return new RectF(imageRect);
        if (w > h * ratio) w = h * ratio;
        else h = w / ratio;
        return new RectF(imageRect.centerX() - w / 2, imageRect.centerY() - h / 2, imageRect.centerX() + w / 2, imageRect.centerY() + h / 2);
    }

    protected void setImageDrawableInternal(Drawable drawable) {
        super.setImageDrawable(drawable);
        Bitmap bitmap = getBitmap();
        mImgWidth = bitmap.getWidth();
        mImgHeight = bitmap.getHeight();
        invalidate();
    }

    protected Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    public Bitmap getImageBitmap() {
        return getBitmap();
    }

    public Uri getSourceUri() {
        return mSourceUri;
    }

    protected SimpleValueAnimator getAnimator() {
        return mAnimator;
    }

    public void setAnimationEnabled(boolean enabled) {
        mIsAnimationEnabled = enabled;
    }

    public void setCropMode(CropMode mode) {
        mCropMode = mode;
        if (!mIsInitialized) return;
        mFrameRect = calcFrameRect(mImageRect);
        invalidate();
    }

    /**
     * This stub ties the guide lines to the handle mode too, while SimpleCropView sets them
     * separately with setGuideShowMode.
     */
    public void setHandleShowMode(ShowMode mode) {
        mShowHandle = mode == ShowMode.SHOW_ALWAYS;
        invalidate();
    }

    public void setOutputWidth(int outputWidth) {
        mOutputWidth = outputWidth;
    }

    /**
     * Format and quality are only stored here, and no step in this stub reads them, while
     * SimpleCropView applies them when it saves the crop.
     */
    public void setCompressFormat(Bitmap.CompressFormat format) {
        mCompressFormat = format;
    }

    public void setCompressQuality(int quality) {
        mCompressQuality = quality;
    }

    /** Turns the image clockwise, fits it again and sets the mode's frame on it. */
    public void rotateImage(RotateDegrees degrees) {
        if (!mIsInitialized) return;
        if (mIsAnimating) mAnimator.cancelAnimation();
        final float prevAngle = mAngle, prevScale = mScale, newAngle = mAngle + degrees.getValue();
        final float newScale = calcScale(mViewWidth, mViewHeight, newAngle);
        final RectF prevFrame = new RectF(mFrameRect);
        float w = getRotatedWidth(newAngle, mImgWidth, mImgHeight) * newScale * 0.5f;
        float h = getRotatedHeight(newAngle, mImgWidth, mImgHeight) * newScale * 0.5f;
        final RectF newFrame = calcFrameRect(new RectF(mCenter.x - w, mCenter.y - h, mCenter.x + w, mCenter.y + h));
        if (!mIsAnimationEnabled) {
            applyLayout(newAngle % 360, newScale, newFrame);
            return;
        }
        mAnimator.addAnimatorListener(new SimpleValueAnimatorListener() {
            @Override
            public void onAnimationStarted() {
                mIsAnimating = true;
            }

            @Override
            public void onAnimationUpdated(float s) {
                applyLayout(prevAngle + (newAngle - prevAngle) * s, prevScale + (newScale - prevScale) * s,
                        new RectF(prevFrame.left + (newFrame.left - prevFrame.left) * s, prevFrame.top + (newFrame.top - prevFrame.top) * s,
                                prevFrame.right + (newFrame.right - prevFrame.right) * s, prevFrame.bottom + (newFrame.bottom - prevFrame.bottom) * s));
            }

            @Override
            public void onAnimationFinished() {
                applyLayout(newAngle % 360, newScale, newFrame);
                mIsAnimating = false;
            }
        });
        mAnimator.startAnimation(300L);
    }

    private void applyLayout(float angle, float scale, RectF frame) {
        mAngle = angle;
        mScale = scale;
        mFrameRect = frame;
        setupLayoutCalc();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int viewW = w - getPaddingLeft() - getPaddingRight(), viewH = h - getPaddingTop() - getPaddingBottom();
        if (!mIsInitialized) setupLayout(viewW, viewH);
        else if (viewW > 0 && viewH > 0) {
            // A turn fits the picture to the view's present size.
            mViewWidth = viewW;
            mViewHeight = viewH;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || !mIsInitialized) return;
        canvas.drawBitmap(bitmap, mMatrix, mPaintBitmap);
        mOverlayPath.reset();
        mOverlayPath.addRect(mImageRect, Path.Direction.CW);
        mOverlayPath.addRect(mFrameRect, Path.Direction.CW);
        canvas.drawPath(mOverlayPath, mPaintOverlay);
        RectF f = mFrameRect;
        canvas.drawRect(f, mPaintFrame);
        if (!mShowHandle) return;
        for (int i = 1; i < 3; i++) {
            float x = f.left + f.width() * i / 3, y = f.top + f.height() * i / 3;
            canvas.drawLine(x, f.top, x, f.bottom, mPaintGuide);
            canvas.drawLine(f.left, y, f.right, y, mPaintGuide);
        }
        canvas.drawCircle(f.left, f.top, mHandleSize, mPaintHandle);
        canvas.drawCircle(f.right, f.top, mHandleSize, mPaintHandle);
        canvas.drawCircle(f.left, f.bottom, mHandleSize, mPaintHandle);
        canvas.drawCircle(f.right, f.bottom, mHandleSize, mPaintHandle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mIsInitialized || !mIsEnabled || mIsAnimating) return false;
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF f = mFrameRect;
                float reach = mHandleSize + mTouchPadding;
                mDragX = Math.abs(x - f.left) <= reach ? -1 : Math.abs(x - f.right) <= reach ? 1 : 0;
                mDragY = Math.abs(y - f.top) <= reach ? -1 : Math.abs(y - f.bottom) <= reach ? 1 : 0;
                if (mDragX == 0 || mDragY == 0) mDragX = mDragY = 0;
                mDragging = mDragX != 0 || f.contains(x, y);
                if (!mDragging) return false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) return false;
                if (mDragX == 0) moveFrame(x - mLastX, y - mLastY);
                else resizeFrame(x - mLastX, y - mLastY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                invalidate();
                break;
        }
        mLastX = x;
        mLastY = y;
        return true;
    }

    private void moveFrame(float dx, float dy) {
        RectF f = mFrameRect, img = mImageRect;
        f.offset(dx, dy);
        f.offset(Math.max(0, img.left - f.left) + Math.min(0, img.right - f.right),
                Math.max(0, img.top - f.top) + Math.min(0, img.bottom - f.bottom));
    }

    /** Moves the dragged corner, the opposite one staying, within the image and the mode's ratio. */
    private void resizeFrame(float dx, float dy) {
        RectF f = mFrameRect, img = mImageRect;
        float anchorX = mDragX < 0 ? f.right : f.left, anchorY = mDragY < 0 ? f.bottom : f.top;
        float w = f.width() + dx * mDragX, h = f.height() + dy * mDragY;
        float maxW = mDragX < 0 ? anchorX - img.left : img.right - anchorX;
        float maxH = mDragY < 0 ? anchorY - img.top : img.bottom - anchorY;
        float ratio = getRatio(img);
        if (ratio > 0) {
            if (w < h * ratio) w = h * ratio;
            if (w < mMinFrameSize) w = mMinFrameSize;
            if (w / ratio < mMinFrameSize) w = mMinFrameSize * ratio;
            w = Math.min(w, Math.min(maxW, maxH * ratio));
            h = w / ratio;
        } else {
            w = Math.min(Math.max(w, mMinFrameSize), maxW);
            h = Math.min(Math.max(h, mMinFrameSize), maxH);
        }
        float left = mDragX < 0 ? anchorX - w : anchorX, top = mDragY < 0 ? anchorY - h : anchorY;
        f.set(left, top, left + w, top + h);
    }
}
