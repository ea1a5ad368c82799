package com.soldemex.quicklink.models.view

import androidx.lifecycle.ViewModel
import com.soldemex.quicklink.models.response.CountryItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Carries the location chosen on the Location tab to the VPN tab.
 */
class SharedCountryViewModel : ViewModel() {
    private val _selectedCountry = MutableStateFlow<CountryItem?>(null)
    val selectedCountry: StateFlow<CountryItem?> = _selectedCountry

    fun setSelectedCountry(country: CountryItem) {
        _selectedCountry.value = country
    }
}
