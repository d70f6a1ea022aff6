/*
 * Lets a fragment ask its activity to swap in another fragment under a tag.
 */
package com.quasaria.ui.activity;

import android.support.v4.app.Fragment;

public interface OnNextButtonPressed
{
    void swapFragment(Fragment fragment, String tag);
}
