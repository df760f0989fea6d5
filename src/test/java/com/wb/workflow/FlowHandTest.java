/*
 * Checks how a task at approve.flw's approve node is handed on and recovered, and how a sub flow
 * holds its main flow. Each test builds its flow through FlowCalls and reads FLOW_DATA,
 * wb_flow_list and wb_flow_user to see who waits. userData maps the user ids that get the task to
 * a label.
 */
package com.wb.workflow;

import static com.wb.workflow.FlowCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Handing a task over (turn, assist and their cancels) and a sub flow holding its main flow.
 */
public class FlowHandTest {
	@BeforeAll
	static void init() throws Exception {
		FlowCalls.init();
	}

	@Test
	void turnHandsTheTaskOverUntilCancelled() throws Exception {
		String id = atApprover();
		// opinionData becomes the opinion of the history entry written for the turn.
		act("u2", "turn", id, "approve", "{opinionData: 'away', userData: {admin: 'A'}}");
		assertEquals("[\"admin\"]", waits(id, "approve"));
		// The hand-over marks u2 done (0,-1) and gives admin the to-do.
		assertEquals("admin:1,0 u1:0,-1 u2:0,-1", users(id));
		JSONArray history = data(id).getJSONArray("history");
		assertEquals("turn away", history.getJSONObject(history.length() - 1).getString("action") + " "
				+ history.getJSONObject(history.length() - 1).getString("opinion"));
		// cancelTurn puts u2 back as the waiting user and drops admin's row.
		act("u2", "cancelTurn", id, "approve", null);
		assertEquals("[\"u2\"]", waits(id, "approve"));
		assertEquals("u1:0,-1 u2:1,0", users(id));
	}

	@Test
	void assistSignAsksAndTheTaskComesBack() throws Exception {
		String id = atApprover();
		act("u2", "assistSign", id, "approve", "{userData: {admin: 'A'}}");
		assertEquals("admin:1,0 u1:0,-1 u2:0,-1", users(id));
		// admin's pass answers the request without moving the flow: it stays at approve and the
		// to-do returns to u2.
		act("admin", "pass", id, "approve", "{opinionData: 'fine'}");
		assertEquals("1 approve", list(id));
		assertEquals("admin:0,-1 u1:0,-1 u2:1,0", users(id));
		// asked again, then cancelled before an answer
		act("u2", "assistSign", id, "approve", "{userData: {u1: 'U'}}");
		assertEquals("[\"u1\"]", waits(id, "approve"));
		// Cancelling before u1 answers returns the task to u2, and u1 keeps only his done row from
		// start.
		act("u2", "cancelAssiSign", id, "approve", null);
		assertEquals("[\"u2\"]", waits(id, "approve"));
		assertEquals("admin:0,-1 u1:0,-1 u2:1,0", users(id));
	}

	@Test
	void aSubFlowHoldsItsMainFlowUntilItEnds() throws Exception {
		String main = open("u1", REVIEW);
		// Passing review.flw's start with these params opens a sub flow whose parent_flow_id is
		// the main flow's id.
		act("u1", "pass", "", "start", "{filename: '" + REVIEW + "'}", "{days: 5}");
		String sub = one("select flow_id from wb_flow_list where parent_flow_id=?", main);
		assertEquals("1 review", list(main));
		assertNull(one("select parent_flow_id from wb_flow_list where flow_id=?", main));
		// The main flow is held at review: u1's only to-do is in the sub flow.
		assertEquals("u1:0,-1", users(main));
		assertEquals("u1:1,0", users(sub));
		// Passing the held main flow is refused, though viewing it with flowView still works.
		assertTrue(assertThrows(Exception.class, () -> act("u1", "pass", main, "review", null)).getMessage()
				.contains("does not wait"));
		assertEquals("review", new JSONObject(call("u1", "flowView", "flowId", main, "nodeName", "review"))
				.getString("nodeName"));
		// The sub flow's start asks for the next users (specify true), so specify is called with
		// isStart false.
		assertTrue(act("u1", "pass", sub, "start", null).getBoolean("specify"));
		specify("u1", sub, false, "u2");
		// The count is 1 while the sub flow runs. When the sub flow ends it drops to 0, and the
		// main flow moves on to confirm with to-dos for u1 and u2.
		assertEquals(1, data(main).getInt("subFlowCount"));
		assertEquals(2, act("u2", "pass", sub, "approve", null).getInt("STATUS"));
		assertEquals("2 end", list(sub));
		assertEquals("1 confirm", list(main));
		assertEquals(0, data(main).getInt("subFlowCount"));
		assertEquals("u1:1,0 u2:1,0", users(main));
	}

	@Test
	void aSubFlowRejectedToItsMainFlowCloses() throws Exception {
		String main = open("u1", REVIEW);
		act("u1", "pass", "", "start", "{filename: '" + REVIEW + "'}", "{days: 5}");
		String sub = one("select flow_id from wb_flow_list where parent_flow_id=?", main);
		// Rejecting the sub flow to its main flow returns u1 as the user to fill.
		assertEquals("u1", act("u1", "reject", sub, "start", "{isMainFlow: true}").getString("FILL_USER"));
		// The sub flow is closed with status 3 and an empty node name, and the main flow waits for
		// u1 at start again.
		assertEquals("3 ", list(sub));
		assertEquals("1 start", list(main));
		assertEquals("u1:1,0", users(main));
	}
}
