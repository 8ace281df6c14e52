/*
 * Lists the kinds of source and maps the type strings found in JSON to them. Each kind carries a
 * drawable resource id for its normal icon and for its active icon. fromString matches exact,
 * case-sensitive strings, so any other text, including a differently cased one such as "YouTube",
 * yields Unknown rather than throwing.
 */
package app.scene

import com.bravaren.manycam.R

/**
 * iconNormal and iconActive are R.drawable resource ids, not images, and must be resolved through
 * Android resources.
 */
enum class SourceType(val iconNormal: Int, val iconActive: Int) {
    Youtube(R.drawable.ic_remote_youtube_normal, R.drawable.ic_remote_youtube_active),
    MediaFile(R.drawable.ic_remote_media_file_normal, R.drawable.ic_remote_media_file_active),
    BlankImage(R.drawable.ic_remote_blank_image_normal, R.drawable.ic_remote_blank_image_active),
    Game(R.drawable.ic_remote_game_source_normal, R.drawable.ic_remote_game_source_active),
    IpCamera(R.drawable.ic_remote_ip_camera_normal, R.drawable.ic_remote_ip_camera_active),
    Mobile(R.drawable.ic_remote_mobile_normal, R.drawable.ic_remote_mobile_active),
    Desktop(R.drawable.ic_remote_desktop_normal, R.drawable.ic_remote_desktop_active),
    WebCam(R.drawable.ic_remote_webcam_normal, R.drawable.ic_remote_webcam_active),
    VideoCall(R.drawable.ic_remote_video_call_normal, R.drawable.ic_remote_video_call_active),
    Rtmp(R.drawable.ic_remote_rtmp_normal, R.drawable.ic_remote_rtmp_active),
    WebSourceUrl(R.drawable.ic_remote_web_source_url_normal, R.drawable.ic_remote_web_source_url_active),
    Ndi(R.drawable.ic_remote_ndi_normal, R.drawable.ic_remote_ndi_active),
    Presentation(R.drawable.ic_remote_presentation_normal, R.drawable.ic_remote_presentation_active),
    Pdf(R.drawable.ic_remote_pdf_normal, R.drawable.ic_remote_pdf_active),
    /**
     * Unknown is the fallback that fromString returns for unmatched strings; the semicolon ends
     * the constant list before the companion.
     */
    Unknown(R.drawable.ic_remote_unknown_normal, R.drawable.ic_remote_unknown_active);

    companion object {
        fun fromString(typeStr: String): SourceType {
            // Some strings differ from the constant names: "ipcam" gives IpCamera, "web" gives
            // WebSourceUrl, "rtmp_server" gives Rtmp and "mediafile" gives MediaFile.
            return when (typeStr) {
                "youtube" -> Youtube
                "mediafile" -> MediaFile
                "blank_image" -> BlankImage
                "game" -> Game
                "ipcam" -> IpCamera
                "mobile" -> Mobile
                "desktop" -> Desktop
                "webcam" -> WebCam
                "video_call" -> VideoCall
                "web" -> WebSourceUrl
                "rtmp_server" -> Rtmp
                "ndi" -> Ndi
                "presentation" -> Presentation
                "pdf" -> Pdf
                else -> Unknown
            }
        }
    }
}
