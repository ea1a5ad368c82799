package com.soldemex.quicklink.models.view

import androidx.lifecycle.ViewModel

/**
 * Activity-scoped model that the account pages share.
 */
class SharedUserInfoViewModel : ViewModel()
