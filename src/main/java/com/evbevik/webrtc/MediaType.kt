package com.evbevik.webrtc

/**
 * What a call sends. Audio carries a front end so that video can be added later; AudioOnly cannot
 * take video.
 */
sealed class MediaType {
    /**
     * Has no front end, so the connection gets no video line and addVideo() returns false.
     */
    object AudioOnly : MediaType()
    class Audio(val videoFrontEnd: VideoFrontEnd) : MediaType()
    class Video(val videoFrontEnd: VideoFrontEnd) : MediaType()
}
