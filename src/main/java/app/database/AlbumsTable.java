package app.database;

import com.mivevex.fanapp.model.Schema;
import com.mivevex.shared.util.ArrayUtils;

/**
 * Appends additional field to TralbumTable schema columns
 */
public class AlbumsTable extends TralbumTable {
    /**
     * Base tralbum columns followed by the album-only fields; the trailing braces create an
     * anonymous subclass.
     */
    public static final Schema SCHEMA = new Schema(8, "albums",
        ArrayUtils.concat(baseColumns, new String[][]{ new String[]{
            "featured_track_id INTEGER",  // featured_track_id;
            "is_preorder INTEGER"         // is_preorder
        }}),
    null) { /*empty body*/ };
}
