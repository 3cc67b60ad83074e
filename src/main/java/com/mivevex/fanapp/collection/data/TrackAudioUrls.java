package com.mivevex.fanapp.collection.data;

import annotations.PushKey;

/**
 * Standard and HQ audio URLs for one track. Either field stays null if it was never set.
 */
public class TrackAudioUrls {
    @PushKey(value = "audio_url")
    private String audioUrl;
    @PushKey(value = "hq_audio_url")
    private String hqAudioUrl;

    private TrackAudioUrls() {}

    public String getAudioUrl() { return this.audioUrl; }

    public String getHqAudioUrl() {
        return this.hqAudioUrl;
    }
}
