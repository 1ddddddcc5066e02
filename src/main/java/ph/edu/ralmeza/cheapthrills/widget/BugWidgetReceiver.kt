/*
 * Connects the system's app-widget broadcasts to BugWidget, whose Glance content fills the widget.
 */
package ph.edu.ralmeza.cheapthrills.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class BugWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = BugWidget()
}
