/*
 * Forwards dialog button presses to a static handler chosen by the integer given at construction,
 * passing it the stored target, the dialog and the pressed button index.
 */
package com.soldemex.quicklink.activities;

import android.content.DialogInterface;

import com.soldemex.quicklink.fragments.AddTimeFragment;

public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final int id;
    /**
     * Kept as Object; ids 0 to 2 cast it to MainActivity and any other id casts it to
     * AddTimeFragment, so a mismatched pair fails with ClassCastException only when the button is
     * pressed.
     */
    public final Object target;

    public ActivityDialogClickListener(Object obj, int i) {
        id = i;
        target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (id) {
            case 0:
                MainActivity.onExitConfirmClick((MainActivity) target, dialogInterface, i);
                break;
            case 1:
                MainActivity.onUpdateDialogClick((MainActivity) target, dialogInterface, i);
                break;
            case 2:
                MainActivity.onNoticeDialogClick((MainActivity) target, dialogInterface, i);
                break;
            default:
                AddTimeFragment.onOrderDialogClick((AddTimeFragment) target, dialogInterface, i);
                break;
        }
    }
}
