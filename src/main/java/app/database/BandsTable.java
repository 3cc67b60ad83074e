/*
 * Declares the bands table schema, with one row per band keyed by the id column itself. It passes
 * null for the separate key list, unlike tables that need a compound key.
 */
package app.database;

import com.mivevex.fanapp.model.BaseRecord;
import com.mivevex.fanapp.model.Schema;

public class BandsTable extends BaseRecord {

    public static final Schema SCHEMA = new Schema(
        4,
        "bands",
        new String[]{
            "id INTEGER PRIMARY KEY",       // id
            "name TEXT NOT NULL",           // name
            "image_id INTEGER",             // image_id
            "bio TEXT",                     // bio
            "page_url TEXT",                // page_url
            "genre_id INTEGER"              // genre_id
        },
        null
    ) { };

}
