/*
 * Fragment subclass that adds nothing to the support library Fragment.
 */
package com.branoro.cloud.android;

import android.support.v4.app.Fragment;

public class BasicFragment extends Fragment {
}
