/*
 * Renders a static onboarding page that shows the assistant's ability to find and play media by
 * description. The page has a close button, a title, a description, an illustration, a sample
 * prompt, a dotted waveform, and a footer with arrows and page dots. All text, colours and sizes
 * are fixed in code, and only the close button runs a callback, onBack. CapabilityWaveform and
 * CapabilityArrow are private helpers called only from SystemCapabilitiesRoute.
 */
package app.perplexity.feature.system

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.perplexity.computer.demo.R

@Composable
fun SystemCapabilitiesRoute(
    viewModel: SystemCapabilitiesViewModel,
    onBack: () -> Unit,
) {
    // The outer Box only supplies the warm full-screen background, and all layout happens in the
    // Column inside it.
    Box(Modifier.fillMaxSize().background(Color(0xFFFCFBF8)), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The top padding comes before size, so the grey circle and its click area cover just
            // the 44dp button and not the 9dp gap above it.
            Box(
                Modifier.padding(top = 9.dp).size(44.dp).background(Color(0xFFF0EFEC), CircleShape).clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Close, contentDescription = "Close", tint = Color(0xFF24231F), modifier = Modifier.size(27.dp))
            }
            Text("Search and play media", color = Color(0xFF24231F), fontSize = 24.sp, fontFamily = FontFamily.Serif, modifier = Modifier.padding(top = 12.dp))
            Text("Simply describe the song or video you want, and let the assistant find and play it", color = Color(0xFF777671), fontSize = 16.sp, lineHeight = 25.sp, modifier = Modifier.padding(top = 14.dp))
            Spacer(Modifier.height(208.dp))
            // With ContentScale.Fit, any letterbox space around the drawable shows the teal
            // rounded background behind it.
            Image(
                painter = painterResource(R.drawable.ic_assistant_onboarding_capability_music),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.align(Alignment.CenterHorizontally).size(276.dp).background(Color(0xFF2D819A), RoundedCornerShape(18.dp)),
            )
            Text(
                "Play me the final\nsong from Interstellar",
                color = Color(0xFF24231F),
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 28.sp,
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
            )
            // The padding comes after the height, so the total height stays 54dp and the canvas
            // draws in the remaining 44dp.
            CapabilityWaveform(Modifier.fillMaxWidth().height(54.dp).padding(top = 10.dp))
            // The weighted spacer takes all leftover height in the Column, which pins the footer
            // row to the bottom.
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth().padding(bottom = 18.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                CapabilityArrow(Icons.Default.ArrowBack)
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // These are eight fixed page dots, and only index 0 is drawn dark to mark the
                    // current page.
                    repeat(8) { index ->
                        Box(Modifier.padding(6.dp).size(9.dp).background(if (index == 0) Color(0xFF34332F) else Color(0xFFE5E4DF), CircleShape))
                    }
                }
                CapabilityArrow(Icons.Default.ArrowForward)
            }
        }
    }
}

@Composable
private fun CapabilityWaveform(modifier: Modifier = Modifier) {
    // Each entry is the number of dots stacked in one vertical column of the waveform, listed from
    // left to right.
    val bars = listOf(4, 7, 10, 6, 3, 2, 5, 8, 5, 3, 2, 4, 13, 7, 3, 2, 5, 8, 6, 3, 2, 4, 7, 10, 6, 3, 2, 5, 3, 2)
    Canvas(modifier) {
        // The width is divided by size minus one, so the first column sits at x = 0 and the last
        // at the full width, giving 30 columns across 29 gaps.
        val step = size.width / (bars.size - 1)
        bars.forEachIndexed { index, dots ->
            val x = index * step
            val middle = size.height / 2f
            repeat(dots) { dot ->
                val offset = (dot - (dots - 1) / 2f) * 5.dp.toPx()
                drawCircle(
                    color = if ((index + dot) % 3 == 0) Color(0xFFD8B09A) else Color(0xFFAE5126),
                    radius = 1.7.dp.toPx(),
                    center = Offset(x, middle + offset),
                )
            }
        }
    }
}

@Composable
private fun CapabilityArrow(icon: ImageVector) {
    // The arrow is a grey 48dp circle around an icon with no content description, so accessibility
    // services skip it.
    Box(
        modifier = Modifier
            .size(48.dp)
            .background(Color(0xFFF0EFEC), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = Color(0xFF24231F), modifier = Modifier.size(27.dp))
    }
}
