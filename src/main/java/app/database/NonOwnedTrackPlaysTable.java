package app.database;

import com.mivevex.fanapp.model.BaseRecord;
import com.mivevex.fanapp.model.Schema;

/**
 * Stores play events for non-owned tracks.
 */
public class NonOwnedTrackPlaysTable extends BaseRecord {

    /**
     * No key list and no id column, so nothing prevents identical play events from being stored
     * twice.
     */
    public static final Schema SCHEMA = new Schema(
        2,
        "non_owned_track_plays",
        new String[]{
            "tralbum_type TEXT NOT NULL",    // tralbum_type
            "tralbum_id INTEGER NOT NULL",   // tralbum_id
            "track_id INTEGER NOT NULL",     // track_id
            "event_date INTEGER NOT NULL",   // event_date
            "phase TEXT NOT NULL"            // phase
        },
        null
    ){ /*empty body*/ };
}
