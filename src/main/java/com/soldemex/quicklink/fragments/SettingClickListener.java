/*
 * One listener type serves the settings screen's buttons: the integer given at construction
 * selects among eight static SettingFragment handlers, covering the nav toggle, four tab switches,
 * password change, logout and version check, and the clicked view is forwarded unchanged.
 */
package com.soldemex.quicklink.fragments;

import android.view.View;

public final class SettingClickListener implements View.OnClickListener {
    public final int id;
    public final SettingFragment target;

    public SettingClickListener(SettingFragment settingFragment, int i) {
        id = i;
        target = settingFragment;
    }

    @Override
    public final void onClick(final View view) {
        switch (id) {
            case 0:
                SettingFragment.onNavToggleClick(target, view);
                break;
            case 1:
                SettingFragment.showMineTab(target, view);
                break;
            case 2:
                SettingFragment.showChannelTab(target, view);
                break;
            case 3:
                SettingFragment.showAddTimeTab(target, view);
                break;
            case 4:
                SettingFragment.showRecommendTab(target, view);
                break;
            case 5:
                SettingFragment.onUpdPwdClick(target, view);
                break;
            case 6:
                SettingFragment.onLogoutClick(target, view);
                break;
            // Ids 7 and above, and any negative id, run the version check.
            default:
                SettingFragment.onCheckVersionClick(target, view);
                break;
        }
    }
}
