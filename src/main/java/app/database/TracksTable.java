package app.database;

import com.mivevex.fanapp.model.Schema;
import com.mivevex.shared.util.ArrayUtils;

/**
 * Appends additional fields to TralbumTable schema columns
 */
public class TracksTable extends TralbumTable {
    /**
     * Base tralbum columns followed by track-only fields. duration defaults to 0.0, and album_id
     * may be null for a track outside an album.
     */
    public static final Schema SCHEMA = new Schema(
        8,
        "tracks",
        ArrayUtils.concat(baseColumns, new String[][]{ new String[]{
            "duration FLOAT NOT NULL DEFAULT 0.0", // duration;
            "album_id INTEGER",           // album_id;
            "track_number INTEGER",       // track_number
            "audio_url TEXT",             // audio_url
            "hq_audio_url TEXT",          // hq_audio_url
            "lyrics TEXT",                // lyrics
        }}),
    null) { /*empty body*/ };
}
