package ru.rentelor.buyerscards

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ru.rentelor.buyerscards.ui.BuyerCardsApp
import ru.rentelor.buyerscards.ui.theme.BuyerCardsTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the window draws behind the system bars; BuyerCardsApp must apply
        // insets itself.
        enableEdgeToEdge()
        setContent {
            BuyerCardsTheme {
                BuyerCardsApp()
            }
        }
    }
}
