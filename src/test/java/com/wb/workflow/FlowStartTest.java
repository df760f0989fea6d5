/*
 * Checks how approve.flw is started and carried to its end. The start module returns a dialog
 * whose flowId later calls must reuse. The first pass at start asks whom to pick and saves nothing
 * until specifyUsers chooses an approver. Flow.start saves a flow directly, and a flow file whose
 * start node names a module runs by itself. The last test checks that the flow files are listed.
 */
package com.wb.workflow;

import static com.wb.workflow.FlowCalls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wb.interact.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * approve.flw (start -> approve, by role approver or admin, picked by the sender -> end): started by
 * its dialog or the start call, the approver picked, passed to the end; the flow files.
 */
public class FlowStartTest {
	@BeforeAll
	static void init() throws Exception {
		FlowCalls.init();
	}

	@Test
	void startGivesTheDialogThenAsksWhoApproves() throws Exception {
		// The dialog carries the flowId that later calls must reuse.
		JSONObject dialog = new JSONObject(call("u1", "start", "filename", APPROVE));
		assertEquals("workflow/flowDialog start true", dialog.getString("dialog") + " " + dialog.getString("nodeName")
				+ " " + dialog.getBoolean("isStart"));
		// An empty flowId with the filename starts from the dialog; the answer lists the possible
		// approvers instead of saving.
		JSONObject ask = act("u1", "pass", "", "start", "{filename: '" + APPROVE + "'}");
		assertEquals(dialog.getString("flowId"), ask.getString("flowId"));
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < ask.getJSONArray("users").length(); i++) {
			ids.add(ask.getJSONArray("users").getJSONObject(i).getString("USER_ID"));
		}
		// The order of the candidates is not fixed, so the ids are sorted before comparing.
		Collections.sort(ids);
		// u1 is missing because only the approver and admin roles qualify.
		assertEquals("[admin, u2]", ids.toString());
		// Nothing is stored until the approver is picked.
		assertNull(data(ask.getString("flowId")));
	}

	@Test
	void theStartCallSavesAFlowWaitingForItsStarter() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(sessions.computeIfAbsent("u1", FlowCalls::login));
		open("u1", APPROVE); // the dialog's id is the session's until a flow is saved under it
		String id = Flow.start(APPROVE, new JSONObject().put("amount", 3), request, null);
		assertEquals("[\"u1\"]", waits(id, "start"));
		// The JSON passed to Flow.start is kept under params in FLOW_DATA.
		assertEquals(3, data(id).getJSONObject("params").getInt("amount"));
		assertEquals("1 start", list(id));
		assertEquals("u1:1,0", users(id));
		// Once the first flow is saved under the session's id, a second start gets a new id.
		assertNotEquals(id, Flow.start(APPROVE, new JSONObject(), request, null));
	}

	@Test
	void aRobotStartIsSavedWithItsStarter() throws Exception {
		// A throwaway flow whose start node names a module, so starting it runs straight to end;
		// the file is deleted in finally.
		File file = new File(ResourceManager.basePath, "workflow/robot-test.flw");
		FileUtils.writeStringToFile(file, "{title: 'Robot', nodes: [{name: 'start', type: 'start', module: "
				+ "'workflow/getAllFiles'}, {name: 'end', type: 'end'}], lines: [{from: 'start', to: 'end'}]}", "UTF-8");
		try {
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.setSession(login("u1"));
			// sys.response is set as in FlowCalls.call so the start node's module has a response
			// to write to.
			request.setAttribute("sys.response", new MockHttpServletResponse());
			String id = Flow.start("workflow/robot-test.flw", new JSONObject(), request, null);
			// start_user_id keeps u1 even though no user acted at a node.
			assertEquals("2 end u1", list(id) + " " + one("select start_user_id from wb_flow_list where flow_id=?", id));
		} finally {
			file.delete();
		}
	}

	@Test
	void specifiedUserApproves() throws Exception {
		String id = atApprover();
		assertEquals("[\"u2\"]", waits(id, "approve"));
		assertEquals("1 approve", list(id));
		// No parent_flow_id: the flow is a main flow.
		assertNull(one("select parent_flow_id from wb_flow_list where flow_id=?", id));
		assertEquals("u1:0,-1 u2:1,0", users(id));
		// u1 is no approver: picking only him leaves the node without a user
		String other = open("u1", APPROVE);
		act("u1", "pass", "", "start", "{filename: '" + APPROVE + "'}");
		// The node would be left with no user, so the pick is refused and no flow is saved.
		assertTrue(assertThrows(Exception.class, () -> specify("u1", other, true, "u1")).getMessage().contains("no user"));
		assertNull(data(other));
		// without the dialog, the picked users come with the id that the question gave
		sessions.get("u1").removeAttribute("flow.id");
		String asked = act("u1", "pass", "", "start", "{filename: '" + APPROVE + "'}").getString("flowId");
		// The flowId from the question is used as the id for the pick.
		specify("u1", asked, true, "u2");
		assertEquals("u1:0,-1 u2:1,0", users(asked));
	}

	@Test
	void passRunsToTheEnd() throws Exception {
		String id = atApprover();
		// flowDialog gives the dialog for u2's node.
		assertEquals("workflow/flowDialog", new JSONObject(call("u2", "flowDialog", "flowId", id, "nodeName", "approve"))
				.getString("dialog"));
		JSONObject result = act("u2", "pass", id, "approve", "{opinionData: 'ok'}");
		assertEquals(2, result.getInt("STATUS"));
		assertEquals("2 end", list(id));
		assertEquals("u1:0,-1 u2:0,-1", users(id));
		// Entry 0 of the history is the start; entry 1 is u2's pass.
		JSONArray history = new JSONObject(call("u1", "view", "flowId", id)).getJSONArray("history");
		assertEquals("approve pass u2", history.getJSONObject(1).getString("node") + " "
				+ history.getJSONObject(1).getString("action") + " " + history.getJSONObject(1).getString("user"));
	}

	@Test
	void getAllFilesListsTheFlows() throws Exception {
		String files = call("u1", "getAllFiles");
		// Each flow file is listed as a "value" entry; the response is passed as the message so a
		// failure shows what came back.
		assertTrue(files.contains("\"value\":\"workflow/approve.flw\"") && files.contains("workflow/review.flw"), files);
	}
}
