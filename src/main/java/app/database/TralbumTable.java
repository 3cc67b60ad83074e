package app.database;

import com.mivevex.fanapp.model.BaseRecord;

/**
 * Base schema for all tralbum fields - referenced by tables "tracks" and "albums"
 */
public abstract class TralbumTable extends BaseRecord {

    /**
     * Shared by the tracks and albums tables, so a change here alters both. id is the row key;
     * title and band_id are required.
     */
    protected static final String[] baseColumns = new String[]{
        "id INTEGER PRIMARY KEY",     // tralbum_id;
        "title TEXT NOT NULL",        // title;
        "artist TEXT",                // artist;
        "art_id INTEGER",             // art_id;
        "page_url TEXT",              // page_url;
        "band_id INTEGER NOT NULL",   // band_id;
        "about TEXT",                 // about;
        "credits TEXT",               // credits;
        "release_date INTEGER",       // release_date;
    };
}
