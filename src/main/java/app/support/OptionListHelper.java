/*
 * Static helpers build comma-separated "one of" option lists and wrap iterators as ordered
 * spliterators of unknown size.
 */
package app.support;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.StringJoiner;

public abstract class OptionListHelper {
    /**
     * ORDERED keeps the iterator's sequence when streamed.
     */
    public static Spliterator toSpliterator(final Iterator iterator) {
        return Spliterators.spliteratorUnknownSize(
                iterator,
                Spliterator.ORDERED);
    }

    public static StringJoiner oneOfJoiner() {
        // With no options added, this yields "(one of: )".
        return new StringJoiner(", ", "(one of: ", ")");
    }

    public static void addOption(final StringJoiner joiner, final String option) {
        joiner.add(option);
    }

    public static StringJoiner conversionCategoryJoiner() {
        // The leading space lets it follow a preceding word directly.
        return new StringJoiner(", ", " conversion category (one of: ", ")");
    }
}
