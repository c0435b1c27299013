package com.evvino.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

/**
 * Base of the app's fragments. Subclasses set inflater in onCreateView and inject themselves with
 * Handler_Inject.injectFragment; activity is the host, kept from the time the fragment is attached.
 */
public class BaseFragment extends Fragment {
	protected LayoutInflater inflater;
	protected Activity activity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = getActivity();
	}
}
