/*
 * Shared Compose pieces for the app's look: backdrop, screen scaffold, buttons, card, chip,
 * spinner, bottom navigation and a time-control chip row. All use the theme's chessGreen,
 * panelFill, panelBorder and uiCornerRadius with white content. GlassScaffold layers the backdrop
 * under a column of optional top bar, a weighted scrolling content area and the bottom bar.
 * AppBottomBar and CompactTimeControlPicker iterate enum entries, so a new entry appears
 * automatically, though the when branches in AppBottomBar must be extended to compile.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.panelFill
import com.example.chessapp.ui.theme.uiCornerRadius

/** Tabs of [AppBottomBar]. */
enum class BottomTab { HOME, FRIENDS, SETTINGS }

/** The wooden backdrop drawn behind every screen. */
@Composable
fun AppBackgroundImage(modifier: Modifier = Modifier) {
    // Crop fills the bounds while keeping the aspect ratio, cutting off edges that overflow.
    Image(
        painter = painterResource(R.drawable.bg_chess_wood),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

/**
 * Screen frame: [AppBackgroundImage], a top bar (by default the title with a back button when
 * [onBack] is given; null draws none), a scrolling column of [content] and an optional [bottomBar].
 */
@Composable
fun GlassScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    topBar: (@Composable () -> Unit)? = { GlassTopBar(title, onBack) },
    bottomBar: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The image is drawn first, so all content sits above it.
    Box(Modifier.fillMaxSize()) {
        AppBackgroundImage(Modifier.fillMaxSize())
        // Text and icons without an explicit colour render white.
        CompositionLocalProvider(LocalContentColor provides Color.White) {
            // Only the content column is inset from the system bars; the image still covers the
            // full screen.
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                // A null topBar draws nothing; the default builds GlassTopBar from title and
                // onBack.
                topBar?.invoke()
                // weight(1f) gives the scrolling area all height the bars leave, keeping bottomBar
                // at the bottom. Padding comes after verticalScroll, so it scrolls with the
                // content.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = content,
                )
                // The default bottomBar emits nothing.
                bottomBar()
            }
        }
    }
}

/**
 * The title is always shown; the back button only when onBack is non-null.
 */
@Composable
private fun GlassTopBar(title: String, onBack: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) IconButton(onClick = onBack, content = ComposableSingletonsGlassUiKt.backIconContent)
        Text(
            title,
            Modifier.padding(horizontal = 12.dp),
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/**
 * Primary button in chessGreen; when disabled, the fill drops to 35% alpha and the text to 50%.
 */
@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(uiCornerRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = chessGreen,
            contentColor = Color.White,
            disabledContainerColor = chessGreen.copy(alpha = 0.35f),
            disabledContentColor = Color.White.copy(alpha = 0.5f),
        ),
        content = content,
    )
}

/**
 * Secondary button on panelFill with a panelBorder outline; disabling dims only the content, not
 * the container.
 */
@Composable
fun GlassOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(uiCornerRadius),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = panelFill,
            contentColor = Color.White,
            disabledContentColor = Color.White.copy(alpha = 0.4f),
        ),
        border = BorderStroke(1.dp, panelBorder),
        content = content,
    )
}

/** A glass panel stacking its [content]. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // One shape for the glass fill and the border, so their corners match; padding comes after the
    // border, so it lies inside it.
    val shape = RoundedCornerShape(uiCornerRadius)
    Column(
        modifier.glass(shape).border(1.dp, panelBorder, shape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}

@Composable
fun GlassChip(selected: Boolean, onClick: () -> Unit, label: String) {
    // Selected chips turn green with a white border; unselected ones use panelFill and
    // panelBorder. The border is always built as enabled.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        shape = RoundedCornerShape(uiCornerRadius),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = panelFill,
            labelColor = Color.White,
            selectedContainerColor = chessGreen,
            selectedLabelColor = Color.White,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = panelBorder,
            selectedBorderColor = Color.White,
        ),
    )
}

/** An endless spinner with a line of [text]. */
@Composable
fun GlassProgress(text: String) {
    // Small fixed-size spinner next to the text, vertically centred.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        Text(text, color = Color.White, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun AppBottomBar(current: BottomTab, onHome: () -> Unit, onFriends: () -> Unit, onSettings: () -> Unit) {
    // One item per BottomTab in declaration order; the item equal to current is selected, and each
    // tab gets its own callback.
    NavigationBar(containerColor = panelFill, contentColor = Color.White) {
        BottomTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == current,
                onClick = when (tab) {
                    BottomTab.HOME -> onHome
                    BottomTab.FRIENDS -> onFriends
                    BottomTab.SETTINGS -> onSettings
                },
                icon = {
                    when (tab) {
                        BottomTab.HOME -> Icon(painterResource(R.drawable.ic_home), null)
                        BottomTab.FRIENDS -> Icon(painterResource(R.drawable.ic_friends), null)
                        // Settings uses a Material icon, while the other tabs use drawables.
                        BottomTab.SETTINGS -> Icon(Icons.Filled.Settings, null)
                    }
                },
                label = {
                    Text(stringResource(when (tab) {
                        BottomTab.HOME -> R.string.nav_home
                        BottomTab.FRIENDS -> R.string.nav_friends
                        // The SETTINGS tab takes its label from R.string.nav_about.
                        BottomTab.SETTINGS -> R.string.nav_about
                    }))
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color.White,
                    selectedTextColor = Color.White,
                    indicatorColor = chessGreen,
                    unselectedIconColor = Color.White.copy(alpha = 0.6f),
                    unselectedTextColor = Color.White.copy(alpha = 0.6f),
                ),
            )
        }
    }
}

/** One chip per [TimeControl]; the unlimited one reads R.string.time_no_limit. */
@Composable
fun CompactTimeControlPicker(selected: TimeControl, onSelected: (TimeControl) -> Unit) {
    // Scrolls horizontally, so every chip stays reachable on narrow screens; chips follow
    // TimeControl.entries order, and tapping one reports that entry.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TimeControl.entries.forEach { tc ->
            GlassChip(
                selected = tc == selected,
                onClick = { onSelected(tc) },
                label = if (tc.isUnlimited) stringResource(R.string.time_no_limit) else tc.label(),
            )
        }
    }
}
