/*
 * Drawer fragment that lists the nav_drawer_items strings and reports each tap to its host
 * activity. The host must implement NavigationDrawerCallbacks, picked up in onAttach. The host
 * must also call setUp once the views exist, which wires the DrawerLayout and the
 * ActionBarDrawerToggle. Until then isDrawerOpen returns false and a tap only checks the row and
 * reports it. The toggle is shared by setUp, onConfigurationChanged and onOptionsItemSelected, and
 * the last two skip it while it is null.
 */
package com.dranefen.luxortaxista;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The drawer with the sections of nav_drawer_items. A tap closes the drawer and hands the position
 * to the activity; a swipe or the action bar's home button opens it.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Implemented by the activity that holds the drawer.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * Set from the host in onAttach and cleared in onDetach, so a tap after detaching reaches no
	 * one.
	 */
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mDrawerListView = new ListView(getActivity());
		mDrawerListView.setBackgroundColor(Color.WHITE);
		mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1,
				getResources().getStringArray(R.array.nav_drawer_items)));
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return mDrawerListView;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// fragmentId must name the view the drawer slides, because closeDrawer and isDrawerOpen
		// are given this view.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// The cast throws for a host that is not an ActionBarActivity.
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getActivity().supportInvalidateOptionsMenu();
			}
		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		// syncState is posted instead of called at once, so it runs after the layout has restored
		// its open or closed state and the indicator matches it.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
	}

	private void selectItem(int position) {
		if (mDrawerListView != null) {
			// The row is checked before the drawer closes, so the chosen section stays
			// highlighted. Each step is skipped while its view or callback is absent, for example
			// before setUp.
			mDrawerListView.setItemChecked(position, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the activity does not implement
		// NavigationDrawerCallbacks.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button tap to open or close the drawer; every other item
		// goes to the default handling.
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
