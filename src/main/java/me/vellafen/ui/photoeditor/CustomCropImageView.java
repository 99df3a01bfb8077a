/*
 * Extends a cropping view with a freehand pen and movable number-plate masks painted onto the
 * photo, plus two-finger zoom and pan while either mode is on. setOriginalBitmap copies the source
 * into an editable bitmap held by drawCanvas and shows that copy. Every onDraw paints the masks
 * and pen strokes into that bitmap in image pixel space, lets the superclass draw it, then draws
 * mask outlines and handles on the screen canvas. Mask corners live in image coordinates with
 * screen copies, and every layout change through setupLayoutWithNewValue refreshes those copies.
 * The scale-change and selection listeners must be set before modes change or masks are selected,
 * since both are called directly.
 */
package me.vellafen.ui.photoeditor;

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
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.content.ContextCompat;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.animation.SimpleValueAnimator;
import com.isseiaoki.simplecropview.animation.SimpleValueAnimatorListener;

import java.util.ArrayList;

import me.vellafen.android.R;
import me.vellafen.imagepicker.NumberPlateDetector;

import timber.log.Timber;

public class CustomCropImageView extends CropImageView implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Called by onScaleEnd with false after snapping back to the mode's starting zoom and with
     * true otherwise, and by setNumberPlateMode with the negation of the new mode.
     */
    protected interface ScaleChangeListener {
        void onScaleChangeListener(boolean isMainMode);
    }

    /**
     * Fired from NumberPlateMask.setSelected, only when a mask's selection flag actually changes,
     * with the new value.
     */
    protected interface SelectedChangeListener {
        void onSelectedChangeListener(boolean selected);
    }

    private final ScaleGestureDetector scaleGesture;
    /**
     * フレーム移動時のスケール変更完了時に呼び出されるリスナーを定義したフィールド
     */
    private ScaleChangeListener scaleChangeListener;
    private SelectedChangeListener selectedChangeListener;
    /**
     * The unmodified source picture. Pen and mask pixels go into a separate copy, so this stays
     * the base that initDrawCanvas restores from, the size used by getCropRect and the image that
     * mask colours are sampled from.
     */
    protected Bitmap originalBitmap;

    // モード用のフラグ
    private boolean cropMode = false;
    /**
     * pencilMode is tested before numberPlateMode in onTouchEvent, so if both are on,
     * single-finger touches draw with the pen.
     */
    private boolean pencilMode = false;
    private boolean numberPlateMode = false;

    /**
     * Last finger or pinch-focus position in screen pixels, shared by pinch tracking, one-finger
     * panning and the start of a mask drag.
     */
    private float prevX;
    private float prevY;

    /**
     * Both are captured on entering pen or plate mode. modeStartScale is the floor that onScaleEnd
     * snaps back to and the base of the 8x zoom cap; mainModeScale is restored on leaving, and
     * panning is allowed only while the scale differs from it.
     */
    private float modeStartScale;
    private float mainModeScale;
    private PointF modeStartCenter;
    private PointF mainModeCenter;

    /**
     * Replaced by a new list in deleteNumberPlate, so no other reference to the list should be
     * kept.
     */
    private ArrayList<NumberPlateMask> numberPlateMaskArray = new ArrayList<>();
    /**
     * Handle fill colours: the first for unselected masks, the second for the selected one.
     */
    private final Paint draggableNPPointPaint = new Paint();
    private final Paint selectedDraggableNPPointPaint = new Paint();
    /**
     * Non-null from a touch-down that hit a handle or a mask until the next up or cancel; while
     * set, every single-finger event goes to ouTouchEventNumberPlatePoint.
     */
    private DraggingNumberPlate draggingNumberPlate = null;

    /**
     * Crop frame saved by setupLayoutForMain and restored by setupLayoutForTrimBegin;
     * followViewSize rescales it along with the view.
     */
    private RectF trimModeFrameRect;
    // The view size the picture was last laid out for.
    private int layoutViewWidth, layoutViewHeight;

    /**
     * True only between a one-finger down and the matching up in pen mode; a second finger clears
     * it so the stroke stops growing.
     */
    private boolean isPainting = false;
    /**
     * The stroke in progress, in image pixel coordinates so it bakes into the bitmap at full
     * resolution and stays aligned through zooms.
     */
    private Path pencilPath = new Path(); // ペンの描写Path
    /**
     * Parallel to pencilPathList: each setPaintColor or setPaintWidth call appends one Paint here
     * and one empty path list there, so the strokes at index i are drawn with paint i and the last
     * entries are the current pen. The constructor's setPaintColor call guarantees at least one
     * entry.
     */
    private final ArrayList<Paint> pencilPaintList = new ArrayList<>();
    private final ArrayList<ArrayList<Path>> pencilPathList = new ArrayList<>();
    /**
     * Null until setOriginalBitmap runs with a bitmap; draws into the bitmap that is shown as the
     * drawable.
     */
    private Canvas drawCanvas;

    public CustomCropImageView(Context context) {
        this(context, null);
    }

    public CustomCropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * setPaintColor runs first so the pen lists are never empty; with no earlier pen the first one
     * is white with stroke width 20.
     */
    public CustomCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // ペイント関連情報
        setPaintColor(Color.WHITE);

        // ナンバープレートの頂点ポイントの色
        draggableNPPointPaint.setAntiAlias(true);
        draggableNPPointPaint.setFilterBitmap(true);
        draggableNPPointPaint.setStyle(Paint.Style.FILL);
        draggableNPPointPaint.setColor(ContextCompat.getColor(context, R.color.lime_accent_shade100));
        selectedDraggableNPPointPaint.setAntiAlias(true);
        selectedDraggableNPPointPaint.setFilterBitmap(true);
        selectedDraggableNPPointPaint.setStyle(Paint.Style.FILL);
        selectedDraggableNPPointPaint.setColor(ContextCompat.getColor(context, R.color.light_lime_green));

        // ピンチイン・ピンチアウト通知クラス
        scaleGesture = new ScaleGestureDetector(getContext(), this);
    }

    protected void setScaleChangeListener(ScaleChangeListener scaleChangeListener) {
        this.scaleChangeListener = scaleChangeListener;
    }

    protected void setSelectedChangeListener(SelectedChangeListener selectedChangeListener) {
        this.selectedChangeListener = selectedChangeListener;
    }

    /**
     * ベクター間の引き算を実施
     * @param vec1 ベクトル1
     * @param vec2 ベクトル2
     * @return 引き算の結果
     */
    private static PointF subtractPoint(PointF vec1, PointF vec2) {
        return new PointF(vec1.x - vec2.x, vec1.y - vec2.y);
    }

    /**
     * ベクトルの外積を計算
     * @param v1 ベクトル1の座標位置
     * @param v2 ベクトル2の座標位置
     * @return 外積の結果
     */
    private static float crossProduct(PointF v1, PointF v2) {
        return v1.x * v2.y - v1.y * v2.x;
    }

    /**
     * Euclidean distance, used to find the handle nearest a touch.
     */
    private static double getDist(PointF a1, PointF a2) {
        float ax = a1.x - a2.x;
        float ay = a1.y - a2.y;
        return Math.sqrt(ax * ax + ay * ay);
    }

    /**
     * タッチ座標が図面内に入っているか判断
     * @param p　タッチ座標
     * @param p1 ROI座標の1点目
     * @param p2 ROI座標の2点目
     * @param p3 ROI座標の3点目
     * @param p4 ROI座標の4点目
     * @return　true：範囲内である
     */
    private static boolean isInsideRect(PointF p, PointF p1, PointF p2, PointF p3, PointF p4) {
        if (p == null || p1 == null || p2 == null || p3 == null || p4 == null)
            return false;

        // 外積ベクトルを計算して正方形内に入るか判断
        float v1 = crossProduct(subtractPoint(p2, p1), subtractPoint(p, p1));
        float v2 = crossProduct(subtractPoint(p3, p2), subtractPoint(p, p2));
        float v3 = crossProduct(subtractPoint(p4, p3), subtractPoint(p, p3));
        float v4 = crossProduct(subtractPoint(p1, p4), subtractPoint(p, p4));
        return (v1 <= 0 && v2 <= 0 && v3 <= 0 && v4 <= 0) || (v1 >= 0 && v2 >= 0 && v3 >= 0 && v4 >= 0);
    }

    /**
     * 描写用のバッファキャンバスを初期化
     */
    private void initDrawCanvas() {
        // 配置する写真が未確定の場合は何もしない
        if(originalBitmap == null) {
            return;
        }

        // 画像の大きさを取得
        int w = originalBitmap.getWidth();
        int h = originalBitmap.getHeight();

        // 描写用のビットマップを作成
        Bitmap drawBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawBitmap);

        // 元画像を描写してビューにセット
        Rect rect = new Rect(0, 0, w, h);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        drawCanvas.drawBitmap(originalBitmap, rect, rect, paint);
        setImageDrawableInternal(new BitmapDrawable(getResources(), drawBitmap));
    }

    /**
     * Scale, centre and frame are copied before the drawable is swapped and reapplied after, so
     * the view keeps its zoom and position; the copies also stop later changes to the live objects
     * from reaching the saved values.
     */
    private void resetDrawCanvas() {
        float curScale = mScale;
        PointF curCenter = new PointF(mCenter.x, mCenter.y);
        RectF curFrameRect = new RectF(mFrameRect);
        initDrawCanvas();

        // 再描写を実施
        setupLayoutWithNewValue(curScale, curCenter, curFrameRect);
    }

    /**
     * 矩形データ一覧でナンバープレートの配列情報を更新する
     * @param npRects ナンバープレートを　4点で囲っている　矩形データの配列
     */
    public void setNumberPlateRects(NumberPlateDetector.Rect[] npRects) {
        // 引数がnullまたは空の場合は何もしない
        if(npRects == null || npRects.length <= 0) {
            return;
        }

        // ナンバープレートの矩形データからマスク追加
        for(NumberPlateDetector.Rect npRect : npRects) {
            NumberPlateMask mask = new NumberPlateMask(
                    getContext(),
                    npRect.platePoints,
                    originalBitmap);
            numberPlateMaskArray.add(mask);
        }

        // 再描写を実施
        invalidate();
    }

    /**
     * ナンバープレートマスクを表示状態で追加する
     * @param npRect ナンバープレートを「4点」で囲っている「矩形データ」
     */
    protected void addCenterNumberPlateRects(PointF[] npRect) {
        NumberPlateMask mask = new NumberPlateMask(
                getContext(),
                npRect,
                originalBitmap);
        mask.showMask = true;
        numberPlateMaskArray.add(mask);
        resetDrawCanvas();
    }

    /**
     * 選択されているナンバープレートマスクを削除する
     */
    protected void deleteNumberPlate() {
        // 選択されているマスク以外を抽出
        ArrayList<NumberPlateMask> newArray = new ArrayList<>();
        for (NumberPlateMask numberPlateMask : numberPlateMaskArray){
            if (!numberPlateMask.selected)
                newArray.add(numberPlateMask);
        }
        numberPlateMaskArray = newArray;
        resetDrawCanvas();
    }

    /**
     * 選択されているナンバープレート表示の色を変更する
     * @param color 変更する対象の色
     */
    protected void setSelectedMaskColor(int color) {
        for(NumberPlateMask numberPlateMask : numberPlateMaskArray) {
            if(numberPlateMask.selected)
                numberPlateMask.numberPlatePaint.setColor(color);
        }
        // Rebuilding replaces the old fill, baked into the bitmap, with the new colour.
        resetDrawCanvas();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Masks and pencil strokes are painted into drawCanvas, a bitmap in image pixel space, so
        // they become part of the displayed image. They go in before the image is drawn, so each
        // frame shows the latest of them. The outlines and handles are painted on the view canvas
        // in screen coordinates.
        // ナンバーマスク(四角表記)の表示処理
        drawNumberPlates(drawCanvas);
        drawPencil(drawCanvas);
        super.onDraw(canvas);

        drawTempNumberPlate(canvas);
    }

    /**
     * マスク表示を描写する
     * @param mCanvas 描写するキャンバス
     */
    private void drawNumberPlates(Canvas mCanvas) {
        // 引数がなければ何もしない
        if (mCanvas == null || numberPlateMaskArray == null)
            return;

        for (NumberPlateMask numberPlateMask : numberPlateMaskArray){
            if (numberPlateMask != null)
                numberPlateMask.drawNumberPlatePath(mCanvas);
        }
    }

    /**
     * マスク移動線を描写する
     * @param canvas 描写するキャンバス
     */
    private void drawTempNumberPlate(Canvas canvas) {
        // ナンバープレート系のモード以外であれば何もしない
        if (!numberPlateMode)
            return;

        // 引数がなければ何もしない
        if (canvas == null || numberPlateMaskArray == null)
            return;

        for (NumberPlateMask numberPlateMask : numberPlateMaskArray){
            if (numberPlateMask != null)
                numberPlateMask.drawTempPath(canvas);
        }
    }

    /**
     * 描画ペンを描写する
     * @param canvas 描写するキャンバス
     */
    private void drawPencil(Canvas canvas) {
        // 引数がなければ何もしない
        if (canvas == null)
            return;

        // 過去描写済の線
        if (pencilPaintList != null && pencilPathList != null) {
            for (int i = 0; i < pencilPaintList.size(); i++) {
                // ペイントとパスが取得できなければ次へ
                Paint paint = pencilPaintList.get(i);
                ArrayList<Path> paths = pencilPathList.get(i);
                if (paint == null || paths == null)
                    continue;

                for (Path path : paths){
                    canvas.drawPath(path, paint);
                }
            }
        }

        // 描写中の線
        Paint paint = getCurrentPaint();
        if (pencilPath != null && paint != null)
            canvas.drawPath(pencilPath, paint);
    }

    /**
     * ピンチインtOUTに対応した処理
     * @param detector ピンチイントアウトの変化量
     * @return	true：イベント処理成功
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // ピンチイントアウトした拡大率を取得
        float scaleFactor = detector.getScaleFactor();

        // モードでセットした倍率以内に収める
        float mScaleNew = mScale * scaleFactor;
        // Past 8 times the mode's starting scale the zoom is held and the factor set to 1, so only
        // the pan part still applies.
        if (mScaleNew > modeStartScale * 8){
            mScaleNew = mScale;
            scaleFactor = 1; // ズーム動作を止める
        }

        // 拡大率に合わせて移動を計算する
        float moveX = detector.getFocusX() - prevX;
        float moveY = detector.getFocusY() - prevY;
        float offsetX = mCenter.x - detector.getFocusX();
        float offsetY = mCenter.y - detector.getFocusY();
        float mCenterXNew = detector.getFocusX() + offsetX * scaleFactor + moveX;
        float mCenterYNew = detector.getFocusY() + offsetY * scaleFactor + moveY;
        setupLayoutWithNewValue(mScaleNew, new PointF(mCenterXNew, mCenterYNew), mFrameRect);

        // 次ループで使用する値をセット
        prevX = detector.getFocusX();
        prevY = detector.getFocusY();

        return true;
    }

    /**
     * ピンチインtOUTを開始する際
     * @param detector ピンチイントアウトの変化量
     * @return	true：イベント処理成功
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        prevX = detector.getFocusX();
        prevY = detector.getFocusY();
        pencilPath.reset();
        resetDrawCanvas();
        return true;
    }

    /**
     * ピンチインtOUTを終了する際
     * @param detector ピンチイントアウトの変化量
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // 現状のアニメーションを取得
        boolean isAnimationEnabledTmp = mIsAnimationEnabled;
        setAnimationEnabled(true);

        // モード開始時の写真のスケール以内になっていたら復帰
        if (mScale < modeStartScale) {
            setupLayoutForTrimAnimation(modeStartScale, modeStartCenter, mFrameRect);
            scaleChangeListener.onScaleChangeListener(false);
        }

        else {
            // 枠内に戻す
            float offsetLeft = 0.0f;
            if (mImageRect.left > mFrameRect.left)
                offsetLeft = mImageRect.left - mFrameRect.left;

            float offsetTop = 0.0f;
            if (mImageRect.top > mFrameRect.top)
                offsetTop = mImageRect.top - mFrameRect.top;

            float offsetRight = offsetLeft;
            if ( mImageRect.right < mFrameRect.right)
                offsetRight = mImageRect.right - mFrameRect.right;

            float offsetBottom = offsetTop;
            if ( mImageRect.bottom < mFrameRect.bottom)
                offsetBottom = mImageRect.bottom - mFrameRect.bottom;

            float newCenterX = mCenter.x - offsetRight;
            float newCenterY = mCenter.y - offsetBottom;
            setupLayoutForTrimAnimation(mScale, new PointF(newCenterX, newCenterY), mFrameRect);
            scaleChangeListener.onScaleChangeListener(true);
        }
        setAnimationEnabled(isAnimationEnabledTmp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ２本指で移動＋拡大縮小を可能にする。
        if (ev.getPointerCount() > 1 && (pencilMode || numberPlateMode)) {
            isPainting = false;
            scaleGesture.onTouchEvent(ev);
            return true;
        }

        // ペンを使用する状態の場合
        if(pencilMode){
            ouTouchEventPencil(ev);
            return true;
        }

        // ナンバーを取得する場合
        if(numberPlateMode) {
            // 点があるか調べる
            float ex = ev.getX();
            float ey = ev.getY();
            int action = ev.getAction();

            // 押したときの処理
            if(action == MotionEvent.ACTION_DOWN) {
                prevX = ex;
                prevY = ey;
                if (draggingNumberPlate == null) {
                    // まず点を探す
                    draggingNumberPlate  = detectTappedNumberPlatePoint(ex, ey);

                    // 点無ければ範囲を探す
                    if (draggingNumberPlate == null) {
                        // タップした範囲のマスクを選択する
                        NumberPlateMask selectedMask = detectTappedNumberPlateMask(ex, ey);
                        if(selectedMask != null) {
                            draggingNumberPlate = new DraggingNumberPlate(selectedMask, -1, ex, ey);
                            draggingNumberPlate.mask.showMask = true;
                            draggingNumberPlate.mask.setSelected(true);
                        }
                    }
                    // The zero-length move still sets dragging, which stops the baked fill being
                    // drawn, and the rebuild erases the old fill so only the screen preview shows
                    // while dragging.
                    if (draggingNumberPlate != null) {
                        draggingNumberPlate.move(ex, ey);
                        resetDrawCanvas();
                    }
                }
            }

            // 移動中情報があれば再処理に回す
            if (draggingNumberPlate != null) {
                ouTouchEventNumberPlatePoint(ev);
                return true;
            }

            // 移動を実施
            if(action == MotionEvent.ACTION_MOVE && mScale != mainModeScale){
                float moveX = ex - prevX;
                float moveY = ey - prevY;
                mCenter.x += moveX;
                mCenter.y += moveY;
                invalidate();
                setupLayoutCalc();
                updateNumberPlatePoints();
                prevX = ex;
                prevY = ey;
            }
        }

        // トリミング・ペンシル・ナンバーレター以外の処理
        if (!numberPlateMode && !pencilMode)
            return super.onTouchEvent(ev);

        // それ以外の場合は処理済とする
        return true;
    }

    /**
     * ペンを使用する処理
     * @param ev 処理対象イベント
     */
    private void ouTouchEventPencil(MotionEvent ev) {
        // タッチ座標を画像座標に変換する
        PointF p = new PointF(ev.getX(), ev.getY());
        p = getPointOnImage(p);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // 1本タッチのみ描写する
                if (ev.getPointerCount() == 1) {
                    isPainting = true;
                    pencilPath.reset();
                    pencilPath.moveTo(p.x, p.y);
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isPainting) {
                    pencilPath.lineTo(p.x, p.y);
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (isPainting) {
                    // 最終ポイントまで線を引いて終了
                    pencilPath.lineTo(p.x, p.y);
                    invalidate();
                    // The finished path is kept by reference in the current pen's list, so a new
                    // Path object must replace it rather than resetting it.
                    getCurrentPathArray().add(pencilPath);
                    pencilPath = new Path();
                    isPainting = false;
                }
                break;
            }
        }
    }

    /**
     * ナンバプレートポイントを使用した処理
     * @param ev 処理対象イベント
     */
    private void ouTouchEventNumberPlatePoint(MotionEvent ev) {
        // タッチしたポイントが範囲内か調べる
        PointF p = new PointF(ev.getX(), ev.getY());
        p = getPointOnImage(p);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // Moves are ignored while the finger maps outside 0..mImgWidth by 0..mImgHeight in
                // image coordinates, and the next move inside applies the whole delta since the
                // last accepted one.
                if (p.x < 0 || p.x > mImgWidth || p.y < 0 || p.y > mImgHeight) {
                    break;
                }
                // Raw screen coordinates are used because the dragged corner copies are in screen
                // space.
                draggingNumberPlate.move(ev.getX(), ev.getY());
                invalidate();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            // Converts the dragged screen corners back into image coordinates and ends the drag.
            case MotionEvent.ACTION_UP: {
                draggingNumberPlate.finish();
                draggingNumberPlate  = null;
                invalidate();
            }
        }
    }

    /**
     * タッチ位置を含むナンバープレートマスクを探す
     * @param ex タッチしたX
     * @param ey タッチしたY
     * @return タッチ位置を含むナンバープレートマスク
     */
    private NumberPlateMask detectTappedNumberPlateMask(float ex, float ey) {
        // ナンバープレートマスクがなければ何もしない
        if (numberPlateMaskArray == null)
            return null;

        NumberPlateMask tappedNumberPlateMask = null;

        // 画像角度に合わせて4点の座標位置を変更する
        int numberPlateMask0Index, numberPlateMask1Index, numberPlateMask2Index, numberPlateMask3Index;
        // The four corners are taken in an order shifted by the rotation, for example corners
        // 1,2,3,0 at 90 degrees.
        if (mAngle == RotateDegrees.ROTATE_90D.getValue()) {
            numberPlateMask0Index = 1;
            numberPlateMask1Index = 2;
            numberPlateMask2Index = 3;
            numberPlateMask3Index = 0;
        }
        else if (mAngle == RotateDegrees.ROTATE_180D.getValue()) {
            numberPlateMask0Index = 2;
            numberPlateMask1Index = 3;
            numberPlateMask2Index = 0;
            numberPlateMask3Index = 1;
        }
        else if (mAngle == RotateDegrees.ROTATE_270D.getValue()) {
            numberPlateMask0Index = 3;
            numberPlateMask1Index = 0;
            numberPlateMask2Index = 1;
            numberPlateMask3Index = 2;
        }
        else { // 0°回転
            numberPlateMask0Index = 0;
            numberPlateMask1Index = 1;
            numberPlateMask2Index = 2;
            numberPlateMask3Index = 3;
        }

        // まず枠内をタッチしているかどうかで判定
        for (NumberPlateMask numberPlateMask: numberPlateMaskArray) {
            // 4点の座標がなければ選択を解除する
            if (numberPlateMask.numberPlatePoints == null || 4 != numberPlateMask.numberPlatePoints.length) {
                numberPlateMask.setSelected(false);
                continue;
            }
            // 4点共座標をスクリーン用座標位置に変換する
            PointF p1 = getPointOnScreen(numberPlateMask.numberPlatePoints[numberPlateMask0Index]);
            PointF p2 = getPointOnScreen(numberPlateMask.numberPlatePoints[numberPlateMask1Index]);
            PointF p3 = getPointOnScreen(numberPlateMask.numberPlatePoints[numberPlateMask2Index]);
            PointF p4 = getPointOnScreen(numberPlateMask.numberPlatePoints[numberPlateMask3Index]);

            // タッチ座標が範囲内か調べる
            if (isInsideRect(new PointF(ex, ey), p1, p2, p3, p4))
                tappedNumberPlateMask = numberPlateMask;
            else
                numberPlateMask.setSelected(false);
        }
        return tappedNumberPlateMask;
    }

    /**
     * タッチ位置に最も近いナンバープレートの頂点を探す
     * @param ex タッチしたX
     * @param ey タッチしたY
     * @return ドラッグ対象の頂点情報（なければnull）
     */
    private DraggingNumberPlate detectTappedNumberPlatePoint(float ex, float ey){
        if(numberPlateMaskArray == null)
            return null;

        int dPnt1Index = 0;
        NumberPlateMask nearNPMask = null;
        double nearPointDist = 99999999;

        // 画面座標用に表示している点を取得し一番近い点を探す
        for(NumberPlateMask numberPlateMask: numberPlateMaskArray){
            if(numberPlateMask.tempNumberPlatePoints == null || !numberPlateMask.showMask)
                continue;

            for(int i = 0; i < numberPlateMask.tempNumberPlatePoints.length; i++) {
                // ナンバープレートのポイントからタッチポイントの距離を計算
                PointF nPMaskPoint = numberPlateMask.tempNumberPlatePoints[i];
                double dist = getDist(nPMaskPoint, new PointF(ex, ey));
                if(nearPointDist > dist) {
                    nearNPMask = numberPlateMask;
                    nearPointDist = dist;
                    dPnt1Index = i;
                }
            }
        }

        // ハンドラーサイズ内にあれば返却
        if(nearNPMask != null && nearPointDist <= mHandleSize + mTouchPadding){
            nearNPMask.setSelected(true);
            return new DraggingNumberPlate(nearNPMask, dPnt1Index, ex, ey);
        }
        return null;
    }

    /**
     * Clears every pen's strokes but keeps the pens themselves, so the current colour and width
     * carry on; the rebuild erases the strokes already baked into the bitmap.
     */
    public void resetPencilPath() {
        // ペンの描写リストを削除
        for (ArrayList<Path> paths : pencilPathList) {
            if (paths == null || paths.size() == 0)
                continue;
            paths.clear();
        }

        // ペンの線を再描写
        resetDrawCanvas();
    }

    /**
     * Undoes the view offset and scale, then the rotation. Example: image rect at (100,50), scale
     * 2, touch (300,250) gives (100,100); at 90 degrees with mImgHeight 600 it becomes (100,500),
     * and getPointOnScreen maps that back to (300,250). Angles other than 0, 90, 180 and 270 are
     * treated as unrotated.
     */
    private PointF getPointOnImage(PointF point) {
        // ビュー座標を画像座標に変換する
        float x = (point.x - mImageRect.left) / mScale;
        float y = (point.y - mImageRect.top) / mScale;

        // 回転されている場合は、画像の回転を戻す
        if (mAngle == 0.0f) {
            return new PointF(x, y);
        }
        if (mAngle == RotateDegrees.ROTATE_90D.getValue()) {
            return new PointF(y, mImgHeight - x);
        }
        if (mAngle == RotateDegrees.ROTATE_180D.getValue()) {
            return new PointF(mImgWidth - x, mImgHeight - y);
        }
        if (mAngle == RotateDegrees.ROTATE_270D.getValue()) {
            return new PointF(mImgWidth - y, x);
        }
        return new PointF(x, y);
    }

    /**
     * Inverse of getPointOnImage: rotates image coordinates into the displayed orientation, then
     * scales and offsets by the image rect, or by zero if that rect is not set yet.
     */
    private PointF getPointOnScreen(PointF point) {
        float x, y;
        if (mAngle == 0.0f) {
            x = point.x;
            y = point.y;
        }
        else if (mAngle == RotateDegrees.ROTATE_90D.getValue()) {
            x = mImgHeight - point.y;
            y = point.x;
        }
        else if (mAngle == RotateDegrees.ROTATE_180D.getValue()) {
            x = mImgWidth - point.x;
            y = mImgHeight - point.y;
        }
        else if (mAngle == RotateDegrees.ROTATE_270D.getValue()) {
            x = point.y;
            y = mImgWidth - point.x;
        }
        else {
            x = point.x;
            y = point.y;
        }

        // 画面上の座標に変換する
        if (mImageRect != null) {
            x = x * mScale + mImageRect.left;
            y = y * mScale + mImageRect.top;
        }
        else {
            x = x * mScale + 0;
            y = y * mScale + 0;
        }
        return new PointF(x, y);
    }

    /**
     * A null bitmap leaves the drawing canvas as it was, because initDrawCanvas returns early.
     */
    public void setOriginalBitmap(Bitmap originalBitmap) {
        this.originalBitmap = originalBitmap;
        initDrawCanvas();
    }

    /**
     * Shows or hides every mask and clears all selection; the rebuild removes fills of masks that
     * were just hidden.
     */
    public void setMaskAllNumberPlate(boolean showMask) {
        // ナンバープレートマスクがなければ何もしない
        if (numberPlateMaskArray == null)
            return;

        // 引数の状況に合わせてマスクの表示状態を設定する
        for (NumberPlateMask numberPlateMask: numberPlateMaskArray) {
            numberPlateMask.showMask = showMask;
            numberPlateMask.setSelected(false);
        }
        resetDrawCanvas();
    }

    /**
     * No rebuild is needed because selection only changes what is drawn on the view canvas, and
     * setSelected already invalidates.
     */
    public void setDeselectedAllMask() {
        // ナンバープレートマスクがなければ何もしない
        if (numberPlateMaskArray == null)
            return;

        // 選択状態を解除する
        for (NumberPlateMask numberPlateMask: numberPlateMaskArray) {
            numberPlateMask.setSelected(false);
        }
    }

    public boolean getCropMode() { return cropMode; }
    public void setCropMode(boolean isCPMode) { this.cropMode = isCPMode; }

    public boolean getPencilMode() { return pencilMode; }
    /**
     * Entering records the current zoom and centre as both the zoom floor and the restore target.
     * Leaving animates back to them, or does nothing if pen or plate mode has never been entered,
     * because the scale is still 0; unlike setNumberPlateMode it does not call the scale listener.
     */
    public void setPencilMode(boolean isPencilMode) {
        this.pencilMode = isPencilMode;
        // ペンシルモードに入った場合
        if (isPencilMode) {
            modeStartScale = mScale;
            modeStartCenter = mCenter;
            mainModeScale = mScale;
            mainModeCenter = mCenter;
            return;
        }

        // ペンシルモード修了時
        if(mainModeScale == 0 || mainModeCenter == null)
            return;
        // 現状のアニメーションを取得
        boolean isAnimationEnabledTmp = mIsAnimationEnabled;
        setAnimationEnabled(true);
        setupLayoutForTrimAnimation(mainModeScale, mainModeCenter, mFrameRect);
        setAnimationEnabled(isAnimationEnabledTmp);
    }

    public boolean getNumberPlateMode() { return numberPlateMode; }
    public void setNumberPlateMode(boolean isNPMode) {
        this.numberPlateMode = isNPMode;
        // ナンバーモードに入った場合
        if (isNPMode) {
            modeStartScale = mScale;
            modeStartCenter = mCenter;
            mainModeScale = mScale;
            mainModeCenter = mCenter;
        }

        // ナンバーモード修了時
        else if (mainModeScale != 0 && mainModeCenter != null) {
            // 現状のアニメーションを取得
            boolean isAnimationEnabledTmp = mIsAnimationEnabled;
            setAnimationEnabled(true);
            setupLayoutForTrimAnimation(mainModeScale, mainModeCenter, mFrameRect);
            setAnimationEnabled(isAnimationEnabledTmp);
        }
        // Called on every mode change, so the scale listener must be set beforehand.
        scaleChangeListener.onScaleChangeListener(!isNPMode);
    }

    /**
     * Each call starts a new pen, so earlier strokes keep their own colour. The new pen inherits
     * the last pen's width, or 20 if there is none; for example, after a white width-20 pen,
     * setPaintColor with red gives a red width-20 pen.
     */
    public void setPaintColor(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        int endIndex = pencilPaintList.size();
        float width;
        if(endIndex > 0)
            width = pencilPaintList.get(endIndex - 1).getStrokeWidth();
        else width = 20;
        paint.setStrokeWidth(width);
        pencilPaintList.add(paint);

        ArrayList<Path> pathArray = new ArrayList<>();
        pencilPathList.add(pathArray);
    }

    /**
     * Mirror of setPaintColor: starts a new pen with the given width and the last pen's colour, or
     * white if there is none.
     */
    public void setPaintWidth(float width) {
        Paint paint = new Paint();
        paint.setStrokeWidth(width);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        int endIndex = pencilPaintList.size();
        int color;
        if(endIndex > 0)
            color = pencilPaintList.get(endIndex - 1).getColor();
        else color = Color.WHITE;
        paint.setColor(color);
        pencilPaintList.add(paint);

        ArrayList<Path> pathArray = new ArrayList<>();
        pencilPathList.add(pathArray);
    }

    /**
     * 現状の画筆をリスト情報から返却
     * @return 現在の画筆
     */
    private Paint getCurrentPaint() {
        // Never fails on an empty list, because the constructor always adds the first pen.
        int endIndex = pencilPaintList.size();
        return pencilPaintList.get(endIndex - 1);
    }

    /**
     * 描写中のPathArrayを返却
     */
    private ArrayList<Path> getCurrentPathArray() {
        int endIndex = pencilPathList.size();
        return pencilPathList.get(endIndex - 1);
    }

    /**
     * 元画像上の切り取り範囲を返却
     */
    public Rect getCropRect() {
        // 元画像のサイズで切り取り範囲を計算
        Rect rect = calcCropRect(originalBitmap.getWidth(), originalBitmap.getHeight());

        // 回転角度がある場合は回転してもとに戻す
        if (mAngle != 0) {
            // 書き戻す
            RectF rectF = new RectF(rect);
            Matrix matrix = new Matrix();
            matrix.setRotate(-mAngle);
            matrix.mapRect(rectF);
            // 負の座標になった場合は画像内に移動する
            rectF.offset(rectF.left < 0 ? originalBitmap.getWidth() : 0, rectF.top < 0 ? originalBitmap.getHeight() : 0);
            rect = new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        }
        return rect;
    }

    /**
     * オリジナルビットマップを再トリミング
     * @return トリミングしたBitmap
     */
    @Override
    protected Bitmap cropImage() throws IllegalStateException {
        Bitmap bitmap = scaleBitmapIfNeeded(getCroppedBitmap());
        mOutputImageWidth = bitmap.getWidth();
        mOutputImageHeight = bitmap.getHeight();
        return bitmap;
    }

    @Override
    public void setupLayout(int viewW, int viewH) {
        super.setupLayout(viewW, viewH);
        layoutViewWidth = viewW;
        layoutViewHeight = viewH;
        updateNumberPlatePoints();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        followViewSize();
    }

    /**
     * The picture, its frames and the plates follow the view's size: what was fitted to the size
     * last laid out for is fitted to this one. A running animation ends on targets for that size,
     * so this waits for its end.
     */
    private void followViewSize() {
        if (mIsAnimating) {
            postOnAnimation(this::followViewSize);
            return;
        }
        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (getImageBitmap() == null || layoutViewWidth <= 0 || layoutViewHeight <= 0 || viewW <= 0 || viewH <= 0
                || (viewW == layoutViewWidth && viewH == layoutViewHeight)) return;
        // k is the ratio of fit scales between the new and old sizes. The matrix moves the old
        // content centre to the origin, scales by k and moves it to the new centre; for example,
        // with zero padding, old view 1000x800, new 500x400 and k = 0.5, a centre at (500,400)
        // maps to (250,200).
        float k = calcScale(viewW, viewH, mAngle) / calcScale(layoutViewWidth, layoutViewHeight, mAngle);
        Matrix follow = new Matrix();
        follow.setTranslate(-getPaddingLeft() - layoutViewWidth * 0.5f, -getPaddingTop() - layoutViewHeight * 0.5f);
        follow.postScale(k, k);
        follow.postTranslate(getPaddingLeft() + viewW * 0.5f, getPaddingTop() + viewH * 0.5f);
        float[] center = {mCenter.x, mCenter.y};
        follow.mapPoints(center);
        RectF frame = new RectF();
        follow.mapRect(frame, mFrameRect);
        if (trimModeFrameRect != null) {
            // Copied before mapping because setupLayoutForMain stores mFrameRect itself here, and
            // mapping in place would also change that rect.
            trimModeFrameRect = new RectF(trimModeFrameRect);
            follow.mapRect(trimModeFrameRect);
        }
        layoutViewWidth = viewW;
        layoutViewHeight = viewH;
        setupLayoutWithNewValue(mScale * k, new PointF(center[0], center[1]), frame);
    }

    //== トリミング用レイアウトのアニメーション ==//
    protected void setupLayoutForTrimBegin(int viewW, int viewH) {
        if (viewW == 0 || viewH == 0) return;
        layoutViewWidth = viewW;
        layoutViewHeight = viewH;

        float newScale = calcScale(viewW, viewH, mAngle);
        PointF newCenter = new PointF(getPaddingLeft() + viewW * 0.5f, getPaddingTop() + viewH * 0.5f);
        RectF newFrameRect = trimModeFrameRect == null ? mFrameRect : new RectF(trimModeFrameRect);

        setupLayoutForTrimAnimation(newScale, newCenter, newFrameRect);
    }

    /**
     * Saves the current crop frame, then zooms so the crop region fills the view with a frame of
     * the same aspect ratio.
     */
    protected void setupLayoutForMain(int viewW, int viewH) {
        if (viewW == 0 || viewH == 0) return;
        layoutViewWidth = viewW;
        layoutViewHeight = viewH;

        trimModeFrameRect = mFrameRect;
        float newScale = calcScaleForTrim(viewW, viewH);
        PointF newCenter = calcCenterForTrim(newScale, mAngle);
        RectF newFrameRect = calcFrameRectForTrim(viewW, viewH);

        setupLayoutForTrimAnimation(newScale, newCenter, newFrameRect);
    }

    /**
     * Any running animation is cancelled first. The scale, centre and each frame edge are
     * interpolated linearly over 300 ms from their current values; at fraction 0.5 a scale going
     * from 1 to 2 is 1.5. The finish step sets the exact targets; with animation off they are
     * applied at once.
     */
    private void setupLayoutForTrimAnimation(float newScale, PointF newCenter, RectF newFrameRect) {
        if (mIsAnimating) {
            getAnimator().cancelAnimation();
        }

        final float prevScale = mScale;
        final PointF prevCenter = new PointF(mCenter.x, mCenter.y);
        final RectF prevFrameRect = new RectF(mFrameRect);

        final float scaleDiff = newScale - prevScale;
        final float xCenterDiff = newCenter.x - prevCenter.x;
        final float yCenterDiff = newCenter.y - prevCenter.y;
        final float frameLeftDiff = newFrameRect.left - prevFrameRect.left;
        final float frameTopDiff = newFrameRect.top - prevFrameRect.top;
        final float frameRightDiff = newFrameRect.right - prevFrameRect.right;
        final float frameBottomDiff = newFrameRect.bottom - prevFrameRect.bottom;

        if (mIsAnimationEnabled) {
            SimpleValueAnimator animator = getAnimator();
            animator.addAnimatorListener(new SimpleValueAnimatorListener() {
                @Override
                public void onAnimationStarted() {
                    mIsAnimating = true;
                }

                @Override
                public void onAnimationUpdated(float scale) {
                    float targetScale = prevScale + scaleDiff * scale;
                    PointF targetCenter = new PointF(prevCenter.x + xCenterDiff * scale,
                            prevCenter.y + yCenterDiff * scale);
                    RectF tempFrameRect = new RectF(prevFrameRect.left + frameLeftDiff * scale,
                            prevFrameRect.top + frameTopDiff * scale,
                            prevFrameRect.right + frameRightDiff * scale,
                            prevFrameRect.bottom + frameBottomDiff * scale);

                    setupLayoutWithNewValue(targetScale, targetCenter, tempFrameRect);
                }

                @Override
                public void onAnimationFinished() {
                    setupLayoutWithNewValue(newScale, newCenter, newFrameRect);
                    mIsAnimating = false;
                }
            });
            animator.startAnimation(300L);
        } else {
            setupLayoutWithNewValue(newScale, newCenter, newFrameRect);
        }
    }

    /**
     * Layout changes in this class go through here, except one-finger panning, so the image rect,
     * redraw and plate screen corners stay in step with the new scale and centre.
     */
    private void setupLayoutWithNewValue(float newScale, PointF newCenter, RectF newFrameRect) {
        mScale = newScale;
        mCenter = newCenter;
        mFrameRect = newFrameRect;
        setupLayoutCalc();
        invalidate();
        updateNumberPlatePoints();
    }

    /**
     * Chooses the scale from the dimension that limits the fit. Example: a 1000x500 view (ratio 2)
     * with a 400x100 crop (ratio 4) is width-limited, giving 1000/400 = 2.5; a 100x100 crop (ratio
     * 1) is height-limited, giving 500/100 = 5. A zero size gives 1.
     */
    private float calcScaleForTrim(int mViewW, int mViewH) {
        if (mViewW == 0 || mViewH == 0) return 1.0f;
        float viewRatio = mViewW / (float) mViewH;

        // 切り取り枠
        RectF actualCropRect = getActualCropRect();
        if (actualCropRect.width() == 0 || actualCropRect.height() == 0) {
            return 1.0f;
        } else {
            float cropRatio = actualCropRect.width() / actualCropRect.height();

            if (cropRatio >= viewRatio) {
                return mViewW / actualCropRect.width();
            } else if (cropRatio < viewRatio) {
                return mViewH / actualCropRect.height();
            } else {
                return 1.0f;
            }
        }
    }

    /**
     * The offset from the rotated image's centre to the crop centre, scaled to screen pixels, is
     * taken off the current centre so the crop centre lands where the image centre was. Example:
     * crop centre (300,200) in a 400x400 image gives offset (100,0), and at scale 2.5 the centre
     * moves 250 left.
     */
    private PointF calcCenterForTrim(float newScale, float newAngle) {
        // 切り取り枠
        RectF actualCropRect = getActualCropRect();
        float newRotatedWidth = getRotatedWidth(newAngle, getBitmap().getWidth(), getBitmap().getHeight());
        float newRotatedHeight = getRotatedHeight(newAngle, getBitmap().getWidth(), getBitmap().getHeight());
        PointF newRotatedImageCenter = new PointF(newRotatedWidth * 0.5f, newRotatedHeight * 0.5f);
        PointF vector = new PointF(actualCropRect.centerX() - newRotatedImageCenter.x, actualCropRect.centerY() - newRotatedImageCenter.y);
        return new PointF(mCenter.x - vector.x * newScale, mCenter.y - vector.y * newScale);
    }

    /**
     * A frame of the crop's aspect ratio, centred in the padded view. Example: view 1000x500 with
     * crop ratio 4 and no padding gives height 250 and top 125, so the frame is (0,125,1000,375).
     */
    private RectF calcFrameRectForTrim(int mViewW, int mViewH) {
        if (mViewW == 0 || mViewH == 0) return new RectF(0, 0, mViewW, mViewH);
        float viewRatio = (float) mViewW / mViewH;
        RectF actualCropRect = getActualCropRect();

        // 切り取り枠
        if (actualCropRect.width() == 0 || actualCropRect.height() == 0) {
            return new RectF(0, 0, mViewW, mViewH);
        } else {
            float cropRatio = actualCropRect.width() / actualCropRect.height();

            if (cropRatio >= viewRatio) {
                float frameY = (mViewH - mViewW / cropRatio) * 0.5f + getPaddingTop();
                return new RectF(getPaddingLeft(), frameY, mViewW + getPaddingLeft(), mViewW / cropRatio + frameY);
            } else if (cropRatio < viewRatio) {
                float frameX = (mViewW - mViewH * cropRatio) * 0.5f + getPaddingLeft();
                return new RectF(frameX, getPaddingTop(), mViewH * cropRatio + frameX, mViewH + getPaddingTop());
            } else {
                return null;
            }
        }
    }

    /**
     * Recomputes every mask's screen corners from its image corners.
     */
    private void updateNumberPlatePoints() {
        if (numberPlateMaskArray == null)
            return;

        for(NumberPlateMask numberPlateMask : numberPlateMaskArray)
            numberPlateMask.updateTempNumberPlatePoints();
    }

    /**
     * ナンバープレートマスクの枠表示クラス
     */
    private class NumberPlateMask {
        /**
         * Fill colour, sampled from the photo at creation or set by setSelectedMaskColor; white
         * when neither applies.
         */
        private final Paint numberPlatePaint = new Paint();
        private final Paint draggingPathNumberPlatePaint = new Paint();
        private final Paint selectedNumberPlatePaint = new Paint();
        private PointF[] numberPlatePoints;
        private final Path numberPlatePath = new Path();

        private boolean showMask = false;
        private boolean selected = false;
        /**
         * While true, the baked fill is skipped and the fill is drawn at the dragged screen
         * position instead.
         */
        private boolean dragging = false;

        private PointF[] tempNumberPlatePoints;
        private final Path tempNumberPlatePath = new Path();

        /**
         * The caller's corner array is kept, not copied; applyTransform later overwrites its
         * elements.
         */
        private NumberPlateMask(Context context, PointF[] numberPlatePoints, Bitmap bitmap) {
            numberPlatePaint.setAntiAlias(true);
            numberPlatePaint.setFilterBitmap(true);
            numberPlatePaint.setStyle(Paint.Style.FILL);
            numberPlatePaint.setColor(Color.WHITE);
            draggingPathNumberPlatePaint.setAntiAlias(true);
            draggingPathNumberPlatePaint.setFilterBitmap(true);
            draggingPathNumberPlatePaint.setStyle(Paint.Style.STROKE);
            draggingPathNumberPlatePaint.setStrokeWidth(4);
            draggingPathNumberPlatePaint.setColor(ContextCompat.getColor(context, R.color.lime_accent_shade100));
            selectedNumberPlatePaint.setAntiAlias(true);
            selectedNumberPlatePaint.setFilterBitmap(true);
            selectedNumberPlatePaint.setStyle(Paint.Style.STROKE);
            selectedNumberPlatePaint.setStrokeWidth(4);
            selectedNumberPlatePaint.setColor(ContextCompat.getColor(context, R.color.light_lime_green));

            // 情報をセットする
            this.numberPlatePoints = numberPlatePoints;

            // 色情報取得
            if (bitmap != null)
                setNumberPlateColor(numberPlatePoints, bitmap);

            // 本処理
            updateTempNumberPlatePoints();
            setPathLine(numberPlatePath, this.numberPlatePoints);
        }

        private PointF[] getNumberPlatePoints() { return this.numberPlatePoints; }

        /**
         * Expects exactly four values in alpha, red, green, blue order; any other result keeps the
         * current colour, and anything thrown is logged and ignored.
         */
        private void setNumberPlateColor(PointF[] nPPoints, Bitmap bitmap) {
            try {
                int[] argb = NumberPlateDetector.getNPColor(bitmap, nPPoints);
                if(argb == null || argb.length != 4)
                    return;
                numberPlatePaint.setARGB(argb[0], argb[1], argb[2], argb[3]);
            }catch (Throwable e){
                Timber.e(e);
            }
        }

        /**
         * Selecting clears every other mask first, so at most one is selected; unchanged values
         * return early so the listener hears only real changes.
         */
        private void setSelected(boolean selected) {
            // 現在の値と変わらないのであれば何もしない
            if (this.selected == selected)
               return;

            // 選択する場合は他のマスクは選択されていない状態にする
            if (selected) {
                for (NumberPlateMask select: numberPlateMaskArray)
                    select.selected = false;
            }
            this.selected = selected;
            invalidate();

            // 選択状態の変更を通知する
            selectedChangeListener.onSelectedChangeListener(selected);
        }

        /**
         * Needs exactly four corners; otherwise the previous screen copy and path remain.
         */
        private void updateTempNumberPlatePoints() {
            if(numberPlatePoints == null || numberPlatePoints.length != 4)
                return;

            tempNumberPlatePoints = new PointF[numberPlatePoints.length];
            for(int i = 0; i < numberPlatePoints.length; i++)
                tempNumberPlatePoints[i] =  getPointOnScreen(numberPlatePoints[i]);
            updateTempPath();
        }

        /**
         * Commits a drag by converting the screen corners back into image pixels and rebuilding
         * the filled path.
         */
        private void applyTransform() {
            if(numberPlatePoints == null || numberPlatePoints.length != 4)
                return;

            if(tempNumberPlatePoints == null || tempNumberPlatePoints.length != 4)
                return;

            numberPlatePoints[0] = getPointOnImage(tempNumberPlatePoints[0]);
            numberPlatePoints[1] = getPointOnImage(tempNumberPlatePoints[1]);
            numberPlatePoints[2] = getPointOnImage(tempNumberPlatePoints[2]);
            numberPlatePoints[3] = getPointOnImage(tempNumberPlatePoints[3]);
            setPathLine(numberPlatePath, numberPlatePoints);
        }

        /**
         * Shifts one screen corner in place; an index past the end is ignored.
         */
        void moveTempNumberPlatePoint(int index, float offsetX, float offsetY) {
            if(tempNumberPlatePoints == null)
                return;

            if (tempNumberPlatePoints.length <= index)
                return;

            tempNumberPlatePoints[index].x += offsetX;
            tempNumberPlatePoints[index].y += offsetY;
        }

        private void updateTempPath() {
            setPathLine(tempNumberPlatePath, tempNumberPlatePoints);
        }

        /**
         * Builds a closed quadrilateral by returning to the first corner; arrays without exactly
         * four points leave the path unchanged.
         */
        private void setPathLine(Path path, PointF[] points) {
            if(points == null || points.length != 4)
                return;
            path.reset();
            path.moveTo(points[0].x, points[0].y);
            path.lineTo(points[1].x , points[1].y);
            path.lineTo(points[2].x, points[2].y);
            path.lineTo(points[3].x, points[3].y);
            path.lineTo(points[0].x, points[0].y);
        }

        private void drawNumberPlatePath(Canvas canvas) {
            if(showMask && !dragging)
                canvas.drawPath(numberPlatePath, numberPlatePaint);
        }

        /**
         * While dragging, the fill is drawn at the screen position, then the outline in the
         * selected or normal colour, then a handle circle of radius mHandleSize at each corner.
         */
        private void drawTempPath(Canvas canvas) {
            if(!showMask)
                return;

            if(dragging)
                canvas.drawPath(tempNumberPlatePath, numberPlatePaint);

            if(selected)
                canvas.drawPath(tempNumberPlatePath, selectedNumberPlatePaint);
            else
                canvas.drawPath(tempNumberPlatePath, draggingPathNumberPlatePaint);

            if(tempNumberPlatePoints == null)
                return;

            for(PointF numberPlatePoint: tempNumberPlatePoints){
                if(selected)
                    canvas.drawCircle(numberPlatePoint.x, numberPlatePoint.y, mHandleSize, selectedDraggableNPPointPaint);
                else
                    canvas.drawCircle(numberPlatePoint.x, numberPlatePoint.y, mHandleSize, draggableNPPointPaint);
            }
        }
    }

    /**
     * Tracks the last finger position so each move applies only the delta since the previous
     * event; index -1 moves all four corners together. Example: start (100,100), move to (110,95)
     * shifts the corners by (10,-5), and the next move is measured from (110,95).
     */
    private static class DraggingNumberPlate {
        final NumberPlateMask mask;
        final int index;
        private float currentX, currentY;
        DraggingNumberPlate(NumberPlateMask mask, int index, float startX, float startY){
            this.mask = mask;
            this.index = index;
            currentX = startX;
            currentY = startY;
        }
        void move(float ex, float ey){
            final float dx = ex - currentX;
            final float dy = ey - currentY;
            if(mask != null){
                mask.dragging = true;
                if(index >= 0){
                    mask.moveTempNumberPlatePoint(index, dx, dy);
                }else {
                    for(int i = 0; i < 4; i++)
                        mask.moveTempNumberPlatePoint(i, dx, dy);
                }
                mask.updateTempPath();
            }
            currentX = ex;
            currentY = ey;
        }
        void finish(){
            if(mask != null){
                mask.dragging = false;
                mask.applyTransform();
            }
        }
    }

    /**
     * Sets with enabled/disabled features.
     *
     * @param mIsEnabled is enabled ?
     */
    @Override
    public void setEnabled(boolean mIsEnabled) {
        this.mIsEnabled = mIsEnabled;
    }

    /**
     * モードだけを変更する。境界目などは設定しない
     * @param mode 	クロップモード
     */
    public void setCropModeNoCalc(CropMode mode){
        mCropMode = mode;
    }
}
