/*
 * Supplies the labels for the friends screen's battery gate and join buttons as capture-free
 * composable lambdas with a RowScope receiver, each drawing one string resource in white.
 */
@file:Suppress("unused")

package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

internal object ComposableSingletonsFriendsScreenKt {
  /**
   * Only this entry takes titleMedium from the current MaterialTheme, so its text can be sized
   * differently from its two siblings.
   */
  internal val batteryGateOpenButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.battery_gate_open), color = Color.White, style = MaterialTheme.typography.titleMedium)
  }

  internal val batteryGateRecheckButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.battery_gate_recheck), color = Color.White)
  }

  internal val joinGameButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.mesh_join_game), color = Color.White)
  }
}
