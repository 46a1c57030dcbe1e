package com.cymetra.arbaeen.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

/**
 * Small helpers shared by the screens: fonts, language, permissions, the waiting dialog, the
 * image picker, URL parameters, Persian dates and unit conversions.
 */
public class Utils {

    /** Asset path of the app font. */
    public static final String FONT_iranSans = "fonts/IRANSans.ttf";

    private Context context;

    public Utils(Context context) {
        this.context = context;
    }

    public void setFont_sans(TextView textView, String fontPath) {
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));
    }

    /**
     * Applies the language ("fa", "en", ...) to this context's resources.
     */
    public void setLocal(String lang) {
        LocaleHelper.setLocale(context, lang);
    }

    public void askForPermissions(List<String> permissions, Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
    }

    /**
     * Shows a waiting dialog and returns it; the caller dismisses it.
     */
    public Module_dialogWaiting module_waitingDialog(FragmentManager manager) {
        Module_dialogWaiting dialog = new Module_dialogWaiting();
        dialog.setCancelable(false);
        // allowing state loss: a reply may refresh a list while its screen is stopped
        manager.beginTransaction().add(dialog, "waiting").commitAllowingStateLoss();
        return dialog;
    }

    /**
     * True when the field holds some text other than blanks.
     */
    public static boolean hasValidContents(EditText editText) {
        return editText != null && editText.getText() != null
                && !editText.getText().toString().trim().isEmpty();
    }

    private static Intent imagePickerIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    public void startImagePicker(Activity activity, int requestCode) {
        activity.startActivityForResult(imagePickerIntent(), requestCode);
    }

    public void startImagePicker(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(imagePickerIntent(), requestCode);
    }

    /**
     * "key=value" with both parts URL-encoded.
     */
    public String addGetParam(String key, String value) {
        try {
            return URLEncoder.encode(key, "UTF-8") + Constants.EQUAL + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return key + Constants.EQUAL + value;
        }
    }

    /**
     * The Persian (Jalali) date of an epoch-millis time in the device time zone, as
     * "yyyy/mm/dd", for example 1568937600000 gives "1398/06/29".
     */
    public String longTopersianDateConvertor(long millis) {
        PersianCalendar calendar = new PersianCalendar();
        calendar.setTimeInMillis(millis);
        return String.format(Locale.US, "%04d/%02d/%02d", calendar.getPersianYear(),
                calendar.getPersianMonth() + 1, calendar.getPersianDay());
    }

    /**
     * True when the GPS or the network location provider is on.
     */
    public boolean canGetLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Index of the n-th occurrence of sub in str (n = 1 is the first), or -1.
     */
    public static int ordinalIndexOf(String str, String sub, int n) {
        int index = -1;
        for (int i = 0; i < n; i++) {
            index = str.indexOf(sub, index + 1);
            if (index == -1) return -1;
        }
        return index;
    }
}
