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
 * Each entry draws white text, which reads well only on the dark button container the caller
 * supplies. The gate entry adds the titleMedium style and the other two keep the default text
 * style, so swapping lambdas between slots also swaps their type size.
 */
internal object ComposableSingletonsFriendsScreenKt {
  // start key: -1826634570
  internal val batteryGateOpenButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1826634570,
      tracked = false,
      block = @Composable { _: RowScope ->
      Text(stringResource(R.string.battery_gate_open), color = Color.White, style = MaterialTheme.typography.titleMedium)
  }) as Function3<RowScope, Composer, Int, Unit>

  // start key: -773668040
  internal val batteryGateRecheckButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -773668040,
      tracked = false,
      block = @Composable { _: RowScope ->
      Text(stringResource(R.string.battery_gate_recheck), color = Color.White)
  }) as Function3<RowScope, Composer, Int, Unit>

  // start key: 2113809904
  internal val joinGameButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 2113809904,
      tracked = false,
      block = @Composable { _: RowScope ->
      Text(stringResource(R.string.mesh_join_game), color = Color.White)
  }) as Function3<RowScope, Composer, Int, Unit>
}
