/*
 * Signs a user in against a university picked from a locally stored list and, on success, saves
 * the returned session before moving to the web view screen. initViews fills two spinners:
 * universities come from the local database, and login types come from a fixed Professor/TA list.
 * It also wires a login button whose checks must pass before requestToken runs. requestToken POSTs
 * AES-encrypted, hex-encoded credentials plus device details to the chosen server through the
 * inherited requestQueue. A reply with result 1 fills the LoginSession singleton, writes a token
 * row, then copies the session into UserDataStore. The spinner listeners, the button and the
 * request's parameter builder share selectedUniv and selectedLoginType.
 */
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

import androidx.core.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.ProfSettingActivity;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.RegistUnivActivity;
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
 * Extends BaseBleFragment, which supplies the requestQueue and retryPolicy fields used at the end
 * of requestToken.
 */
public class RegistUserFragment extends BaseBleFragment
{
    /**
     * Pairs of display label and server code; list position equals spinner position, so the
     * selection listener indexes this list directly.
     */
    private ArrayList<Pair<String, String>> loginTypes;
    private UnivItemAdapter univAdapter;
    /**
     * Replaced by each loadUnivList call; it is the same list the spinner adapter is built on, so
     * spinner positions index it directly.
     */
    private ArrayList<UnivItemRegistUnivListItem> univList;
    private SpinnerPairAdapter loginTypeAdapter;
    private Spinner univSpinner;
    private Spinner loginTypeSpinner;
    private EditText idInput;
    private EditText passwordInput;
    private Button loginButton;
    /**
     * Stays null until the spinner reports a selection, which is why the login button checks it
     * before building a URL.
     */
    private UnivItemRegistUnivListItem selectedUniv;
    /**
     * Defaults to the first loginTypes entry, so the "type" parameter has a value even if the
     * spinner listener has not fired yet.
     */
    private Pair<String, String> selectedLoginType = new Pair<>("Professor", "0");
    /**
     * Shown when a request starts and dismissed by whichever response callback runs.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With a null root the inflated view is not attached here; the fragment machinery attaches
        // the returned view to the container.
        View view = inflater.inflate(R.layout.regist_user_fragment, null);
        // Must run before the view is returned so the spinners have adapters and every listener is
        // in place when the fragment appears.
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, after onCreateView has filled univList, so a university the user
        // picked earlier is reset to the KALIS row whenever that row exists.
        selectKalisUniv();
    }

    private void initViews(View view)
    {
        // Views are looked up first because loadUnivList, called below, sets adapters on both
        // spinners.
        univSpinner = (Spinner) view.findViewById(R.id.univ_select_spinner);
        loginTypeSpinner = (Spinner) view.findViewById(R.id.login_type_select_spinner);
        idInput = (EditText) view.findViewById(R.id.id_input_et);
        passwordInput = (EditText) view.findViewById(R.id.password_input_et);
        loginButton = (Button) view.findViewById(R.id.login_btn);

        // Entry order matters: index 0 matches the default in selectedLoginType, and the second
        // element of the chosen pair is sent as the "type" parameter ("0" or "1").
        loginTypes = new ArrayList<>();
        loginTypes.add(new Pair<>("Professor", "0"));
        loginTypes.add(new Pair<>("TA", "1"));

        // Called after loginTypes is built because loadUnivList also creates the login-type
        // adapter from that list.
        loadUnivList();

        // Customers are added on their own screen; onResume of the host reloads the list.
        view.findViewById(R.id.regist_univ_add_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getContext(), RegistUnivActivity.class));
            }
        });

        univSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Works only because univAdapter is backed by univList itself; an adapter over a
                // different list would map positions to the wrong university.
                selectedUniv = univList.get(position);
            }

            // Leaves the previous selectedUniv in place.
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
                // Same position-to-list mapping as the university spinner, here against
                // loginTypes.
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
                // Checks run in a fixed order (university, id, password) and stop at the first
                // failure, so only one warning toast shows at a time; a university with an empty
                // code counts as no selection.
                if(selectedUniv == null || TextUtils.isEmpty(selectedUniv.univCode))
                {
                    Toast.makeText(getContext(), getString(R.string.select_univ_warning), Toast.LENGTH_SHORT).show();
                }
                else if(TextUtils.isEmpty(idInput.getText().toString()))
                {
                    Toast.makeText(getContext(), getString(R.string.id_warning), Toast.LENGTH_SHORT).show();
                }
                else if(TextUtils.isEmpty(passwordInput.getText().toString()))
                {
                    Toast.makeText(getContext(), getString(R.string.pw_warning), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The fixed path is appended directly to serverUrl, so a serverUrl ending in a
                    // slash yields a double slash before the path.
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
        // Acts only as a guard: a null or empty list logs a warning and returns before the scan.
        if(univList != null && univList.size() > 0)
        {

        }
        else
        {
            AppLog.warn("univ item is 0 or null");
            return;
        }
        // Linear scan where the first match wins; null codes are skipped and the comparison
        // ignores case, so "kalis" also matches. If nothing matches, the current selection stays.
        for(int i = 0; i < univList.size(); i++)
        {
            if(univList.get(i).univCode != null && univList.get(i).univCode.equalsIgnoreCase("KALIS"))
            {
                // selectedUniv is not set here; it changes through the spinner's selection
                // listener when the selection moves.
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
        // Database name and version come from a string resource; Integer.parseInt throws
        // NumberFormatException if that resource is not a plain integer.
        UserDbHelper uhelper = new UserDbHelper(getContext(), "user_univ_list", null, Integer.parseInt(getString(R.string.db_version)));
        SQLiteDatabase rdb = uhelper.getReadableDatabase();
        univList = uhelper.getUnivItems(rdb, getContext());
        // The helper is closed right after the read; from here on only the in-memory univList is
        // used.
        uhelper.close();

        // The adapter wraps univList itself, keeping spinner positions aligned with the indexes
        // the selection listener reads.
        univAdapter = new UnivItemAdapter(getContext(), android.R.layout.simple_spinner_item, univList);
        univSpinner.setAdapter(univAdapter);

        // Recreated on every call, so each reload also resets the login-type spinner's adapter.
        loginTypeAdapter = new SpinnerPairAdapter(getContext(), android.R.layout.simple_spinner_item, loginTypes);
        loginTypeSpinner.setAdapter(loginTypeAdapter);


    }



    /**
     * Requests a login token from the selected university's server.
     */
    public void requestToken(final String url)
    {
        // The dialog is shown before the request is queued; each response callback dismisses it.
        progressDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_loading) + "\n" + getString(R.string.waiting));
        // A POST whose form body Volley builds from getParams below.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        try
                        {
                            // A reply that is not valid JSON throws here and lands in the catch
                            // block, which shows the network error dialog.
                            JSONObject data = new JSONObject(response);
                            // optInt returns 0 when "result" is missing or not numeric, so such
                            // replies take the case 0 path.
                            switch (data.optInt("result"))
                            {
                                case 0:
                                {
                                    // optString returns an empty string when "value" is missing,
                                    // which leads to the no_data toast instead of a mapped error
                                    // message.
                                    String error_value = data.optString("value");
                                    if(!TextUtils.isEmpty(error_value))
                                    {
                                        // The server's error code is turned into display text by
                                        // AppUtil.getErrorMessage.
                                        Toast.makeText(getContext(), AppUtil.getErrorMessage(error_value, getContext()), Toast.LENGTH_SHORT).show();

                                    }
                                    else
                                    {
                                        Toast.makeText(getContext(), RegistUserFragment.this.getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                }

                                case 1:
                                {
                                    // If "value" is missing or not an object, nothing below runs
                                    // and the only visible effect is the progress dialog closing
                                    // in the finally block.
                                    JSONObject success_value = data.optJSONObject("value");
                                    if(success_value != null)
                                    {
                                        // Missing keys become empty strings, so the session can
                                        // hold empty values without any error.
                                        String token = success_value.optString("token");
                                        String user_nm = success_value.optString("user_nm");
                                        String role = success_value.optString("role");
                                        String user_no = success_value.optString("user_no");


                                        // The session is filled before the token row is written.
                                        // The store below copies these same values.
                                        LoginSession loginSession = LoginSession.getInstance();
                                        // The user id is read from the input field when the reply
                                        // arrives, not from the value sent in the request.
                                        loginSession.setUserId(idInput.getText().toString());
                                        loginSession.setLoginToken(token);
                                        loginSession.setUserName(user_nm);
                                        loginSession.setRole(role);
                                        loginSession.setUserNo(user_no);
                                        loginSession.setCustomerCode(selectedUniv.univCode);
                                        loginSession.setCustomerName(selectedUniv.name);
                                        loginSession.setCustomerEName(selectedUniv.engName);
                                        loginSession.setCustomerUrl(selectedUniv.serverUrl);
                                        AppLog.debug("\ud648 url \uc8fc\uc785\ub428 : " + selectedUniv.homeUrl);
                                        loginSession.setHomeUrl(selectedUniv.homeUrl);
                                        loginSession.setAuthcodeUse(selectedUniv.authcodeUse);
                                        loginSession.setDisableBeacon(selectedUniv.disableBeacon);


                                        // Token rows go to a separate database named
                                        // "user_token_list"; the boolean returned by
                                        // insertUserToken picks the success or failure branch
                                        // below.
                                        UserDbHelper uhelper = new UserDbHelper(getContext(), "user_token_list", null, Integer.parseInt(RegistUserFragment.this.getString(R.string.db_version)));
                                        SQLiteDatabase udb = uhelper.getWritableDatabase();
                                        boolean result = uhelper.insertUserToken(udb);
                                        uhelper.close();

                                        if(result == true)
                                        {

                                            UserDataStore store = UserDataStore.getInstance(getContext());
                                            // Cleared first so only the values written in the
                                            // following lines make up the stored login.
                                            store.clearAll();

                                            store.setUserId(loginSession.getUserId());
                                            store.setToken(loginSession.getLoginToken());
                                            store.setUserName(loginSession.getUserName());
                                            store.setRole(loginSession.getRole());
                                            store.setUserNo(loginSession.getUserNo());
                                            store.setCustomerCode(loginSession.getCustomerCode());
                                            store.setCustomerName(loginSession.getCustomerName());
                                            store.setCustomerEName(loginSession.getCustomerEName());
                                            store.setCustomerUrl(loginSession.getCustomerUrl());
                                            loginSession.setCustomerName(loginSession.getCustomerName());
                                            loginSession.setCustomerEName(loginSession.getCustomerEName());

                                            store.setHomeUrl(loginSession.getHomeUrl());
                                            store.setAuthcodeUse(loginSession.getAuthcodeUse());
                                            // The session's disableBeacon flag is stored through
                                            // the virtual beacon mode setter.
                                            store.setDisableVirtualBeaconMode(loginSession.getDisableBeacon());

                                            // Not cancelable, so the user has to press OK, which
                                            // is the only route to the next screen.
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                            alertDialog.setCancelable(false);
                                            alertDialog.setTitle(RegistUserFragment.this.getString(R.string.success))
                                                    .setMessage(RegistUserFragment.this.getString(R.string.certification_complete)).setPositiveButton(RegistUserFragment.this.getString(R.string.ok), new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    // CLEAR_TOP with SINGLE_TOP reuses an existing
                                                    // SitinWebViewActivity in the task and removes the
                                                    // activities above it; the host activity is then
                                                    // finished.
                                                    Intent i = new Intent(getContext(), SitinWebViewActivity.class);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    RegistUserFragment.this.startActivity(i);
                                                    // overridePendingTransition must follow
                                                    // startActivity to apply the fade animation to this
                                                    // transition.
                                                    getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                                                    getActivity().finish();
                                                }
                                            }).show();
                                        }
                                        else
                                        {
                                            AppLog.debug("\ub85c\uadf8\uc778 \uc2e4\ud328");
                                            // Clears the session values set above before returning
                                            // the user to ProfSettingActivity.
                                            LoginSession.getInstance().clear();
                                            Intent i = new Intent(getContext(), ProfSettingActivity.class);
                                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            RegistUserFragment.this.startActivity(i);
                                            getActivity().finish();
                                        }
                                    }
                                    break;
                                }

                                // Handled exactly like case 0: a mapped error message, or no_data
                                // when the value is empty.
                                case 2:
                                {
                                    String error_value = data.optString("value");
                                    if(!TextUtils.isEmpty(error_value))
                                    {
                                        Toast.makeText(getContext(), AppUtil.getErrorMessage(error_value, getContext()), Toast.LENGTH_SHORT).show();

                                    }
                                    else
                                    {
                                        Toast.makeText(getContext(), RegistUserFragment.this.getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                }

                                // Any other result code shows nothing; only the progress dialog is
                                // closed.
                                default : break;
                            }
                        }
                        catch (Exception e)
                        {
                            // Any exception in this handler, whether from JSON parsing, database
                            // writes or store writes, ends in the same network error dialog.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setTitle(RegistUserFragment.this.getString(R.string.failed)).setMessage(RegistUserFragment.this.getString(R.string.network_error)).setPositiveButton(RegistUserFragment.this.getString(R.string.ok), null);
                            // Skips showing the dialog when the host activity is finishing, since
                            // it cannot be attached to a window that is going away.
                            if (!getActivity().isFinishing())
                            {
                                alertDialog.show();
                            }

                        }
                        finally
                        {
                            // Placed in finally so the progress dialog closes on every path,
                            // including after an exception.
                            if(progressDialog != null && progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On a transport failure the progress dialog is closed before the error dialog
                // opens.
                if(progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                AppLog.debug("error : " + error.getMessage());
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(RegistUserFragment.this.getString(R.string.failed)).setMessage(RegistUserFragment.this.getString(R.string.network_error)).setPositiveButton(RegistUserFragment.this.getString(R.string.ok), null);
                if (!getActivity().isFinishing())
                {
                    alertDialog.show();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls this while building the request body.
                Map<String, String> params = new HashMap<>();
                String id = idInput.getText().toString();
                String pw = passwordInput.getText().toString();
                // One key, derived with AesCipher.sha256Key from AppUtil.getKeySeed, encrypts both
                // fields; the second argument is the UTF-8 decoding of the third byte array held
                // by ByteStore.
                Key sha256key = AesCipher.sha256Key(AppUtil.getKeySeed());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                String encryptedId = null;
                boolean aesresult = AesCipher.encrypt(sha256key, new String(ByteStore.getInstance().getThirdBytes(), Charset.forName("UTF-8"))
                        , id.getBytes(Charset.forName("UTF-8"))
                        , out);
                // On success the ciphertext is hex-encoded with Guava's base16, two uppercase
                // characters per byte; on failure encryptedId stays null.
                if (aesresult == true) {
                    byte[] r = out.toByteArray();
                    encryptedId = BaseEncoding.base16().encode(r);
                }
                String encryptedPw = null;
                // A new stream is needed so the password ciphertext is not appended after the id
                // ciphertext.
                out = new ByteArrayOutputStream();
                aesresult = AesCipher.encrypt(sha256key, new String(ByteStore.getInstance().getThirdBytes(), Charset.forName("UTF-8"))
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
                String phoneID = SettingStore.getInstance(RegistUserFragment.this.getContext()).getAndroidId();
                String deviceType = "ap2";

                params.put("id", encryptedId);
                params.put("pwd", encryptedPw);
                params.put("maddr", phoneID);
                params.put("apptype", deviceType);
                // Combines OS release, model and the constant 7 with semicolons; release "13" and
                // model "X1" give "13;X1;7". Locale.ROOT keeps the digits ASCII whatever the
                // device locale is.
                params.put("mos", String.format(Locale.ROOT, "%s;%s;%d", os, model, 7));
                // Sends "0" for Professor or "1" for TA, matching the pair chosen in the
                // login-type spinner.
                params.put("type", selectedLoginType.second
);
                params.put("locale", AppUtil.getLocale(RegistUserFragment.this.getContext()));


                AppLog.debug("id : " + params.get("id"));
                // The password field is masked in the log; the other parameters are logged as
                // sent.
                AppLog.debug("pwd : ***");
                AppLog.debug("maddr : " + params.get("maddr"));
                AppLog.debug("apptype : " + params.get("apptype"));
                AppLog.debug("mos : " + params.get("mos"));
                AppLog.debug("locale : " + params.get("locale"));

                return params;
            }

            // Passes the default headers through unchanged.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                return super.getHeaders();
            }
        };
        // retryPolicy comes from the superclass, as does the queue the request is added to.
        request.setRetryPolicy(retryPolicy);
        // Volley delivers both callbacks on the main thread, which is why they can show toasts and
        // dialogs directly.
        requestQueue.add(request);
    }

}
