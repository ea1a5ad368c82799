/*
 * Shares one listener type between two fragments: the id given at construction decides both the
 * handler called and the cast applied to the stored Fragment.
 */
package com.soldemex.quicklink.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

public final class FragmentClickListener implements View.OnClickListener {
    public final int id;
    /**
     * Must be a RecommendFragment when id is 0 and a VpnFragment otherwise, or the click throws
     * ClassCastException.
     */
    public final Fragment target;

    public FragmentClickListener(Fragment fragment, int i) {
        id = i;
        target = fragment;
    }

    @Override
    public final void onClick(final View view) {
        switch (id) {
            case 0:
                RecommendFragment.onCopyClick((RecommendFragment) target, view);
                break;
            default:
                VpnFragment.onConnectClick((VpnFragment) target, view);
                break;
        }
    }
}
