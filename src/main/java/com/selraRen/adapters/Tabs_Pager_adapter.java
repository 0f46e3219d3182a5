/*
 * Supplies the two tabs of a ViewPager: position 0 shows recent respondents and position 1 the
 * upload history, with titles taken from the same array.
 */
package com.selraRen.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.selraRen.fragments.History_Fragment;
import com.selraRen.fragments.Recent_Survey_Fragment;

public class Tabs_Pager_adapter extends FragmentStatePagerAdapter {

	
	private Context context;
	private CharSequence[] myStringArrayOfTabs = { "Respondents", "Upload History" };
	
	
	public Tabs_Pager_adapter(FragmentManager fm,Context ctx) {
		super(fm);
		this.context = ctx;
	}

	@Override
	public Fragment getItem(int index) {
		// getCount limits positions to 0 and 1; any other index would return null.
		Fragment fragment = null;
		switch (index) {

		case 0:
			fragment = new Recent_Survey_Fragment();
			break;
		case 1:
			fragment = new History_Fragment();
			break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		return myStringArrayOfTabs.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return myStringArrayOfTabs[position];
	}

}
