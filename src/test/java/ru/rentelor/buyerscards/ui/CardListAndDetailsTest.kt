/*
 * Checks the card list and the details screen in the real activity. The list must be ordered by
 * last use and show a logo in place of a store name, and the details screen must raise brightness
 * and keep the screen on until the user goes back. Cards are inserted straight into storage, and
 * each test waits for the list to show them before asserting. Vertical order is compared through
 * top, which reads each node's y position in root coordinates.
 */
package ru.rentelor.buyerscards.ui

import android.view.WindowManager.LayoutParams
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.rentelor.buyerscards.MainActivity
import ru.rentelor.buyerscards.freshDatabase
import ru.rentelor.buyerscards.storeCard
import ru.rentelor.buyerscards.waitForDescription
import ru.rentelor.buyerscards.waitForText

@RunWith(RobolectricTestRunner::class)
class CardListAndDetailsTest {
    /**
     * This is the outer rule, so the database is ready before the activity launches.
     */
    @get:Rule(order = 0) val database = freshDatabase()
    @get:Rule(order = 1) val composeRule = createAndroidComposeRule<MainActivity>()
    private val activity get() = composeRule.activity

    /**
     * A smaller value means the node sits higher on the screen.
     */
    private fun top(node: androidx.compose.ui.test.SemanticsNodeInteraction) = node.fetchSemanticsNode().positionInRoot.y

    @Test
    fun listShowsCardsByLastUseWithTheLogoOrTheStoreName() {
        // Лента is older and has a logo, while Ашан is newer and has a comment, so Ашан is
        // expected first and shown by its name and comment.
        storeCard(activity, "Лента", usedAt = 1_000, withLogo = true)
        storeCard(activity, "Ашан", usedAt = 2_000, comment = "карта жены")

        // The two inserts may reach the list in two emissions: wait for both cards.
        composeRule.waitForDescription("Логотип магазина Лента")
        composeRule.waitForText("карта жены")
        // Let layout settle so that the positions compared below are final.
        composeRule.waitForIdle()
        composeRule.onNodeWithText("Ашан").assertIsDisplayed()
        composeRule.onNodeWithText("карта жены").assertIsDisplayed()
        // A card with a logo shows no name text in the list.
        composeRule.onNodeWithText("Лента").assertDoesNotExist()
        assertTrue(top(composeRule.onNodeWithText("Ашан")) < top(composeRule.onNodeWithContentDescription("Логотип магазина Лента")))
    }

    @Test
    fun openingACardShowsItBrightMovesItToTheTopAndBackRestores() {
        storeCard(activity, "Лента", usedAt = 1_000, withLogo = true)
        storeCard(activity, "Ашан", usedAt = 2_000)
        composeRule.waitForDescription("Логотип магазина Лента")

        composeRule.onNodeWithContentDescription("Логотип магазина Лента").performClick()
        composeRule.waitForDescription("Карта магазина Лента")
        composeRule.onNodeWithText("Ред.").assertIsDisplayed()
        // The details screen forces full brightness (1f) and sets FLAG_KEEP_SCREEN_ON on the
        // window.
        assertEquals(1f, activity.window.attributes.screenBrightness)
        assertTrue(activity.window.attributes.flags and LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        composeRule.onNodeWithText("←").performClick()
        composeRule.waitForDescription("Логотип магазина Лента")
        // Opening Лента updates its last use past Ашан's 2_000, so it should move to the top. The
        // reorder can arrive in a later emission, which is why this polls rather than checking
        // once.
        composeRule.waitUntil(10_000) {
            top(composeRule.onNodeWithContentDescription("Логотип магазина Лента")) < top(composeRule.onNodeWithText("Ашан"))
        }
        // Going back restores the system brightness setting and clears the keep-screen-on flag.
        assertEquals(LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        assertEquals(0, activity.window.attributes.flags and LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
