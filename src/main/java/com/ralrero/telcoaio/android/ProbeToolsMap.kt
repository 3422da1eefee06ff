/*
 * Draws the hop list as a route over a world image in Compose. Hops that have a place are
 * projected equirectangularly into the box, joined in order by lines and marked with dots. The
 * theme supplies the route colour, the background and the land tint.
 */
package com.ralrero.telcoaio.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** Plots hops with coordinates on a simplified world map. */
@Composable
internal fun ProbeRouteMap(hops: List<RouteHop>) {
    val route = MaterialTheme.colorScheme.primary
    val map = MaterialTheme.colorScheme.surface
    val land = MaterialTheme.colorScheme.outlineVariant
    Text(
        stringResource(R.string.probe_map),
        style = MaterialTheme.typography.titleSmall,
    )
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(2f)
            .background(map),
        contentAlignment = Alignment.TopStart,
    ) {
        // FillBounds stretches the land image over the same box the canvas fills, so it stays
        // aligned with the projected points.
        Image(
            painter = painterResource(R.drawable.probe_world_land),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
            colorFilter = ColorFilter.tint(land),
        )
        Canvas(Modifier.fillMaxSize()) {
            // Longitude -180..180 maps to x 0..width and latitude 90..-90 to y 0..height; on a 400
            // px map, lon 0 gives x 200. Hops without a place are skipped, so their neighbours are
            // joined directly.
            val points =
                hops.mapNotNull { it.place }.map { place ->
                    Offset(
                        ((place.lon + 180.0) / 360.0 * size.width).toFloat(),
                        ((90.0 - place.lat) / 180.0 * size.height).toFloat(),
                    )
                }
            for ((start, end) in points.zipWithNext()) {
                // A gap wider than half the map is taken to cross the antimeridian. With width
                // 400, going from x 390 to x 10 draws towards 410 and from -10, so each half
                // leaves at an edge.
                if (abs(start.x - end.x) <= size.width / 2f) {
                    drawLine(route, start, end, strokeWidth = 1.5.dp.toPx())
                } else {
                    // Wrap across the antimeridian: draw each half towards the shifted copy of the other point.
                    val shift = if (start.x < end.x) -size.width else size.width
                    drawLine(route, start, Offset(end.x + shift, end.y), strokeWidth = 1.5.dp.toPx())
                    drawLine(route, Offset(start.x - shift, start.y), end, strokeWidth = 1.5.dp.toPx())
                }
            }
            // Dots are drawn after the lines so they sit on top of them.
            for (point in points) drawCircle(route, radius = 3.dp.toPx(), center = point)
        }
    }
}
