/*
 * Maps UI roles such as text, chat bubbles, peer reachability, status and tinted backgrounds to
 * colors for composables. Most functions return a slot of the current MaterialTheme.colorScheme,
 * so they must be called inside composition under a MaterialTheme. The fixed-color functions pick
 * between two constants through isDarkTheme, which reads the scheme's background. Several status
 * functions just delegate to the reachability or link colors.
 */
package com.beldalor.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Semantic color helper. Most values come from MaterialTheme.colorScheme;
 * the rest are fixed colors, some picked by whether the current theme is dark.
 */
object BeldaLorColors {

    /**
     * Treats the theme as dark when the background's relative luminance is at or below half. For
     * example, a pure white background gives 1.0 and reads as light, while a value of exactly 0.5
     * still counts as dark.
     */
    @Composable
    fun isDarkTheme(): Boolean =
        MaterialTheme.colorScheme.background.luminance() <= 0.5f

    // ── Text ────────────────────────────────────────────────────────────

    @Composable
    fun textPrimary(): Color = MaterialTheme.colorScheme.onBackground

    @Composable
    fun textSecondary(): Color = MaterialTheme.colorScheme.onSurfaceVariant

    @Composable
    fun textOnSurface(): Color = MaterialTheme.colorScheme.onSurface

    @Composable
    fun link(): Color = MaterialTheme.colorScheme.primary

    // ── Bubbles ─────────────────────────────────────────────────────────

    @Composable
    fun bubbleMine(): Color = MaterialTheme.colorScheme.primary

    @Composable
    fun bubbleOther(): Color = MaterialTheme.colorScheme.surfaceVariant

    @Composable
    fun bubbleTextMine(): Color = MaterialTheme.colorScheme.onPrimary

    @Composable
    fun bubbleTextOther(): Color = MaterialTheme.colorScheme.onSurface

    // ── Peer reachability ───────────────────────────────────────────────

    @Composable
    fun reachableBorder(): Color = Color(0xFF43A047)

    /**
     * Both border colors stay the same in every theme, unlike the name and tint colors below.
     */
    @Composable
    fun unreachableBorder(): Color = Color(0xFFE53935)

    @Composable
    fun reachableName(): Color = Color(if (isDarkTheme()) 0xFF81C784 else 0xFF2E7D32)

    @Composable
    fun unreachableName(): Color = Color(if (isDarkTheme()) 0xFFEF9A9A else 0xFFC62828)

    // ── Status ──────────────────────────────────────────────────────────

    @Composable
    fun success(): Color = reachableName()

    /**
     * Delegates to unreachableName, so editing either one changes both the error color and the
     * name color of unreachable peers.
     */
    @Composable
    fun error(): Color = unreachableName()

    @Composable
    fun torAccent(): Color = Color(if (isDarkTheme()) 0xFFCE93D8 else 0xFF6A1B9A)

    /**
     * Reuses the link color, which is the scheme's primary.
     */
    @Composable
    fun transferAccent(): Color = link()

    // ── Subtle tints (theme-selected) ───────────────────────────────────

    @Composable
    fun reachableBg(): Color = Color(if (isDarkTheme()) 0xFF1B3A1F else 0xFFE8F5E9)

    @Composable
    fun unreachableBg(): Color = Color(if (isDarkTheme()) 0xFF3A1B1B else 0xFFFFEBEE)

    @Composable
    fun peerCardBg(): Color = MaterialTheme.colorScheme.surfaceVariant

    @Composable
    fun bannerBg(): Color = MaterialTheme.colorScheme.primaryContainer

    @Composable
    fun bannerText(): Color = MaterialTheme.colorScheme.onPrimaryContainer

    @Composable
    fun replyBarBg(): Color = MaterialTheme.colorScheme.secondaryContainer

    @Composable
    fun replyBarText(): Color = MaterialTheme.colorScheme.onSecondaryContainer

    @Composable
    fun emojiPanelBg(): Color = MaterialTheme.colorScheme.surfaceVariant
}
