package com.wb.workflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wb.TestEnv;
import com.wb.common.Base;
import com.wb.common.DataPermBuffer;
import com.wb.interact.ResourceManager;
import com.wb.util.DbUtil;
import com.wb.util.WbUtil;
import com.wb.util.WebUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Runs the workflow modules as Base does for a logged-in seeded user (admin, u1, u2; one session
 * each), and reads back what the flow lists show.
 */
public class FlowCalls {
	static final String APPROVE = "workflow/approve.flw", REVIEW = "workflow/review.flw";
	static final Map<String, MockHttpSession> sessions = new HashMap<String, MockHttpSession>();

	static void init() throws Exception {
		TestEnv.init();
		DataPermBuffer.load(); // as Base.init: DbUtil.run filters its params by it
		// another test may have loaded Base with a temp webapp root
		Base.path = new File("src/main/webapp").getAbsoluteFile();
		Base.modulePath = new File(Base.path, "wb/modules");
		ResourceManager.basePath = new File(Base.path, "wb/system/resources");
	}

	/** Runs module workflow/name as the user with the parameters (name, value, ...); returns the body. */
	static String call(String user, String name, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(sessions.computeIfAbsent(user, FlowCalls::login));
		MockHttpServletResponse response = new MockHttpServletResponse();
		request.setAttribute("sys.response", response);
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		try {
			assertTrue(WbUtil.canAccess(request, "workflow/" + name));
			WbUtil.run("workflow/" + name, null, request, false);
		} finally {
			WebUtil.closeObjects(request);
		}
		return response.getContentAsString();
	}

	static MockHttpSession login(String user) {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("sys.user", user);
		session.setAttribute("sys.username", user);
		session.setAttribute("sys.dispname", "admin".equals(user) ? "Administrator" : "User " + user.substring(1));
		session.setAttribute("sys.roles", "admin".equals(user) ? new String[] { "admin" }
				: "u2".equals(user) ? new String[] { "user", "approver" } : new String[] { "user" });
		return session;
	}

	/** Runs a flow action: xFlowParams are more plus flowId ("" starts a flow) and nodeName. */
	static JSONObject act(String user, String action, String flowId, String node, String more, String params)
			throws Exception {
		String xFlowParams = new JSONObject(more == null ? "{}" : more).put("flowId", flowId).put("nodeName", node)
				.toString();
		String body = call(user, action, "xFlowParams", xFlowParams, "params", params == null ? "{}" : params);
		return body.isEmpty() ? null : new JSONObject(body);
	}

	static JSONObject act(String user, String action, String flowId, String node, String more) throws Exception {
		return act(user, action, flowId, node, more, null);
	}

	/** The start dialog's flow id. */
	static String open(String user, String file) throws Exception {
		return new JSONObject(call(user, "start", "filename", file)).getString("flowId");
	}

	static void specify(String user, String flowId, boolean isStart, String... picks) throws Exception {
		StringBuilder ids = new StringBuilder("[");
		for (String pick : picks) {
			ids.append(ids.length() > 1 ? "," : "").append("{USER_ID: '").append(pick).append("'}");
		}
		call(user, "specifyUsers", "flowId", flowId, "isStart", String.valueOf(isStart), "fileName", APPROVE,
				"userIds", ids + "]", "xFlowParams", "{}");
	}

	/** u1 starts approve.flw and picks u2 to approve; returns the flow id. */
	static String atApprover() throws Exception {
		String id = open("u1", APPROVE);
		act("u1", "pass", "", "start", "{filename: '" + APPROVE + "'}");
		specify("u1", id, true, "u2");
		return id;
	}

	static JSONObject data(String flowId) throws Exception {
		String text = one("select FLOW_DATA from WB_FLOW_INSTANCE where FLOW_ID=?", flowId);
		return text == null ? null : new JSONObject(text);
	}

	/** The waiting users of the node in FLOW_DATA. */
	static String waits(String flowId, String node) throws Exception {
		JSONObject task = data(flowId).getJSONObject("tasks").optJSONObject(node);
		return task == null ? null : task.getJSONArray("users").toString();
	}

	/** wb_flow_list: "status node_name". */
	static String list(String flowId) throws Exception {
		return one("select status || ' ' || node_name from wb_flow_list where flow_id=?", flowId);
	}

	/** wb_flow_user rows: "user:need_process,is_cc ..." by user (1,0 to-do; 0,1 copy; 0,-1 done). */
	static String users(String flowId) throws Exception {
		return one("select group_concat(user_id || ':' || need_process || ',' || is_cc order by user_id separator ' ') "
				+ "from wb_flow_user where flow_id=?", flowId);
	}

	static String one(String sql, Object... args) throws Exception {
		try (Connection conn = DbUtil.getConnection(); PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				st.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	static void exec(String sql, Object... args) throws Exception {
		try (Connection conn = DbUtil.getConnection(); PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				st.setObject(i + 1, args[i]);
			}
			st.execute();
		}
	}
}
