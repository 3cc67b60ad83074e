/*
 * Declares the wishlist_items table schema, with one row per wished-for track or album keyed by
 * tralbum_type and tralbum_id. Unlike collection items, each row carries its own band_id, artist
 * and title, all NOT NULL. mod_date defaults to 0.
 */
package app.database;

import com.mivevex.fanapp.model.BaseRecord;
import com.mivevex.fanapp.model.Schema;

public class WishlistItemsTable extends BaseRecord {

    public static final Schema SCHEMA = new Schema(
        4,
        "wishlist_items",
        new String[]{
            "tralbum_type TEXT NOT NULL",    // tralbum_type
            "tralbum_id INTEGER NOT NULL",   // tralbum_id
            "token TEXT",                    // token
            "band_id INTEGER NOT NULL",      // band_id
            "artist TEXT NOT NULL",          // artist
            "title TEXT NOT NULL",           // title
            "art_id INTEGER",                // art_id
            "mod_date INTEGER NOT NULL DEFAULT 0",  // mod_date
            "is_preorder INTEGER",           // is_preorder
        },
        new String[]{                     // primary keys
            "tralbum_type",
            "tralbum_id"
        }
    ){ /*empty body*/ };
}
