/*
 * Checks FccConvertHelper in three ways: how a service answer map becomes an FccServiceResult,
 * where a nested data payload overrides the top level, and how transQFilterToIds turns the filter
 * text in customParam into bill ids under the maxidssize cap. The store holds three ap_finapbill
 * bills for the filter to select from.
 */
package kd.fi.fcc.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.Scheduler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fcc.business.dto.FccServiceResult;

import org.junit.Before;
import org.junit.Test;

public class FccConvertHelperTest {
    private static final String SELECT_AUDITED = "[{'property':'billstatus','cp':'=','value':'C'}]";

    @Before
    public void threeBills() {
        // Clearing the parameters leaves maxidssize unset, so the cap is the default 1000 unless a
        // test puts a value.
        SystemParamServiceHelper.PARAMS.clear();
        List<DynamicObject> bills = new ArrayList<>();
        bills.add(Scheduler.toObject("ap_finapbill", JSON.parseObject("{'id':101,'billstatus':'C'}")));
        bills.add(Scheduler.toObject("ap_finapbill", JSON.parseObject("{'id':102,'billstatus':'A'}")));
        bills.add(Scheduler.toObject("ap_finapbill", JSON.parseObject("{'id':103,'billstatus':'C'}")));
        // Bills 101 and 103 have billstatus C and 102 has A, so SELECT_AUDITED matches two of
        // them.
        BusinessDataServiceHelper.STORE.put("ap_finapbill", bills);
    }

    @Test
    public void mapAnswerReadsTheTopLevelKeys() {
        FccServiceResult result = FccConvertHelper.mapConvertToResultCt(JSON.parseObject(
                "{'status':'WARN','message':'m','formid':'ap_finapbill','ids':'[1]','executor':7,'executeStartTime':1000}"));
        assertEquals("WARN", result.getStatus());
        assertEquals("m", result.getMessage());
        assertEquals("ap_finapbill", result.getFormId());
        assertEquals("[1]", result.getIds());
        // An absent customparam reads back as "" rather than null.
        assertEquals("", result.getCustomParam());
        assertEquals(Long.valueOf(7), result.getExecutor());
        // executeStartTime is in epoch milliseconds, so 1000 means one second past the epoch; the
        // absent end time stays null.
        assertEquals(new Date(1000), result.getExecuteStartTime());
        assertNull(result.getExecuteEndTime());
    }

    @Test
    public void parsedDataReplacesTheTopLevelKeys() {
        String data = "{'status':'PASS','message':'from data','formId':'f','tenantId':'t1'}";
        // data is JSON text here; it is parsed, and its values replace the top-level ERROR.
        FccServiceResult fromText = FccConvertHelper.mapConvertToResultCt(JSON.parseObject("{'status':'ERROR','data':\"" + data + "\"}"));
        assertEquals("PASS", fromText.getStatus());
        assertEquals("from data", fromText.getMessage());
        assertEquals("t1", fromText.getTenantId());
        // jsonConvertToResult takes data already as an object and gives it the same precedence.
        FccServiceResult fromObject = FccConvertHelper.jsonConvertToResult(JSON.parseObject("{'status':'ERROR','data':" + data + "}"));
        assertEquals("PASS", fromObject.getStatus());
        assertEquals("f", fromObject.getFormId());
    }

    @Test
    public void dataThatDoesNotParseFallsBackToTheTopLevelKeys() {
        // Text that does not parse is ignored rather than thrown, and the top-level status stays.
        FccServiceResult result = FccConvertHelper.mapConvertToResultCt(JSON.parseObject("{'status':'ERROR','data':'not json'}"));
        assertEquals("ERROR", result.getStatus());
    }

    private static FccServiceResult result(String formId, String ids, String customParam) {
        FccServiceResult result = new FccServiceResult();
        result.setFormId(formId);
        result.setIds(ids);
        result.setCustomParam(customParam);
        // A known prefix shows whether the converter appended anything to the message.
        result.setMessage("应付：");
        return result;
    }

    @Test
    public void filtersGiveTheIdsOfTheBillsTheySelect() {
        FccServiceResult result = result("ap_finapbill", "", SELECT_AUDITED);
        FccConvertHelper.transQFilterToIds(result);
        // Ids come out as a JSON array without spaces, in store order.
        assertEquals("[101,103]", result.getIds());
        assertFalse(result.isTooManyIds());
    }

    @Test
    public void moreIdsThanTheMaximumGiveAMessageAndNoIds() {
        SystemParamServiceHelper.PARAMS.put("maxidssize", 1);
        FccServiceResult result = result("ap_finapbill", "", SELECT_AUDITED);
        FccConvertHelper.transQFilterToIds(result);
        // Two matches against a cap of 1 append the limit note to the prefix and leave ids as "".
        assertEquals("应付：单据数量超过“1”张。", result.getMessage());
        assertTrue(result.isTooManyIds());
        assertEquals("", result.getIds());
    }

    @Test
    public void resultsOutsideItsCaseAreLeftAlone() {
        FccConvertHelper.transQFilterToIds(null);
        // Each case misses one precondition: an empty or non-entity form id, ids already set,
        // empty filter text, or text that is not JSON; ids and message must stay unchanged.
        String[][] cases = {{"", null, SELECT_AUDITED}, {"http://x", null, SELECT_AUDITED},
                {"ap_finapbill", "[1]", SELECT_AUDITED}, {"ap_finapbill", null, ""}, {"ap_finapbill", null, "not json"}};
        for (String[] one : cases) {
            FccServiceResult result = result(one[0], one[1], one[2]);
            FccConvertHelper.transQFilterToIds(result);
            assertEquals(one[1], result.getIds());
            assertEquals("应付：", result.getMessage());
        }
    }
}
