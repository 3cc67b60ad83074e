/*
 * Models a Gson-parsed response, which can also carry error fields, whose "track_url_infos" object
 * maps each track ID to its audio URLs.
 */
package com.mivevex.fanapp.collection.data;

import com.google.gson.annotations.SerializedName;

import com.mivevex.shared.network.ErrorResponse;

import java.util.Map;

public class CollectionTrackURLsResponse extends ErrorResponse {
    @SerializedName("track_url_infos")
    private Map<Long, TrackAudioUrls> trackURLInfos;

    private CollectionTrackURLsResponse() {}

    public Map<Long, TrackAudioUrls> getTrackURLInfos() {
        return this.trackURLInfos;
    }
}
