package com.mivevex.fanapp.collection.data;

import annotations.PushKey;

public class TrackSizeInfo {
    @PushKey(value = "audio_size")
    private Long audioSize;
    @PushKey(value = "hq_audio_size")
    private Long hqAudioSize;

    private TrackSizeInfo() {}

    /**
     * Uses the HQ size when it is present and non-zero, else the standard size, else 0.
     */
    public long getPreferredAudioSize() {
        Long hqAudioSize = this.hqAudioSize;
        if (hqAudioSize != null && hqAudioSize != 0) {
            return this.hqAudioSize;
        }
        return this.audioSize != null ? this.audioSize : 0;
    }
}
