/*
 * Shows a three-step onboarding sheet. It draws a light header, covers it with a translucent black
 * scrim, and lays a black bottom sheet over the rest. The sheet's body and button label both
 * depend on one page counter. AssistantOnboardingScreen owns that counter, picks the body with a
 * when, and advances the counter from its single button. On the last step the button calls onClose
 * instead, so the caller decides what finishing means. The page bodies are ColumnScope extensions,
 * so their children stack inside the sheet's Column and take its centred alignment.
 */
package app.perplexity.computer.demo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Near-white fill for the whole screen; it is visible only around the header, under the scrim,
 * because the sheet covers everything from 163dp down.
 */
private val AssistantBackground = Color(0xFFFCFCF9)

/**
 * Dark ink for the header glyphs and the light-themed page text.
 */
private val AssistantInk = Color(0xFF242420)

/**
 * Grey for the secondary lines of the light-themed pages.
 */
private val AssistantMuted = Color(0xFF777771)

/**
 * Holds page in the range 0..2, and only the button below writes it, so onClose is the only exit
 * the screen itself offers.
 */
@Composable
fun AssistantOnboardingScreen(
    onClose: () -> Unit,
) {
    // remember keeps page across recompositions only; if the screen leaves composition or the
    // activity is recreated, onboarding restarts at 0.
    var page by remember { mutableIntStateOf(0) }
    // Box draws its children in order, so the header comes first, the scrim covers it, and the
    // sheet sits on top of both.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AssistantBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        AssistantBackdropHeader()
        // Full-size scrim with alpha 0x52 darkens the header without hiding it; the part under the
        // sheet is never visible.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x52000000)),
        )
        // The first padding leaves a 163dp gap (179 minus 16) before the black background starts,
        // so the scrimmed header shows above the sheet's rounded top. The second padding, placed
        // after background, only insets the content inside the sheet; swapping the two would paint
        // black over the header.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 179.dp - 16.dp)
                .background(Color.Black, RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Small rounded grab bar at the top of the sheet; it is drawn only and has no drag
            // handling.
            Box(
                modifier = Modifier
                    .width(66.dp)
                    .height(6.dp)
                    .background(Color(0xFF282828), CircleShape),
            )
            // Fixed 100dp gap starts every page body at the same height below the bar.
            Spacer(Modifier.height(100.dp))
            // Picks the body from page: 0 is built inline here, 1 is the screen-help page, and any
            // other value, which can only be 2, is the day page.
            when (page) {
                0 -> {
                    Text("Introducing", color = Color(0xFF292929), fontSize = 31.sp, fontWeight = FontWeight.Light)
                    // The 245dp box centres the 180dp orb, leaving about 32dp of space above and
                    // below it, between the two lines of text.
                    Box(modifier = Modifier.size(245.dp), contentAlignment = Alignment.Center) {
                        Image(
                            painter = painterResource(R.drawable.assistant_orb),
                            contentDescription = "Perplexity Assistant",
                            modifier = Modifier.size(180.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    Text("Perplexity Assistant", color = Color(0xFF252525), fontSize = 30.sp, fontWeight = FontWeight.Light)
                }
                // The dark variants draw white and light-grey text, which reads on the black
                // sheet.
                1 -> AssistantScreenHelpPageDark()
                else -> AssistantDayPageDark()
            }
            // Weighted spacer takes whatever height the page body leaves, which pins the button to
            // the bottom of the sheet on every page.
            Spacer(Modifier.weight(1f))
            // One button both advances and finishes: page 0 goes to 1, 1 goes to 2, and on 2 it
            // calls onClose without changing page. The label uses the same page < 2 test, so
            // "Next" versus "Get started" always matches what the click will do.
            Button(
                onClick = { if (page < 2) page += 1 else onClose() },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF55A7B3)),
            ) { Text(if (page < 2) "Next" else "Get started", color = Color(0xFF171717), fontSize = 17.sp) }
            // Keeps the button 18dp above the sheet's bottom padding.
            Spacer(Modifier.height(18.dp))
        }
    }
}

/**
 * Static top bar with no click handling: a 50dp lettered circle, a pill that takes the remaining
 * width, and a second 50dp circle, spaced 18dp apart. The circles and two gaps use 136dp, so on a
 * 392dp-wide screen the pill gets 392 − 32 − 136 = 224dp.
 */
