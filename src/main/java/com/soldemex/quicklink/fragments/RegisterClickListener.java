/*
 * Routes register-screen clicks to a static RegisterFragment handler: id 0 goes to the register
 * handler and every other id goes to the login hint handler.
 */
package com.soldemex.quicklink.fragments;

import android.view.View;

public final class RegisterClickListener implements View.OnClickListener {
    public final int id;
    public final RegisterFragment target;

    public RegisterClickListener(RegisterFragment registerFragment, int i) {
        id = i;
        target = registerFragment;
    }

    @Override
    public final void onClick(final View view) {
        switch (id) {
            case 0:
                RegisterFragment.onRegisterClick(target, view);
                break;
            // Reached by any nonzero id.
            default:
                RegisterFragment.onLoginHintClick(target, view);
                break;
        }
    }
}
