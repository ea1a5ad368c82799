/*
 * Sends each click on the add-time screen, with its view, to one of three static AddTimeFragment
 * handlers chosen by the integer passed at construction.
 */
package com.soldemex.quicklink.fragments;

import android.view.View;

public final class AddTimeClickListener implements View.OnClickListener {
    public final int id;
    public final AddTimeFragment target;

    public AddTimeClickListener(AddTimeFragment addTimeFragment, int i) {
        id = i;
        target = addTimeFragment;
    }

    @Override
    public final void onClick(final View view) {
        switch (id) {
            case 0:
                AddTimeFragment.onCopyAddressClick(target, view);
                break;
            case 1:
                AddTimeFragment.onCreateOrderClick(target, view);
                break;
            // Every id other than 0 and 1 falls through to the cancel handler.
            default:
                AddTimeFragment.onCancelOrderClick(target, view);
                break;
        }
    }
}
