package com.braravia.komaci.fragment;

import androidx.fragment.app.Fragment;

/**
 * Common superclass of the app's fragments. It adds nothing to Fragment; it marks the pages that
 * FragmentUtil stacks and that the dashboard, sign-up and settings screens hold.
 */
public class BaseFragment extends Fragment {
}
