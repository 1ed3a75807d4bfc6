/*
 * Fixed ARGB colours: three dark-to-grey ink tones, a light surface, and red and green accents.
 */
package app.perplexity.feature.computer

import androidx.compose.ui.graphics.Color

val PplxInk = Color(0xFF22221F)
val PplxSoftInk = Color(0xFF4A4944)
val PplxMuted = Color(0xFF777671)
val PplxSurface = Color(0xFFF0EFEC)
val PplxRed = Color(0xFFB43B51)
val PplxGreen = Color(0xFF2E7D4F)
