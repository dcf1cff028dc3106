/*
 * Renders the sync screen from three AppViewModel state flows (sync progress, whether a checkpoint
 * exists, and login status) and sends button taps back to the view model's startSync and
 * cancelSync. A local flag can swap the whole screen for LoginScreen, and a successful login there
 * starts a sync at once. The idle, completed and failed phases share one resting layout that
 * offers start or resume. Every other phase shows a live progress view with a cancel button. An
 * authentication failure, detected by isAuthenticationFailure, replaces the resting layout with a
 * login prompt.
 */
package com.velsavan.popscoreup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.velsavan.popscoreup.R
import com.velsavan.popscoreup.engine.SyncFailureKind
import com.velsavan.popscoreup.engine.SyncPhase
import com.velsavan.popscoreup.engine.SyncProgress

@Composable
fun SyncScreen(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val progress by viewModel.syncProgress.collectAsState()
    val hasCheckpoint by viewModel.hasCheckpoint.collectAsState()
    val loggedIn by viewModel.isLoggedIn.collectAsState()
    // The flag is kept with remember, so it survives recomposition but resets to false whenever
    // this composable leaves the composition and is created again.
    var showLogin by remember { mutableStateOf(false) }

    // The early return skips the Column entirely, so LoginScreen fully replaces the sync UI. The
    // flag is cleared on either result, and only ok == true triggers startSync.
    if (showLogin) {
        LoginScreen(onLoginComplete = { ok ->
            showLogin = false
            if (ok) {
                viewModel.startSync()
            }
        })
        return
    }

    Column(
        modifier = modifier.fillMaxSize().padding(Dimens.spacingLarge),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (progress.phase) {
            SyncPhase.IDLE,
            SyncPhase.COMPLETED,
            SyncPhase.FAILED -> {
                // This check runs before loggedIn is looked at. A FAILED sync whose failure kind
                // is AUTHENTICATION therefore shows only the login prompt, without a start or
                // resume button, even while loggedIn is true.
                if (isAuthenticationFailure(progress)) {
                    Text(text = stringResource(R.string.sync_login_required))
                    Spacer(Modifier.height(Dimens.spacingMedium))
                    Button(onClick = { showLogin = true }) { Text(stringResource(R.string.sync_login_action)) }
                } else {
                    // When the user is logged out, the session-expired notice takes the place of
                    // the completed, failed or ready message. The start or resume button below is
                    // still shown, with an extra login button added after it.
                    if (!loggedIn) {
                        Text(
                            text = stringResource(R.string.sync_session_expired),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(Dimens.spacingMedium))
                    } else {
                        // The phase is checked again here to choose the message. IDLE is the only
                        // outer case left, so it falls to the else branch and shows the ready
                        // text.
                        when (progress.phase) {
                            SyncPhase.COMPLETED -> {
                                Text(
                                    text = stringResource(
                                        R.string.sync_completed,
                                        progress.songCount
                                    ),
                                )
                            }
                            SyncPhase.FAILED -> {
                                Text(
                                    text = stringResource(
                                        R.string.sync_failed,
                                        progress.message
                                    ),
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                            else -> {
                                Text(text = stringResource(R.string.sync_ready))
                            }
                        }
                    }

                    Spacer(Modifier.height(Dimens.spacingMedium))

                    // Both labels trigger the same startSync call. Only the text changes with
                    // hasCheckpoint, reading resume when a checkpoint exists and start otherwise.
                    Button(onClick = { viewModel.startSync() }) {
                        Text(
                            text = stringResource(
                                if (hasCheckpoint) R.string.sync_resume else R.string.sync_start,
                            ),
                        )
                    }
                    if (!loggedIn) {
                        Spacer(Modifier.height(Dimens.spacingMedium))
                        Button(onClick = { showLogin = true }) { Text(stringResource(R.string.sync_login_action)) }
                    }
                }
            }
            else -> {
                // The raw enum names are passed to the format string. With a non-null syncMode the
                // label carries both the mode name and the phase name; otherwise it carries the
                // phase name alone.
                val phaseLabel = progress.syncMode?.let {
                    stringResource(R.string.sync_phase_with_mode, it.name, progress.phase.name)
                } ?: stringResource(R.string.sync_phase, progress.phase.name)
                Text(
                    text = phaseLabel,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (progress.message.isNotEmpty()) {
                    Text(
                        text = progress.message,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(Dimens.spacingMedium))
                // The maxPages > 0 guard keeps the division away from zero. For example,
                // currentPage 3 with maxPages 12 gives 0.25, a quarter-filled bar. When no page
                // total is known, the indeterminate bar below is shown instead.
                if (progress.maxPages > 0) {
                    val fraction = progress.currentPage.toFloat() / progress.maxPages
                    LinearProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        text = stringResource(
                            R.string.sync_page_progress,
                            progress.currentPage,
                            progress.maxPages,
                        ),
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(Dimens.spacingLarge))
                Text(
                    text = stringResource(R.string.sync_song_count, progress.songCount),
                )
                Spacer(Modifier.height(Dimens.spacingXLarge))
                Button(onClick = { viewModel.cancelSync() }) { Text(stringResource(R.string.action_cancel)) }
            }
        }
    }
}

/**
 * Both conditions must hold. An AUTHENTICATION failure kind left on an IDLE or COMPLETED progress
 * does not count as a failure here.
 */
fun isAuthenticationFailure(progress: SyncProgress): Boolean =
    progress.phase == SyncPhase.FAILED && progress.failureKind == SyncFailureKind.AUTHENTICATION
