/*
 * Starts the app's single screen. The activity owns one AppViewModel, draws behind transparent
 * system bars and passes the view model to AppNavigation inside CheapThrillsTheme.
 */
package ph.edu.ralmeza.cheapthrills

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import ph.edu.ralmeza.cheapthrills.navigation.AppNavigation
import ph.edu.ralmeza.cheapthrills.ui.theme.CheapThrillsTheme
import ph.edu.ralmeza.cheapthrills.viewmodel.AppViewModel

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance survives configuration changes such as
     * rotation before it is handed to AppNavigation.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the Compose content is laid out edge to edge. Both bars use
        // the light style with fully transparent colours.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT
            ),
            navigationBarStyle = SystemBarStyle.light(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT
            ),
        )
        setContent {
            CheapThrillsTheme {
                AppNavigation(vm)
            }
        }
    }
}
