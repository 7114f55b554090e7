/*
 * Supplies the account screen's button labels as composable lambdas with a RowScope receiver, so
 * each fits a Row-based content slot. Each one shows a single string resource in white and
 * captures nothing, so it is built once and shared.
 */
@file:Suppress("unused")

package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

internal object ComposableSingletonsAccountScreenKt {
  internal val resetAvatarButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.account_reset_avatar), color = Color.White)
  }

  internal val chooseLevelButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.account_choose_level), color = Color.White)
  }

  /**
   * The label text is looked up when it is composed, so it follows the current locale.
   */
  internal val copyFingerprintButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.account_copy_fingerprint), color = Color.White)
  }

  internal val forgetKeysButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.account_forget_keys), color = Color.White)
  }
}
