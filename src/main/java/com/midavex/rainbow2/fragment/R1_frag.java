/*
 * Supplies its view by inflating frag_r1 without attaching it to the container, because the
 * fragment manager adds the returned view itself. The class holds no state.
 */
package com.midavex.rainbow2.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavex.rainbow2.R;

/**
 * Page 1 of MoreInfoActivity, for session1: the layout frag_r1.
 */
public class R1_frag extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_r1, container, false);
	}
}
