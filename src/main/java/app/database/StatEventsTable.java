/*
 * Declares the stat_events table schema, a log in which each row is one recorded event.
 */
package app.database;

import com.mivevex.fanapp.model.BaseRecord;
import com.mivevex.fanapp.model.Schema;

public class StatEventsTable extends BaseRecord {
    /**
     * Because id is AUTOINCREMENT, the database assigns it on insert and no separate key list is
     * passed. Only date, type and reachability are NOT NULL, so every other column may be left
     * empty on a row.
     */
    public static final Schema SCHEMA = new Schema(
            6, "stat_events",
            new String[]{
                    "id INTEGER PRIMARY KEY AUTOINCREMENT",
                    "date INTEGER NOT NULL",
                    "type TEXT NOT NULL",
                    "reachability TEXT NOT NULL",
                    "ref_id INTEGER",
                    "track_id INTEGER",
                    "duration FLOAT",
                    "checkout_method TEXT",
                    "stream_duration FLOAT",
                    "play_source TEXT",
                    "search_n_results INTEGER",
                    "search_query_text TEXT",
                    "search_selected_index INTEGER",
                    "search_genre_result TEXT",
                    "search_target TEXT",
                    "search_results TEXT"
            },
            null) { /* Empty body so anonymous subclass is created */ };
}
