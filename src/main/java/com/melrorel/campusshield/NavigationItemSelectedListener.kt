/*
 * Maps the chosen bottom navigation item id to a new page fragment, swaps it into MainActivity's
 * pageFragment container, stores it on the activity and closes any open overlay.
 */
package com.melrorel.campusshield

import android.view.MenuItem

import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrorel.campusshield.main.ChatFragment
import com.melrorel.campusshield.main.HomeFragment
import com.melrorel.campusshield.main.MoreFragment
import com.melrorel.campusshield.main.NotificationsFragment
import com.melrorel.campusshield.main.ProfileFragment

/**
 * Puts the page of the chosen bottom navigation item into pageFragment and records it as the
 * current page, so onResume places it again.
 */
class NavigationItemSelectedListener(private val mainActivity: MainActivity) : BottomNavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Any id not listed here falls back to a new HomeFragment.
        val fragment: Fragment = when (item.itemId) {
            R.id.navigation_chat -> ChatFragment()
            R.id.navigation_notifications -> NotificationsFragment()
            R.id.navigation_profile -> ProfileFragment()
            R.id.navigation_more -> MoreFragment()
            else -> HomeFragment()
        }
        // A fresh fragment instance is made on every selection, even when the same item is chosen
        // again.
        mainActivity.supportFragmentManager.beginTransaction().replace(R.id.pageFragment, fragment).commit()
        mainActivity.currentPrimaryFragment = fragment
        mainActivity.closeOverlay()
        // Returning true tells the navigation view to show the item as selected.
        return true
    }
}
