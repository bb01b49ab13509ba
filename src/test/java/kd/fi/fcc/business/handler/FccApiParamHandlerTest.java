/*
 * Pins down FccApiParamHandler's typed getters on a fastjson object. List getters take a JSON
 * array, a Java list or a Java array and otherwise return the fallback. Scalar getters mostly
 * accept only a value of their own type and otherwise return the default.
 */
package kd.fi.fcc.business.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class FccApiParamHandlerTest {
    /**
     * JUnit builds a fresh instance per test, which rebuilds this object, so puts in one test
     * never reach another; fastjson reads int as an Integer and long, past Integer range, as a
     * Long.
     */
    private final JSONObject params = JSON.parseObject("{'json':[7,8],'text':'5','int':3,'long':4000000000,'flag':true}");

    @Test
    public void listsTakeJsonArraysListsAndArrays() {
        List<Long> fallback = Collections.singletonList(0L);
        assertEquals(Arrays.asList(7L, 8L), FccApiParamHandler.getLongListOrDefault(params, "json", fallback));
        List<Long> list = Arrays.asList(1L, 2L);
        params.put("list", list);
        // A List comes back as the same instance, not a copy.
        assertSame(list, FccApiParamHandler.getLongListOrDefault(params, "list", fallback));
        params.put("array", new Long[]{3L});
        assertEquals(Collections.singletonList(3L), FccApiParamHandler.getLongListOrDefault(params, "array", fallback));
        // Text "5" is not a list, so the fallback instance itself comes back.
        assertSame(fallback, FccApiParamHandler.getLongListOrDefault(params, "text", fallback));

        List<String> strings = Collections.singletonList("x");
        params.put("strings", new String[]{"a", "b"});
        assertEquals(Arrays.asList("a", "b"), FccApiParamHandler.getStringListOrDefault(params, "strings", strings));
        // A JSONArray passes through unchanged for the String variant too, even though it holds
        // the numbers 7 and 8.
        assertSame(params.get("json"), FccApiParamHandler.getStringListOrDefault(params, "json", strings));
        assertSame(strings, FccApiParamHandler.getStringListOrDefault(params, "text", strings));
    }

    @Test
    public void scalarsTakeOnlyTheirOwnType() {
        Date date = new Date();
        params.put("date", date);
        assertEquals("5", FccApiParamHandler.getStringOrDefault(params, "text", "d"));
        assertEquals("d", FccApiParamHandler.getStringOrDefault(params, "int", "d"));
        assertEquals(date, FccApiParamHandler.getDateOrDefault(params, "date", null));
        assertEquals(null, FccApiParamHandler.getDateOrDefault(params, "text", null));
        assertEquals(Long.valueOf(4000000000L), FccApiParamHandler.getLongOrDefault(params, "long", -1L));
        // The Integer 3 is not widened to a Long, so the default wins.
        assertEquals(Long.valueOf(-1L), FccApiParamHandler.getLongOrDefault(params, "int", -1L));
        assertEquals(true, FccApiParamHandler.getBooleanOrDefault(params, "flag", false));
        assertEquals(false, FccApiParamHandler.getBooleanOrDefault(params, "text", false));
        assertEquals(Integer.valueOf(3), FccApiParamHandler.getIntegerOrDefault(params, "int", -1));
        // A Long is narrowed rather than rejected: 4000000000 minus 2^32 gives -294967296.
        assertEquals(Integer.valueOf((int) 4000000000L), FccApiParamHandler.getIntegerOrDefault(params, "long", -1));
        assertEquals(Integer.valueOf(-1), FccApiParamHandler.getIntegerOrDefault(params, "text", -1));
        assertEquals(Integer.valueOf(-1), FccApiParamHandler.getIntegerOrDefault(params, "missing", -1));
    }
}
