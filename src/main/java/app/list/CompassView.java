/*
 * Draws a compass dial that turns with the device heading, plus one colored triangle per tracked
 * dog pointing along that dog's bearing. startTracking registers an orientation listener that
 * smooths the negated sensor azimuth into smoothAngle and calls invalidate once the shown angle
 * has moved by 0.1 degree or more; on some of those redraws it also shows or hides statusText from
 * the sensor accuracy. onDraw rotates the compass by smoothAngle, redraws the triangles into the
 * offscreen dogBitmap, then draws that bitmap rotated by the same angle.
 */
package app.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.dialog.AppUtils;
import app.listener.SensorListener;
import app.model.DogMarkerTracker;
import sensor.SensorController;
import sensor.SensorEvent2;

import com.zenvera.gspathfinder.R;

import java.util.Date;
import java.util.HashMap;

public class CompassView extends View {


    /**
     * Keyed by dog id; onDraw reads bearing, moveCount, isPaused, checked and markerType.color
     * from each entry, and setDogData swaps the whole map.
     */
    public HashMap<Integer, DogMarkerTracker> dogData;
    public int bitmapWidth;
    public int bitmapHeight;
    public boolean viewAllMode;
    public TextView statusText;
    public Paint paint;
    public Bitmap compassBitmap;
    public Bitmap dogBitmap;
    /**
     * Corners of the dog triangle in dogBitmap pixels: the base ends sit offsetPx either side of
     * the horizontal center at half height, and the tip is centered one-eighth of the way down. If
     * the unit conversions leave values unchanged, a 200 by 200 bitmap gives left (75,100), right
     * (125,100) and tip (100,25).
     */
    public int leftX, rightX, tipX;
    public int leftY, rightY, tipY;
    public Point leftPoint, rightPoint, tipPoint;
    // 갱신 타이머
    public long lastUpdateMs = 0;  // 자북 갱신
    public long prevUpdateMs = 0;  // 이전 자북 갱신
    public float rawAngle = 0;   // 각도 (센서, 원본)
    public float smoothAngle = 0;    // 보정된 각도
    public float prevSmoothAngle = 0;
    public float lastShownAngle = 0; /*마지막 표시 각도*/
    public boolean firstSample = true; /*초기진입 */
    public Matrix rotateMatrix;
    /**
     * Reused twice in onDraw: setRotate for each dog triangle, then reset for the whole-bitmap
     * rotation.
     */
    public Matrix dogMatrix;
    public int offsetPx;  // 삼각형 밑변 절반 폭
    public Context context;

    public Path path;
    /**
     * Draws into dogBitmap; onDraw replaces and clears it on every frame.
     */
    public Canvas bufferCanvas = null;
    /**
     * Counts redraws from startTracking. The accuracy check runs while it is 0 or 1; once it
     * passes 100 it drops to 0 and is incremented to 1. After the first two redraws, the check
     * runs once every 101 redraws.
     */
    public int retryCount = 0;

