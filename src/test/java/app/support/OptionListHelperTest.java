/*
 * Pins the behaviour of OptionListHelper's iterator-to-spliterator adapter and the exact text its
 * two joiners produce.
 */
package app.support;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.Test;

public class OptionListHelperTest {

    @Test
    public void streamsTheIteratorInOrder() {
        // The list is unsorted, so equality shows the stream keeps iterator order rather than
        // sorting.
        List<?> list = List.of("c", "a", "b");
        assertEquals(list, StreamSupport.stream(OptionListHelper.toSpliterator(list.iterator()), false)
                .collect(Collectors.toList()));
    }

    @Test
    public void listsTheOptions() {
        StringJoiner joiner = OptionListHelper.oneOfJoiner();
        // Even with no options, the joiner prints its opening and closing text.
        assertEquals("(one of: )", joiner.toString());
        OptionListHelper.addOption(joiner, "a");
        OptionListHelper.addOption(joiner, "b");
        assertEquals("(one of: a, b)", joiner.toString());
    }

    @Test
    public void namesTheConversionCategory() {
        StringJoiner joiner = OptionListHelper.conversionCategoryJoiner();
        OptionListHelper.addOption(joiner, "a");
        OptionListHelper.addOption(joiner, "b");
        // The leading space is part of the expected text.
        assertEquals(" conversion category (one of: a, b)", joiner.toString());
    }
}
