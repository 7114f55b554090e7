@file:Suppress("unused")

package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

/**
 * These lambdas capture nothing, so each is built once, when this object is first touched, and is
 * reused on every recomposition.
 */
internal object ComposableSingletonsConnectionScreenKt {
  internal val refreshButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.friends_refresh), color = Color.White)
  }

  internal val grantAccessButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.grant_access), color = Color.White)
  }

  internal val manualAddressLabelContent: @Composable () -> Unit = {
      // This is the one entry without a RowScope receiver, so it can only fill a slot that
      // expects a plain composable, and it sets no colour, leaving the colour to whatever the
      // caller provides.
      Text(stringResource(R.string.lan_manual_label))
  }

  internal val createGameButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.create_game_wait), color = Color.White, style = MaterialTheme.typography.titleMedium)
  }

  internal val joinGameButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.join_game), color = Color.White, style = MaterialTheme.typography.titleMedium)
  }
}
