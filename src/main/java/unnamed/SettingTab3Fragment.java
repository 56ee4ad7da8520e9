/*
 * Fills three text views with the app's version name and code, and with the customer name and user
 * of the current LoginSession; refresh can be called again to show values that changed later.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplussisulmanager.R;

/**
 * The third settings page: the app's version and the account in use.
 */
public class SettingTab3Fragment extends BaseBleFragment {

    private TextView versionText;
    private TextView customerText;
    private TextView userText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_tab3_fragment, null);
        versionText = (TextView) v.findViewById(R.id.setting_info_version_tv);
        customerText = (TextView) v.findViewById(R.id.setting_info_customer_tv);
        userText = (TextView) v.findViewById(R.id.setting_info_user_tv);
        refresh();
        return v;
    }

    /**
     * Shows the values again from the package and the login session.
     */
    public void refresh() {
        // Stays empty if the package lookup fails, so the version line still shows, with only the
        // code.
        String versionName = "";
        try {
            versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error("no package info : " + e.getMessage());
        }
        LoginSession session = LoginSession.getInstance();
        // The version text is the name, then the code in parentheses with no space before them.
        versionText.setText(getString(R.string.setting_info_version, versionName + "(" + AppUtil.getVersionCode(getContext()) + ")"));
        customerText.setText(getString(R.string.setting_info_customer, session.getCustomerName() == null ? "-" : session.getCustomerName()));
        // Concatenation binds tighter than ?:, so a null user name gives just "-". Otherwise the
        // name is followed by the user number in parentheses, such as "Name (P1001)".
        userText.setText(getString(R.string.setting_info_user, session.getUserName() == null ? "-" : session.getUserName() + " (" + session.getUserNo() + ")"));
    }
}
