/*
 * Checks the guards on an action at approve.flw's approve node after atApprover has left u2
 * waiting there. Refused users must leave FLOW_DATA and the user rows unchanged. A procSql only
 * runs when it is in the stored flow data, and its return code decides whether a pass goes
 * through. An entrust row redirects the task, and retreat is allowed only to the user who made the
 * last pass.
 */
package com.wb.workflow;

import static com.wb.workflow.FlowCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What an action at approve.flw's approve node (u2 picked by u1) rests on: who may act, a pass's
 * procSql, an entrust, and taking a pass back.
 */
public class FlowCheckTest {
	@BeforeAll
	static void init() throws Exception {
		FlowCalls.init();
	}

	@Test
	void aUserTheNodeDoesNotWaitForIsRefused() throws Exception {
		String id = atApprover();
		// FLOW_DATA is snapshotted so the final assertion can prove the refused calls wrote
		// nothing.
		String before = data(id).toString();
		assertTrue(assertThrows(Exception.class, () -> act("u1", "pass", id, "approve", null)).getMessage()
				.contains("does not wait for user \"u1\""));
		assertTrue(assertThrows(Exception.class, () -> call("admin", "open", "flowId", id, "nodeName", "approve"))
				.getMessage().contains("does not wait for user \"admin\""));
		assertEquals(before, data(id).toString());
		// u1 is done at start (0,-1) and u2 still has the to-do (1,0).
		assertEquals("u1:0,-1 u2:1,0", users(id));
	}

	@Test
	void procSqlOfAPassMustReturnCodeZero() throws Exception {
		// The procedure echoes its input as the return code and as the message "code N", so the
		// test controls the outcome through params.
		exec("create or replace procedure p_flow_test_check(i_code number, o_return_msg out varchar2, "
				+ "o_return_code out number) as begin o_return_code := i_code; o_return_msg := 'code ' || i_code; end;");
		// {?integer.code?} is filled from the request's params; the two @ placeholders sit in the
		// procedure's out-parameter positions.
		String call = "{call p_flow_test_check({?integer.code?},{?@varchar.O_RETURN_MSG?},{?@integer.O_RETURN_CODE?})}";
		String sent = new JSONObject().put("procSql", call).toString();
		// a procSql the client sends is not run, on a pass nor on the pick of the next users
		String other = open("u1", APPROVE);
		act("u1", "pass", "", "start", "{filename: '" + APPROVE + "'}");
		call("u1", "specifyUsers", "flowId", other, "isStart", "true", "fileName", APPROVE, "userIds",
				"[{USER_ID: 'u2'}]", "xFlowParams", sent, "params", "{code: 7}");
		// STATUS 2 means the flow ended even though code is 7, so the procSql sent in xFlowParams
		// was not run.
		assertEquals(2, act("u2", "pass", other, "approve", sent, "{code: 7}").getInt("STATUS"));
		// the one the flow definition names is
		String id = atApprover();
		// Writing procSql into the stored FLOW_DATA puts it where the flow's own definition is
		// read.
		exec("update WB_FLOW_INSTANCE set FLOW_DATA=? where FLOW_ID=?", data(id).put("procSql", call).toString(), id);
		Exception e = assertThrows(Exception.class, () -> act("u2", "pass", id, "approve", null, "{code: 7}"));
		// A return code other than 0 fails the pass with the procedure's message, and the flow
		// stays at approve with status 1.
		assertEquals("code 7", e.getMessage());
		assertEquals("1 approve", list(id));
		assertEquals(2, act("u2", "pass", id, "approve", null, "{code: 0}").getInt("STATUS"));
	}

	@Test
	void anEntrustGivesTheTaskToTheDelegate() throws Exception {
		// nanoTime gives a key that earlier runs cannot have left behind; the row is deleted in
		// finally so it cannot redirect other tests.
		String pk = "e" + System.nanoTime();
		// u2 is the client and admin the delegate, enabled from today to tomorrow for approve.flw
		// only.
		exec("insert into wb_flow_entrust (pk_id, begin_date, end_date, entrust_business, client, entrustment, is_enable, "
				+ "entrust_type) values (?, ?, ?, ?, 'u2', 'admin', '1', '0')", pk, Date.valueOf(LocalDate.now()),
				Date.valueOf(LocalDate.now().plusDays(1)), APPROVE);
		try {
			String id = atApprover();
			assertEquals("[\"admin\"]", waits(id, "approve"));
			// u2 gets no row at all: admin takes the to-do in his place.
			assertEquals("admin:1,0 u1:0,-1", users(id));
		} finally {
			exec("delete from wb_flow_entrust where pk_id=?", pk);
		}
	}

	@Test
	void retreatTakesTheLastPassBack() throws Exception {
		String id = atApprover();
		// u2 has not passed anything yet, so only u1, who made the last pass at start, may take it
		// back.
		assertTrue(assertThrows(Exception.class, () -> act("u2", "retreat", id, "approve", null)).getMessage()
				.contains("can not be taken back"));
		JSONObject result = act("u1", "retreat", id, "approve", null);
		assertEquals("start u1 1", result.getString("NODE_NAME") + " " + result.getString("USER_ID") + " "
				+ result.getInt("NEED_PROCESS"));
		assertEquals("[\"u1\"]", waits(id, "start"));
		// The flow is back at start, and u2's pending row is gone.
		assertEquals("u1:1,0", users(id));
	}
}
