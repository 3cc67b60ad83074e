/*
 * Fixed table of 27 genres with ids 1 to 27, each with a display name and a tags hint. getGenre
 * finds an entry by a linear scan, and getTagsHint falls back to a generic hint when no genre
 * matches. ALPHABETIC_ORDER is a name-sorted copy built once, when the class is initialized.
 */
package com.mivevex.shared.data;

/**
 * The genres an artist can pick for the profile, by the id the server stores.
 */
public final class Genre {
    /**
     * Kept in id order; getGenre returns the first entry with a matching id.
     */
    private static final Genre[] ALL = {
        new Genre(1, "Electronic", "e.g. house, techno, ambient"),
        new Genre(2, "Rock", "e.g. indie, garage, shoegaze"),
        new Genre(3, "Metal", "e.g. doom, black metal, sludge"),
        new Genre(4, "Alternative", "e.g. post-punk, noise, lo-fi"),
        new Genre(5, "Hip-hop/Rap", "e.g. boom bap, trap, instrumental"),
        new Genre(6, "Experimental", "e.g. drone, field recordings, improv"),
        new Genre(7, "Punk", "e.g. hardcore, pop punk, crust"),
        new Genre(8, "Folk", "e.g. singer-songwriter, acoustic, americana"),
        new Genre(9, "Pop", "e.g. synthpop, dream pop, indie pop"),
        new Genre(10, "Ambient", "e.g. drone, new age, minimal"),
        new Genre(11, "Soundtrack", "e.g. film score, game music"),
        new Genre(12, "World", "e.g. afrobeat, cumbia, highlife"),
        new Genre(13, "Jazz", "e.g. bebop, fusion, free jazz"),
        new Genre(14, "Acoustic", "e.g. fingerstyle, unplugged"),
        new Genre(15, "Funk", "e.g. disco, boogie, p-funk"),
        new Genre(16, "R&B/Soul", "e.g. neo-soul, motown, gospel"),
        new Genre(17, "Devotional", "e.g. hymns, chant, worship"),
        new Genre(18, "Classical", "e.g. baroque, chamber, contemporary"),
        new Genre(19, "Reggae", "e.g. dub, ska, dancehall"),
        new Genre(20, "Podcasts", "e.g. interviews, storytelling"),
        new Genre(21, "Country", "e.g. bluegrass, honky tonk, outlaw"),
        new Genre(22, "Spoken Word", "e.g. poetry, comedy, audiobook"),
        new Genre(23, "Comedy", "e.g. stand-up, sketch"),
        new Genre(24, "Blues", "e.g. delta, chicago, electric"),
        new Genre(25, "Kids", "e.g. lullabies, sing-along"),
        new Genre(26, "Audiobooks", "e.g. fiction, poetry"),
        new Genre(27, "Latin", "e.g. salsa, reggaeton, bossa nova"),
    };

    /**
     * Must stay below ALL, because static initializers run top to bottom and sorted() would
     * otherwise clone a null array.
     */
    public static final Genre[] ALPHABETIC_ORDER = sorted();

    private final int id;
    private final String name;
    private final String tagsHint;

    private Genre(int id, String name, String tagsHint) {
        this.id = id;
        this.name = name;
        this.tagsHint = tagsHint;
    }

    private static Genre[] sorted() {
        Genre[] genres = ALL.clone();
        // Sorts a clone so ALL keeps its id order, and compares names without regard to case.
        java.util.Arrays.sort(genres, (a, b) -> a.name.compareToIgnoreCase(b.name));
        return genres;
    }

    /** null for an id that names no genre (0 means none was picked). */
    public static Genre getGenre(int id) {
        // Linear scan over 27 entries; id 0, or any id above 27, returns null.
        for (Genre genre : ALL) {
            if (genre.id == id) {
                return genre;
            }
        }
        return null;
    }

    /** Example tags for the genre, shown while the artist has none. */
    public static String getTagsHint(int genreId) {
        Genre genre = getGenre(genreId);
        // An unknown id, 0 included, gets the generic hint: getTagsHint(3) gives the Metal hint,
        // while getTagsHint(0) gives the fallback.
        return genre == null ? "e.g. your style, your city, your instruments" : genre.tagsHint;
    }

    public String getSearchText() {
        // The search text is the display name alone; the tags hint is not part of it.
        return name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
