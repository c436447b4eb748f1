package com.braravia.komaci.util;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.braravia.komaci.fragment.BaseFragment;

/**
 * Stacks pages over an activity's content with the support FragmentManager. The activity must
 * be a FragmentActivity (all BaseActivity screens are).
 */
public class FragmentUtil {

    /**
     * Adds the fragment to the container under the tag, with the given enter and exit
     * animations, and puts the step on the back stack under the same tag.
     */
    public static void addNewFragment(Activity activity, BaseFragment fragment, int enterAnim, int exitAnim, int containerId, String tag){
        ((FragmentActivity) activity).getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(enterAnim, exitAnim)
                .add(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Removes the fragment with the given animations and pops the back-stack entry that
     * addNewFragment made for it (named by its tag), so back does not stop at an empty step. A
     * fragment without such an entry (no tag, or a tag not on the back stack) is only removed.
     */
    public static void removeFragment(Context context, Fragment fragment, int enterAnim, int exitAnim){
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .setCustomAnimations(enterAnim, exitAnim)
                .remove(fragment)
                .commit();
        if(fragment.getTag()!=null){
            fragmentManager.popBackStack(fragment.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
