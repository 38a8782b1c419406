/*
 * Pager adapter over two parallel lists that callers fill themselves: the fragment and the tab
 * title of one page share an index. The page count comes from the fragments list alone, so titles
 * needs at least as many entries or getPageTitle throws IndexOutOfBoundsException.
 */
package app.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter {

    public Context context;

    public final List<Fragment> fragments;

    public final List<String> titles;

    public FragmentTabAdapter(Context context, FragmentManager fm) {
        super(fm);
		fragments = new ArrayList<>();
		this.titles = new ArrayList<>();
        this.context = context;
	}

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
	public int getCount() {
		return fragments.size();
	}

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

}
