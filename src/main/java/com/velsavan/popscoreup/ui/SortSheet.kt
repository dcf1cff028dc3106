/*
 * Shows a modal bottom sheet that lets the user choose a sort order, with one radio row for each
 * SortKey value. The checked row follows viewModel.sortKey, and tapping a row calls updateSort, so
 * the sheet redraws once the view model emits the new key. Picking a key does not close the sheet.
 * Only onDismiss, which the caller supplies, handles dismissal.
 */
package com.velsavan.popscoreup.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.model.SortKey

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SortSheet(viewModel: AppViewModel, sheetState: SheetState, onDismiss: () -> Unit) {
    // collectAsState recomposes the sheet each time sortKey emits, so the checked radio always
    // shows the view model's key and never keeps a local copy.
    val key by viewModel.sortKey.collectAsState()
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(Dimens.spacingLarge)) {
            Text(
                stringResource(R.string.sort_by_title),
                style = MaterialTheme.typography.titleMedium,
            )
            // selectableGroup marks the rows as one radio group for accessibility services.
            Column(Modifier.selectableGroup()) {
                // entries follows enum declaration order, so the rows appear in that order.
                SortKey.entries.forEach { sortKey ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .selectable(
                                selected = (sortKey == key),
                                onClick = { viewModel.updateSort(sortKey) },
                                role = Role.RadioButton,
                            )
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The onClick is null because the whole Row is selectable. The radio
                        // button only shows the state, and a tap anywhere on the 48dp row selects
                        // its key.
                        RadioButton(selected = (sortKey == key), onClick = null)
                        Text(
                            stringResource(sortKey.labelRes()),
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.padding(start = 16.dp),
                        )
                    }
                }
            }
            // Leaves 48dp of empty space below the last row inside the sheet.
            Spacer(Modifier.height(48.dp))
        }
    }
}

/**
 * The when has no else branch, so adding a SortKey value without a case here stops the build.
 */
@StringRes
private fun SortKey.labelRes(): Int = when (this) {
    SortKey.TITLE -> R.string.sort_title
    SortKey.ARTIST -> R.string.sort_artist
    SortKey.GENRE -> R.string.sort_genre
    SortKey.BEST -> R.string.sort_best
    SortKey.PLAYED -> R.string.sort_played
    SortKey.RANK -> R.string.sort_rank
    SortKey.LEVEL -> R.string.sort_level
}
