/*
 * Routes login-screen clicks to a static LoginFragment handler chosen by the constructor's
 * integer; id 0 selects login and every other value selects register.
 */
package com.soldemex.quicklink.fragments;

import android.view.View;

public final class LoginClickListener implements View.OnClickListener {
    public final int id;
    public final LoginFragment target;

    public LoginClickListener(LoginFragment loginFragment, int i) {
        id = i;
        target = loginFragment;
    }

    @Override
    public final void onClick(final View view) {
        switch (id) {
            case 0:
                LoginFragment.onLoginClick(target, view);
                break;
            // Reached by any id other than 0, negative ones included.
            default:
                LoginFragment.onRegisterClick(target, view);
                break;
        }
    }
}
