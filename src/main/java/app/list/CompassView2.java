/*
 * Draws a compass for one tracked dog: a base dial, a second bitmap turned with the phone's
 * heading, and an overlay pointing at the dog's bearing. onSensorChanged smooths accelerometer and
 * magnetometer readings and turns them into azimuth, which onDraw reads to rotate each bitmap.
 * Both onDraw and onSensorChanged act only while dogData.dogId equals
 * DogInfoActivity.currentDogId, so only the compass of the dog being shown is redrawn.
 */
package app.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import app.dialog.AppUtils;
import app.model.DogMarkerTracker;
import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.DogInfoActivity;

public class CompassView2 extends View implements SensorEventListener {
	public Context context;

	public Paint paint;

	public Matrix baseMatrix;
	public Matrix rotatingMatrix;


	//重力加速度
	public float[] accelerometerValues = new float[3];
	//地磁场强度
	public float[] magneticValues = new float[3];
	/**
	 * Heading in degrees, kept in [0, 360) by onSensorChanged; it stays 0 until the first
	 * successful rotation matrix.
	 */
	public float azimuth = 0;
	public SensorManager sensorManager;
	public Sensor accelerometer;
	public Sensor magnetometer;

	// Canvas that draws into rotatingBitmap
	public Canvas canvas;

	public DogMarkerTracker dogData;
	public Bitmap baseBitmap;
	public Bitmap overlayBitmap;
	public Bitmap rotatingBitmap;

