package app.database;

import com.mivevex.fanapp.model.BaseRecord;
import com.mivevex.fanapp.model.Schema;

/**
 * Table contains a record of what track within a given context the user was last playing,
 * and where to resume it
 */
public class ContextTrackResumesTable extends BaseRecord {

    /**
     * Keyed on context type and id, so each context holds at most one track and resume position.
     * The resume point and track are both required.
     */
    public static final Schema SCHEMA = new Schema(
        2,
        "context_track_resumes",
        new String[]{
            "context_type TEXT NOT NULL",    // context_type
            "context_id INTEGER NOT NULL",   // context_id;
            "track_id INTEGER NOT NULL",     // track_id
            "resume_at INTEGER NOT NULL",    // resume_at
            "mod_date INTEGER NOT NULL DEFAULT 0",  // mod_date
        },
        new String[]{                     // primary keys
            "context_type",
            "context_id"
        }
    ){ /*empty body*/ };
}