    /**
     * A null compassBitmap is replaced by R.drawable.compass; only if that decode also fails does
     * this return before dogBitmap, bufferCanvas and the triangle points are created.
     */
    public CompassView(Context context, TextView statusText, HashMap<Integer, DogMarkerTracker> dogStore, Bitmap compassBitmap) {
        super(context);
        this.statusText = statusText;
        this.context = context;
        try {

            if (compassBitmap == null) {
                compassBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass);
            }
            this.compassBitmap = compassBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            this.compassBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass);
        }

        paint = new Paint();
        rotateMatrix = new Matrix();
        dogMatrix = new Matrix();
        path = new Path();
        this.dogData = dogStore;

        if(compassBitmap==null){
            return;
        }
        // Same pixel size as the compass bitmap; ARGB_8888 keeps pixels without a triangle
        // transparent, so the dial shows through.
        dogBitmap = Bitmap.createBitmap(compassBitmap.getWidth(), compassBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (bufferCanvas == null) {
            bufferCanvas = new Canvas(dogBitmap);
        } else {
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bufferCanvas = new Canvas(dogBitmap);
        }

        offsetPx = AppUtils.pxToDp(context, 25);
        bitmapWidth = AppUtils.pxToDp(context, dogBitmap.getWidth());
        bitmapHeight = AppUtils.pxToDp(context, dogBitmap.getHeight());
        // 이등변 삼각형 (x축, y축)
        leftX = AppUtils.dpToPx(context, ((bitmapWidth / 2) - offsetPx));
        leftY = AppUtils.dpToPx(context, (bitmapHeight / 2 - 0));
        rightX = AppUtils.dpToPx(context, ((bitmapWidth / 2) + offsetPx));
        rightY = AppUtils.dpToPx(context, (bitmapHeight / 2 - 0));
        tipX = AppUtils.dpToPx(context, (bitmapWidth / 2));
        tipY = AppUtils.dpToPx(context, (bitmapHeight / 8));
        // 이등변 삼각형 (좌표)
        leftPoint = new Point(leftX, leftY);
        rightPoint = new Point(rightX, rightY);
        tipPoint = new Point(tipX, tipY);
    }

    /**
     * Nothing else in this class changes smoothAngle, so until this runs onDraw draws the dial at
     * 0 degrees.
     */
    public void startTracking(){
        // 센서 리스너 추가.
        SensorController.start(context, 3, 1, new SensorListener() {
            @Override
            public void onOrientationChanged(SensorEvent2 event) {
                // 센서 각도.
                float rawDegree = (float) ((Math.toDegrees(event.orientation[0]) + 360) % 360);
                rawDegree = -rawDegree;
                float applyFactor = 1.0f;
                // The first sample seeds every angle with the raw value, so smoothing does not
                // start from 0.
                if (firstSample) {
                    rawAngle = rawDegree;
                    smoothAngle = rawDegree;
                    lastShownAngle = smoothAngle;
                    prevSmoothAngle = smoothAngle;
                    firstSample = false;

                } else {
                    rawAngle = rawDegree;
                    long currentMs = new Date().getTime();
                    float F1 = (currentMs - lastUpdateMs) / 1000f;// 마지막 자북 변경 시간 간격 ( 초 )
                    float maxDt = 0.25f;
                    // The gap is capped at 0.25 s so a stall does not shrink the gains.
                    // lastUpdateMs is moved 250 ms before now, and F2 below is measured from that
                    // value.
                    if (F1 > maxDt)  // 지연 감지.
                    {
                        lastUpdateMs = currentMs;
                        long ychangeSec = 250; // 센서 변경시간
                        lastUpdateMs -= Math.round(ychangeSec);
                        F1 = maxDt;
                    }
                    float verTheta = 0.5f;
                    float horTheta = 5;
                    // With F1 and F2 both capped at 0.25, K1 = 2, K2 = 8 and K3 = 20. On the first
                    // smoothed sample lastUpdateMs and prevUpdateMs are still 0, so both caps
                    // apply.
                    float K1 = verTheta / F1;
                    float F2 = (lastUpdateMs - prevUpdateMs) / 1000f;
                    if (F2 > maxDt)  // 지연 감지.
                        F2 = maxDt;
                    float K2 = K1 / F2;
                    float K3 = horTheta / F1;
                    // Angle1 - Angle2 equals sin(raw - smooth) by the angle-difference identity. A
                    // raw 0 against a smooth -359 therefore gives sin(359°), about -0.017: a 1
                    // degree change, not 359.
                    double Angle1 = Math.sin(Math.toRadians(rawAngle)) * Math.cos(Math.toRadians(smoothAngle));
                    double Angle2 = Math.sin(Math.toRadians(smoothAngle)) * Math.cos(Math.toRadians(rawAngle));
                    double radAngleResult = Angle1 - Angle2;

                    float AngleResult = (float) radAngleResult;
                    AngleResult = AngleResult * 1000f;
                    float sigma1 = AngleResult;
                    float sigma2 = smoothAngle * 2 - prevSmoothAngle;
                    float sigma3 = smoothAngle;
                    // Mixes holding the angle (weight K3), extrapolating it (weight K2) and the
                    // scaled sine error, divided by K2 + K3. With K2 = 8, K3 = 20, smooth and
                    // previous both -90 and raw -80, sigma1 is about 173.6. The result is (-1800 -
                    // 720 + 173.6) / 28, about -83.8.
                    float newSmoothAngle = (float) (sigma3 * K3 + sigma2 * K2 + sigma1) / (K2 + K3);
                    // A zero gap in F1 or F2 makes a gain infinite and this result NaN. Such a
                    // sample is dropped and leaves angles and timestamps unchanged.
                    if (!Float.isNaN(newSmoothAngle)) {
                        prevSmoothAngle = smoothAngle;
                        smoothAngle = newSmoothAngle;
                        prevUpdateMs = lastUpdateMs;
                        lastUpdateMs = currentMs;
                        // 0.1도 이상 변했을 때만 갱신
                        boolean doUpdate = (Math.abs(lastShownAngle - newSmoothAngle) < 0.1f) ? false : true;
                        if (doUpdate) {
                            lastShownAngle = smoothAngle;
                            if (doUpdate) {
                                Log.d("TTT ", "컴파스 데이터 고고 !! ");
                                invalidate();
                                if (retryCount < 2) {
                                    // A missing SensorController.state counts as accuracy 0.
                                    if (SensorController.state != null) {
                                        applyFactor = SensorController.state.accuracyLevel;
                                    } else {
                                        applyFactor = 0;
                                    }

                                    // Accuracy 0 shows statusText. Any other level hides it and,
                                    // when a CustomDialog is open, makes its close text visible.
                                    if (applyFactor == 0) {
                                        statusText.setVisibility(View.VISIBLE);
                                    } else {
                                        statusText.setVisibility(View.GONE);
                                        if (CustomDialog.current != null) {
                                            CustomDialog.current.closeText.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else if (retryCount > 100) {
                                    retryCount = 0;
                                }
                                retryCount++;
                            }
                        }
                    }
                }
            }
        });
    }



    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    public HashMap<Integer, DogMarkerTracker> getDogData() {
        return dogData;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 안티  앨리어싱 설정
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // 부모 View가 계산한 뷰의 크기 (가로: getMeasuredWidth(), 세로: getMeasuredHeight())
        // 회전 량 설정
        rotateMatrix.reset();
        // 회전 기준 좌표값
        rotateMatrix.postRotate(smoothAngle, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        // 이동 설정
        rotateMatrix.postTranslate(0, 0);
        // The bitmap's top-left sits at the view origin. The pivot at the measured center
        // therefore matches the bitmap center only when the view is measured to the bitmap size,
        // as onMeasure's AT_MOST branches do.
        canvas.drawBitmap(compassBitmap, rotateMatrix, paint);

        // 버퍼 캔버스를 초기화해서 이전 내용이 겹치지 않게 한다.

        if (bufferCanvas == null) {
            bufferCanvas = new Canvas(dogBitmap);
        } else {
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bufferCanvas = new Canvas(dogBitmap);
        }
        bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // draw dog
        // 긴삼각형을 그리는 작업
        paint.setColor(Color.RED); // 빨간색
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        // 맵에서 받아온 데이터를 돌리고 그려야 한다.
        if(dogData!=null && dogData.size()>0){
            // Iterates over a snapshot of the keys; each id is looked up again, and a null entry
            // is skipped.
            Object[] tempArray = dogData.keySet().toArray();
            // In view-all mode, `checked` is ignored. Only hidden or unconnected dogs are skipped.
            if(viewAllMode){
                for(int i = 0; i< tempArray.length; i++){
                    int id = (int) tempArray[i];

                    DogMarkerTracker dogMarker = dogData.get(id);
                    if(dogMarker!=null && !dogMarker.isPaused){
                        // A dog whose moveCount is 0 draws nothing, in either mode.
                        if (dogMarker.moveCount != 0) {
                            double dogRunLinePath = dogMarker.bearing;
                            int pathColor;
                            pathColor = dogMarker.markerType.color;     // 도그 패스 컬러.
                            path.reset();
                            path.setFillType(Path.FillType.EVEN_ODD);
                            // The path runs from the left base corner to the tip, then to the
                            // right base corner. EVEN_ODD fill and the repeated first point do not
                            // change the filled area of this single triangle.
                            path.moveTo(leftPoint.x, leftPoint.y);
                            path.lineTo(leftPoint.x, leftPoint.y);
                            path.lineTo(tipPoint.x, tipPoint.y);
                            path.lineTo(rightPoint.x, rightPoint.y);
                            path.close();

                            paint.setColor(pathColor);
                            // setRotate replaces the matrix, so no earlier dog's rotation carries
                            // over. The pivot is the base midpoint: bearing 0 leaves the tip
                            // pointing up, and bearing 90 turns it right, since positive angles
                            // turn clockwise on screen.
                            dogMatrix.setRotate((float) dogRunLinePath, dogBitmap.getWidth() / 2, leftPoint.y);
                            path.transform(dogMatrix);
                            bufferCanvas.drawPath(path, paint);
                        }
                    }
                }
            }else{
                for(int i = 0; i< tempArray.length; i++){
                    int id = (int) tempArray[i];
                    DogMarkerTracker dogMarker = dogData.get(id);
                    if(dogMarker != null){
                        // Outside view-all mode a dog must also be checked.
                        if(dogMarker.checked && dogMarker.moveCount != 0 && !dogMarker.isPaused){
                            double dogRunLinePath = dogMarker.bearing;
                            int pathColor;
                            pathColor = dogMarker.markerType.color;     // 도그 패스 컬러.

                            path.reset();
                            path.setFillType(Path.FillType.EVEN_ODD);
                            path.moveTo(leftPoint.x, leftPoint.y);
                            path.lineTo(leftPoint.x, leftPoint.y);
                            path.lineTo(tipPoint.x, tipPoint.y);
                            path.lineTo(rightPoint.x, rightPoint.y);
                            path.close();

                            paint.setColor(pathColor);
                            dogMatrix.setRotate((float) dogRunLinePath, dogBitmap.getWidth() / 2, leftPoint.y);
                            path.transform(dogMatrix);
                            bufferCanvas.drawPath(path, paint);
                        }
                    }
                }
            }
        }
        // 도그 비트맵 회전
        dogMatrix.reset();
        // dogBitmap turns about its own center by smoothAngle, the dial's angle, so the triangles
        // hold their bearings against the dial.
        dogMatrix.postRotate(smoothAngle, dogBitmap.getWidth() / 2, dogBitmap.getHeight() / 2);
        dogMatrix.postTranslate(0, 0);
        canvas.drawBitmap(dogBitmap, dogMatrix, paint);
    }

    /**
     * Each axis is sized on its own. EXACTLY takes the given size. AT_MOST takes the compass
     * bitmap size without clamping it to the limit, or the limit when there is no bitmap.
     * UNSPECIFIED uses the spec value itself, which equals its size because that mode's bits are
     * zero.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightSize = 0;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                heightSize = MeasureSpec.getSize(heightMeasureSpec);
                break;

            case MeasureSpec.AT_MOST:
                if(compassBitmap==null){
                    heightSize = MeasureSpec.getSize(heightMeasureSpec);
                }else{
                    heightSize = compassBitmap.getHeight();
                }
                break;

            case MeasureSpec.UNSPECIFIED:
                heightSize = heightMeasureSpec;
                break;
        }

        int widthSize = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                widthSize = MeasureSpec.getSize(widthMeasureSpec);
                break;

            case MeasureSpec.AT_MOST:
                if(compassBitmap==null){
                    widthSize = MeasureSpec.getSize(widthMeasureSpec);
                }else{
                    widthSize = compassBitmap.getWidth();
                }
                break;

            case MeasureSpec.UNSPECIFIED:
                widthSize = widthMeasureSpec;
                break;
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setDogData(HashMap<Integer, DogMarkerTracker> dogData) {
        this.dogData = dogData;
    }

    /**
     * Takes effect on the next onDraw; this setter does not invalidate.
     */
    public void setViewAllMode(boolean viewAllMode) {
        this.viewAllMode = viewAllMode;
    }

    public boolean getOneMode() {
        return false;
    }

}