@Composable
private fun AssistantBackdropHeader() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Box(
            modifier = Modifier.size(50.dp).background(Color(0xFF8615B4), CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text("J", color = Color.White, fontSize = 20.sp) }
        // The pill is 52dp tall with 4dp inner padding, so its two equal halves are 44dp tall;
        // only the right half gets a white rounded background.
        Row(
            modifier = Modifier.weight(1f).height(52.dp).background(Color(0xFFF1F1ED), RoundedCornerShape(28.dp)).padding(4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) { Text("⌕", color = AssistantInk, fontSize = 30.sp) }
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight().background(Color.White, RoundedCornerShape(25.dp)),
                contentAlignment = Alignment.Center,
            ) { Text("▱", color = AssistantInk, fontSize = 28.sp) }
        }
        Box(
            modifier = Modifier.size(50.dp).background(Color(0xFFF4F4F0), CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text("▤", color = AssistantInk, fontSize = 25.sp) }
    }
}

@Composable
private fun ColumnScope.AssistantIntroPage() {
    Box(modifier = Modifier.fillMaxWidth().height(310.dp), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.ic_assistant_onboarding_card_back_left),
            contentDescription = null,
            modifier = Modifier.size(174.dp).offset(x = (-75).dp, y = 33.dp).clip(RoundedCornerShape(22.dp)),
            contentScale = ContentScale.Crop,
        )
        Image(
            painter = painterResource(R.drawable.ic_assistant_onboarding_card_back_right),
            contentDescription = null,
            modifier = Modifier.size(174.dp).offset(x = 75.dp, y = 33.dp).clip(RoundedCornerShape(22.dp)),
            contentScale = ContentScale.Crop,
        )
        Box(
            modifier = Modifier.size(172.dp).background(Color(0xFFF0EFEA), RoundedCornerShape(28.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_assistant_banner),
                contentDescription = "Perplexity Assistant",
                modifier = Modifier.size(142.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
    Text("Meet Perplexity Assistant", color = AssistantInk, fontSize = 27.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    Text(
        "Get things done and find answers from anywhere on your phone.",
        modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 0.dp),
        color = AssistantMuted,
        fontSize = 17.sp,
        lineHeight = 24.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Page 1 body: a full-width image cropped to 230dp tall with 24dp corners, then a white headline
 * and a grey example prompt, all centred by the parent Column.
 */
@Composable
private fun ColumnScope.AssistantScreenHelpPageDark() {
    Image(
        painter = painterResource(R.drawable.ic_assistant_onboarding_page_two_image),
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().height(230.dp).clip(RoundedCornerShape(24.dp)),
        contentScale = ContentScale.Crop,
    )
    // TextAlign.Center only matters when the headline wraps onto several lines; the Column already
    // centres the Text box itself.
    Text("Get help with anything on your screen", modifier = Modifier.padding(top = 26.dp), color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    Text("Fact check this article for me", modifier = Modifier.padding(top = 12.dp), color = Color(0xFFAAAAAA), fontSize = 16.sp, textAlign = TextAlign.Center)
}

/**
 * Page 2 body: the banner drawable fitted into 210dp, then a white headline and a grey caption.
 */
@Composable
private fun ColumnScope.AssistantDayPageDark() {
    Image(painter = painterResource(R.drawable.ic_assistant_banner), contentDescription = null, modifier = Modifier.size(210.dp), contentScale = ContentScale.Fit)
    Text("Stay on top of your day", modifier = Modifier.padding(top = 24.dp), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    // lineHeight 23sp sets the spacing between the caption's wrapped lines at 16sp text.
    Text(
        "Open Perplexity anytime with your voice or the side button.",
        modifier = Modifier.padding(top = 12.dp),
        color = Color(0xFFAAAAAA),
        fontSize = 16.sp,
        lineHeight = 23.sp,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun ColumnScope.AssistantScreenHelpPage() {
    Image(
        painter = painterResource(R.drawable.ic_assistant_onboarding_page_two_image),
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().height(265.dp).clip(RoundedCornerShape(26.dp)),
        contentScale = ContentScale.Crop,
    )
    Text("Get help with anything on your screen", modifier = Modifier.padding(top = 30.dp), color = AssistantInk, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    Text("Fact check this article for me", modifier = Modifier.padding(top = 14.dp), color = AssistantMuted, fontSize = 16.sp, textAlign = TextAlign.Center)
    Text("Accurate answers with context from what you're viewing.", modifier = Modifier.padding(top = 10.dp), color = AssistantMuted, fontSize = 16.sp, lineHeight = 23.sp, textAlign = TextAlign.Center)
}

@Composable
private fun ColumnScope.AssistantDayPage() {
    Image(painter = painterResource(R.drawable.ic_assistant_banner), contentDescription = null, modifier = Modifier.size(190.dp), contentScale = ContentScale.Fit)
    Text("Stay on top of your day", modifier = Modifier.padding(top = 28.dp), color = AssistantInk, fontSize = 27.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    Text(
        "Ask about your schedule, set reminders, send messages, and take action across apps.",
        modifier = Modifier.padding(top = 14.dp),
        color = AssistantMuted,
        fontSize = 17.sp,
        lineHeight = 24.sp,
        textAlign = TextAlign.Center,
    )
}
