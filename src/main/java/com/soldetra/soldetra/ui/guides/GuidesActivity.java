/*
 * Shows the guide pages in a ViewPager backed by SplashPagerAdapter, built once from onCreate; the
 * page listeners attached to it take no action.
 */
package com.soldetra.soldetra.ui.guides;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.onboarding.SplashPagerAdapter;

public class GuidesActivity extends MyBaseFragmentActivity {

	private ViewPager pager;
	SplashPagerAdapter pagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guides_page);

		initPager();
	}

	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	private void initPager() {
		pager = (ViewPager) findViewById(R.id.splashPager);
		pager.setVisibility(View.VISIBLE);
		pagerAdapter = new SplashPagerAdapter(this);
		pager.setAdapter(pagerAdapter);
		// Keeps up to three pages on each side of the current one alive, so swiping back and forth
		// does not rebuild them.
		pager.setOffscreenPageLimit(3);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int i, float v, int i1) {

			}

			public void onPageScrollStateChanged(int i) {
				if (i == pager.getChildCount() - 1) {
				}
			}

			@Override
			public void onPageSelected(int position) {
			}
		});
	}
}
