/*
 * Turns a HighLight's polygon into a view model whose float array lists each edge as an
 * x0,y0,x1,y1 segment scaled by scaleX and scaleY, with the last edge closing back to the first
 * point.
 */
package eu.wellevex.sdklite.video.service.mapper

import eu.wellevex.sdklite.video.contract.dto.stomp.event.HighLight
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper
import eu.wellevex.sdklite.video.service.model.HighLightModelView

internal class HighLightsMapper(private val scaleX: Float,
                                private val scaleY: Float) : Mapper<HighLight, HighLightModelView>() {
    override fun map(model: HighLight): HighLightModelView {
        val title = model.title
        val points = mutableListOf<Float>()

        // Every point after the first is added twice, once to end one segment and once to start
        // the next. For example, A,B,C yields A,B, B,C, C,A. One point yields A,A, and no points
        // yield an empty array.
        model.coordinates.forEachIndexed { index, coordinate ->
            points.add(coordinate.x * scaleX)
            points.add(coordinate.y * scaleY)
            if(index > 0){
                points.add(coordinate.x * scaleX)
                points.add(coordinate.y * scaleY)
            }
            if(index == model.coordinates.size - 1) {
                points.add(model.coordinates[0].x * scaleX)
                points.add(model.coordinates[0].y * scaleY)
            }
        }
        return HighLightModelView(title, points.toFloatArray())
    }

    override fun inverseMap(model: HighLightModelView): HighLight {
        TODO("not implemented")
    }
}
