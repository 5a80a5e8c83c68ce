/*
 * Inflates fragment_info into the container without attaching it, since the fragment manager adds
 * the returned view itself; the fragment keeps no state of its own.
 */
package com.dranefen.luxortaxista;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Information section: the app's name and version.
 */
public class InfoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_info, container, false);
	}
}
