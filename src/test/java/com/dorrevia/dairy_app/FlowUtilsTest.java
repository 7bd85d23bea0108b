/*
 * Checks that FlowUtils.iteratorToFlow wraps an iterator in a Flow and that toList drains it in
 * order. An empty iterator must give an empty list.
 */
package com.dorrevia.dairy_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.List;

import unnamed.Flow;
import unnamed.FlowUtils;

public class FlowUtilsTest {

    @Test
    public void anIteratorBecomesAOneShotFlowAndThenAList() {
        Flow flow = FlowUtils.iteratorToFlow(List.of("M", "W", "D").iterator());
        assertEquals(List.of("M", "W", "D"), FlowUtils.toList(flow));
        // The flow can be iterated only once; asking for its iterator again throws.
        assertThrows(IllegalStateException.class, flow::iterator);
        assertEquals(List.of(), FlowUtils.toList(FlowUtils.iteratorToFlow(List.of().iterator())));
    }
}
