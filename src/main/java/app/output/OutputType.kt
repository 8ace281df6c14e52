/*
 * Output categories; NdiOutput reports LiveStream as its source.
 */
package app.output

enum class OutputType {
    Video,
    LiveStream,
    VideoCall,
    Photo
}
