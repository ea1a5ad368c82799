/*
 * Dispatches dashboard clicks to one of three static DashboardFragment handlers, with the handler
 * chosen by the integer stored at construction and the clicked view forwarded unchanged.
 */
package com.soldemex.quicklink.fragments;

import android.view.View;

public final class DashboardClickListener implements View.OnClickListener {
    public final int id;
    public final DashboardFragment target;

    public DashboardClickListener(DashboardFragment dashboardFragment, int i) {
        id = i;
        target = dashboardFragment;
    }

    @Override
    public final void onClick(final View view) {
        switch (id) {
            case 0:
                DashboardFragment.onVpnClick(target, view);
                break;
            case 1:
                DashboardFragment.onLocationClick(target, view);
                break;
            // Ids other than 0 and 1 select the settings handler.
            default:
                DashboardFragment.onSettingsClick(target, view);
                break;
        }
    }
}
