/*
 * Lists saved user entries from a local token database and lets the user switch to one, delete
 * one, or go on to register a new one. onCreateView opens the database helper before bindViews
 * runs, and that order matters because bindViews immediately calls loadSwitchingList, which
 * queries the helper. Switching copies the chosen entry into the LoginSession singleton, saves it
 * through UserDataStore, and restarts into the web view activity in a fresh task. Whenever the
 * query returns no entries, the fragment opens registration and finishes its host activity. The
 * helper is closed in onDestroy.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplussisulmanager.Activity.RegistUserActivity;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.SitinWebViewActivity;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_SwitchingList.ProfSwitchingItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_SwitchingList.SwitchingItem;

import java.util.ArrayList;

public class ProfSwitchingFragment extends BaseBleFragment {

    private RecyclerView switchingListView;
    private SwitchingAdapter switchingAdapter;
    private RelativeLayout addUserLayout;
    private UserDbHelper userTokenDbHelper;

    /**
     * Reassigned by each database query rather than changed in place, so it always holds the rows
     * of the latest read.
     */
    private ArrayList<SwitchingItem> switchingItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The helper is created each time the view is built, and the schema version comes from a
        // string resource, so a non-numeric value there makes parseInt throw
        // NumberFormatException.
        userTokenDbHelper = new UserDbHelper(getContext(), "user_token_list",
                null, Integer.parseInt(getString(R.string.db_version)));

        // Inflated without a parent; the fragment framework attaches the returned view itself.
        final View rootView = inflater.inflate(R.layout.prof_setting_switching_fragment, null);
        bindViews(rootView);

        return rootView;
    }

    private void bindViews(View v) {

        switchingListView = (RecyclerView) v.findViewById(R.id.prof_switching_lv);
        addUserLayout = (RelativeLayout) v.findViewById(R.id.prof_user_add_rl);

        // The list loads before the add-user listener is set, so an empty database leaves for
        // registration during view creation.
        loadSwitchingList();

        addUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.switching_add_user_tag));
                builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openRegistUser();
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel_btn), null);

                // The dialog is shown only while the host activity is not finishing, so no window
                // is opened on an activity that is closing.
                if(getActivity().isFinishing() == false) {
                    builder.show();
                }
            }
        });
    }

    public void loadSwitchingList() {

        // Both the query and the adapter setup run on the calling thread, which here is the one
        // building the view.
        switchingItems = userTokenDbHelper.getSwitchingItems(userTokenDbHelper.getReadableDatabase(), getContext());

        // Returning before an adapter is built leaves the RecyclerView with whatever adapter it
        // had; the host activity is finished anyway.
        if(switchingItems.size() == 0) {
            openRegistUser();
            return;
        }

        switchingAdapter = new SwitchingAdapter(switchingItems, getContext());
        switchingAdapter.setOnSwitchingClickListener(new SwitchingAdapter.OnSwitchingActionListener() {
            @Override
            public void onRowClick(int position, int type, SwitchingItem switchingItem) {            //  스위칭 실행
                // A plain row tap takes the same path as the swap action, so both ask for the same
                // confirmation before switching.
                if(switchingItem != null && switchingItem instanceof ProfSwitchingItem) {
                    onSwapClick(position, type, switchingItem);
                }
            }

            @Override
            public void onSwapClick(int position, int type, final SwitchingItem switchingItem) {  //  스와핑
                if(switchingItem != null && switchingItem instanceof ProfSwitchingItem) {
                    final ProfSwitchingItem profSwitchingItem = (ProfSwitchingItem)switchingItem;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // Uses String.format with the default locale, so the resource's placeholders
                    // must match two arguments in this order.
                    builder.setTitle(getString(R.string.dialog_tag));
                    // The message placeholders are filled with the customer name first, then the
                    // user number.
                    builder.setMessage(String.format(getString(R.string.switching_swap_confirm_tag), profSwitchingItem.customerName, profSwitchingItem.userNo));
                    builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The session is filled first, and the persisted store below reads its
                            // values back from the session, so the two end up holding identical
                            // values.
                            LoginSession loginSession = LoginSession.getInstance();
                            loginSession.setUserName(profSwitchingItem.userName);
                            loginSession.setUserNo(profSwitchingItem.userNo);
                            loginSession.setUserId(profSwitchingItem.userId);
                            loginSession.setCustomerCode(profSwitchingItem.customerCode);
                            loginSession.setCustomerName(profSwitchingItem.customerName);
                            loginSession.setCustomerEName(profSwitchingItem.customerEName);
                            loginSession.setCustomerUrl(profSwitchingItem.customerUrl);
                            loginSession.setLoginToken(profSwitchingItem.loginToken);
                            loginSession.setHomeUrl(profSwitchingItem.homeUrl);
                            loginSession.setRole(profSwitchingItem.role);

                            // Persisting these fields keeps the switched identity as the stored
                            // user, not only the in-memory session.
                            UserDataStore uds = UserDataStore.getInstance(getActivity());
                            uds.setUserId(loginSession.getUserId());
                            uds.setToken(loginSession.getLoginToken());
                            uds.setUserName(loginSession.getUserName());
                            uds.setRole(loginSession.getRole());
                            uds.setUserNo(loginSession.getUserNo());
                            uds.setCustomerCode(loginSession.getCustomerCode());
                            uds.setCustomerName(loginSession.getCustomerName());
                            uds.setCustomerEName(loginSession.getCustomerEName());
                            uds.setCustomerUrl(loginSession.getCustomerUrl());
                            uds.setHomeUrl(loginSession.getHomeUrl());

                            Intent intent = new Intent(getContext(), SitinWebViewActivity.class);
                            // NEW_TASK with CLEAR_TASK discards the current back stack, so Back
                            // from the web view cannot return to the old user's screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            // Must come right after startActivity to replace the default
                            // transition with the fade and hold animations.
                            getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);

                            getActivity().finish();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel_btn), null);

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }

            @Override
            public void onDeleteClick(int position, int type, final SwitchingItem switchingItem) {
                if(switchingItem != null && switchingItem instanceof ProfSwitchingItem) {
                    final ProfSwitchingItem profSwitchingItem = (ProfSwitchingItem)switchingItem;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(String.format(getString(R.string.switching_delete_confirm_tag), profSwitchingItem.customerName, profSwitchingItem.userNo));
                    builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Rows are deleted by customer code and user number.
                            if(userTokenDbHelper.deleteToken(userTokenDbHelper.getWritableDatabase(), profSwitchingItem.customerCode, profSwitchingItem.userNo)) {
                                Toast.makeText(getContext(), getString(R.string.switching_deleted_successfully_tag), Toast.LENGTH_SHORT).show();

                                // After a successful delete the rows are read again, so removing
                                // the last entry sends the user straight to registration.
                                switchingItems = userTokenDbHelper.getSwitchingItems(userTokenDbHelper.getReadableDatabase(), getContext());

                                if(switchingItems.size() == 0) {
                                    openRegistUser();
                                    return;
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.switching_deleted_failed_tag), Toast.LENGTH_SHORT).show();
                            }

                            // Rebuilds the whole list with a new adapter after either outcome; on
                            // success this queries the database a second time.
                            loadSwitchingList();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel_btn), null);

                    if(getActivity().isFinishing() == false) {
                        builder.show();
                    }
                }
            }
        });

        // loadSwitchingList can run many times on the same RecyclerView, and without this check
        // each reload would stack another divider.
        if (switchingListView.getItemDecorationCount() == 0) {
            switchingListView.addItemDecoration(new DividerItemDecoration(getContext()));
        }
        // The layout manager and animator are replaced on every reload, unlike the divider, which
        // is added once.
        switchingListView.setLayoutManager(new LinearLayoutManager(getContext()));
        switchingListView.setItemAnimator(new LectureItemAnimator());
        switchingListView.setAdapter(switchingAdapter);
    }

    private void openRegistUser() {

        Intent intent = new Intent(getContext(), RegistUserActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing registration activity in the task instead
        // of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing the host keeps Back from the registration screen from returning to this list.
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check and reset make a second onDestroy, or one that runs before onCreateView,
        // skip closing the helper.
        if(userTokenDbHelper != null) {
            userTokenDbHelper.close();
            userTokenDbHelper = null;
        }
    }
}