	public DogMarkerTracker getDogData() {
		return dogData;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public CompassView2(Context context, DogMarkerTracker dogData, Bitmap baseBitmap, Bitmap overlayBitmap, Bitmap rotatingBitmap ) {
		super(context);
		this.context = context;	
		this.baseBitmap = baseBitmap;
		this.overlayBitmap = overlayBitmap;
		this.dogData = dogData;
		this.rotatingBitmap = rotatingBitmap;

		
		paint = new Paint();
		baseMatrix = new Matrix();
		rotatingMatrix = new Matrix();	
		
		// If a Canvas cannot be made on rotatingBitmap, the fallback loads the arrow drawable
		// scaled to info_comp_bg_size and points the canvas at a blank ARGB_8888 bitmap of that
		// size.
		try {
			canvas = new Canvas(rotatingBitmap);
		} catch (Exception e) {
			Bitmap rotatingArrow =AppUtils.loadScaledBitmap(context, R.drawable.list_compass_arrow2, R.dimen.info_comp_bg_size);
			Bitmap arrowBitmap = Bitmap.createBitmap(rotatingArrow.getWidth(), rotatingArrow.getHeight(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(arrowBitmap);
			e.printStackTrace();
		}
		


		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// 获得传感器
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		try {
			if (dogData.dogId == DogInfoActivity.currentDogId) {
		
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			
			// The dial turns by the negative heading around the view's centre, so with azimuth 30
			// it turns 30 degrees counter-clockwise.
			baseMatrix.reset();
			baseMatrix.postRotate(-azimuth, getMeasuredWidth() / 2,
					getMeasuredHeight() / 2);
			
			baseMatrix.postTranslate(0, 0);

           canvas.drawBitmap(baseBitmap, baseMatrix, paint);
       
            // This bitmap turns by the same negative heading, but around its own centre rather
            // than the view's.
            rotatingMatrix.reset();
            rotatingMatrix.setRotate(-azimuth, rotatingBitmap.getWidth() / 2,
            		rotatingBitmap.getHeight() / 2);
            rotatingMatrix.postTranslate(0, 0);
			canvas.drawBitmap(rotatingBitmap, rotatingMatrix, paint);		

			paint.setColor(Color.RED);
			paint.setStrokeWidth(4f);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			paint.setAntiAlias(true);
			paint.setTextSize(40f);
			
			
			// Until the tracker has a nonzero moveCount the overlay is skipped, and the frame
			// holds only the dial and the rotating bitmap.
			if (dogData == null || dogData.moveCount == 0)
				return;
            double degreeToNorth = dogData.bearing;
            
			// The overlay angle is the bearing from north minus the phone's heading. With bearing
			// 90 and azimuth 30 it turns 60 degrees clockwise, so it points at the dog relative to
			// where the phone faces.
			rotatingMatrix.setRotate((float) degreeToNorth - azimuth,  rotatingBitmap.getWidth() / 2,
				rotatingBitmap.getHeight() / 2);
		    canvas.drawBitmap(overlayBitmap, rotatingMatrix, paint);

			}
					} catch (Exception e) {
				e.printStackTrace();
			}

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int height = 0;
		int width = 0;
		// AT_MOST takes the base bitmap's size and falls back to the scaled compass drawable if
		// reading it throws. EXACTLY takes the given size. Width below follows the same cases.
		int specMode = MeasureSpec.getMode(heightMeasureSpec);
		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:
			height = heightMeasureSpec;
			break;
		case MeasureSpec.AT_MOST:
			try {
				height = baseBitmap.getHeight();
				
			} catch (Exception e) {
				height = AppUtils.loadScaledBitmap(context, R.drawable.list_compass_img, R.dimen.info_comp_bg_size).getHeight();
				e.printStackTrace();
			}
			break;
		case MeasureSpec.EXACTLY:
			height = MeasureSpec.getSize(heightMeasureSpec);
			break;
		}

		specMode = MeasureSpec.getMode(widthMeasureSpec);
		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:
			width = widthMeasureSpec;
			break;
		case MeasureSpec.AT_MOST:
			try {
				width = baseBitmap.getWidth();
			} catch (Exception e) {
				width = AppUtils.loadScaledBitmap(context, R.drawable.list_compass_img, R.dimen.info_comp_bg_size).getWidth();
				e.printStackTrace();
			}
			break;
		case MeasureSpec.EXACTLY:
			width = MeasureSpec.getSize(widthMeasureSpec);
			break;
		}

		

		setMeasuredDimension(width, height);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
			synchronized (this) {
				// low-pass filter on the raw sensor readings
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					// Low-pass filter: each axis keeps 97% of its previous value and takes 3% of
					// the new sample. Because the arrays start at zero, a steady 9.8 reading first
					// gives only 0.294, which damps jitter but makes the response slow.
					accelerometerValues[0] = 0.97f * accelerometerValues[0] + (1 - 0.97f) * event.values[0];
					accelerometerValues[1] = 0.97f * accelerometerValues[1] + (1 - 0.97f) * event.values[1];
					accelerometerValues[2] = 0.97f * accelerometerValues[2] + (1 - 0.97f) * event.values[2];
				}
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					magneticValues[0] = 0.97f * magneticValues[0] + (1 - 0.97f) * event.values[0];
					magneticValues[1] = 0.97f * magneticValues[1] + (1 - 0.97f) * event.values[1];
					magneticValues[2] = 0.97f * magneticValues[2] + (1 - 0.97f) * event.values[2];
				}

				// getRotationMatrix combines the smoothed gravity and magnetic vectors. When it
				// returns false, azimuth keeps its last value.
				float R[] = new float[9];
				float I[] = new float[9];
				boolean success = SensorManager.getRotationMatrix(R, I, accelerometerValues, magneticValues);
				if (success) {
					float[] values = new float[3];
					SensorManager.getOrientation(R, values);
					// getOrientation's first value is the azimuth in radians, from -π to π, so
					// after conversion it spans -180 to 180 degrees.
					azimuth = (float) Math.toDegrees(values[0]);
					
					
					// Adding 360 before the modulo brings negatives into range: -90 becomes 270,
					// while 45 stays 45.
					azimuth = (azimuth + 360) % 360;
					
					try {
						// Redraws only for the dog being shown, the same check onDraw makes.
						if (dogData.dogId == DogInfoActivity.currentDogId)
							invalidate();
				
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	public void setDogData(DogMarkerTracker dogData)
	{
		this.dogData = dogData;
	}

}
