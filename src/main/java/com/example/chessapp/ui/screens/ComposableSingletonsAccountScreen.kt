@file:Suppress("unused")

package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

/**
 * Each value is built once when this object is first touched and is then reused on every
 * recomposition, so these slot lambdas are never reallocated. Every block reads a string resource,
 * so its text follows the current locale and configuration.
 */
internal object ComposableSingletonsAccountScreenKt {
  // start key: -312682898
  internal val resetAvatarButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -312682898,
      tracked = false,
      block = @Composable { _: RowScope ->
      Text(stringResource(R.string.account_reset_avatar), color = Color.White)
  }) as Function3<RowScope, Composer, Int, Unit>

  // start key: -155930486
  internal val chooseLevelButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -155930486,
      tracked = false,
      block = @Composable { _: RowScope ->
      Text(stringResource(R.string.account_choose_level), color = Color.White)
  }) as Function3<RowScope, Composer, Int, Unit>

  // start key: 1621043040
  internal val copyFingerprintButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1621043040,
      tracked = false,
      block = @Composable { _: RowScope ->
      Text(stringResource(R.string.account_copy_fingerprint), color = Color.White)
  }) as Function3<RowScope, Composer, Int, Unit>

  // start key: -351425901
  internal val forgetKeysButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -351425901,
      tracked = false,
      block = @Composable { _: RowScope ->
      Text(stringResource(R.string.account_forget_keys), color = Color.White)
  }) as Function3<RowScope, Composer, Int, Unit>
}
