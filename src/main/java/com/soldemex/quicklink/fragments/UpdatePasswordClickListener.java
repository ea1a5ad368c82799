/*
 * Handles the two buttons of the password update dialog, sending each click to a static
 * UpdatePasswordDialog handler chosen by the id: 0 for cancel, anything else for OK.
 */
package com.soldemex.quicklink.fragments;

import android.view.View;

public final class UpdatePasswordClickListener implements View.OnClickListener {
    public final int id;
    public final UpdatePasswordDialog target;

    public UpdatePasswordClickListener(UpdatePasswordDialog updatePasswordDialog, int i) {
        id = i;
        target = updatePasswordDialog;
    }

    @Override
    public final void onClick(final View view) {
        switch (id) {
            case 0:
                UpdatePasswordDialog.onCancelClick(target, view);
                break;
            default:
                UpdatePasswordDialog.onOkClick(target, view);
                break;
        }
    }
}
