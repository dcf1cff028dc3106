/*
 * Shows a modal bottom sheet where the user picks one filter mode and one difficulty focus, both
 * read from and written back to the view model's filter state. FilterSheet collects the state flow
 * and builds callbacks that copy the current state with one field changed, then passes the copy to
 * updateFilter. It hands these callbacks to two radio-group selectors. Each selector draws one row
 * per enum entry, marks the row equal to the current value, and gets its label from the matching
 * labelRes overload. The rows change nothing locally; they redraw when filterState emits a new
 * value.
 */
package com.velsavan.popscoreup.ui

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.model.DifficultyFocus
import com.velsavan.popscoreup.model.FilterMode

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilterSheet(
    viewModel: AppViewModel,
    sheetState: SheetState,
    onDismiss: () -> Unit,
) {
    // collectAsState recomposes the sheet on each emission, so the selected radio rows always
    // reflect the view model's state rather than local UI state.
    val filterState by viewModel.filterState.collectAsState()
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(Dimens.spacingLarge),
        ) {
            Text(stringResource(R.string.filter_mode_title), style = MaterialTheme.typography.titleMedium)
            // Keyed on filterState so the lambda copies the latest state, keeping the difficulty
            // field as it is now. For example, with state (ALL, HYPER), picking PLAYED sends
            // (PLAYED, HYPER). A lambda kept from an older state could send back an outdated
            // difficulty.
            val onModeSelected =
                remember(viewModel, filterState) {
                    { mode: FilterMode -> viewModel.updateFilter(filterState.copy(mode = mode)) }
                }
            FilterModeSelector(
                mode = filterState.mode,
                onModeSelected = onModeSelected,
            )
            Spacer(Modifier.height(Dimens.spacingMedium))
            Text(stringResource(R.string.difficulty_focus_title), style = MaterialTheme.typography.titleMedium)
            // Same keying as the mode callback, so a difficulty choice keeps the mode that is
            // currently set.
            val onDifficultySelected =
                remember(viewModel, filterState) {
                    { focus: DifficultyFocus -> viewModel.updateFilter(filterState.copy(difficulty = focus)) }
                }
            DifficultyFocusSelector(
                focus = filterState.difficulty,
                onFocusSelected = onDifficultySelected,
            )
            Spacer(Modifier.height(48.dp))
        }
    }
}

@Composable
private fun FilterModeSelector(
    mode: FilterMode,
    onModeSelected: (FilterMode) -> Unit,
) {
    // selectableGroup marks the rows as one single-choice set for accessibility services.
    Column(modifier = Modifier.selectableGroup()) {
        // Rows follow the enum's declaration order. Each row's click lambda is remembered per
        // option and per callback, so it is rebuilt whenever filterState changes and produces a
        // new onModeSelected.
        FilterMode.entries.forEach { option ->
            val onClick = remember(onModeSelected, option) { { onModeSelected(option) } }
            // The whole 48dp row is the selectable target with the RadioButton role, which gives a
            // larger touch area than the button alone.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .selectable(
                            selected = option == mode,
                            role = Role.RadioButton,
                            onClick = onClick,
                        ).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The whole row handles the click, so the radio button itself has none
                RadioButton(selected = option == mode, onClick = null)
                // The label resource comes from the FilterMode overload of labelRes, resolved by
                // the parameter type.
                Text(
                    text = stringResource(labelRes(option)),
                    modifier = Modifier.padding(start = 16.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

@Composable
private fun DifficultyFocusSelector(
    focus: DifficultyFocus,
    onFocusSelected: (DifficultyFocus) -> Unit,
) {
    Column(modifier = Modifier.selectableGroup()) {
        // Mirrors FilterModeSelector for DifficultyFocus, with one row per entry in declaration
        // order.
        DifficultyFocus.entries.forEach { option ->
            val onClick = remember(onFocusSelected, option) { { onFocusSelected(option) } }
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .selectable(
                            selected = option == focus,
                            role = Role.RadioButton,
                            onClick = onClick,
                        ).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // As in the mode selector, the row owns the click, so the button takes a null
                // onClick.
                RadioButton(selected = option == focus, onClick = null)
                Text(
                    text = stringResource(labelRes(option)),
                    modifier = Modifier.padding(start = 16.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/**
 * The when has no else branch, so adding a FilterMode entry stops compilation until that entry
 * gets a string resource here.
 */
private fun labelRes(mode: FilterMode): Int =
    when (mode) {
        FilterMode.ALL -> R.string.filter_all
        FilterMode.PLAYED -> R.string.filter_played
        FilterMode.UNPLAYED -> R.string.filter_unplayed
        FilterMode.CLEARED -> R.string.filter_cleared
        FilterMode.FAILED -> R.string.filter_failed
    }

/**
 * This is an exhaustive when like the FilterMode overload: each new DifficultyFocus entry needs
 * its own label line before the code compiles.
 */
private fun labelRes(focus: DifficultyFocus): Int =
    when (focus) {
        DifficultyFocus.ALL -> R.string.difficulty_all
        DifficultyFocus.LIGHT -> R.string.difficulty_light
        DifficultyFocus.NORMAL -> R.string.difficulty_normal
        DifficultyFocus.HYPER -> R.string.difficulty_hyper
        DifficultyFocus.EX -> R.string.difficulty_ex
    }
