/*
 * Carries a track's standard and high-quality audio URLs, parsed by Gson from "audio_url" and
 * "hq_audio_url"; either may be null.
 */
package com.mivevex.fanapp.collection.data;

import com.google.gson.annotations.SerializedName;

public class TrackAudioUrls {
    @SerializedName("audio_url")
    private String audioUrl;
    @SerializedName("hq_audio_url")
    private String hqAudioUrl;

    private TrackAudioUrls() {}

    public String getAudioUrl() { return this.audioUrl; }

    public String getHqAudioUrl() {
        return this.hqAudioUrl;
    }
}
