/*
 * Supplies settings pages to a ViewPager, starting with one tab and switching between that one-tab
 * set and a three-tab set by rebuilding the titles and count and notifying the pager. Pages are
 * created by position, and the most recently created one is kept so refreshFragment can ask it to
 * reload.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elvinex.attendance.ucheckplussisulmanager.R;

/**
 * Setting Tab 뷰페이저 어댑터
 */
public class SettingTabsAdapter extends FragmentPagerAdapter {


    private int tabCount = 0;
    private String[] tabTitles;
    private Context context;
    /**
     * The last fragment createFragment made, which need not be the page on screen.
     */
    private Fragment currentFragment;

    public SettingTabsAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        tabTitles = new String[]{context.getString(R.string.setting_tab1_tag)};
        tabCount = tabTitles.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position yet, so
        // each call makes a new page.
        return createFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must be below tabCount, or the array index fails.
        return tabTitles[position];
    }

    public void resetTabs() {
        tabTitles = new String[]{context.getString(R.string.setting_tab1_tag)};
        tabCount = tabTitles.length;
        // Without this call the pager keeps using the old page count.
        notifyDataSetChanged();
    }

    public void showAllTabs() {
        tabTitles = new String[]{
                context.getString(R.string.setting_tab1_tag)
                , context.getString(R.string.setting_tab2_tag)
                , context.getString(R.string.setting_tab3_tag)
        };
        tabCount = tabTitles.length;
        notifyDataSetChanged();
    }

    private Fragment createFragment(int position) {
        // Positions 0 to 2 map to the three settings pages; any other position gets an empty
        // Fragment.
        switch (position) {
            case 0:
                currentFragment = new ProfSwitchingFragment();
                break;
            case 1:
                currentFragment = new ProfAttendListFragment();
                break;
            case 2:
                currentFragment = new SettingTab3Fragment();
                break;
            default:
                currentFragment = new Fragment();
                break;
        }
        return currentFragment;
    }

    public void refreshFragment() {
        // Does nothing unless the kept fragment is attached and is a SettingTab3Fragment.
        if (currentFragment != null && currentFragment.isAdded()) {
            if (currentFragment instanceof SettingTab3Fragment) {
                ((SettingTab3Fragment)currentFragment).refresh();
            }
        }
    }

}
