/*
 * Holds the standard and high-quality audio sizes parsed by Gson and picks one.
 */
package com.mivevex.fanapp.collection.data;

import com.google.gson.annotations.SerializedName;

public class TrackSizeInfo {
    @SerializedName("audio_size")
    private Long audioSize;
    @SerializedName("hq_audio_size")
    private Long hqAudioSize;

    private TrackSizeInfo() {}

    public long getPreferredAudioSize() {
        Long hqAudioSize = this.hqAudioSize;
        // A zero high-quality size counts as missing: hq 0 with audio 5000 yields 5000, and both
        // null yields 0.
        if (hqAudioSize != null && hqAudioSize != 0) {
            return this.hqAudioSize;
        }
        return this.audioSize != null ? this.audioSize : 0;
    }
}
