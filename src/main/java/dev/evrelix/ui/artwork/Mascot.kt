/*
 * Draws the mascot for a given pose by picking a bundled drawable resource and rendering it as
 * decorative artwork with a fixed aspect ratio.
 */
package dev.evrelix.ui.artwork

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import dev.evrelix.ui.generated.resources.Res
import dev.evrelix.ui.generated.resources.capybara_alert
import dev.evrelix.ui.generated.resources.capybara_hero_v2
import dev.evrelix.ui.generated.resources.capybara_medal
import dev.evrelix.ui.generated.resources.capybara_sleep
import org.jetbrains.compose.resources.painterResource

@Composable
fun Mascot(
    pose: MascotPose,
    modifier: Modifier = Modifier,
) {
    // This when is an expression over every MascotPose, so adding a pose fails compilation until
    // it is mapped; Medal and Celebrate share one drawable.
    val resource = when (pose) {
        MascotPose.Alert -> Res.drawable.capybara_alert
        MascotPose.Sleep -> Res.drawable.capybara_sleep
        MascotPose.Medal, MascotPose.Celebrate -> Res.drawable.capybara_medal
        MascotPose.Wave -> Res.drawable.capybara_hero_v2
    }

    // Ratio 1.12 derives height from width, so 112 dp wide gives 100 dp tall; the empty semantics
    // block hides the image from accessibility services.
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = modifier
            .aspectRatio(1.12f)
            .clearAndSetSemantics { },
        contentScale = ContentScale.Fit,
    )
}
