/*
 * Declares the collection_items table schema, with one row per collected track or album. Each row
 * is identified by the pair tralbum_id and tralbum_type, so the same id may appear once for each
 * type. mod_date and sync_date default to 0 when an insert leaves them out.
 */
package app.database;

import com.mivevex.fanapp.model.BaseRecord;
import com.mivevex.fanapp.model.Schema;

public class CollectionItemsTable extends BaseRecord {

    /**
     * The index column name is quoted in its definition because INDEX is an SQL keyword.
     */
    public static final Schema SCHEMA = new Schema(
        9,
        "collection_items",
        new String[]{
            "tralbum_type TEXT NOT NULL",    // tralbum_type
            "tralbum_id INTEGER NOT NULL",   // tralbum_id
            "token TEXT",                    // token
            "featured_track_id INTEGER",     // featured_track_id
            "why TEXT",                      // why
            "hidden INTEGER",                // hidden
            "\"index\" INTEGER",             // index
            "purchase_date INTEGER",         // purchase_date
            "preorder_release_date INTEGER", // preorder_release_date
            "mod_date INTEGER NOT NULL DEFAULT 0",  // mod_date
            "sync_date INTEGER NOT NULL DEFAULT 0", // sync_date
            "gift_sender_name TEXT",         // gift_sender_name
            "gift_sender_note TEXT",         // gift_sender_note
        },
        new String[]{                     // primary keys
            "tralbum_id",
            "tralbum_type"
        }
    ){ /*empty body*/ };
}
