package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

// Button label contents used by the game screen
internal val resignButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.resign),
        color = Color.White
    )
}

/**
 * The RowScope receiver matches a Material3 Button content slot, so these lambdas can be passed as
 * a button's content directly. stringResource only works during composition, so the lambda
 * resolves the current locale's text each time it is drawn.
 */
internal val backToMenuButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.back_to_menu),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val backToMenuShortButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.back_to_menu_short),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val rematchAcceptButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.rematch_accept),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val rematchDeclineButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.rematch_decline),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Without a style, Text falls back to the ambient text style, so this label can render smaller
 * than the titleMedium labels.
 */
internal val chatButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_button),
        color = Color.White
    )
}

internal val acceptButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.accept),
        color = Color.White
    )
}

internal val declineButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.decline),
        color = Color.White
    )
}

/**
 * The white text is fixed rather than read from the theme, so it stays readable only on a dark
 * button container.
 */
internal val playAgainButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.play_again),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val rematchOfferButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.rematch_offer),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Shows the same back_to_menu_short string as backToMenuShortButtonContent, so a wording change in
 * that resource affects both buttons.
 */
internal val rematchBackToMenuShortButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.back_to_menu_short),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}
