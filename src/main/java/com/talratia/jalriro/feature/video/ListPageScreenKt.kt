/*
 * Builds the body of a bottom sheet where one quality is picked for a whole batch of downloads;
 * the choice leaves only through onPick, and the sheet holds no state of its own.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.downloadsheet.BatchQuality

// Composes the contents of the batch "download as" bottom sheet: a title, a short hint and one
// pressable row per quality that hands the picked quality to onPick.
@Composable
internal fun ColumnScope.QualitySheetContent(count: Int, onPick: (BatchQuality) -> Unit)
{
	// navigationBarsPadding keeps the last row above the system navigation bar, and 12dp more
	// space follows it.
	Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp))
	{
		// Plural by count: 1 gives "Download 1 video as", 3 gives "Download 3 videos as", and 0
		// also takes "videos".
		Text(
			text = "Download $count video${if (count == 1) "" else "s"} as",
			style = MaterialTheme.typography.titleMedium,
			modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
		)
		Text(
			text = "Each video gets this quality, or the closest one it has.",
			style = MaterialTheme.typography.bodySmall,
			color = MaterialTheme.colorScheme.onSurfaceVariant,
			modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 8.dp),
		)
		// Rows follow the declaration order of BatchQuality, so reordering the enum reorders the
		// sheet.
		for (q in BatchQuality.entries)
		{
			// pressable comes before padding, so the padded area around the content also takes the
			// press.
			Row(
				Modifier.fillMaxWidth().pressable(pressedScale = 0.98f) { onPick(q) }.padding(horizontal = 24.dp, vertical = 14.dp),
				verticalAlignment = Alignment.CenterVertically,
			)
			{
				// AUDIO alone gets the music-note icon; every other quality shows the movie icon.
				Icon(
					if (q == BatchQuality.AUDIO) QtIcons.musicNote else QtIcons.movie,
					null,
					Modifier.size(22.dp),
					MaterialTheme.colorScheme.primary,
				)
				// weight(1f) gives the text the leftover width, pushing the download icon to the
				// row's end.
				Column(Modifier.weight(1f).padding(start = 16.dp))
				{
					Text(q.label, style = MaterialTheme.typography.titleSmall)
					Text(q.hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
				}
				Icon(QtIcons.download, null, Modifier.size(20.dp), MaterialTheme.colorScheme.onSurfaceVariant)
			}
		}
	}
}
