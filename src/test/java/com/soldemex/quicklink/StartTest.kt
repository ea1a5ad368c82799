/*
 * Checks which page MainActivity opens first: login with no stored token, and the dashboard with
 * its VPN page once loginHere has stored one.
 */
package com.soldemex.quicklink

import com.soldemex.quicklink.fragments.DashboardFragment
import com.soldemex.quicklink.fragments.LoginFragment
import com.soldemex.quicklink.fragments.VpnFragment
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class StartTest : AppTestBase() {
    @Test
    fun opensOnLoginWithoutToken() {
        launch()
        assertNotNull(visible(LoginFragment::class.java))
        assertNull(visible(DashboardFragment::class.java))
    }

    @Test
    fun opensOnDashboardWithStoredToken() {
        signUp("bobby01")
        // signUp only asks the server; loginHere is what puts the token in AuthPrefs.
        loginHere("bobby01")
        launch()
        assertNotNull(visible(DashboardFragment::class.java))
        assertNotNull(visible(VpnFragment::class.java))
    }
}
