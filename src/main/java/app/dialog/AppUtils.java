/*
 * Static helpers that the rest of the app calls directly, with no instances and no fields of their
 * own. One group builds alert dialogs: each wraps the caller's context in a light dialog theme,
 * builds with TitledDialogBuilder, and recolours the title divider and buttons from a show
 * listener. Another group does map tile maths and builds tile image URLs, reading the current map
 * code from BaseApplication.instance and device data from the TrackingController singleton. The
 * rest formats speeds, distances, coordinates, sizes and times as strings, and converts bitmaps,
 * files, screen units and device status.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.view.ContextThemeWrapper;
import app.list.TitledDialogBuilder;
import app.model.StatusFlags;
import app.map2.TrackingController;
import signing.UrlSigner;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.BaseApplication;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils {
  /**
   * Shows a dialog with two buttons. The positive button gets btnTrue and listenerTrue, and the
   * negative button gets btnFalse and listenerFalse. Title and message are resource ids. Both
   * buttons are styled without a try block, so styling fails if either is missing.
   */
  public static void showDialogWithPositiveNegative(Context context, int title, int message, int btnTrue, DialogInterface.OnClickListener listenerTrue, int btnFalse, DialogInterface.OnClickListener listenerFalse){
    // The dialog is built on this themed wrapper, while the colours below are read from the
    // caller's plain context.
    Context themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    final AlertDialog alertDialog = new TitledDialogBuilder(themedContext, title, message)
            .setPositiveButton(btnTrue, listenerTrue)
            .setNegativeButton(btnFalse, listenerFalse)
            .create();

    // The divider and the buttons exist only after the dialog's views are built, which happens
    // when it is shown, so styling runs in the show listener and not straight after create().
    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // Finds the framework's own "titleDivider" id by name in the "android" package, so the
        // divider can be reached even though the app does not declare it.
        int dividerId = DialogResources.getResourceId(alertDialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(alertDialog, dividerId);
        divider.setBackgroundColor(context.getColor(R.color.marker_text));

        Button buttonFalse = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button buttonTrue = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        buttonFalse.setTextColor(context.getColor(R.color.marker_text));
        buttonFalse.setBackgroundColor(Color.WHITE);

        buttonTrue.setTextColor(context.getColor(R.color.marker_text));
        buttonTrue.setBackgroundColor(Color.WHITE);
      }
    });
    alertDialog.show();
  }

  /**
   * showDialogWithPositiveNegative with a text message and a choice whether back/outside taps
   * cancel the dialog.
   */
  public static void showCancelableDialogWithPositiveNegative(Context context, int title, String message, int btnTrue, DialogInterface.OnClickListener listenerTrue, int btnFalse, DialogInterface.OnClickListener listenerFalse, boolean cancelable){
    // Unlike the int-message variant, the title id is resolved to a string here and the message is
    // passed as text.
    Context themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    final AlertDialog alertDialog = new TitledDialogBuilder(themedContext, context.getString(title), message)
            .setPositiveButton(btnTrue, listenerTrue)
            .setNegativeButton(btnFalse, listenerFalse)
            .setCancelable(cancelable)
            .create();
    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        int dividerId = DialogResources.getResourceId(alertDialog, "titleDivider", "id", "android");
        DialogViews.findDialogView(alertDialog, dividerId).setBackgroundColor(context.getColor(R.color.marker_text));
        // Negative and positive buttons get the same text and background colours, so one loop
        // styles both.
        for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
          Button button = alertDialog.getButton(which);
          button.setTextColor(context.getColor(R.color.marker_text));
          button.setBackgroundColor(Color.WHITE);
        }
      }
    });
    alertDialog.show();
  }

  /**
   * Turns a latitude/longitude box at a zoom level into tile column and row indices on a grid of
   * 2^zoom by 2^zoom tiles. Example: zoom 1 gives 2 tiles per side, w = -180 gives left 0 and e =
   * 0 gives right 1. The results are not clamped, so e = 180 gives right = 2, one past the last
   * column.
   */
  public static StatusFlags getTileBounds(final int zoom, final double s, final double w, final double n, final double e) {
    final int n_tiles = (int) (Math.pow(2, zoom));

    final int left = (int) Math.floor((w + 180) / 360 * n_tiles);
    // Standard Web Mercator row formula: row 0 is at the north edge and rows grow southward. That
    // is why the south bound s produces bottom, the larger row number, and the north bound n
    // produces top. At latitude 0 the log term is log(1) = 0, which gives row n_tiles / 2.
    final int bottom = (int) Math.floor((1 - (Math.log(Math.tan(Math.toRadians(s)) + 1 / (Math.cos(Math.toRadians(s)))) / Math.PI)) / 2 * n_tiles);
    final int right = (int) Math.floor((e + 180) / 360 * n_tiles);
    final int top = (int) Math.floor((1 - (Math.log(Math.tan(Math.toRadians(n)) + 1 / (Math.cos(Math.toRadians(n)))) / Math.PI)) / 2 * n_tiles);

    // The values are passed in the order count, left, right, bottom, top, so the StatusFlags
    // constructor must take them in that order.
    return new StatusFlags(n_tiles, left, right, bottom, top);
  }

  /**
   * Decodes the drawable resource arrow and scales it so that its height equals the pixel size of
   * the dimension resource numZeroInUp, keeping the aspect ratio.
   */
  public static Bitmap loadScaledBitmap(Context context, int arrow, int numZeroInUp) {
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), arrow);

    float height = bitmap.getHeight();
    float width = bitmap.getWidth();

    float newHeight = context.getResources().getDimensionPixelSize(numZeroInUp);

    // scale factor that brings the height to the requested dimension
    float scale = newHeight / (height / 100) / 100;

    float newWidth = width * scale;

    // The scale works out to newHeight / height. Example: a 120x200 bitmap with a 50 px dimension
    // gives a scale of 0.25 and a 30x50 result. Casting to int truncates any fraction.
    return Bitmap.createScaledBitmap(bitmap, (int)newWidth, (int)(height * scale), true);
  }

  /**
   * Writes the bitmap as PNG to the path, replacing any existing file. Failures are printed and
   * not thrown, so the caller cannot tell whether the file was written.
   */
  public static void saveBitmapAsPng(String outputFile, Bitmap bitmap) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(outputFile);
      // The quality value 100 is ignored for PNG, which is lossless.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
      fos.flush();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Shows a dialog with one negative button whose click listener does nothing. Clicking the button
   * still dismisses the dialog through the standard AlertDialog behaviour.
   */
  public static void showDialogWithNegativeButton(final Context context, int title, int message, int btnTrue) {
    ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    // btnTrue is used as the label of the negative button.
    final AlertDialog alertDialog = new TitledDialogBuilder(themedContext, title, message)
            .setNegativeButton(btnTrue, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {}
            })
            .create();

    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        int dividerId = DialogResources.getResourceId(alertDialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(alertDialog, dividerId);
        divider.setBackgroundColor(context.getColor(R.color.marker_text));

        Button buttonTrue = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        buttonTrue.setTextColor(context.getColor(R.color.marker_text));
        buttonTrue.setBackgroundColor(Color.WHITE);
      }
    });
    alertDialog.show();
  }

  /**
   * Two-button dialog. The positive slot gets the label action and listenerFalse, and the negative
   * slot gets btnTrue and listenerTrue. Callers must pass the listeners in that crossed order.
   */
  public static void showDialogWithPositiveNegativeIds(Context context, int title, int message, int btnTrue, int action, DialogInterface.OnClickListener listenerTrue, DialogInterface.OnClickListener listenerFalse){
    Context themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    // Each button is styled in its own try block, so a missing or failing button only logs and the
    // other button is still coloured.
    final AlertDialog alertDialog = new TitledDialogBuilder(themedContext, title, message)
            .setPositiveButton(action, listenerFalse)
            .setNegativeButton(btnTrue, listenerTrue)
            .create();

    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        int dividerId = DialogResources.getResourceId(alertDialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(alertDialog, dividerId);
        divider.setBackgroundColor(context.getColor(R.color.marker_text));

        try {
          Button buttonFalse = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
          buttonFalse.setTextColor(context.getColor(R.color.marker_text));
          buttonFalse.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          Button buttonTrue = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
          buttonTrue.setTextColor(context.getColor(R.color.marker_text));
          buttonTrue.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    alertDialog.show();
  }

  /**
   * Same layout as showDialogWithPositiveNegativeIds, but with string title, message and labels:
   * action and listenerFalse go on the positive button, btnTrue and listenerTrue on the negative
   * one.
   */
  public static void showDialogWithStringButtons(Context context, String title, String message, String btnTrue, String action, DialogInterface.OnClickListener listenerTrue, DialogInterface.OnClickListener listenerFalse){
    Context themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    final AlertDialog alertDialog = new TitledDialogBuilder(themedContext, title, message)
            .setPositiveButton(action, listenerFalse)
            .setNegativeButton(btnTrue, listenerTrue)
            .create();

    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        int dividerId = DialogResources.getResourceId(alertDialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(alertDialog, dividerId);
        divider.setBackgroundColor(context.getColor(R.color.marker_text));

        try {
          Button buttonFalse = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
          buttonFalse.setTextColor(context.getColor(R.color.marker_text));
          buttonFalse.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          Button buttonTrue = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
          buttonTrue.setTextColor(context.getColor(R.color.marker_text));
          buttonTrue.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    alertDialog.show();
  }

  /**
   * One negative button labelled btnPositive and wired to listenerPositive, plus a cancel
   * listener. The cancel listener runs on back or outside taps, not on button clicks.
   */
  public static void showDialogWithNegativeAndCancel(final Context context, int title, int message, int btnPositive, DialogInterface.OnClickListener listenerPositive, DialogInterface.OnCancelListener listenerNegative) {
    ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    // The dialog keeps its default cancelable setting, so back and outside taps reach
    // listenerNegative.
    final AlertDialog alertDialog = new TitledDialogBuilder(themedContext, title, message)
        .setNegativeButton(btnPositive, listenerPositive)
        .setOnCancelListener(listenerNegative)
        .create();

    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        int dividerId = DialogResources.getResourceId(alertDialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(alertDialog, dividerId);
        divider.setBackgroundColor(context.getColor(R.color.marker_text));

        Button buttonTrue = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        buttonTrue.setTextColor(context.getColor(R.color.marker_text));
        buttonTrue.setBackgroundColor(Color.WHITE);
      }
    });
    alertDialog.show();
  }

  /**
   * Two-button dialog plus a cancel listener. Buttons are wired crossed as in
   * showDialogWithPositiveNegativeIds, and listenerChancel fires only when the dialog is
   * cancelled, not when a button dismisses it.
   */
  public static void showDialogWithAllListeners(Context context, int title, int message, int btnTrue, int action, DialogInterface.OnClickListener listenerTrue, DialogInterface.OnClickListener listenerFalse, DialogInterface.OnCancelListener listenerChancel){
    Context themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    final AlertDialog alertDialog = new TitledDialogBuilder(themedContext, title, message)
            .setPositiveButton(action, listenerFalse)
            .setNegativeButton(btnTrue, listenerTrue)
            .setOnCancelListener(listenerChancel)
            .create();

    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        int dividerId = DialogResources.getResourceId(alertDialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(alertDialog, dividerId);
        divider.setBackgroundColor(context.getColor(R.color.marker_text));

        try {
          Button buttonFalse = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
          buttonFalse.setTextColor(context.getColor(R.color.marker_text));
          buttonFalse.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          Button buttonTrue = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
          buttonTrue.setTextColor(context.getColor(R.color.marker_text));
          buttonTrue.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    alertDialog.show();
  }

  /**
   * Shows a single negative-button dialog. isCancelable controls whether back presses and outside
   * taps close it.
   */
  public static void showCancelableNegativeDialog(final Context context, int title, int message, int btnFalse, DialogInterface.OnClickListener Fail, boolean isCancelable) {
    ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    final AlertDialog dialog = new TitledDialogBuilder(themedContext, title, message)
            .setNegativeButton(btnFalse, Fail)
            .create();

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        int dividerId = DialogResources.getResourceId(dialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(dialog, dividerId);
        divider.setBackgroundColor(context.getColor(R.color.marker_text));

        Button buttonFalse = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        buttonFalse.setTextColor(context.getColor(R.color.marker_text));
        buttonFalse.setBackgroundColor(Color.WHITE);
      }
    });
    // Both flags are set on the created dialog before show(), so the chosen behaviour applies from
    // the first frame.
    dialog.setCanceledOnTouchOutside(isCancelable);
    dialog.setCancelable(isCancelable);
    dialog.show();
  }

  /**
   * Two-button dialog that also shows the given view. The builder receives the title layout and
   * the custom view along with the title and message ids. Buttons are wired crossed: action with
   * listenerFalse on the positive slot, btnFalse with listenerTrue on the negative slot.
   */
  public static void showDialogWithCustomView(Context context, View view, int title, int message, int btnFalse, int action, DialogInterface.OnClickListener listenerTrue, DialogInterface.OnClickListener listenerFalse){
    Context themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    final AlertDialog alertDialog = new TitledDialogBuilder(themedContext, title, R.layout.dialog_title, message, view)
            .setPositiveButton(action, listenerFalse)
            .setNegativeButton(btnFalse, listenerTrue)
            .create();

    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        int dividerId = DialogResources.getResourceId(alertDialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(alertDialog, dividerId);
        divider.setBackgroundColor(context.getColor(R.color.marker_text));

        try {
          Button buttonFalse = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
          buttonFalse.setTextColor(context.getColor(R.color.marker_text));
          buttonFalse.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          Button buttonTrue = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
          buttonTrue.setTextColor(context.getColor(R.color.marker_text));
          buttonTrue.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    alertDialog.show();
  }

  /**
   * Message-only dialog with string button labels. There is no title here, so there is no divider
   * lookup and only the buttons are styled.
   */
  public static void showMessageDialogWithStringButtons(final Context context, int message, String btnNegative, String btnPositive, DialogInterface.OnClickListener listenerNegative, DialogInterface.OnClickListener listenerPositive){
    Context themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    // The message resource is resolved to text before it is given to the builder.
    final AlertDialog alertDialog = new TitledDialogBuilder(themedContext, context.getString(message))
            .setPositiveButton(btnPositive, listenerPositive)
            .setNegativeButton(btnNegative, listenerNegative)
            .create();

    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        try {
          Button buttonFalse = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
          buttonFalse.setTextColor(context.getColor(R.color.marker_text));
          buttonFalse.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          Button buttonTrue = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
          buttonTrue.setTextColor(context.getColor(R.color.marker_text));
          buttonTrue.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    alertDialog.show();
  }

  /**
   * Same as showCancelableNegativeDialog, except that the builder gets an extra true argument.
   */
  public static void showCancelableNegativeDialogWithFlag(final Context context, int title, int message, int btnFalse, DialogInterface.OnClickListener Fail, boolean isCancelable) {
    ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    final AlertDialog dialog = new TitledDialogBuilder(themedContext, title, message, true)
            .setNegativeButton(btnFalse, Fail)
            .create();

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        int dividerId = DialogResources.getResourceId(dialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(dialog, dividerId);
        divider.setBackgroundColor(context.getColor(R.color.marker_text));

        Button buttonFalse = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        buttonFalse.setTextColor(context.getColor(R.color.marker_text));
        buttonFalse.setBackgroundColor(Color.WHITE);
      }
    });
    dialog.setCanceledOnTouchOutside(isCancelable);
    dialog.setCancelable(isCancelable);
    dialog.show();
  }

  /**
   * Converts a speed in metres per second to text with two decimals. When timeSetting is set, it
   * shows m/s for imperial or km/h (×3.6) otherwise. When it is not set, it shows ft/s (÷0.3048)
   * for imperial or mi/h (×3.6 ÷ 1.609) otherwise.
   */
  public static String formatSpeed(double speed, boolean imperial, boolean timeSetting) {
    if (timeSetting) {
      if (imperial)
        return StringFormatter.format("%.2f", new Object[]{speed}, new StringBuilder(), " m/s");
      return StringFormatter.format("%.2f", new Object[]{speed * 3.6}, new StringBuilder(), " km/h");
    } else {
      if (imperial)
        return StringFormatter.format("%.2f", new Object[]{speed / 0.3048}, new StringBuilder(), " ft/s");
      return StringFormatter.format("%.2f", new Object[]{speed * 3.6 / 1.609}, new StringBuilder(), " mi/h");
    }
  }

  /**
   * Formats a position as hemisphere letter, degrees, minutes and seconds with one decimal.
   * Example: (-10.5, 20.25) gives "S10°30'0.0 E20°15'0.0".
   */
  public static String formatLatLngDms(LatLng latLng) {
  String

      S_N = "N",
      W_E = "E";

  if (latLng.longitude < 0)
    W_E = "W";
  if (latLng.latitude < 0)
    S_N = "S";

  double
      latitude    = Math.abs(latLng.latitude),
      longitude   = Math.abs(latLng.longitude),

      latitudeSeconds,
      longitudeSeconds,
      remaining;

  int
      latitudeDegrees     = (int)(latitude),
      latitudeMinutes,
      longitudeDegrees    = (int)(longitude),
      longitudeMinutes;

    // Hemisphere letters are taken from the sign first, and the absolute values are split
    // afterwards, so the int casts truncate toward zero on positive numbers only. The fraction of
    // a degree times 60 gives minutes, and the fraction of a minute times 60 gives seconds: 0.5°
    // gives 30.0', so 30' and 0.0".
    remaining           = (latitude - latitudeDegrees) * 60;
    latitudeMinutes     = (int)remaining;
    latitudeSeconds     = (remaining - latitudeMinutes) * 60;

    remaining           = (longitude - longitudeDegrees) * 60;
    longitudeMinutes    = (int)remaining;
    longitudeSeconds    = (remaining - longitudeMinutes) * 60;

    // String.format uses the default locale, so the decimal separator of the seconds can change
    // with device settings.
    return S_N
        + String.format("%d°%d'%.1f", latitudeDegrees, latitudeMinutes, latitudeSeconds)
        + " "
        + W_E
        + String.format("%d°%d'%.1f", longitudeDegrees, longitudeMinutes, longitudeSeconds);
  }

  /**
   * Groups digits by thousands, for example 1234567 becomes "1,234,567". The separator follows the
   * default locale.
   */
  public static String formatCount(int count) {
    DecimalFormat df = new DecimalFormat("#,###");
    return df.format(count);
  }

  /**
   * Converts density-independent pixels to pixels using the display density. At density 2.0, 16 dp
   * gives 32 px. The cast truncates any fraction.
   */
  public static int dpToPx(Context context, int dpi) {
    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, context.getResources().getDisplayMetrics());
  }

  /**
   * Reports true if either the Wi-Fi or the mobile network is both available and connected. Wi-Fi
   * is checked first, and mobile only when Wi-Fi did not succeed.
   */
  public static boolean isNetworkAvailable(Context context) {
    boolean status = false;
    ConnectivityManager connMgr;
    if ((connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)) != null) {
      try {
        // getNetworkInfo can return null for a network type the device lacks. The resulting
        // exception is caught and leaves status false.
        final NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isAvailable() && wifi.isConnected())
          status = true;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The mobile check runs only when the Wi-Fi check failed or threw.
    if (!status) {
      ConnectivityManager gprs = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (gprs != null) {
        try {
          NetworkInfo gprsAvailable = gprs.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
          if (gprsAvailable.isAvailable() && gprsAvailable.isConnected())
            status = true;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return status;
  }

  /**
   * Inverse of dpToPx using densityDpi / 160. At 480 dpi the divisor is 3.0, so 90 px gives 30 dp.
   * The result is truncated.
   */
  public static int pxToDp(Context context, int px) {
    return (int)(px / (context.getResources().getDisplayMetrics().densityDpi / 160f));
  }

  /**
   * Straight-line distance in metres between two points, using
   * android.location.Location.distanceTo.
   */
  public static double distanceBetween(LatLng dogLocation, LatLng myLocation){
    // A point whose latitude and longitude are both -1 counts as "no position", and the method
    // returns 0 instead of measuring.
    if (dogLocation.latitude==-1 && dogLocation.longitude==-1) return 0;
    if (myLocation.latitude==-1 && myLocation.longitude==-1) return 0;

    Location loc1 = new Location("dogLocation");
    Location loc2 = new Location("myLocation");

    loc1.setLatitude(dogLocation.latitude);
    loc1.setLongitude(dogLocation.longitude);

    loc2.setLatitude(myLocation.latitude);
    loc2.setLongitude(myLocation.longitude);

    return (double)loc1.distanceTo(loc2);
  }

  /**
   * Picks the precision from the size of the value. With hasFloats, 123.7 gives "123", 12.345
   * gives "12.3" and 3.14159 gives "3.14". Without hasFloats, the value is always truncated to an
   * int. Formatting uses the default locale.
   */
  public static String formatNumber(double distance, boolean hasFloats) {
    if (hasFloats) {
      if (distance >= 100)
        return String.valueOf(((int)distance));
      else if (distance >= 10)
        return String.format("%.1f", distance);
      else
        return String.format("%.2f", distance);
    } else {
      return String.valueOf(((int)distance));
    }
  }

  /**
   * Copies in to out byte for byte, overwriting out. It returns out on success and null when in
   * does not exist. Open or read/write failures are thrown to the caller.
   */
  public static File copyFile(File in, File out) throws IOException {
    File copied = null;
    if (in.exists()) {
      FileInputStream fis  = new FileInputStream(in);
      try {
        FileOutputStream fos = new FileOutputStream(out);
        try {
          byte[] buf = new byte[1024];
          int i = 0;
          // Reads up to 1024 bytes at a time and writes only the count actually read, until read
          // returns -1 at end of file.
          while ((i = fis.read(buf, 0, buf.length)) != -1) {
            fos.write(buf, 0, i);
          }
        } finally {
          fos.close();
        }
      } finally {
        fis.close();
      }
      // Only reached after both streams are closed without an exception.
      copied = out;
    }
    return copied;
  }

  /**
   * Encodes a bitmap as PNG bytes, shrinking it first if it is wider than dstSize. A null bitmap
   * gives null.
   */
  public static byte [] bitmapToPngBytes(Bitmap bitmap, int dstSize) {
    byte [] byteArray = null;
    if (bitmap != null) {
      float height = bitmap.getHeight();
      float width = bitmap.getWidth();

      // Scale is dstSize / width, so width becomes dstSize and height follows the ratio. Example:
      // 1024x768 with dstSize 256 gives a scale of 0.25 and a 256x192 image. Narrower bitmaps keep
      // their size.
      if (width > dstSize) {
        float newHeight = dstSize;
        float scale = newHeight / (width / 100) / 100;
        width = width * scale;
        height = height * scale;
      }
      // A scaled copy is made even when no shrink was needed. The local variable is reassigned,
      // and the caller's bitmap is never compressed directly.
      bitmap = Bitmap.createScaledBitmap(bitmap, (int)width, (int)height, true);
      ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngBytes);
      byteArray = pngBytes.toByteArray();
    }
    return byteArray;
  }

  /**
   * Deletes a path depth-first: files in each directory, then subdirectories recursively, then the
   * path itself. For a plain file, listFiles returns null and only the final delete runs. Delete
   * results are ignored.
   */
  public static void deleteRecursively (String path) {
    File file = new File(path);
    if (file.exists()) {
      File [] files = file.listFiles();
      if (files != null && files.length != 0) {
        for (File childFile: files) {
          if (childFile.isDirectory())
            deleteRecursively(childFile.getAbsolutePath());
          else
            childFile.delete();
        }
      }
      // The parent is deleted after its children, because a directory can only be removed once it
      // is empty.
      file.delete();
    }
  }

  /**
   * Formats a byte count in the largest binary unit (1024 steps) whose value is above 1. Example:
   * 1536 gives "1.50 KB" and 5,000,000 gives "4.77 MB". Negative input is clamped to 0, which
   * gives "0.00 B".
   */
  public static String formatFileSize(long fileSize){
    if (fileSize<0) fileSize=0;
    double kb =  ((double)fileSize / (double)1024);
    double mb = kb / (double)1024;
    double gb = mb / (double)1024;
    double tb = gb / (double)1024;

    DecimalFormat decimalFormat = new DecimalFormat("0.00");
    // The comparisons use a strict > 1, so a value exactly at a boundary falls to the smaller
    // unit. Exactly 1024 bytes gives kb = 1.0, ends in the bytes branch, and prints "1,024 B".
    if (tb>(double)1){
      if (tb>=(double)1000) {
        return formatCount((int) tb) + " TB";
      }else {
        return decimalFormat.format(tb) + " TB";
      }
    } else if(gb>(double)1){
      if (gb>=(double)1000) {
        return formatCount((int) gb) + " GB";
      }else {
        return decimalFormat.format(gb) + " GB";
      }
    } else if(mb>(double)1){
      if (mb>=(double)1000) {
        return formatCount((int) mb) + " MB";
      }else {
        return decimalFormat.format(mb) + " MB";
      }
    } else if(kb>(double)1){
      if (kb>=(double)1000) {
        return formatCount((int) kb) + " KB";
      }else {
        return decimalFormat.format(kb) + " KB";
      }
    } else {
      // A value of 1000 or more in its unit is printed as a grouped integer via formatCount.
      // Smaller values get two decimals.
      if (fileSize>=(double)1000) {
        return formatCount((int) fileSize) + " B";
      }else {
        return decimalFormat.format(fileSize) + " B";
      }
    }

  }

  /**
   * Reads the sticky battery broadcast without registering a real receiver, since the receiver is
   * null, and turns level / scale into a whole percentage.
   */
  public static int getBatteryLevel(Context context) {
    Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    // Float division avoids integer truncation before the multiply. Level 45 of scale 50 gives 0.9
    // × 100 = 90.
    int batteryPct = (int) ((float)level / scale * 100);

    return batteryPct;
  }

  /**
   * Returns the arithmetic mean of latitudes and longitudes. Callers must pass a non-empty list,
   * because an empty one divides 0.0 by zero.
   */
  public static LatLng averageLocation(List<LatLng> locations) {
    double[] temp = new double[]{0.0, 0.0};

    for (LatLng latLng : locations) {
      temp[0] += latLng.latitude;
      temp[1] += latLng.longitude;
    }

    // A plain average is used, with no handling for points on both sides of the ±180 meridian.
    return new LatLng(temp[0] / (double) locations.size(), temp[1] / (double) locations.size());
  }

  /**
   * Returns the current epoch milliseconds as text. A 13-digit value comes back whole, a longer
   * one keeps only its first 13 digits, and a shorter one would make substring throw.
   */
  public static String getCurrentTimeMillisString() {
    return Long.toString(System.currentTimeMillis()).substring(0, 13);
  }

  /**
   * Builds a path under external storage from the app_name and custom_map string resources. There
   * is no trailing separator.
   */
  public static String getAppStoragePath(Context context) {
    return Environment.getExternalStorageDirectory() +
        "/" +
        context.getString(R.string.app_name) +
        "/" +
        context.getString(R.string.custom_map);
  }

  /**
   * Takes epoch seconds as a double, turns them into milliseconds, subtracts the offset, and
   * prints with a literal Z suffix. SimpleDateFormat uses the device's default time zone for the
   * fields.
   */
  public static String formatIsoTime(double unixTime, int timezoneOffsetMillis) {

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    // Multiplying by 1000 before the long cast keeps fractional seconds as milliseconds: 1.5 s
    // gives 1500 ms.
    Date d = new Timestamp((long) (unixTime * 1000) - timezoneOffsetMillis);
    return sdf.format(d);
  }

  /**
   * Looks up the device entry for tileCode in the TrackingController singleton and passes its
   * isMasterFlag as isOnline to getTileCode with isOffline false.
   */
  public static boolean isOfflineTile(Context context, int tileCode) {
    int tileType = getTileCode(TrackingController.getInstance(context).devices.get(tileCode).isMasterFlag, tileCode, false);
    // With isOffline false, getTileCode returns only 11, 3, 5, 9, 7 or 1. This test is therefore
    // true for mapType below 16384, or from 20480 to 32767, and false for 16384–20479 and for
    // 32768 and above.
    return tileType == 3 ||
        tileType == 7 ||
        tileType == 9 ||
        tileType == 11;
  }

  /**
   * Formats epoch seconds as a date and time using a pattern the platform derives from the
   * skeleton for the current configuration locale. Field order and the 12/24-hour style follow
   * that locale.
   */
  public static String formatDateTime(Context context, double unixTime, int timezoneOffsetMillis) {
    Locale loc = context.getResources().getConfiguration().locale;
    // getBestDateTimePattern reorders and adapts the skeleton's fields. It does not use the
    // skeleton literally.
    String pattern = DateFormat.getBestDateTimePattern(loc, "MM/dd/yyyy hh:mm:ss aa"); //US default format
    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    Date d = new Date((long)(unixTime * 1000) - timezoneOffsetMillis);
    return sdf.format(d);
  }

  /**
   * Millisecond variant of formatDateTime. unixTime is already in milliseconds, so no × 1000 is
   * applied.
   */
  public static String formatDateTimeMillis(Context context, long unixTime, int timezoneOffsetMillis) {
    Locale loc = context.getResources().getConfiguration().locale;
    String pattern = DateFormat.getBestDateTimePattern(loc, "MM/dd/yyyy hh:mm:ss aa"); //US default format
    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    Date d = new Date(unixTime - timezoneOffsetMillis);
    return sdf.format(d);
  }

  /**
   * HH gives 24-hour hours while a also appends the AM/PM marker, so 13:05:00 prints as "13:05:00
   * PM".
   */
  public static String formatTimeOfDay(double unixTime, int timezoneOffsetMillis) {
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss a");
    Date d = new Timestamp((long) (unixTime * 1000) - timezoneOffsetMillis);
    return sdf.format(d);
  }

  /**
   * Returns the image URL for tile (zoom, x, y). Map code 3 uses the outdoors tile server, with an
   * API key from resources; any other code goes to the static-map builder.
   */
  public static String getTileUrl(Context context, int zoom, int x, int y) {
    int mapTypeCode = BaseApplication.instance.statusCode;
    if (mapTypeCode == 3) {
      String urlString = "https://a.tile.thunderforest.com/outdoors/" + zoom + "/" + x + "/" + y + "@2x.png?apikey=" + context.getString(R.string.ocm_api_key);
      // The "tile_server" setting points the tile requests at another server, such as a local one.
      urlString = urlString.replace("https://a.tile.thunderforest.com", PreferenceManager.getDefaultSharedPreferences(context).getString("tile_server", "https://a.tile.thunderforest.com"));
      return urlString;
    }
    return getGoogleUrl(context, zoom, x, y, mapTypeCode);
  }

  /**
   * Builds a static-map request centred on tile (x, y) at the given zoom, signs its path and
   * query, and then applies the tile_server host override.
   */
  private static String getGoogleUrl(Context context, int zoom, int x, int y, int mapTypeCode){
    String service = "https://maps.googleapis.com/maps/api/staticmap?";
    String latSpan = "&zoom=" + zoom;

    String latString = "center=";
    double n = Math.pow(2.0, zoom);

    // Converts the tile's top and bottom edges back to latitude with atan(sinh(π·(1 − 2y/n))), the
    // inverse of the Mercator row formula.
    double ymax = 1.0 - (2.0 * y) / n;
    double lat_deg1 = Math.atan(Math.sinh(Math.PI * ymax)) * 180.0 / Math.PI;

    double ymin = 1.0 - 2.0 * (y + 1) / n;
    double lat_deg2 = Math.atan(Math.sinh(Math.PI * ymin)) * 180.0 / Math.PI;

    // The centre latitude is the mean of the two edge latitudes. Example: zoom 1, tile (0, 0) has
    // edges ≈85.05° and 0°, which gives ≈42.53°. Its longitudes run from -180 to 0, which gives
    // -90.
    double lat0 = ((lat_deg1 + lat_deg2)) * 0.5;

    double xmin = (x / n) * 360.0 - 180.0;

    double xmax = ((x + 1) / n) * 360.0 - 180.0;

    double lon0 = ((xmin + xmax)) * 0.5;

    latString += lat0 + "," + lon0;

    String zoomString = latSpan;

    String mapType;

    // Map code 6 selects hybrid and 7 selects terrain; every other code falls back to roadmap.
    switch (mapTypeCode) {
      case 6: {
        mapType = "&maptype=hybrid";
        break;
      }
      case 7: {
        mapType = "&maptype=terrain";
        break;
      }
      default: {
        mapType = "&maptype=roadmap";
        break;
      }
    }

    // A 256x256 size at scale 2 returns a 512x512-pixel image, double density for one 256-unit
    // tile.
    String imageSize = "&size=256x256&scale=2&key=" + context.getString(R.string.gms_api_key);

    String url = service + latString + zoomString + mapType + imageSize;
    // If parsing or signing throws, the error is printed and the unsigned URL is used unchanged.
    try {
      Log.d("test", "getOCM_URL() called with: zoom = [" + zoom + "], x = [" + x + "], y = [" + y + "]");
      URL parsedUrl = new URL(url);
      // Only path and query go to the signer, and the host is put back in front of its result, so
      // the signature does not depend on the host.
      String token = UrlSigner.buildPathAndQuery(context, parsedUrl.getPath(), parsedUrl.getQuery());

      url = parsedUrl.getProtocol() + "://" + parsedUrl.getHost() + token;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The "tile_server" setting serves the static-map tiles too (after signing, which covers only path and query).
    url = url.replace("https://maps.googleapis.com", PreferenceManager.getDefaultSharedPreferences(context).getString("tile_server", "https://maps.googleapis.com"));

    return url;
  }

  /**
   * Converts a position to tile column and row at the zoom, using the same formulas as
   * getTileBounds, and wraps them in an OfflineTileProvider. Example: (0, 0) at zoom 1 gives tile
   * (1, 1).
   */
  public static OfflineTileProvider createTileInfo(Context c, boolean offline, double lat, double lon, int zoom) {
    Log.d("test", "getTileNumber() called with: c = [" + c + "], offline = [" + offline + "], lat = [" + lat + "], lon = [" + lon + "], zoom = [" + zoom + "]");
    int maxtile = 1 << zoom; //pow(2, zoom)

    int xtile = (int)Math.floor((lon + 180) / 360 * maxtile);
    // Near the poles the log term grows without bound, so the row can fall outside the grid before
    // the clamping below.
    int ytile = (int)Math.floor((1 - (Math.log(Math.tan(Math.toRadians(lat)) + 1 / (Math.cos(Math.toRadians(lat)))) / Math.PI)) / 2 * maxtile);

    // Clamps both indices to 0 … maxtile − 1, so longitude 180 or extreme latitudes still name a
    // real edge tile.
    if (xtile < 0) xtile = 0;
    if (xtile >= maxtile) xtile = (maxtile - 1);
    if (ytile < 0) ytile = 0;
    if (ytile >= maxtile) ytile = (maxtile - 1);

    return new OfflineTileProvider(c, xtile, ytile, offline);
  }

  /**
   * Formats the current time as "yyyy-MM-dd HH:mm:ss" in the default time zone. Locale.US keeps
   * ASCII digits whatever the device locale.
   */
  public static String getCurrentDateTime() {
    long currentTime = Long.valueOf(AppUtils.getCurrentTimeMillisString());
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    return sdf.format(new Timestamp(currentTime));
  }

  /**
   * Takes a distance in metres. Imperial shows miles from 804.672 m (half a mile), yards from
   * 30.48 m (100 ft), and feet below that. Metric shows km from 1000 m and whole metres below.
   * Examples: 1000 m gives "0.62 mi", 50 m gives "54 yd", 1500 m gives "1.50 km".
   */
  public static String formatDistance(double distance, boolean imperial) {
    if (imperial) {
      // Only the mile and kilometre branches pass true to formatNumber. Yards, feet and metres are
      // truncated to whole numbers.
      if (distance >= 804.672)
        return formatNumber((distance / 1609.344), true) + " mi";
      else if (distance >= 30.48)
        return formatNumber((distance / 0.9144), false) + " yd";
      else
        return formatNumber((distance / 0.3048), false) + " ft";
    } else {
      if (distance >= 1000)
        return formatNumber((distance / 1000), true) + " km";
      else if (distance > 100)
        return formatNumber(distance, false) + " m";
      else
        return formatNumber(distance, false) + " m";
    }

  }
  /**
   * Builds the same dialog as showDialogWithNegativeAndCancel but does not show it. The caller
   * must call show(), and styling is applied when it does.
   */
  public static AlertDialog createDialogWithNegativeAndCancel(final Context context, int title, int message, int btnPositive, DialogInterface.OnClickListener listenerPositive, DialogInterface.OnCancelListener listenerNegative) {
    ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    final AlertDialog alertDialog = new TitledDialogBuilder(themedContext, title, message)
        .setNegativeButton(btnPositive, listenerPositive)
        .setOnCancelListener(listenerNegative)
        .create();

    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        int dividerId = DialogResources.getResourceId(alertDialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(alertDialog, dividerId);
        divider.setBackgroundColor(context.getColor(R.color.marker_text));

        Button buttonTrue = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        buttonTrue.setTextColor(context.getColor(R.color.marker_text));
        buttonTrue.setBackgroundColor(Color.WHITE);
      }
    });
    // The show listener is already attached, so any later show() of this instance recolours the
    // divider and button.
    return alertDialog;
  }

  /**
   * Renders a view, sized against the screen's pixel dimensions, into a new ARGB_8888 bitmap. Any
   * exception during measure, layout, allocation or drawing gives null.
   */
  public static Bitmap viewToBitmap(Context context, View view) {
    // create a bitmap object
    Bitmap returnedBitmap;

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;

    try {
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measuring must come before createBitmap, because the bitmap size is taken from the
        // measured width and height.
        view.measure(width, height);
        view.layout(0, 0, width, height);

        // createBitmap throws for a zero or negative size, so a view that measures empty ends in
        // the catch and gives null.
        returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        // draw the view
        view.draw(new Canvas(returnedBitmap));
      } catch (Exception e){
        // Out-of-memory is an Error, not an Exception, so it is not caught here.
        returnedBitmap = null;
      }
    // return the bitmap
    return returnedBitmap;
  }
  /**
   * Shows a single negative-button dialog, with isCancelable controlling back-press and
   * outside-tap dismissal, and styles the divider and button once shown.
   */
  public static void showCancelableNegativeBuilder(final Context context, int title, int message, int btnFalse, DialogInterface.OnClickListener Fail, boolean isCancelable) {
    ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
    final AlertDialog dialog = new TitledDialogBuilder(themedContext, title, message)
        .setNegativeButton(btnFalse, Fail)
        .create();

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        int dividerId = DialogResources.getResourceId(dialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(dialog, dividerId);
        divider.setBackgroundColor(context.getColor(R.color.marker_text));

        Button buttonFalse = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        buttonFalse.setTextColor(context.getColor(R.color.marker_text));
        buttonFalse.setBackgroundColor(Color.WHITE);
      }
    });
    dialog.setCanceledOnTouchOutside(isCancelable);
    dialog.setCancelable(isCancelable);
    dialog.show();
  }
  /**
   * Maps a mapType value and two flags to a code by range. Below 16384 it returns 12, 4, 11 or 3
   * depending on both flags. For 16384–20479 it returns 6 or 5, for 20480–24575 10 or 9, for
   * 24576–32767 8 or 7, and for 32768 and above 2 or 1, with the first of each pair when isOffline
   * is set.
   */
  public static int getTileCode(boolean isOnline, int mapType, boolean isOffline){
    // The ranges are checked in ascending order, so each test only needs an upper bound. isOnline
    // matters only in this lowest range.
    if (mapType < 16384) {

      if (isOffline) {
        if (isOnline) {
          return 12;
        }
        return 4;
      }else {
        if (isOnline) {
          return 11;
        }
        return 3;
      }
    }
    if (mapType < 20480) {
      if (isOffline) {
        return 6;
      }
      return 5;
    }

    if (mapType < 24576) {
      if (isOffline) {
        return 10;
      }
      return 9;
    }

    if (mapType < 32768) {
      if (isOffline) {
        return 8;
      }
      return 7;
    }
    if (isOffline) {
      return 2;
    }
    return 1;
  }
}
