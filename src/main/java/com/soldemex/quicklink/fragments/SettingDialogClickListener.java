/*
 * Handles button presses in the settings screen's dialogs, forwarding the dialog and pressed
 * button index to one of four static SettingFragment handlers selected by the integer fixed at
 * construction.
 */
package com.soldemex.quicklink.fragments;

import android.content.DialogInterface;

public final class SettingDialogClickListener implements DialogInterface.OnClickListener {
    public final int id;
    public final SettingFragment target;

    public SettingDialogClickListener(SettingFragment settingFragment, int i) {
        id = i;
        target = settingFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (id) {
            case 0:
                SettingFragment.onPermissionDialogConfirmed(target, dialogInterface, i);
                break;
            case 1:
                SettingFragment.onUpdateConfirmed(target, dialogInterface, i);
                break;
            case 2:
                SettingFragment.onExitDialogClick(target, dialogInterface, i);
                break;
            // Every id outside 0 to 2 is treated as the logout confirmation, so a listener built
            // with a wrong id still reaches this handler.
            default:
                SettingFragment.onLogoutConfirmed(target, dialogInterface, i);
                break;
        }
    }
}
