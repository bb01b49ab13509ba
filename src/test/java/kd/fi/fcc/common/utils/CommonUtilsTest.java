/*
 * Checks three helpers: the dependency order built by HasCycleUtils.dfs, the filters that
 * FccStringUtils.parseQFilters reads from JSON text, and the text limits of FccStringUtils. Each
 * test builds its own data.
 */
package kd.fi.fcc.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.Scheduler;

import org.junit.Test;

public class CommonUtilsTest {

    @Test
    public void dfsPutsPrerequisitesFirstAndEachIdOnce() {
        // Maps each id to the ids that must come before it; 4 and 5 need each other.
        Map<Long, List<Long>> graph = new HashMap<>();
        graph.put(3L, Arrays.asList(2L, 1L));
        graph.put(2L, Arrays.asList(1L));
        graph.put(4L, Arrays.asList(5L));
        graph.put(5L, Arrays.asList(4L));
        Set<Long> visited = new HashSet<>();
        List<Long> sorted = new ArrayList<>();
        // Starting from 3, 3 needs 2 and 1, and 2 needs 1, so 1 and 2 are appended before 3. 1
        // appears only once although two paths reach it.
        HasCycleUtils.dfs(3L, visited, graph, sorted);
        assertEquals(Arrays.asList(1L, 2L, 3L), sorted);
        // visited and sorted carry over from the first call, so this call only appends. On the
        // cycle, 4 leads to 5, whose prerequisite 4 is already visited, so 5 and then 4 are
        // appended and the walk ends.
        HasCycleUtils.dfs(4L, visited, graph, sorted);
        assertEquals(Arrays.asList(1L, 2L, 3L, 5L, 4L), sorted);
    }

    @Test
    public void parseQFiltersBuildsEachConditionOfTheText() {
        // Each array element gives a property, a comparison and a value, and yields one filter, in
        // the same order; the value of "in" is an array.
        QFilter[] filters = FccStringUtils.parseQFilters(
                "[{'property':'billstatus','cp':'=','value':'C'},{'property':'org.id','cp':'in','value':[1,2]}]");
        assertEquals(2, filters.length);
        // The bill's org is a reference object, which the filter compares by its id, here 2.
        DynamicObject bill = Scheduler.toObject("ap_finapbill", JSON.parseObject("{'billstatus':'C','org':{'id':2}}"));
        assertTrue(filters[0].matches(bill) && filters[1].matches(bill));
        // An org id of 3 lies outside [1, 2], so only the "in" filter now fails.
        bill.set("org", Scheduler.toObject(null, JSON.parseObject("{'id':3}")));
        assertFalse(filters[1].matches(bill));
    }

    @Test
    public void textIsCutToTheDisplayColumn() {
        // A string of 300 'x' characters: every character of the char array starts as '\0'.
        String longText = new String(new char[300]).replace('\0', 'x');
        // Null passes through, shorter text comes back as it is, and longer text keeps its first n
        // characters.
        assertNull(FccStringUtils.getSubString(null, 3));
        assertEquals("ab", FccStringUtils.getSubString("ab", 3));
        assertEquals("abc", FccStringUtils.getSubString("abcd", 3));
        // Both tags cap the 300-character text at 255 characters.
        assertEquals(255, FccStringUtils.getIdsTag(longText).length());
        assertEquals(255, FccStringUtils.getQFilterTag(longText).length());
    }
}
