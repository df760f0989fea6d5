/*
 * Checks the actions u2 can take at approve.flw's approve node once atApprover has put the flow
 * there. Reject and fillSign send the flow back to u1. The sign actions add a node or more users,
 * and the tests record how many passes each one needs before the flow ends (STATUS 2) or stays
 * running (STATUS 1).
 */
package com.wb.workflow;

import static com.wb.workflow.FlowCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The actions of u2 at the approve node of approve.flw (u1 started it): back to the start node,
 * and the nodes and users a sign adds.
 */
public class FlowSignTest {
	@BeforeAll
	static void init() throws Exception {
		FlowCalls.init();
	}

	@Test
	void rejectSendsTheFlowBackToItsStarter() throws Exception {
		String id = atApprover();
		// FILL_USER names the user who must act again, here the starter.
		assertEquals("u1", act("u2", "reject", id, "approve", null).getString("FILL_USER"));
		assertEquals("1 start", list(id));
		assertEquals("u1:1,0 u2:0,-1", users(id));
	}

	@Test
	void fillSignComesStraightBack() throws Exception {
		String id = atApprover();
		// fillSignTo names the nodes to fill, here start.
		assertEquals("u1", act("u2", "fillSign", id, "approve", "{fillSignTo: ['start']}").getString("FILL_USER"));
		assertEquals("u1:1,0 u2:0,-1", users(id));
		JSONObject result = act("u1", "pass", id, "start", null);
		// No specify key means u1 is not asked to pick users again: the flow returns straight to
		// u2 at approve.
		assertFalse(result.has("specify"));
		assertEquals("[\"u2\"]", waits(id, "approve"));
		assertEquals("u1:0,-1 u2:1,0", users(id));
	}

	@Test
	void beforeSignAsksAnotherFirst() throws Exception {
		String id = atApprover();
		// A check node is inserted before approve for admin; once he passes, the task is back with
		// u2 at approve.
		act("u2", "beforeSign", id, "approve", "{newNodeName: 'check', nodeTitle: 'Check', userData: {admin: 'A'}}");
		assertEquals("1 check", list(id));
		assertEquals("admin:1,0 u1:0,-1 u2:0,-1", users(id));
		act("admin", "pass", id, "check", null);
		assertEquals("[\"u2\"]", waits(id, "approve"));
		assertEquals("admin:0,-1 u1:0,-1 u2:1,0", users(id));
	}

	@Test
	void afterSignAddsTheNextNode() throws Exception {
		String id = atApprover();
		act("u2", "afterSign", id, "approve", "{newNodeName: 'check', userData: {admin: 'A'}}");
		assertEquals("1 check", list(id));
		assertEquals("admin:1,0 u1:0,-1 u2:0,-1", users(id));
		// After admin passes the added node the flow ends at once, without going back to u2.
		assertEquals(2, act("admin", "pass", id, "check", null).getInt("STATUS"));
	}

	@Test
	void counterSignWaitsForEveryone() throws Exception {
		String id = atApprover();
		act("u2", "counterSign", id, "approve", "{newNodeName: 'all', userData: {u1: 'U', admin: 'A'}}");
		// STATUS 1 after u1's pass means the flow waits for every user of the node; admin is still
		// waiting.
		assertEquals(1, act("u1", "pass", id, "all", null).getInt("STATUS"));
		assertEquals("[\"admin\"]", waits(id, "all"));
		assertEquals(2, act("admin", "pass", id, "all", null).getInt("STATUS"));
	}

	@Test
	void multSignWaitsForItsCount() throws Exception {
		String id = atApprover();
		// passUsers '2' ends the node after any two of the three users pass, so u2 never has to
		// act.
		act("u2", "multSign", id, "approve", "{newNodeName: 'two', passUsers: '2', userData: {u1: 'U', u2: 'U', admin: 'A'}}");
		assertEquals(1, act("u1", "pass", id, "two", null).getInt("STATUS"));
		assertEquals(2, act("admin", "pass", id, "two", null).getInt("STATUS"));
		assertEquals("2 end", list(id));
	}

	@Test
	void plusSignHandsTheNodeToMoreUsers() throws Exception {
		String id = atApprover();
		// plusSign hands the approve node to admin, and his pass ends the flow.
		act("u2", "plusSign", id, "approve", "{userData: {admin: 'A'}}");
		assertEquals("[\"admin\"]", waits(id, "approve"));
		assertEquals("admin:1,0 u1:0,-1 u2:0,-1", users(id));
		assertEquals(2, act("admin", "pass", id, "approve", null).getInt("STATUS"));
	}
}
