/*
 * Hosts the settings tabs in a ViewPager tied to a scrollable TabLayout, plus a floating button
 * that asks for confirmation, wipes all stored user data and returns to the intro screen.
 * bindViews finds the views and then calls setupPager, which creates the SettingTabsAdapter.
 * disableMenu and showMenu lock or unlock swiping and reset or show the tabs through that adapter.
 * refreshView reloads the known page types held by the activity's fragment manager.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.IntroActivity;
import com.melnykov.fab.FloatingActionButton;

public class ProfSettingFragment extends BaseBleFragment {

    private FloatingActionButton writeButton;
    private FloatingActionButton beaconModeButton;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SettingTabsAdapter pagerAdapter;
    /**
     * setupPager sets this flag true at its start and back to false at its end, so it only blocks
     * a nested call made while setup runs; each later call builds a new adapter.
     */
    private boolean tabsInitialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.prof_setting_fragment, null);
        bindViews(v);
        return v;
    }

    private void bindViews(View v) {
        viewPager = (ViewPager) v.findViewById(R.id.setting_viewpager);
        tabLayout = (TabLayout) v.findViewById(R.id.setting_sliding_tabs);

        writeButton = (FloatingActionButton) v.findViewById(R.id.write_floating_btn);
        beaconModeButton = (FloatingActionButton) v.findViewById(R.id.beacon_mode_floating_btn);
        // The beacon-mode button is hidden here, and nothing in this class shows it again.
        beaconModeButton.setVisibility(View.GONE);


        // The button opens a confirmation dialog. Only the positive button runs clearUserData, and
        // any exception from that is logged instead of being thrown; the negative button just
        // closes the dialog.
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.remove_all_user_data_warning));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // 사용자의 데이터 제거.
                            clearUserData();

                        } catch (Exception e) {
                            AppLog.error("failed to remove all user data : " + e.getMessage());
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_btn), null);
                // The dialog is shown only while the activity is not finishing, because showing a
                // window on a finishing activity can fail.
                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            }
        });

        setupPager();
    }

    /**
     * Both this method and showMenu take effect only after setupPager has created pagerAdapter;
     * before that they return without changing anything.
     */
    public void disableMenu() {
        if(pagerAdapter != null) {
            AppLog.error("전자 출강 체크 메뉴를 노출하지 않습니다.");
            // Consuming every touch stops swiping between pages until showMenu removes this
            // listener.
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            pagerAdapter.resetTabs();
        }
    }

    public void showMenu() {
        if(pagerAdapter != null) {
            AppLog.error("전자 출강 체크 메뉴를 노출합니다.");
            // Removing the touch listener lets the pager handle swipes again.
            viewPager.setOnTouchListener(null);
            pagerAdapter.showAllTabs();
        }
    }


    /**
     * Reloads what the settings pages show.
     */
    public void refreshView() {
        // Walks every fragment in the activity's manager, not only this pager's pages. Fragments
        // without a created view are skipped, and each known type gets its own reload call.
        for (Fragment page : getActivity().getSupportFragmentManager().getFragments()) {
            if (page.getView() == null) {
                continue;
            }
            if (page instanceof ProfSwitchingFragment) {
                ((ProfSwitchingFragment) page).loadSwitchingList();
            } else if (page instanceof ProfAttendListFragment) {
                ((ProfAttendListFragment) page).refreshList();
            } else if (page instanceof SettingTab3Fragment) {
                ((SettingTab3Fragment) page).refresh();
            }
        }
    }

    /**
     * 1. 사용자 세션데이터 제거
     * 2. 사용자 설정 데이터 제거
     * 3. 사용자 토큰 정보 db 제거
     * 4. 사용자 대학 정보 db 제거
     */
    private void clearUserData() {
        // 로그인 세션 데이터 초기화.
        LoginSession.getInstance().clear();

        UserDataStore.getInstance(getContext()).clearAll();
        SettingStore.getInstance(getContext()).clearAll();

        // Each database is opened through UserDbHelper with a version read from a string resource.
        // A non-numeric resource makes parseInt throw; the dialog handler catches that, and the
        // remaining steps are skipped.
        UserDbHelper tokenHelper = new UserDbHelper(getContext(), "user_token_list", null, Integer.parseInt(getString(R.string.db_version)));
        SQLiteDatabase tokenDb = tokenHelper.getWritableDatabase();
        // The result only chooses the log line; a failed clear does not stop the following steps.
        boolean tokenMark = tokenHelper.clearTokenTable(tokenDb);
        if(tokenMark) {
            AppLog.debug("user token db is cleared successfully");
        } else {
            AppLog.error("user token db is cleared fail!");
        }
        tokenHelper.close();

        UserDbHelper univHelper = new UserDbHelper(getContext(), "user_univ_list", null, Integer.parseInt(getString(R.string.db_version)));
        SQLiteDatabase univDb = univHelper.getWritableDatabase();
        boolean univMark = univHelper.clearUnivTable(univDb);
        if(univMark) {
            AppLog.debug("user univ db is cleared successfully");
        } else {
            AppLog.error("user univ db is cleared fail!");
        }
        univHelper.close();

        // After all stores are cleared, the intro screen is started with CLEAR_TOP and SINGLE_TOP
        // and this activity finishes, so navigation starts over from the intro.
        final Intent i = new Intent(getContext(), IntroActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        getActivity().finish();
    }

    public void setupPager() {
        if(!tabsInitialized) {
            tabsInitialized = true;
        } else {
            return;
        }

        // The adapter is built on the activity's fragment manager, the same manager that
        // refreshView scans.
        pagerAdapter = new SettingTabsAdapter(getActivity().getSupportFragmentManager(), getContext());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting any page other than index 2 asks the adapter to refresh its fragments.
                if(position != 2) {
                    pagerAdapter.refreshFragment();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // setupWithViewPager takes the tab titles from the pager's adapter, so the adapter has to
        // be set before this call.
        tabLayout.setupWithViewPager(viewPager);
        tabsInitialized = false;
    }

}
