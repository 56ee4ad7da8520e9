package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.ProfSettingActivity;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.SitinWebViewActivity;
import com.elvinex.attendance.ucheckplussisulmanager.VO_UnivList.UnivItemRegistUnivListItem;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registration screen: the user picks a university and a login type, enters an ID and password,
 * and exchanges them for a token from that university's server.
 */
public class RegistUserFragment extends BaseBleFragment
{
    private ArrayList<fd<String, String>> loginTypes;
    private UnivItemAdapter univAdapter;
    private ArrayList<UnivItemRegistUnivListItem> univList;
    private SpinnerPairAdapter loginTypeAdapter;
    private Spinner univSpinner;
    private Spinner loginTypeSpinner;
    private EditText idInput;
    private EditText passwordInput;
    private Button loginButton;
    private UnivItemRegistUnivListItem selectedUniv;
    /**
     * Matches the first entry of loginTypes, so if the login type spinner never reports a
     * selection, the Professor entry is sent.
     */
    private fd<String, String> selectedLoginType = new fd<>("Professor", "0");
    private ProgressDialog progressDialog;

    @Override
    public void a(Bundle savedInstanceState)
    {
        super.a(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With a null root, the root attributes named layout_ in regist_user_fragment are ignored.
        View view = inflater.inflate(R.layout.regist_user_fragment, null);
        initViews(view);
        return view;
    }

    @Override
    public void u() {
        super.u();

        // Needs univList and univSpinner from initViews; when the list is null or empty it only
        // logs a warning.
        selectKalisUniv();
    }

    /**
     * Order matters: views are bound first, then loginTypes is built, then loadUnivList runs,
     * because loadUnivList attaches adapters to both spinners and reads loginTypes.
     */
    private void initViews(View view)
    {
        univSpinner = (Spinner) view.findViewById(R.id.univ_select_spinner);
        loginTypeSpinner = (Spinner) view.findViewById(R.id.login_type_select_spinner);
        idInput = (EditText) view.findViewById(R.id.id_input_et);
        passwordInput = (EditText) view.findViewById(R.id.password_input_et);
        loginButton = (Button) view.findViewById(R.id.login_btn);

        // Spinner positions index this list directly, so entries must stay in adapter order.
        loginTypes = new ArrayList<>();
        loginTypes.add(new fd<>("Professor", "0"));
        loginTypes.add(new fd<>("TA", "1"));

        loadUnivList();

        univSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Until this fires, selectedUniv stays null, and the login button rejects the
                // click.
                selectedUniv = univList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        loginTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                selectedLoginType = loginTypes.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in this order and only the first failing one shows a toast, so an
                // empty ID is reported before an empty password.
                if(selectedUniv == null || TextUtils.isEmpty(selectedUniv.univCode))
                {
                    Toast.makeText(j(), a(R.string.select_univ_warning), Toast.LENGTH_SHORT).show();
                }
                else if(TextUtils.isEmpty(idInput.getText().toString()))
                {
                    Toast.makeText(j(), a(R.string.id_warning), Toast.LENGTH_SHORT).show();
                }
                else if(TextUtils.isEmpty(passwordInput.getText().toString()))
                {
                    Toast.makeText(j(), a(R.string.pw_warning), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // serverUrl is concatenated as is, so a trailing slash in it gives a double
                    // slash in the path.
                    String url = selectedUniv.serverUrl + "/sacApp2/getToken.do";
                    requestToken(url);
                }
            }
        });
    }

    /**
     * Preselects the KALIS entry of the university list, if present.
     */
    private void selectKalisUniv()
    {
        if(univList != null && univList.size() > 0)
        {

        }
        else
        {
            AppLog.warn("univ item is 0 or null");
            return;
        }
        // The first case-insensitive match wins; entries with a null univCode are skipped.
        for(int i = 0; i < univList.size(); i++)
        {
            if(univList.get(i).univCode != null && univList.get(i).univCode.equalsIgnoreCase("KALIS"))
            {
                // Changing the selection also fires the spinner listener, which sets selectedUniv.
                univSpinner.setSelection(i, true);
                break;
            }
        }

    }

    /**
     * Loads the university list from the local database and fills both spinners.
     */
    public void loadUnivList()
    {
        // db_version must parse as an integer; otherwise Integer.parseInt throws
        // NumberFormatException.
        UserDbHelper uhelper = new UserDbHelper(j(), "user_univ_list", null, Integer.parseInt(a(R.string.db_version)));
        SQLiteDatabase rdb = uhelper.getReadableDatabase();
        univList = uhelper.getUnivList(rdb, j());
        uhelper.close();

        // The adapter shares univList, so spinner positions and univList indices stay aligned.
        univAdapter = new UnivItemAdapter(j(), android.R.layout.simple_spinner_item, univList);
        univSpinner.setAdapter(univAdapter);

        loginTypeAdapter = new SpinnerPairAdapter(j(), android.R.layout.simple_spinner_item, loginTypes);
        loginTypeSpinner.setAdapter(loginTypeAdapter);


    }



    /**
     * Requests a login token from the selected university's server.
     */
    public void requestToken(final String url)
    {
        // Kept in a field so the success, exception and error paths can all dismiss the same
        // dialog.
        progressDialog = ProgressDialog.show(j(), a(R.string.system_in_progress), a(R.string.system_in_loading) + "\n" + a(R.string.waiting));
        AttendListRequest att_request = new AttendListRequest(1, url,
                new mp.b<String>()
                {
                    @Override
                    public void a(String response)
                    {
                        try
                        {
                            JSONObject data = new JSONObject(response);
                            // optInt returns 0 when "result" is missing or not numeric, so a
                            // malformed reply takes the case 0 path.
                            switch (data.optInt("result"))
                            {
                                case 0:
                                {
                                    // optString returns an empty string when "value" is missing,
                                    // which leads to the no_data toast.
                                    String error_value = data.optString("value");
                                    if(!TextUtils.isEmpty(error_value))
                                    {
                                        Toast.makeText(j(), AppUtil.getErrorMessage(error_value, j()), Toast.LENGTH_SHORT).show();

                                    }
                                    else
                                    {
                                        Toast.makeText(j(), RegistUserFragment.this.a(R.string.no_data), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                }

                                case 1:
                                {
                                    // If "value" is not a JSON object, nothing is stored and no
                                    // message is shown; only the progress dialog is dismissed.
                                    JSONObject success_value = data.optJSONObject("value");
                                    if(success_value != null)
                                    {
                                        String token = success_value.optString("token");
                                        String user_nm = success_value.optString("user_nm");
                                        String role = success_value.optString("role");
                                        String user_no = success_value.optString("user_no");


                                        // The session is filled before the token row is written.
                                        // The store below copies from these getters, so the
                                        // pairing of setter here and getter there decides which
                                        // store field receives which value.
                                        LoginSession loginSession = LoginSession.getInstance();
                                        loginSession.setBluetoothMac(idInput.getText().toString());
                                        loginSession.setLoginToken(token);
                                        loginSession.setRole(user_nm);
                                        loginSession.setHomeUrl(role);
                                        loginSession.setDeviceId(user_no);
                                        loginSession.setUserName(selectedUniv.univCode);
                                        loginSession.setUserNo(selectedUniv.userNo);
                                        loginSession.setUserId(selectedUniv.userId);
                                        loginSession.setCustomerCode(selectedUniv.serverUrl);
                                        loginSession.setCustomerName(selectedUniv.customerName);
                                        loginSession.setCustomerEName(selectedUniv.customerEName);
                                        AppLog.debug("\ud648 url \uc8fc\uc785\ub428 : " + selectedUniv.homeUrl);
                                        loginSession.setCustomerUrl(selectedUniv.homeUrl);
                                        loginSession.setAuthcodeUse(selectedUniv.authcodeUse);
                                        loginSession.setDisableBeacon(selectedUniv.disableBeacon);
                                        loginSession.setSessionKey(selectedUniv.sessionKey);
                                        loginSession.setLastNotice(selectedUniv.lastNotice);
                                        loginSession.setNotifyNo(selectedUniv.notifyNo);


                                        UserDbHelper uhelper = new UserDbHelper(j(), "user_token_list", null, Integer.parseInt(RegistUserFragment.this.a(R.string.db_version)));
                                        SQLiteDatabase udb = uhelper.getWritableDatabase();
                                        // When this is false, the session is reset and the user is
                                        // sent to ProfSettingActivity.
                                        boolean result = uhelper.insertUserToken(udb);
                                        uhelper.close();

                                        if(result == true)
                                        {

                                            UserDataStore store = UserDataStore.getInstance(j());
                                            // Cleared first so no field from an earlier login
                                            // survives next to the new values.
                                            store.clear();

                                            store.setUserId(loginSession.getNotifyNo());
                                            store.setToken(loginSession.getRole());
                                            store.setUserName(loginSession.getHomeUrl());
                                            store.setRole(loginSession.getDeviceId());
                                            store.setUserNo(loginSession.getBluetoothMac());
                                            store.setCustomerCode(loginSession.getUserName());
                                            store.setCustomerName(loginSession.getUserNo());
                                            store.setCustomerEName(loginSession.getUserId());
                                            store.setCustomerUrl(loginSession.getCustomerCode());
                                            loginSession.setCustomerName(loginSession.getCustomerName());
                                            loginSession.setCustomerEName(loginSession.getCustomerEName());

                                            store.setHomeUrl(loginSession.getLoginToken());
                                            store.setReserved1(loginSession.getDisableBeacon());
                                            store.setReserved2(loginSession.getSessionKey());
                                            store.setFingerprintUse(loginSession.getLastNotice());
                                            store.setAuthcodeUse(loginSession.getNoMoreNotify());
                                            store.setDisableVirtualBeaconMode(loginSession.getAuthcodeUse());

                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(l());
                                            // Not cancelable, so the only way on is the OK button,
                                            // which leaves this screen.
                                            alertDialog.setCancelable(false);
                                            alertDialog.setTitle(RegistUserFragment.this.a(R.string.success))
                                                    .setMessage(RegistUserFragment.this.a(R.string.certification_complete)).setPositiveButton(RegistUserFragment.this.a(R.string.ok), new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    Intent i = new Intent(j(), SitinWebViewActivity.class);
                                                    // CLEAR_TOP with SINGLE_TOP reuses an existing
                                                    // SitinWebViewActivity in the task and removes the
                                                    // activities above it, instead of stacking a new
                                                    // instance.
                                                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    RegistUserFragment.this.a(i);
                                                    // overridePendingTransition takes effect only when
                                                    // called right after starting the activity, as here.
                                                    l().overridePendingTransition(R.anim.fade, R.anim.hold);
                                                    // Finishing the host keeps Back from returning to
                                                    // registration.
                                                    l().finish();
                                                }
                                            }).show();
                                        }
                                        else
                                        {
                                            AppLog.debug("\ub85c\uadf8\uc778 \uc2e4\ud328");
                                            LoginSession.getInstance().reset();
                                            Intent i = new Intent(j(), ProfSettingActivity.class);
                                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            RegistUserFragment.this.a(i);
                                            l().finish();
                                        }
                                    }
                                    break;
                                }

                                case 2:
                                {
                                    String error_value = data.optString("value");
                                    if(!TextUtils.isEmpty(error_value))
                                    {
                                        Toast.makeText(j(), AppUtil.getErrorMessage(error_value, j()), Toast.LENGTH_SHORT).show();

                                    }
                                    else
                                    {
                                        Toast.makeText(j(), RegistUserFragment.this.a(R.string.no_data), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                }

                                // Unknown result codes are ignored silently; only the progress
                                // dialog is dismissed, in finally.
                                default : break;
                            }
                        }
                        catch (Exception e)
                        {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(l());
                            alertDialog.setTitle(RegistUserFragment.this.a(R.string.failed)).setMessage(RegistUserFragment.this.a(R.string.network_error)).setPositiveButton(RegistUserFragment.this.a(R.string.ok), null);
                            // Showing a dialog on a finishing activity can fail, so it is skipped
                            // in that case.
                            if (!l().isFinishing())
                            {
                                alertDialog.show();
                            }

                        }
                        finally
                        {
                            // Runs on every path, including parse exceptions, so the progress
                            // dialog never stays up after a reply.
                            if(progressDialog != null && progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                            }
                        }
                    }
                }, new mp.a()
        {
            @Override
            public void a(mu error)
            {
                // The error path has no finally, so it dismisses the dialog itself before
                // reporting.
                if(progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                AppLog.debug("error : " + error.getMessage());
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(l());
                alertDialog.setTitle(RegistUserFragment.this.a(R.string.failed)).setMessage(RegistUserFragment.this.a(R.string.network_error)).setPositiveButton(RegistUserFragment.this.a(R.string.ok), null);
                if (!l().isFinishing())
                {
                    alertDialog.show();
                }
            }
        }){
            @Override
            protected Map<String, String> m()
            {
                Map<String, String> params = new HashMap<>();
                String id = idInput.getText().toString();
                String pw = passwordInput.getText().toString();
                // The ID and the password use the same key and the same IV.
                Key sha256key = AesCipher.sha256Key(AppUtil.getKeySeed());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                String encryptedId = null;
                boolean aesresult = AesCipher.encrypt(sha256key, new String(ByteStore.getInstance().getIv(), Charset.forName("UTF-8"))
                        , id.getBytes(Charset.forName("UTF-8"))
                        , out);
                // If encryption fails, encryptedId stays null and that null is put into params.
                if (aesresult == true) {
                    byte[] r = out.toByteArray();
                    // Base16 gives two uppercase hex characters per byte, so 16 cipher bytes
                    // become 32 characters.
                    encryptedId = BaseEncoding.base16().encode(r);
                }
                String encryptedPw = null;
                // A fresh stream keeps the password cipher text from being appended to the ID
                // bytes.
                out = new ByteArrayOutputStream();
                aesresult = AesCipher.encrypt(sha256key, new String(ByteStore.getInstance().getIv(), Charset.forName("UTF-8"))
                        , pw.getBytes(Charset.forName("UTF-8"))
                        , out);
                if (aesresult == true) {
                    byte[] r = out.toByteArray();
                    encryptedPw = BaseEncoding.base16().encode(r);
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }

                String os = Build.VERSION.RELEASE;
                String model = Build.MODEL;
                String phoneID = SettingStore.getInstance(RegistUserFragment.this.j()).getDeviceAddress();
                String deviceType = "ap2";

                params.put("id", encryptedId);
                params.put("pwd", encryptedPw);
                params.put("maddr", phoneID);
                params.put("apptype", deviceType);
                // Locale.ROOT keeps the digits ASCII whatever the device locale. For example,
                // release "13" and model "X1" give "13;X1;7".
                params.put("mos", String.format(Locale.ROOT, "%s;%s;%d", os, model, 7));
                params.put("type", selectedLoginType.b);
                params.put("locale", AppUtil.getLocale(RegistUserFragment.this.j()));


                // The ID logged here is the hex cipher text; the password is never logged.
                AppLog.debug("id : " + params.get("id"));
                AppLog.debug("pwd : ***");
                AppLog.debug("maddr : " + params.get("maddr"));
                AppLog.debug("apptype : " + params.get("apptype"));
                AppLog.debug("mos : " + params.get("mos"));
                AppLog.debug("locale : " + params.get("locale"));

                return params;
            }

            @Override
            public Map<String, String> h()
            {
                return super.h();
            }
        };
        att_request.a(retryPolicy);
        requestQueue.a(att_request);
    }

}
