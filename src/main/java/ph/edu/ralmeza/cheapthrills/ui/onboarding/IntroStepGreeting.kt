/*
 * Holds the onboarding greeting as reusable column content: a calm bug avatar, a centered title, a
 * small gap, and centered body text capped in width.
 */
package ph.edu.ralmeza.cheapthrills.ui.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ph.edu.ralmeza.cheapthrills.logic.BugMood
import ph.edu.ralmeza.cheapthrills.ui.bug.BugAvatar

// Greeting content shown in the onboarding call-to-action column.
internal object IntroStepGreeting {
  /**
   * This value is typed as a ColumnScope extension lambda, so a caller can pass it where Column
   * content is expected and it runs inside that column's scope.
   */
  internal val content: @Composable ColumnScope.() -> Unit = {
    BugAvatar(mood = BugMood.CALM, size = 219.dp)
    Text(text = INTRO_TITLE, style = MaterialTheme.typography.displaySmall, textAlign = TextAlign.Center)
    Spacer(modifier = Modifier.height(6.dp))
    Text(text = INTRO_BODY, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 270.dp))
  }
}
