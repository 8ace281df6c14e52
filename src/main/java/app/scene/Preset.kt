/*
 * Describes a preset by index, name, live flag and layers, each parsed from JSON; layers are built
 * by Layer.parse in array order.
 */
package app.scene

import org.json.JSONObject

class Preset (
        val index: Int,
        val name: String,
        var live: Boolean,
        val layers: ArrayList<Layer>
)
{
    /**
     * Throws NoSuchElementException when no layer has that pip number; on duplicates the first
     * layer wins.
     */
    fun findLayer(pipNumber: Int): Layer {
        return layers.first { pipNumber == it.pipNumber }
    }

    companion object {
        fun parse(json: JSONObject): Preset {
            val index = json.getInt("index")
            val name = json.getString("name")
            val live = json.getBoolean("live")

            val layersArray = json.getJSONArray("layers")
            val layersList = ArrayList<Layer>(layersArray.length())
            val layersCount = layersArray.length()
            for (j in 0 until layersCount) {
                val layer = Layer.parse(layersArray.getJSONObject(j))
                layersList.add(layer)
            }

            return Preset(index, name, live, layersList)
        }
    }
}
