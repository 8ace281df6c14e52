/*
 * Parses the "presets" array of a JSON object and returns the presets sorted by ascending index.
 */
package app.scene

import com.annimon.stream.Stream
import org.json.JSONObject

object PresetParser {
    fun parsePresets(data: JSONObject): List<Preset> {
        val array = data.getJSONArray("presets")
        val size = array.length()
        val presets = ArrayList<Preset>(size)
        for (i in 0 until size) {
            presets.add(Preset.parse(array.getJSONObject(i)))
        }
        return Stream.of(presets).sorted(PresetParser::comparePresetIndex).toList()
    }

    private fun comparePresetIndex(preset1: Preset, preset2: Preset): Int {
        // A negative result puts preset1 first; indices 2 and 5 give -3.
        return preset1.index - preset2.index
    }
}
