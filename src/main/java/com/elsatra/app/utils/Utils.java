/*
 * Stateless static helpers for the device language, random numbers, dp-to-pixel conversion, string
 * splitting, a loose email check, date formatting and parsing, and runtime permissions for camera
 * plus images or storage. No method keeps state between calls. The permission helpers pick their
 * permission set by whether the device runs Android 13 (TIRAMISU) or later. requestPermission asks
 * only when hasPermissions finds a permission not granted, and uses request code 101.
 */
package com.elsatra.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

public class Utils {

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static int getRandom() {
        // A new Random is built on each call; the result is in the range 0 to 99 inclusive.
        return new Random().nextInt(100);
    }

    public static int getSizeDp(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 3 dp
        // at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int) (dp * scale + 0.5f);
    }

    public static int getSizePx(Context context, int dp) {
        // applyDimension returns a float and the cast truncates, so this can be one pixel below
        // getSizeDp, e.g. 3 dp at density 1.5 gives 4.5, cast to 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Split a delimiting string into a string array.
     *
     * @param input     string to split
     * @param delimiter delimiter string
     * @return string array of split text
     */
    public static String[] split(String input, String delimiter) {
        if (input == null) {
            throw new IllegalArgumentException("Input string cannot be null.");
        }
        if (delimiter == null || delimiter.length() <= 0) {
            throw new IllegalArgumentException("Delimeter cannot be null or empty.");
        }

        // Only one leading delimiter is removed, so the first piece is not an empty string; a
        // second leading delimiter would still give one.
        if (input.startsWith(delimiter)) {
            input = input.substring(delimiter.length());
        }

        // A trailing delimiter is guaranteed so that every piece, including the last, ends at a
        // delimiter and both loops below can treat pieces the same way.
        if (!input.endsWith(delimiter)) {
            input += delimiter;
        }

        //count substrings
        int count = 0;
        // The first pass only counts delimiters so the array can be sized exactly; the second pass
        // fills it with the same scan.
        int start = 0;
        do {
            int current = input.indexOf(delimiter, start);
            if (current == -1) {
                break;
            }
            count = count + 1;
            start = current + delimiter.length();
        } while (true);

        String[] array = new String[count];
        start = 0;
        int array_index = 0;
        do {
            int current = input.indexOf(delimiter, start);
            if (current == -1) {
                break;
            }
            // Empty pieces between adjacent delimiters are kept: split(",a,,b", ",") works on
            // "a,,b," and returns ["a", "", "b"]; an empty input becomes "," and returns [""].
            array[array_index] = input.substring(start, current);
            start = current + delimiter.length();
            array_index = array_index + 1;
        } while (true);

        return array;
    }

    public static boolean IsValidEmail(String email) {
        // The pattern only needs at least one character on each side of an @; as (.+) can contain
        // @, "a@b@c" also matches.
        String REGEX = "^(.+)@(.+)$";
        Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile(REGEX);
        return VALID_EMAIL_ADDRESS_REGEX.matcher(email).matches();
    }

    public static String parseBirthdate(long dateAux) {
        // T and Z are quoted, so they are printed as literal letters; the other fields are
        // formatted in the formatter's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setLenient(false);
        return sdf.format(dateAux);
    }

    public static String getDateToForm(long dateAux) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        sdf.setLenient(false);
        return sdf.format(dateAux);
    }

    public static String getDateToEvent(long dateAux) {
        // MMM prints the month abbreviation of the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        sdf.setLenient(false);
        return sdf.format(dateAux);
    }

    public static String processDateToShow(long dateAux) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setLenient(false);
        return sdf.format(dateAux);
    }

    /**
     * Returns 0 when parsing throws, for example on text that does not match the pattern, after
     * logging under tag GGG.
     */
    public static long processDate(String dateAux, String format) {
        long millis = 0L;
        try {
            SimpleDateFormat parser = new SimpleDateFormat(format);
            Date date = parser.parse(dateAux);
            millis = date.getTime();
        } catch (Exception ex) {
            Log.e("GGG", "Error processDate:" + ex.toString());
        }
        return millis;
    }

    public static boolean sameDay(long dateOne, long dateTwo) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        calendar1.setTime(new Date(dateOne));
        calendar2.setTime(new Date(dateTwo));
        // Both calendars use the default time zone, so two instants are the same day when their
        // year and day-of-year match in that zone.
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns false at the first permission not granted: on Android 13 and later it checks
     * READ_MEDIA_IMAGES and CAMERA, and before that it checks WRITE_EXTERNAL_STORAGE,
     * READ_EXTERNAL_STORAGE and CAMERA.
     */
    public static boolean checkPermissions(Activity context) {
        // Check if the media/storage and camera permissions have been granted
        int permissionState;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionState = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.READ_MEDIA_IMAGES);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            permissionState = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.CAMERA);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else {
            permissionState = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            permissionState = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            permissionState = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.CAMERA);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermission(Activity activity, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.CAMERA
            };
            // Check if we already have the permissions
            boolean permission = hasPermissions(context, PERMISSIONS_STORAGE);
            if (!permission) {
                // The whole set is requested even if only one is missing; the result reaches the
                // activity's onRequestPermissionsResult with request code 101.
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 101);
            }
        } else {
            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
            // Check if we already have the permissions
            boolean permission = hasPermissions(context, PERMISSIONS_STORAGE);
            if (!permission) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 101);
            }
        }
    }

    private static boolean hasPermissions(Context context, String... permissions) {
        // A null context or null permission array skips the checks and returns true.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
