/*
 * Declares the band_sites table schema, where each row holds one titled URL for a band. band_id
 * and rank are passed as the key columns, so a band's links are told apart by rank.
 */
package app.database;

import com.mivevex.fanapp.model.BaseRecord;
import com.mivevex.fanapp.model.Schema;

public class BandSitesTable extends BaseRecord {

    public static final Schema SCHEMA = new Schema(
        1,
        "band_sites",
        new String[]{
            "band_id INTEGER NOT NULL",             // band_id
            "rank INTEGER NOT NULL DEFAULT 0",      // rank
            "url TEXT NOT NULL",                    // url
            "title TEXT NOT NULL"                   // title
        },
        new String[]{
            "band_id",
            "rank"
        }
    );
}
