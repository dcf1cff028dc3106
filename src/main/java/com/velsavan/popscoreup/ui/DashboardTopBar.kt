/*
 * Renders the dashboard's top bar. The title slot holds a single-line search field whose text
 * comes from viewModel.searchQuery and whose edits go straight back through updateSearchQuery. The
 * action slot holds filter and sort buttons that only call the callbacks passed in. The field
 * keeps no local state, so each keystroke goes through the view model before the field shows it.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.velsavan.popscoreup.R

/** Dashboard app bar: a search field bound to the view model plus filter and sort buttons. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardTopBar(
    viewModel: AppViewModel,
    onOpenFilters: () -> Unit,
    onOpenSort: () -> Unit,
) {
    // collectAsState recomposes the bar whenever the query flow changes, including changes made
    // outside this field.
    val query by viewModel.searchQuery.collectAsState()
    TopAppBar(
        title = {
            OutlinedTextField(
                value = query,
                onValueChange = { viewModel.updateSearchQuery(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = Dimens.spacingSmall),
                placeholder = { Text(stringResource(R.string.dashboard_search_hint)) },
                leadingIcon = {
                    Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.action_search))
                },
                singleLine = true,
            )
        },
        actions = {
            IconButton(onClick = onOpenFilters) {
                // Both action buttons show only an icon, so these descriptions are the only labels
                // screen readers get.
                Icon(Icons.Filled.FilterList, contentDescription = stringResource(R.string.action_filter))
            }
            IconButton(onClick = onOpenSort) {
                Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = stringResource(R.string.action_sort))
            }
        },
    )
}
