package app.database;

import com.mivevex.fanapp.model.BaseRecord;
import com.mivevex.fanapp.model.Schema;

/**
 * Table contains stats around a user's tralbum plays (streaming) and
 * downloads (audio cache)
 */
public class TralbumStatsTable extends BaseRecord {

    /**
     * One stats row per tralbum id and type pair. play_count defaults to 0; last play date and the
     * cache and download columns may be null.
     */
    public static final Schema SCHEMA = new Schema(
            3,
            "tralbum_stats",
            new String[]{
                    "tralbum_type TEXT NOT NULL",         // tralbum_type
                    "tralbum_id INTEGER NOT NULL",        // tralbum_id
                    "last_play_date INTEGER",              // last_play_date
                    "play_count INTEGER NOT NULL DEFAULT 0",  // play_count
                    "audio_cache_date INTEGER",            // audio_cache_date
                    "audio_cache_size INTEGER",            // audio_cache_size
                    "is_audio_cache_hq INTEGER",           // is_audio_cache_hq
                    "user_download_date INTEGER",           // user_download_date
            },
            new String[]{                     // primary keys
                    "tralbum_id",
                    "tralbum_type"
            }
    ) { /*empty body*/ };
}
