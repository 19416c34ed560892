/*
 * Checks NavigationActionInfo's name and icon lookups against every static String constant found
 * by reflection. Names that getActionByName maps to themselves, minus HOME, WELCOME_SCREEN and
 * NONE, count as menu actions. Each one must resolve to a drawable that loads, and two icons are
 * pinned. Unknown names fall back to NONE, and actions without icons fall back to 0.
 */
package com.elsanor.mobifitnessdemo.database

import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.app
import com.elsanor.mobifitnessdemo.database.NavigationActionInfo.Companion.getActionByName
import com.elsanor.mobifitnessdemo.database.NavigationActionInfo.Companion.getIconResIdForAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class NavigationActionInfoTest {
    private val names = NavigationActionInfo::class.java.declaredFields
            .filter { Modifier.isStatic(it.modifiers) && it.type == String::class.java }
            .map { it.get(null) as String }

    @Test
    fun everyMenuActionNameGivesItselfAndAnIconThatLoads() {
        val withoutIcon = listOf(NavigationActionInfo.HOME, NavigationActionInfo.WELCOME_SCREEN, NavigationActionInfo.NONE)
        val menuActions = names.filter { getActionByName(it) == it } - withoutIcon
        // This count must be updated whenever a menu action is added or removed.
        assertEquals(37, menuActions.size)
        for (action in menuActions) {
            // The action name is the failure message, so a broken icon names its action.
            assertNotNull(action, app.getDrawable(getIconResIdForAction(action)))
        }
        assertEquals(R.drawable.ic_info_outline_black_24dp, getIconResIdForAction(NavigationActionInfo.REFERRAL_PROGRAM))
        assertEquals(R.drawable.ic_achievements_outline_black_24dp, getIconResIdForAction(NavigationActionInfo.LIFE_FITNESS))
    }

    @Test
    fun unknownNamesAndActionsWithoutIconsGiveNoneAndZero() {
        for (name in listOf(null, NavigationActionInfo.RENT_CREATE)) {
            assertEquals(NavigationActionInfo.NONE, getActionByName(name))
        }
        for (action in listOf(null, NavigationActionInfo.HOME)) {
            assertEquals(0, getIconResIdForAction(action))
        }
    }
}
