/*
 * Loads the customer list with a POST through the inherited Volley queue, turns each entry of the
 * reply's value array into a UnivItemRegistUnivListItem, and shows the entries that match the
 * search box. The full list lives in customers, and showCustomers hands a filtered copy to the
 * adapter, so typing never changes customers and only a new reply replaces it. Tapping an entry
 * with a nonzero selectState writes it to the user_univ_list database and finishes the host
 * activity when the insert succeeds.
 */
package unnamed;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_UnivList.RegistUnivListItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_UnivList.UnivItemRegistUnivListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customer registration: the list from the customer-list server, searched by name, and the
 * customer picked stored in user_univ_list so that registration offers it.
 */
public class RegistUnivFragment extends BaseBleFragment {

    private EditText searchInput;
    private UnivListAdapter univAdapter;
    /**
     * Only refresh fills this, and only with UnivItemRegistUnivListItem entries, which is what
     * lets showCustomers cast every element.
     */
    private ArrayList<RegistUnivListItem> customers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.regist_univ_fragment, null);
        searchInput = (EditText) v.findViewById(R.id.regist_univ_search_et);
        RecyclerView univListView = (RecyclerView) v.findViewById(R.id.regist_univ_rv);

        // The adapter starts empty because refresh is asynchronous; showCustomers fills it once
        // the reply arrives.
        univAdapter = new UnivListAdapter(new ArrayList<RegistUnivListItem>(), getContext());
        univAdapter.setOnItemClickListener(new UnivListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, int type, RegistUnivListItem item) {
                // Entries that are not customers, or that have selectState 0, are ignored, so
                // tapping them does nothing.
                if (item instanceof UnivItemRegistUnivListItem && ((UnivItemRegistUnivListItem) item).selectState != 0) {
                    saveUniv((UnivItemRegistUnivListItem) item);
                }
            }
        });
        univListView.addItemDecoration(new DividerItemDecoration(getContext()));
        univListView.setLayoutManager(new LinearLayoutManager(getContext()));
        univListView.setItemAnimator(new LectureItemAnimator());
        univListView.setAdapter(univAdapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit and filters the stored list again without sending a new
                // request.
                showCustomers(s.toString());
            }
        });

        refresh();
        return v;
    }

    /**
     * Loads the customer list again from the customer-list server.
     */
    public void refresh() {
        StringRequest request = new StringRequest(Request.Method.POST, "https://customer-api.example/api/ucheck/customer/list.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.optJSONArray("value");
                    // The old list is cleared before the result is checked, so a reply whose
                    // result is not 1 leaves an empty list, which the redraw below then shows.
                    customers.clear();
                    // Both conditions are needed: result 1 with no value array also takes the
                    // error branch, where optString of value gives the text passed to
                    // AppUtil.getErrorMessage.
                    if (object.optInt("result") == 1 && array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            // getJSONObject throws if an element is not an object; the catch below
                            // logs it, keeps the entries added so far and skips the redraw.
                            JSONObject customer = array.getJSONObject(i);
                            UnivItemRegistUnivListItem item = new UnivItemRegistUnivListItem();
                            // optString gives an empty string for a missing key, so name and
                            // engName are never null and the lower-casing in showCustomers always
                            // has a string to work on.
                            item.univCode = customer.optString("customer_code");
                            item.name = customer.optString("customer_name");
                            item.engName = customer.optString("customer_ename");
                            item.serverUrl = customer.optString("customer_url");
                            item.mobileOpenYn = customer.optString("mobile_open_yn");
                            item.contacts = customer.optString("customer_contacts");
                            item.homeUrl = customer.optString("home_url");
                            item.kakaoPfYn = customer.optString("kakao_pf_yn");
                            item.kakaoPfUrl = customer.optString("kakao_pf_url");
                            item.fingerprintUse = customer.optString("fingerprint_use_yn");
                            item.authcodeUse = customer.optString("authcode_use_yn");
                            item.disableBeacon = customer.optString("disable_virtual_beacon_mode_yn");
                            customers.add(item);
                        }
                    } else {
                        Toast.makeText(getContext(), AppUtil.getErrorMessage(object.optString("value"), getContext()), Toast.LENGTH_SHORT).show();
                    }
                    // Reapplies whatever is already typed, so a list that arrives after the user
                    // started searching appears filtered.
                    showCustomers(searchInput.getText().toString());
                } catch (Exception e) {
                    AppLog.error("customer list : " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport failure only shows a toast, and customers and the shown list keep
                // their previous contents.
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as form fields of the POST.
                Map<String, String> params = new HashMap<>();
                params.put("customer_code", "");
                params.put("is_dev_yn", "N");
                params.put("locale", AppUtil.getLocale(getContext()));
                return params;
            }
        };
        // retryPolicy and requestQueue are not declared here, so they come from BaseBleFragment.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Shows the customers whose name or English name holds the search text, ignoring case, with
     * the text highlighted.
     */
    private void showCustomers(String searchText) {
        // The text is lower-cased with Locale.ROOT so matching does not depend on the device
        // language; for example "  Seo " becomes "seo", which matches a name or English name
        // containing "Seoul".
        String search = searchText.trim().toLowerCase(Locale.ROOT);
        ArrayList<RegistUnivListItem> found = new ArrayList<>();
        for (RegistUnivListItem item : customers) {
            UnivItemRegistUnivListItem customer = (UnivItemRegistUnivListItem) item;
            // An empty search keeps every customer; otherwise a match in either the name or the
            // English name is enough.
            if (TextUtils.isEmpty(search) || customer.name.toLowerCase(Locale.ROOT).contains(search)
                    || customer.engName.toLowerCase(Locale.ROOT).contains(search)) {
                found.add(customer);
            }
        }
        // The adapter gets the trimmed text in its typed case, not the lower-cased search string.
        univAdapter.setItems(found, searchText.trim());
    }

    /**
     * Opens the database, inserts, and closes it before any UI work. The version number is parsed
     * from the db_version string resource, so that resource must hold an integer.
     */
    private void saveUniv(UnivItemRegistUnivListItem item) {
        UserDbHelper helper = new UserDbHelper(getContext(), "user_univ_list", null, Integer.parseInt(getString(R.string.db_version)));
        boolean saved = helper.insertUnivItem(helper.getWritableDatabase(), item);
        helper.close();
        if (saved) {
            Toast.makeText(getContext(), getString(R.string.univ_registered, item.name), Toast.LENGTH_SHORT).show();
            // Finishing the host activity ends registration; on failure the screen stays open so
            // another customer can be picked.
            getActivity().finish();
        } else {
            Toast.makeText(getContext(), getString(R.string.univ_register_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
