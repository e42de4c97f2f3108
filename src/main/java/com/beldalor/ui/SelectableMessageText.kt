/*
 * Renders message text in a Material3 Text whose width is capped and whose lines wrap.
 */
package com.beldalor.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val MessageBubbleTextMaxWidth = 264.dp

@Composable
fun SelectableMessageText(
    text: String,
    color: Color,
    fontSize: TextUnit = 14.sp,
    modifier: Modifier = Modifier,
    maxWidth: Dp = MessageBubbleTextMaxWidth
) {
    // Line height is 1.3 times fontSize, so the default 14.sp gives 18.2.sp; the width cap is
    // appended after the caller's modifier.
    Text(
        text = text,
        modifier = modifier.widthIn(max = maxWidth),
        color = color,
        fontSize = fontSize,
        lineHeight = fontSize * 1.3f,
        softWrap = true
    )
}
