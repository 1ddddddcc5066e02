/*
 * Shows the outcome of persona classification as a bug avatar, a title and a message. All three
 * come from the given ConsumerPersona through the mood, title and message extension functions
 * imported from the logic package.
 */
package ph.edu.ralmeza.cheapthrills.ui.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ph.edu.ralmeza.cheapthrills.data.ConsumerPersona
import ph.edu.ralmeza.cheapthrills.logic.message
import ph.edu.ralmeza.cheapthrills.logic.mood
import ph.edu.ralmeza.cheapthrills.logic.title
import ph.edu.ralmeza.cheapthrills.ui.bug.BugAvatar

@Composable
internal fun ColumnScope.PersonaResultStepColumn(persona: ConsumerPersona) {
    // The avatar, title and message all come from the same persona value, so passing a different
    // persona updates all three together.
    BugAvatar(mood = persona.mood(), size = 156.dp)
    Spacer(Modifier.height(16.dp))
    Text(
        persona.title(),
        style = MaterialTheme.typography.headlineLarge,
        textAlign = TextAlign.Center,
    )
    // Title and message are both centred, with 16 dp between the avatar and title and 8 dp between
    // the title and message.
    Spacer(Modifier.height(8.dp))
    Text(
        persona.message(),
        style = MaterialTheme.typography.bodyLarge,
        textAlign = TextAlign.Center,
    )
}
