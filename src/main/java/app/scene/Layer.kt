/*
 * Models one scene layer, identified by its pip number, with an ordered playlist of sources, and
 * builds it from JSON. Each lookup scans the playlist in order, so the first match wins when ids
 * or active flags repeat.
 */
package app.scene

import app.functional.Optional
import org.json.JSONObject

class Layer(val pipNumber: Int, val playList: ArrayList<Source>, val active: Boolean) {

    /**
     * Throws NoSuchElementException when no source has the id.
     */
    fun findSource(id: Int): Source {
        return playList.first { it.id == id }
    }

    fun getActiveSource(): Source? {
        return playList.firstOrNull { it.active }
    }

    /**
     * Falls back to the first entry when no source is active, and returns empty only for an empty
     * playlist.
     */
    fun getActiveOrFirstSource(): Optional<Source> {
        val active = getActiveSource()
        if (active != null) {
            return Optional.of(active)
        }
        if (playList.isNotEmpty()) {
            return Optional.of(playList[0])
        }
        return Optional.empty()
    }

    fun hasMultipleSources(): Boolean {
        return playList.size > 1
    }

    companion object {
        fun parse(json: JSONObject): Layer {
            // Only the integer 1 counts as active; 0 or 2 give false.
            val active = json.getInt("active") == 1

            val sources = ArrayList<Source>()
            val pipNumber = json.getInt("pip_number")

            // A missing "sources" key yields an empty playlist rather than an exception.
            if (!json.has("sources")) {
                return Layer(pipNumber, sources, active)
            }

            val sourcesArray = json.getJSONArray("sources")
            val sourcesArraySize = sourcesArray.length()
            for (j in 0 until sourcesArraySize) {
                val source = Source.parse(sourcesArray.getJSONObject(j))
                sources.add(source)
            }

            return Layer(pipNumber, sources, active)
        }
    }
}
