/*
 * Empty support-library Fragment subclass that adds no behavior of its own.
 */
package me.galnetra.android.freezer;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
