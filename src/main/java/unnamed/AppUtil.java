/*
 * Static helpers used across the screens. They open links, map server codes and numeric states to
 * string resources, highlight text, and convert hex, Bluetooth addresses and SQL literals. None
 * keeps state, so they can be called in any order.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplussisulmanager.R;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens.
 */
public class AppUtil {

    /**
     * Matches six hex pairs, each but the last optionally followed by ':' or '-'. Both
     * "a1b2c3d4e5f6" and "A1-B2-C3-D4-E5-F6" match, and so do mixed separators.
     */
    private static final Pattern MAC_PATTERN = Pattern.compile("(?:[0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}");

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The context may not be an activity, so the flag is needed. startActivity throws
        // ActivityNotFoundException when no app handles the URL.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Android 6.0 to 7.1, where BLE scans find nothing while location is off; from 8.0 the
     * callers check location anyway.
     */
    public static boolean isProblemDevice() {
        return Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 26;
    }

    public static String getLocale(Context context) {
        // Returns only the language part, such as "en", not the country.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Maps a server code such as "error.api.tokeninvalid" to the string resource
     * error_api_tokeninvalid. Anything else, or a code with no resource, comes back as it is.
     */
    public static String getErrorMessage(String code, Context context) {
        // A null or empty code passes straight back, so a null code gives null.
        if (TextUtils.isEmpty(code) || !code.startsWith("error.api.")) {
            return code;
        }
        int id = context.getResources().getIdentifier(code.replace('.', '_'), "string", context.getPackageName());
        return id != 0 ? context.getString(id) : code;
    }

    public static void setHighlightedText(TextView view, String text, String highlight, int color) {
        // Delegates unchanged to highlightText.
        highlightText(view, text, highlight, color);
    }

    /**
     * Shows text with every occurrence of word, ignoring case, in the given color.
     */
    public static void highlightText(TextView view, String text, String word, int color) {
        SpannableString spannable = new SpannableString(text);
        // The empty-word check is needed: indexOf of an empty string matches at every position,
        // and a zero-length step would never end the loop.
        if (!TextUtils.isEmpty(word)) {
            // Both strings are lower-cased so the match ignores case, while the spans are placed
            // on the original text.
            String lowerText = text.toLowerCase(Locale.ROOT);
            String lowerWord = word.toLowerCase(Locale.ROOT);
            // The search resumes after each match, so overlapping matches are not counted. "aaa"
            // with "aa" colors only 0 to 2, and "Java java" with "JA" colors 0 to 2 and 5 to 7.
            for (int at = lowerText.indexOf(lowerWord); at >= 0; at = lowerText.indexOf(lowerWord, at + lowerWord.length())) {
                spannable.setSpan(new ForegroundColorSpan(color), at, at + lowerWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setText(spannable);
    }

    /**
     * The label of an attendance result: 1, 4 and 5 attended, 2 late, 3 absent, anything else
     * failed.
     */
    public static String getResultLabel(Context context, int result) {
        switch (result) {
            case 1:
            case 4:
            case 5:
                return context.getString(R.string.lecture_attend_tag);
            case 2:
                return context.getString(R.string.lecture_late_tag);
            case 3:
                return context.getString(R.string.lecture_absent_tag);
            default:
                return context.getString(R.string.failed);
        }
    }

    /**
     * The label of an objection status: -1 expired, 0 and 1 none, 2 requested, 3 accepted,
     * 4 rejected.
     */
    public static String getStatusText(Context context, int status) {
        switch (status) {
            case -1:
                return context.getString(R.string.objection_status_expired);
            case 0:
            case 1:
                return context.getString(R.string.objection_status_none);
            case 2:
                return context.getString(R.string.objection_status_requested);
            case 3:
                return context.getString(R.string.objection_status_accepted);
            case 4:
                return context.getString(R.string.objection_status_rejected);
            default:
                return context.getString(R.string.unknown_status_type_string);
        }
    }

    public static int getRssiIconRes(int rssi) {
        // -60 and above is strong, -61 to -80 is medium, and below -80 is weak; for example -75
        // gives the medium icon.
        if (rssi >= -60) {
            return R.drawable.ic_signal_strong;
        } else if (rssi >= -80) {
            return R.drawable.ic_signal_medium;
        }
        return R.drawable.ic_signal_weak;
    }

    public static byte[] hexStringToBytes(String hex) {
        // Two hex digits make one byte, so "0aff" gives {10, -1}. An odd final digit is dropped,
        // and a non-hex digit makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The Bluetooth address a beacon carries in its name, as "A1:B2:C3:D4:E5:F6"; a name with
     * no address comes back upper-cased.
     */
    public static String parseBluetoothMac(String name) {
        Matcher matcher = MAC_PATTERN.matcher(name);
        // find searches anywhere in the name, so text around the address is ignored and only the
        // first address is used.
        if (!matcher.find()) {
            return name.toUpperCase(Locale.ROOT);
        }
        // Separators are removed first so all forms give the same twelve digits, which the loop
        // then regroups in pairs. For example, "Beacon a1-b2-c3-d4-e5-f6" becomes
        // "A1:B2:C3:D4:E5:F6".
        String hex = matcher.group().replaceAll("[:-]", "").toUpperCase(Locale.ROOT);
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) mac.append(':');
            mac.append(hex, i, i + 2);
        }
        return mac.toString();
    }

    /**
     * A value for a quoted SQL literal: null becomes empty and quotes are doubled.
     */
    public static String toSqlValue(String value) {
        // For example, O'Neil becomes O''Neil. The caller still has to put the result between
        // single quotes.
        return value == null ? "" : value.replace("'", "''");
    }

    public static String getKeySeed() {
        return new String(ByteStore.getInstance().getFirstBytes(), Charset.forName("UTF-8"));
    }

    public static int getVersionCode(Context context) {
        try {
            // versionCode is the integer build number, not the version name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the package cannot be found.
            return 0;
        }
    }
}
