// Stand-in for ML Kit's SelfieSegmenterOptions (see Segmentation.kt in the package above): the
// builder members ImageWork calls. The stand-in always works on single images at the raw size.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor(private val detectorMode: Int, private val rawSizeMask: Boolean) {
    class Builder {
        private var mode = SINGLE_IMAGE_MODE
        private var raw = false
        fun setDetectorMode(mode: Int) = apply { this.mode = mode }
        fun enableRawSizeMask() = apply { raw = true }
        fun build() = SelfieSegmenterOptions(mode, raw)
    }

    companion object {
        const val SINGLE_IMAGE_MODE = 2
    }
}
