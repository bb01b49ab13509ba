/*
 * Checks how CheckOutTaskHelper writes a task-flow entry row's status, real start and end times
 * and executor. Before each test the row is reset to status A, both times OLD and executor 7,
 * under a request context for user 1001. assertRow then reads the row back from the database.
 */
package kd.fi.fcc.business.helper;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.fcc.common.enums.TaskStatusEnum;

import org.junit.Before;
import org.junit.Test;

public class CheckOutTaskHelperTest {
    private static final DBRoute FI = DBRoute.of("fi");
    private static final Long ID = 42L;
    private static final Timestamp OLD = Timestamp.valueOf("2026-01-01 08:00:00");
    private static final Date START = Timestamp.valueOf("2026-12-01 09:00:00");
    private static final Date END = Timestamp.valueOf("2026-12-01 18:00:00");

    @Before
    public void storedRow() {
        RequestContext.copyAndSet(new RequestContext(1001L));
        // Delete then insert, so each test, and each call to storedRow inside a test, starts from
        // the same row.
        DB.update(FI, "DELETE FROM t_fcc_checkflow_det_entry WHERE fentryid = ?", new Object[]{ID});
        DB.update(FI, "INSERT INTO t_fcc_checkflow_det_entry VALUES (?, 'A', ?, ?, 7)", new Object[]{ID, OLD, OLD});
    }

    private static Row row() {
        try (DataSet ds = DB.queryDataSet("test", FI, "SELECT * FROM t_fcc_checkflow_det_entry WHERE fentryid = " + ID)) {
            return ds.next();
        }
    }

    private static void assertRow(String status, Date start, Date end, Long executor) {
        Row row = row();
        assertEquals(status, row.getString("ftaskstatus"));
        assertEquals(start, row.get("ftruestarttime"));
        assertEquals(end, row.get("ftrueendtime"));
        assertEquals(executor, row.getLong("fexecutorid"));
    }

    @Test
    public void writesOnlyTheGivenDatesAndTheCurrentUser() {
        CheckOutTaskHelper.writeTaskFlowStatus(ID, "C", null, END);
        // The four-argument form skips a null date, so start keeps OLD, and it sets the executor
        // to the context user rather than keeping 7.
        assertRow("C", OLD, END, 1001L);
        CheckOutTaskHelper.writeTaskFlowStatus(ID, "D", START, null);
        // end still holds END from the write before.
        assertRow("D", START, END, 1001L);
        storedRow();
        CheckOutTaskHelper.writeTaskFlowStatus(ID, "E", null, null);
        assertRow("E", OLD, OLD, 1001L);
        CheckOutTaskHelper.writeTaskFlowStatus(ID, "C", START, END);
        assertRow("C", START, END, 1001L);
    }

    @Test
    public void notStartClearsTimesAndExecutor() {
        CheckOutTaskHelper.writeTaskFlowStatus(ID, TaskStatusEnum.NOT_START.getType(), START, END, 5L);
        // NOT_START nulls both times whatever is passed, and the executor reads back 0, ignoring
        // the given 5.
        assertRow("A", null, null, 0L);
    }

    @Test
    public void doingClearsTheEndAndSetsOrClearsTheStart() {
        CheckOutTaskHelper.writeTaskFlowStatus(ID, TaskStatusEnum.DOING.getType(), START, END, 5L);
        assertRow("B", START, null, 5L);
        CheckOutTaskHelper.writeTaskFlowStatus(ID, TaskStatusEnum.DOING.getType(), null, END, 5L);
        // Under DOING a null start clears the stored start, unlike the other statuses, and end is
        // cleared each time.
        assertRow("B", null, null, 5L);
    }

    @Test
    public void otherStatusesWriteTheGivenDatesAndFallBackToTheCurrentUser() {
        CheckOutTaskHelper.writeTaskFlowStatus(ID, "C", START, END, 5L);
        assertRow("C", START, END, 5L);
        storedRow();
        CheckOutTaskHelper.writeTaskFlowStatus(ID, "D", START, null, null);
        // A null executor falls back to the context user, and a null date keeps the stored OLD.
        assertRow("D", START, OLD, 1001L);
        storedRow();
        CheckOutTaskHelper.writeTaskFlowStatus(ID, "E", null, END, null);
        assertRow("E", OLD, END, 1001L);
        storedRow();
        CheckOutTaskHelper.writeTaskFlowStatus(ID, "C", null, null, null);
        assertRow("C", OLD, OLD, 1001L);
    }

    @Test
    public void twoDatesWritesBothEvenNullAndKeepsTheExecutor() {
        CheckOutTaskHelper.writeTaskFlowStatusAndTwoDate(ID, "C", null, END);
        // The two-date form writes a null start as null and leaves executor 7 alone.
        assertRow("C", null, END, 7L);
    }

    @Test(expected = IllegalStateException.class)
    public void aFailedWriteIsRethrown() {
        // A status that the column rejects makes the write fail, and the helper rethrows the
        // failure as IllegalStateException.
        CheckOutTaskHelper.writeTaskFlowStatusAndTwoDate(ID, "far too long a status", START, END);
    }
}
