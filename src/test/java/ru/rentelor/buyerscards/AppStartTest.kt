/*
 * Starts MainActivity under Robolectric on an empty database and checks that the empty-list text
 * and the settings and add buttons are on screen.
 */
package ru.rentelor.buyerscards

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Order 0 runs the database rule before the activity rule launches MainActivity.
     */
    @get:Rule(order = 0) val database = freshDatabase()
    @get:Rule(order = 1) val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheEmptyListWithItsButtons() {
        composeRule.onNodeWithText("Здесь появятся ваши карты").assertIsDisplayed()
        composeRule.onNodeWithContentDescription("Настройки").assertIsDisplayed()
        composeRule.onNodeWithContentDescription("Добавить карту").assertIsDisplayed()
    }
}
