/*
 * Sends each click to a static ChannelFragment handler picked once by the constructor's integer: 0
 * selects the copy handler and any other value selects the get-channel handler.
 */
package com.soldemex.quicklink.fragments;

import android.view.View;

public final class ChannelClickListener implements View.OnClickListener {
    public final int id;
    public final ChannelFragment target;

    public ChannelClickListener(ChannelFragment channelFragment, int i) {
        id = i;
        target = channelFragment;
    }

    @Override
    public final void onClick(final View view) {
        switch (id) {
            case 0:
                ChannelFragment.onCopyClick(target, view);
                break;
            // Any nonzero id, negative ones too, reaches here.
            default:
                ChannelFragment.onGetChannelClick(target, view);
                break;
        }
    }
}
