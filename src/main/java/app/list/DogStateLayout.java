/*
 * Shows the state panel for the selected tracking device. The constructor inflates state_layout
 * into this view and finds its children. showDog switches the panel to a profile image tinted with
 * the selected device's marker color and labelled with its name, and calls resetViews first to
 * hide the earlier state.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.map2.TrackingController;
import com.zenvera.gspathfinder.R;

public class DogStateLayout extends ConstraintLayout {
    public Activity activity;
    public TrackingController settings;
    public TextView distanceText;
    public TextView levelText;
    public ImageView profileImage;
    public ImageView stateImage;
    public ImageView distanceIcon;
    public FrameLayout sharedFrame;
    public TextView nameText;
    public TextView modeText;
    public SharedPreferences preferences;
    public TextView meText;

    public DogStateLayout(Context context1, Activity activity) {
        super(context1);
        inflate(context1, R.layout.state_layout, this);

        // settings has no initializer, so this branch runs on every construction and the view
        // lookups below always happen.
        if(settings == null) {
            settings = TrackingController.getInstance(context1);
            this.activity = activity;

            distanceText = (TextView) findViewById(R.id.tx_distance);
            levelText = (TextView) findViewById(R.id.tx_level);
            profileImage = (ImageView) findViewById(R.id.iv_profile);
            stateImage = (ImageView) findViewById(R.id.iv_state);
            distanceIcon = (ImageView) findViewById(R.id.iv_dis);
            sharedFrame = (FrameLayout) findViewById(R.id.fr_shared);
            nameText = (TextView) findViewById(R.id.tx_name);
            modeText = (TextView) findViewById(R.id.tx_mode);
            meText = (TextView) findViewById(R.id.tv_me);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(context1);
    }

    public void showDog() {
        resetViews();

        // After the reset only the me label, profile image and name stay visible. Every other
        // child is hidden explicitly, so the panel looks the same whatever was shown before.
        meText.setVisibility(View.VISIBLE);
        profileImage.setVisibility(View.VISIBLE);
        nameText.setVisibility(View.VISIBLE);
        stateImage.setVisibility(View.GONE);
        distanceIcon.setVisibility(View.GONE);
        sharedFrame.setVisibility(View.GONE);
        modeText.setVisibility(View.GONE);
        levelText.setVisibility(View.GONE);
        distanceText.setVisibility(View.GONE);
        profileImage.setImageResource(R.drawable.profile_circle);
        // SRC_IN keeps the drawable's shape but fills its opaque pixels with the marker color.
        profileImage.setColorFilter(settings.selectedDevice.markerType.color, PorterDuff.Mode.SRC_IN);
        nameText.setText(settings.selectedDevice.label);
        // In this mode the name is enlarged to 30 dip.
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
    }

    public void resetViews() {
        // meText marks a shown state: if it is already hidden, nothing changes and the other
        // children keep their current visibility.
        if(meText.getVisibility() == View.VISIBLE) {
            meText.setVisibility(View.GONE);
            profileImage.setVisibility(View.GONE);
            stateImage.setVisibility(View.GONE);
            distanceIcon.setVisibility(View.GONE);
            sharedFrame.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
            modeText.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
            levelText.setVisibility(View.GONE);
        }
    }

    public void setSuccess(boolean b) {
    }
}
