@file:Suppress("unused")

package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

/**
 * The key passed to composableLambdaInstance must be unique within this object, because it
 * identifies the group the lambda occupies. With tracked set to false these lambdas are never
 * recorded for recomposition, which holds only because they capture nothing that can change.
 */
internal object ComposableSingletonsConnectionScreenKt {
  // start key: -1135512716
  internal val refreshButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1135512716,
      tracked = false,
      block = @Composable { _: RowScope ->
      Text(stringResource(R.string.friends_refresh), color = Color.White)
  }) as Function3<RowScope, Composer, Int, Unit>

  // start key: -545226463
  internal val grantAccessButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -545226463,
      tracked = false,
      block = @Composable { _: RowScope ->
      Text(stringResource(R.string.grant_access), color = Color.White)
  }) as Function3<RowScope, Composer, Int, Unit>

  // start key: 958731151
  internal val manualAddressLabelContent: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 958731151,
      tracked = false,
      block = @Composable {
      // This is the one entry typed as Function2 rather than Function3. It takes no RowScope, so
      // it can only fill a slot that expects a plain composable, and it sets no colour, leaving
      // the colour to whatever the caller provides.
      Text(stringResource(R.string.lan_manual_label))
  }) as Function2<Composer, Int, Unit>

  // start key: 1905403890
  internal val createGameButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1905403890,
      tracked = false,
      block = @Composable { _: RowScope ->
      Text(stringResource(R.string.create_game_wait), color = Color.White, style = MaterialTheme.typography.titleMedium)
  }) as Function3<RowScope, Composer, Int, Unit>

  // start key: 983392425
  internal val joinGameButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 983392425,
      tracked = false,
      block = @Composable { _: RowScope ->
      Text(stringResource(R.string.join_game), color = Color.White, style = MaterialTheme.typography.titleMedium)
  }) as Function3<RowScope, Composer, Int, Unit>
}
