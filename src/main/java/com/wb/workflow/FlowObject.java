package com.wb.workflow;

import com.wb.util.DbUtil;
import com.wb.util.PropKit;
import com.wb.util.RoleUtil;
import com.wb.util.SysUtil;
import com.wb.util.WbUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A flow instance: its definition (a .flw file: title, beforeModule, afterModule, procSql (the
 * procedure a pass runs), nodes, lines) and its state, kept together as JSON in
 * WB_FLOW_INSTANCE.FLOW_DATA.
 * <p>
 * State keys: flowId, fileName, flowFile, flowTitle, parentFlowId, parentNode, status (1 running,
 * 2 ended, 3 closed by sending its main flow back), params, startUser(Name), lastUser(Name),
 * subFlowCount, endNode, entrust (client: delegate), cc (user ids), history, lastMove (the last
 * pass, for retreat), keep (tasks waiting for a sign to come back) and tasks: one per active node,
 * {users: waiting ids, done: ids that passed, from, next (overrides the lines), proxy (user: {of,
 * type turn|assist}), started (sub flow node)}.
 * <p>
 * Every sign is one mechanism: a node with users and a pass rule ("1" by default, a count "n" or a
 * rate "n%") is inserted before or after the acting node. userData names users by its keys.
 * <p>
 * {@link #isSendSms} is a plain stand-in for the SMS gateway: it only logs the text it would send.
 */
public class FlowObject {
	private static Log log = LogFactory.getLog(FlowObject.class);
	/** Actions by which a user passes a node. */
	private static final String PASS_ACTIONS = ",pass,afterSign,counterSign,multSign,plusSign,";

	private JSONObject data;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private boolean isNew;
	private String flowId;
	private String userId = "";
	private String userName = "";
	private String[] roles = new String[0];
	/** The node the session user acts on. */
	private String node;
	private String opinion;
	private boolean replied;
	/** Nodes reached while this object lives. */
	private List<String> reached = new ArrayList<String>();
	private List<String> subFlowNodes = new ArrayList<String>();
	private JSONArray candidates = new JSONArray();

	/**
	 * @param data the flow definition (isNew) or the stored FLOW_DATA
	 * @param params params given now, merged over the stored ones
	 * @param fileName the name of the flow file (isNew)
	 * @param isNew true for a new flow, which waits at its start node
	 */
	public FlowObject(JSONObject data, JSONObject params, HttpServletRequest request,
			HttpServletResponse response, String fileName, boolean isNew) throws Exception {
		this.data = isNew ? new JSONObject(data.toString()) : data;
		this.request = request;
		this.response = response;
		this.isNew = isNew;
		HttpSession session = request == null ? null : request.getSession(false);
		if (session != null) {
			userId = str(session.getAttribute("sys.user"));
			userName = str(session.getAttribute("sys.dispname"));
			if (session.getAttribute("sys.roles") instanceof String[]) {
				roles = (String[]) session.getAttribute("sys.roles");
			}
		}
		JSONObject p = obj("params");
		if (params != null) {
			for (String key : params.keySet()) {
				p.put(key, params.get(key));
			}
		}
		if (isNew) {
			String parent = p.optString("flow.parentId");
			// the dialog of a new flow keeps its id in the session; a sub flow takes a new one
			String id = session == null || !parent.isEmpty() ? "" : str(session.getAttribute("flow.id"));
			// without a dialog, the users picked at the start come with the id their question gave
			if (id.isEmpty() && session != null && parent.isEmpty() && "true".equals(request.getParameter("isStart"))) {
				id = str(request.getParameter("flowId"));
			}
			flowId = id.isEmpty() ? SysUtil.getId() : id;
			this.data.put("flowId", flowId).put("fileName", fileName).put("parentFlowId", parent)
					.put("parentNode", p.optString("flow.parentNode")).put("status", 1)
					.put("flowTitle", p.optString("flow.title", this.data.optString("title")));
			JSONObject start = startNode();
			if (start != null) {
				List<String> users = parent.isEmpty() && !userId.isEmpty() ? new ArrayList<String>()
						: resolve(start, "users", "roles");
				if (users.isEmpty() && !userId.isEmpty()) {
					users.add(userId);
				}
				obj("tasks").put(start.getString("name"), task(users));
				reached.add(start.getString("name"));
			}
		} else {
			flowId = this.data.getString("flowId");
			followList();
		}
	}

	/**
	 * Returns the flow params: stored ones with the given ones merged, plus flow.id, flow.title,
	 * flow.parentId, flow.nodeName and flow.nodeTitle.
	 */
	public JSONObject getParams() {
		JSONObject p = obj("params");
		p.put("flow.id", flowId).put("flow.title", data.optString("flowTitle")).put("flow.parentId",
				getParentFlowId());
		if (node() != null) {
			p.put("flow.nodeName", node()).put("flow.nodeTitle", title(node()));
		}
		return p;
	}

	public String getFlowId() {
		return flowId;
	}

	public String getParentFlowId() {
		return data.optString("parentFlowId");
	}

	/**
	 * Returns a flow attribute of the definition, such as beforeModule.
	 */
	public String getFlowAttribute(String name) {
		return data.optString(name);
	}

	/**
	 * Checks there is one start node, that every line joins existing nodes and that every node can
	 * be reached from the start node.
	 */
	public void verifyAllNode() {
		JSONArray nodes = data.optJSONArray("nodes"), lines = data.optJSONArray("lines");
		if (nodes == null || lines == null) {
			throw new IllegalArgumentException("The flow has no nodes or no lines.");
		}
		Set<String> names = new LinkedHashSet<String>();
		String start = null;
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject n = nodes.getJSONObject(i);
			String name = n.optString("name"), type = n.optString("type");
			if (name.isEmpty() || !names.add(name)) {
				throw new IllegalArgumentException("Node name \"" + name + "\" is empty or repeated.");
			}
			if ("start".equals(type)) {
				if (start != null) {
					throw new IllegalArgumentException("The flow has more than one start node.");
				}
				start = name;
			}
			if ("subFlow".equals(type) && n.optString("flowFile").isEmpty()) {
				throw new IllegalArgumentException("Sub flow node \"" + name + "\" has no flowFile.");
			}
		}
		if (start == null) {
			throw new IllegalArgumentException("The flow has no start node.");
		}
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			if (!names.contains(line.optString("from")) || !names.contains(line.optString("to"))) {
				throw new IllegalArgumentException("The line from \"" + line.optString("from") + "\" to \""
						+ line.optString("to") + "\" joins a node that does not exist.");
			}
		}
		Set<String> seen = new HashSet<String>();
		Deque<String> todo = new ArrayDeque<String>();
		todo.add(start);
		while (!todo.isEmpty()) {
			String name = todo.pop();
			if (seen.add(name)) {
				for (int i = 0; i < lines.length(); i++) {
					if (name.equals(lines.getJSONObject(i).optString("from"))) {
						todo.add(lines.getJSONObject(i).optString("to"));
					}
				}
			}
		}
		names.removeAll(seen);
		if (!names.isEmpty()) {
			throw new IllegalArgumentException("Nodes " + names + " can not be reached from the start node.");
		}
	}

	/**
	 * Checks that the session user may start the flow: the start node names no users and no roles,
	 * or names the user or one of the user's roles.
	 */
	public void verifyStartNode() {
		JSONObject start = startNode();
		List<String> users = strings(start.optJSONArray("users")), allowed = strings(start.optJSONArray("roles"));
		if (users.isEmpty() && allowed.isEmpty() || users.contains(userId)) {
			return;
		}
		for (String role : roles) {
			if (allowed.contains(role)) {
				return;
			}
		}
		throw new SecurityException("User \"" + userId + "\" may not start the flow \""
				+ data.optString("title") + "\".");
	}

	/**
	 * Selects the node (or the first of comma separated nodes; any active node when empty) that
	 * waits for the session user. A user who took part in the flow may still open it (to view,
	 * cancel an assist or turn, or retreat); the actions themselves check that the node waits.
	 */
	public void checkActiveNode(String nodeName) {
		List<String> names = new ArrayList<String>();
		if (empty(nodeName)) {
			names.addAll(obj("tasks").keySet());
		} else {
			for (String name : nodeName.split(",")) {
				names.add(name.trim());
			}
		}
		for (String name : names) {
			JSONObject t = obj("tasks").optJSONObject(name);
			if (t != null && has(t.getJSONArray("users"), userId)) {
				node = name;
				return;
			}
		}
		if (!involved()) {
			throw new IllegalStateException("The flow \"" + data.optString("flowTitle") + "\" does not wait for user \""
					+ userId + "\" at node \"" + str(nodeName) + "\".");
		}
		if (!names.isEmpty()) {
			node = names.get(0);
		}
	}

	/**
	 * Loads the delegates of enabled wb_flow_entrust rows of this flow file (by path, file name or
	 * flow title) valid today; every node user is replaced by the delegate from now on.
	 */
	public void getEntrustUser(String fileName) throws Exception {
		data.put("flowFile", fileName);
		LocalDate today = LocalDate.now();
		JSONObject map = new JSONObject();
		for (String[] row : query(null, "select client, entrustment from wb_flow_entrust where is_enable='1' "
				+ "and entrust_business in (?, ?, ?) and begin_date < ? and end_date >= ?", fileName,
				new File(str(fileName)).getName(), data.optString("title"),
				java.sql.Date.valueOf(today.plusDays(1)), java.sql.Date.valueOf(today))) {
			map.put(row[0], row[1]);
		}
		data.put("entrust", map);
		for (String name : obj("tasks").keySet()) {
			JSONArray users = obj("tasks").getJSONObject(name).getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				if (!userId.equals(users.getString(i))) {
					users.put(i, map.optString(users.getString(i), users.getString(i)));
				}
			}
		}
	}

	/**
	 * Returns the processing dialog of the node, or null when the node has none.
	 */
	public JSONObject getDialog(int flowNum, String flowIds) {
		JSONObject dialog = dialog("dialog");
		if (dialog != null) {
			dialog.put("flowNum", flowNum).put("flowIds", empty(flowIds) ? flowId : flowIds);
		}
		return dialog;
	}

	/**
	 * Returns the view dialog of the node with the history, or null when the node has none.
	 */
	public JSONObject getViewDialog(String type) {
		JSONObject dialog = dialog("viewDialog");
		if (dialog != null) {
			dialog.put("type", str(type)).put("history", arr("history"));
		}
		return dialog;
	}

	private JSONObject dialog(String key) {
		String name = node();
		String module = name == null ? "" : nodeDef(name).optString(key);
		if (module.isEmpty()) {
			return null;
		}
		return new JSONObject().put("dialog", module).put("title", data.optString("flowTitle")).put("flowId", flowId)
				.put("nodeName", name).put("nodeTitle", title(name)).put("passName", nodeDef(name).optString("passName"))
				.put("isStart", isNew).put("filename", data.optString("flowFile")).put("params", getParams());
	}

	/**
	 * Notes the acting user as the last user of the flow.
	 */
	public void recordActionUser() {
		data.put("lastUser", userId).put("lastUserName", userName);
	}

	/**
	 * The session user passes the node: an assistant gives the task back to whom asked, anyone else
	 * moves the flow on along the lines whose condition holds once the node's pass rule holds.
	 */
	public void forward() throws Exception {
		JSONObject t = waiting();
		JSONObject proxy = t.optJSONObject("proxy");
		JSONObject p = proxy == null ? null : (JSONObject) proxy.remove(userId);
		if (p != null && "assist".equals(p.optString("type"))) {
			drop(t.getJSONArray("users"), userId);
			if (proxied(proxy, p.optString("of"), "assist").isEmpty()) {
				add(t.getJSONArray("users"), p.optString("of"));
			}
			replied = true;
		} else if (ruleMet(node, t)) {
			move(node, userId);
		}
	}

	/**
	 * Whether users must be picked for a node just reached (its "specify" is set); the candidates
	 * are the node's users, or every user when it names none.
	 */
	public boolean isSpecify(boolean isStart, Connection conn) throws Exception {
		candidates = new JSONArray();
		List<String> names = specifyNodes();
		if (names.isEmpty()) {
			return false;
		}
		Set<String> ids = new LinkedHashSet<String>();
		boolean anyone = false;
		for (String name : names) {
			List<String> users = strings(obj("tasks").getJSONObject(name).getJSONArray("users"));
			anyone |= users.isEmpty();
			ids.addAll(users);
		}
		List<String[]> rows = anyone ? query(conn, "select user_id, display_name from wb_user order by user_id")
				: query(conn, "select user_id, display_name from wb_user where user_id in (" + marks(ids.size())
						+ ") order by user_id", ids.toArray());
		for (String[] row : rows) {
			candidates.put(new JSONObject().put("USER_ID", row[0]).put("DISPLAY_NAME", str(row[1])));
		}
		return true;
	}

	/**
	 * Returns what the sender needs to pick the users: the nodes and the candidates.
	 */
	public JSONObject doSpecify(boolean isStart) {
		return new JSONObject().put("specify", true).put("isStart", isStart).put("flowId", flowId)
				.put("fileName", data.optString("flowFile")).put("nodes", new JSONArray(specifyNodes()))
				.put("users", candidates);
	}

	/**
	 * Sets (or with append adds) the picked users on the nodes to specify; picks outside the
	 * node's candidates are ignored when it has any.
	 */
	public void reloadSpecifyUsers(Set<String> users, String flowId, boolean append, Connection conn,
			boolean isStart) {
		List<String> picked = entrusted(users);
		for (String name : specifyNodes()) {
			JSONObject t = obj("tasks").getJSONObject(name);
			List<String> allowed = strings(t.getJSONArray("users"));
			if (!append) {
				t.put("users", new JSONArray());
			}
			for (String user : picked) {
				if (allowed.isEmpty() || allowed.contains(user)) {
					add(t.getJSONArray("users"), user);
				}
			}
		}
	}

	/**
	 * Takes the acting user off the node (he counts as having passed) and records the action.
	 */
	public void remove(String actionName) {
		JSONObject t = obj("tasks").optJSONObject(node());
		if (t != null && drop(t.getJSONArray("users"), userId)) {
			add(t.getJSONArray("done"), userId);
		}
		recordHistory(replied ? "assistReply" : actionName);
	}

	/**
	 * Appends the action of the session user on the node to the history.
	 */
	public void recordHistory(String actionName) {
		history(node(), actionName);
	}

	private void history(String name, String action) {
		arr("history").put(new JSONObject().put("node", name).put("nodeTitle", title(name)).put("action", action)
				.put("user", userId).put("userName", userName).put("opinion", opinion)
				.put("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
		opinion = null;
	}

	/**
	 * Sends the flow back to earlier nodes (default: the node it came from), or with isMainFlow
	 * sends the main flow back and closes this sub flow. Returns the users who fill in again.
	 */
	public String reject(JSONArray rejectTo, boolean isMainFlow, Connection conn) throws Exception {
		return goBack(rejectTo, isMainFlow, false, conn);
	}

	/**
	 * As reject, but the earlier nodes come straight back to this node, which keeps its state.
	 */
	public String fillSign(JSONArray fillSignTo, boolean isMainFlow, Connection conn) throws Exception {
		return goBack(fillSignTo, isMainFlow, true, conn);
	}

	private String goBack(JSONArray to, boolean isMainFlow, boolean back, Connection conn) throws Exception {
		waiting();
		List<String> targets = strings(to);
		if (isMainFlow && !getParentFlowId().isEmpty()) {
			FlowObject main = new FlowObject(Flow.getFlowData(getParentFlowId(), request), null, request, response,
					null, false);
			main.node = data.optString("parentNode");
			main.recordActionUser();
			main.recordHistory(back ? "fillSign" : "reject");
			String fill = main.jump(targets, back);
			main.data.put("subFlowCount", Math.max(0, main.data.optInt("subFlowCount") - 1));
			main.save(conn);
			main.recordFlowTo(conn);
			main.isSendMail();
			main.isSendSms();
			data.put("tasks", new JSONObject()).put("status", 3).remove("lastMove");
			return fill;
		}
		return jump(targets, back);
	}

	private String jump(List<String> targets, boolean back) throws Exception {
		String here = node();
		JSONObject t = (JSONObject) obj("tasks").remove(here);
		if (targets.isEmpty() && t != null && t.has("from")) {
			targets.add(t.getString("from"));
		}
		if (targets.isEmpty()) {
			throw new IllegalArgumentException("No node to go back to is given.");
		}
		if (back && t != null && !"subFlow".equals(type(here))) {
			obj("keep").put(here, t);
		}
		data.remove("lastMove");
		Set<String> fill = new LinkedHashSet<String>();
		for (String to : targets) {
			activate(to, here, back ? here : null);
			JSONObject task = obj("tasks").optJSONObject(to);
			if (task != null) {
				fill.addAll(strings(task.getJSONArray("users")));
			}
		}
		return String.join(",", fill);
	}

	/**
	 * Inserts a node before this one: this node waits (keeping its state) until the new node
	 * passes back to it.
	 */
	public void beforeSign(String newNodeName, String passName, String nodeTitle, String passUsers,
			JSONObject userData) throws Exception {
		JSONObject t = waiting();
		String here = node;
		String name = addNode(newNodeName, passName, nodeTitle, passUsers, userData,
				new JSONArray().put(new JSONObject().put("to", here)));
		obj("tasks").remove(here);
		obj("keep").put(here, t);
		data.remove("lastMove");
		activate(name, here, null);
	}

	/**
	 * Inserts a node after this one, which leads where this node would, and passes this node.
	 */
	public void afterSign(String newNodeName, String passName, String nodeTitle, String passUsers,
			JSONObject userData) throws Exception {
		JSONObject t = waiting();
		JSONArray lines = new JSONArray();
		if (t.has("next")) {
			for (String to : strings(t.getJSONArray("next"))) {
				lines.put(new JSONObject().put("to", to));
			}
		} else {
			for (int i = 0; i < data.getJSONArray("lines").length(); i++) {
				if (node.equals(data.getJSONArray("lines").getJSONObject(i).optString("from"))) {
					lines.put(new JSONObject(data.getJSONArray("lines").getJSONObject(i).toString()));
				}
			}
		}
		t.put("next", new JSONArray().put(addNode(newNodeName, passName, nodeTitle, passUsers, userData, lines)));
		forward();
	}

	/**
	 * Inserts a node after this one that every user must pass (passUsers is "100%").
	 */
	public void counterSign(String newNodeName, String passName, String nodeTitle, String passUsers,
			JSONObject userData) throws Exception {
		afterSign(newNodeName, passName, nodeTitle, passUsers, userData);
	}

	/**
	 * Inserts a node after this one that passUsers users (a count or a rate) must pass.
	 */
	public void multSign(String newNodeName, String passName, String nodeTitle, String passUsers,
			JSONObject userData) throws Exception {
		afterSign(newNodeName, passName, nodeTitle, passUsers, userData);
	}

	/**
	 * Adds users to this node; the acting user has passed.
	 */
	public void plusSign(JSONObject userData) throws Exception {
		JSONObject t = waiting();
		List<String> users = entrusted(keys(userData));
		if (users.isEmpty()) {
			throw new IllegalArgumentException("No user is given.");
		}
		for (String user : users) {
			add(t.getJSONArray("users"), user);
		}
	}

	/**
	 * Hands the acting user's task to the given users.
	 */
	public void turn(JSONObject userData, String opinion) throws Exception {
		hand(userData, opinion, "turn");
	}

	/**
	 * Asks the given users for an opinion: the task comes back once all of them answered (passed).
	 */
	public void assistSign(JSONObject userData, String opinion) throws Exception {
		hand(userData, opinion, "assist");
	}

	private void hand(JSONObject userData, String opinion, String type) throws Exception {
		JSONObject t = waiting();
		JSONArray users = t.getJSONArray("users");
		List<String> given = entrusted(keys(userData));
		given.removeAll(strings(users));
		if (given.isEmpty()) {
			throw new IllegalArgumentException("No user is given who does not yet wait at this node.");
		}
		if (!t.has("proxy")) {
			t.put("proxy", new JSONObject());
		}
		drop(users, userId);
		for (String user : given) {
			users.put(user);
			t.getJSONObject("proxy").put(user, new JSONObject().put("of", userId).put("type", type));
		}
		this.opinion = opinion;
	}

	/**
	 * Undoes the session user's assist (cancelAssiSign) or turn (cancelTurn) at the node, saves.
	 */
	public JSONObject cancelAssiOrTurn(String actionName, String opinion, Connection conn) throws Exception {
		String type = "cancelTurn".equals(actionName) ? "turn" : "assist";
		JSONObject t = obj("tasks").optJSONObject(node());
		List<String> users = t == null || !t.has("proxy") ? new ArrayList<String>()
				: proxied(t.getJSONObject("proxy"), userId, type);
		if (users.isEmpty()) {
			throw new IllegalStateException("User \"" + userId + "\" has no " + type + " to cancel at node \""
					+ str(node) + "\".");
		}
		for (String user : users) {
			t.getJSONObject("proxy").remove(user);
			drop(t.getJSONArray("users"), user);
		}
		add(t.getJSONArray("users"), userId);
		JSONArray history = arr("history");
		if (history.length() > 0 && !empty(opinion)) {
			history.getJSONObject(history.length() - 1).put("opinion", opinion);
		}
		recordActionUser();
		save(conn);
		return row();
	}

	/**
	 * Whether the flow can not be taken back by the session user: he did not make the last move,
	 * or a node it reached has acted (or was passed through) since.
	 */
	public boolean isDeal() {
		JSONObject m = data.optJSONObject("lastMove");
		return m == null || !userId.equals(m.optString("by")) || dealt(m);
	}

	private boolean dealt(JSONObject m) {
		for (String to : strings(m.getJSONArray("to"))) {
			JSONObject t = obj("tasks").optJSONObject(to);
			if (t == null ? !"end".equals(type(to)) : t.getJSONArray("done").length() > 0
					|| t.has("proxy") && t.getJSONObject("proxy").length() > 0 || t.optBoolean("started")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the last move back: the nodes it reached are left and the session user waits again.
	 */
	public JSONObject doRetreat(boolean isDeal, String opinion, Connection conn) throws Exception {
		if (isDeal) {
			throw new IllegalStateException("The flow has been processed since your last action and can not be taken back.");
		}
		takeBack();
		recordActionUser();
		this.opinion = opinion;
		recordHistory("retreat");
		save(conn);
		return row().put("USER_ID", userId);
	}

	private void takeBack() {
		JSONObject m = (JSONObject) data.remove("lastMove");
		for (String to : strings(m.getJSONArray("to"))) {
			obj("tasks").remove(to);
		}
		node = m.getString("node");
		obj("tasks").put(node, m.getJSONObject("task"));
		data.put("status", 1).remove("endNode");
	}

	/**
	 * Whether this is an ended sub flow, whose main flow must follow when it is taken back.
	 */
	public boolean needChange() {
		return !getParentFlowId().isEmpty() && data.optInt("status") == 2;
	}

	/**
	 * On the main flow: a sub flow runs again, so the main flow waits at its sub flow node again.
	 */
	public void changeMainFlow(Connection conn) throws Exception {
		data.put("subFlowCount", data.optInt("subFlowCount") + 1);
		boolean waits = false;
		for (String name : obj("tasks").keySet()) {
			waits |= "subFlow".equals(type(name));
		}
		if (!waits) {
			JSONObject m = data.optJSONObject("lastMove");
			if (m == null || !"subFlow".equals(type(m.getString("node"))) || dealt(m)) {
				throw new IllegalStateException("The main flow has been processed since and can not take the sub flow back.");
			}
			takeBack();
		}
		recordActionUser();
		save(conn);
		recordFlowTo(conn);
	}

	/**
	 * Runs the robot nodes that are active (a robot node, or a start node with a module): runs the
	 * module, moves on and saves. Returns false when there was none.
	 */
	public boolean startRobot(boolean isStart, Connection conn) throws Exception {
		String robot = null;
		for (String name : obj("tasks").keySet()) {
			if ("robot".equals(type(name)) || "start".equals(type(name)) && !nodeDef(name).optString("module").isEmpty()) {
				robot = name;
			}
		}
		if (robot == null) {
			return false;
		}
		if (isStart) {
			insertStartUser(conn);
		}
		recordActionUser();
		runRobot(robot);
		save(conn);
		isSendMail();
		isSendSms();
		checkSubFlowStart(conn);
		recordFlowTo(conn);
		return true;
	}

	private void runRobot(String name) throws Exception {
		String module = nodeDef(name).optString("module");
		if (!module.isEmpty()) {
			WbUtil.run(module, getParams(), request, true);
		}
		history(name, "robot");
		move(name, null);
	}

	/**
	 * Notes the active sub flow nodes whose sub flows are not started yet.
	 */
	public void setSubFlowNode() {
		subFlowNodes.clear();
		for (String name : obj("tasks").keySet()) {
			if ("subFlow".equals(type(name)) && !obj("tasks").getJSONObject(name).optBoolean("started")) {
				subFlowNodes.add(name);
			}
		}
	}

	/**
	 * Starts the sub flow (flowFile) of every sub flow node reached, counting them in subFlowCount.
	 */
	public void checkSubFlowStart(Connection conn) throws Exception {
		setSubFlowNode();
		if (subFlowNodes.isEmpty()) {
			return;
		}
		JSONObject own = getParams();
		for (String name : subFlowNodes) {
			JSONObject params = new JSONObject();
			for (String key : own.keySet()) {
				if (!key.startsWith("flow.")) {
					params.put(key, own.get(key));
				}
			}
			params.put("flow.parentId", flowId).put("flow.parentNode", name);
			JSONObject t = obj("tasks").getJSONObject(name).put("started", true);
			t.append("subFlows", Flow.startSubFlow(nodeDef(name).getString("flowFile"), params, request, response, conn));
			data.put("subFlowCount", data.optInt("subFlowCount") + 1);
		}
		subFlowNodes.clear();
		save(conn);
	}

	/**
	 * On the main flow: saves the lowered sub flow count.
	 */
	public void updateMainFlow(Connection conn) throws Exception {
		save(conn);
	}

	/**
	 * On the main flow: all its sub flows ended, so its sub flow nodes pass.
	 */
	public void doFinishAllSubFlow(Connection conn) throws Exception {
		recordActionUser();
		for (String name : new ArrayList<String>(obj("tasks").keySet())) {
			if ("subFlow".equals(type(name))) {
				history(name, "subFlowEnd");
				move(name, userId);
			}
		}
		save(conn);
		isSendMail();
		isSendSms();
		checkSubFlowStart(conn);
		recordFlowTo(conn);
		if (data.optInt("status") == 2 && !getParentFlowId().isEmpty()) {
			FlowObject main = new FlowObject(Flow.getFlowData(getParentFlowId(), request), null, request, response,
					null, false);
			main.data.put("subFlowCount", main.data.optInt("subFlowCount") - 1);
			if (main.data.optInt("subFlowCount") <= 0) {
				main.doFinishAllSubFlow(conn);
			} else {
				main.updateMainFlow(conn);
			}
		}
	}

	/**
	 * Records the session user as the starter, also in wb_flow_user.
	 */
	public void insertStartUser(Connection conn) throws Exception {
		data.put("startUser", userId).put("startUserName", userName);
		if (userId.isEmpty()) {
			return;
		}
		exec(conn, "delete from wb_flow_user where flow_id=? and user_id=?", flowId, userId);
		exec(conn, "insert into wb_flow_user (flow_id, user_id, need_process, is_cc) values (?, ?, 0, -1)", flowId,
				userId);
	}

	/**
	 * Saves a new flow instance.
	 */
	public JSONObject insert(Connection conn) throws Exception {
		save(conn);
		return row();
	}

	/**
	 * Saves the flow after an action; STATUS of the result is 2 when the flow ended.
	 */
	public JSONObject update(Connection conn, String fillUser, String actionName) throws Exception {
		save(conn);
		return row().put("FILL_USER", str(fillUser)).put("ACTION", str(actionName));
	}

	private void save(Connection conn) throws Exception {
		for (String name : obj("tasks").keySet()) {
			obj("tasks").getJSONObject(name).remove("specify");
			if (obj("tasks").getJSONObject(name).getJSONArray("users").length() == 0 && !"subFlow".equals(type(name))) {
				throw new IllegalStateException("Node \"" + title(name) + "\" has no user to process it.");
			}
		}
		if (data.optInt("status") != 3) {
			data.put("status", obj("tasks").length() == 0 ? 2 : 1);
		}
		if (isNew) {
			if (!data.has("startUser")) {
				data.put("startUser", userId).put("startUserName", userName);
			}
			exec(conn, "insert into WB_FLOW_INSTANCE (FLOW_ID, FLOW_DATA) values (?, ?)", flowId, data.toString());
			// the session's id is taken now: its next new flow gets another
			HttpSession session = request == null ? null : request.getSession(false);
			if (session != null && flowId.equals(session.getAttribute("flow.id"))) {
				session.removeAttribute("flow.id");
			}
		} else {
			exec(conn, "update WB_FLOW_INSTANCE set FLOW_DATA=? where FLOW_ID=?", data.toString(), flowId);
		}
		isNew = false;
	}

	private JSONObject row() {
		return new JSONObject().put("FLOW_ID", flowId).put("TITLE", data.optString("flowTitle"))
				.put("NODE_NAME", listNode()).put("STATUS", data.optInt("status", 1))
				.put("PARENT_FLOW_ID", getParentFlowId()).put("START_USER_ID", data.optString("startUser"))
				.put("LAST_USER_ID", data.optString("lastUser"));
	}

	private String listNode() {
		return obj("tasks").length() == 0 ? data.optString("endNode") : String.join(",", obj("tasks").keySet());
	}

	/**
	 * Writes the flow's row of wb_flow_list (a deleted one, status 4, keeps its status) and its
	 * rows of wb_flow_user: waiting users (1, 0), copies (0, 1), users who acted (0, -1).
	 */
	public void recordFlowTo(Connection conn) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		List<String[]> list = query(conn, "select status from wb_flow_list where flow_id=?", flowId);
		if (list.isEmpty()) {
			exec(conn, "insert into wb_flow_list (list_id, flow_id, title, flow_name, node_name, status, parent_flow_id, "
					+ "start_user_id, start_user_disp_name, last_user_id, last_user_disp_name, last_modify_date) "
					+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", SysUtil.getId(), flowId, data.optString("flowTitle"),
					data.optString("title"), listNode(), data.optInt("status", 1), getParentFlowId(),
					data.optString("startUser"), data.optString("startUserName"), data.optString("lastUser"),
					data.optString("lastUserName"), now);
		} else if (!"4".equals(list.get(0)[0])) {
			exec(conn, "update wb_flow_list set title=?, node_name=?, status=?, last_user_id=?, last_user_disp_name=?, "
					+ "last_modify_date=? where flow_id=?", data.optString("flowTitle"), listNode(),
					data.optInt("status", 1), data.optString("lastUser"), data.optString("lastUserName"), now, flowId);
		}
		Map<String, int[]> rows = new LinkedHashMap<String, int[]>();
		for (String user : strings(arr("cc"))) {
			rows.put(user, new int[] { 0, 1 });
		}
		rows.put(data.optString("startUser"), new int[] { 0, -1 });
		for (int i = 0; i < arr("history").length(); i++) {
			rows.put(arr("history").getJSONObject(i).optString("user"), new int[] { 0, -1 });
		}
		for (String user : waitingUsers()) {
			rows.put(user, new int[] { 1, 0 });
		}
		rows.remove("");
		exec(conn, "delete from wb_flow_user where flow_id=?", flowId);
		for (Map.Entry<String, int[]> e : rows.entrySet()) {
			exec(conn, "insert into wb_flow_user (flow_id, user_id, need_process, is_cc) values (?, ?, ?, ?)", flowId,
					e.getKey(), e.getValue()[0], e.getValue()[1]);
		}
	}

	/**
	 * Mails the users of the nodes just reached whose sendMail is set (settings mail.* of
	 * ck-config.properties). Returns true when a mail went out.
	 */
	public boolean isSendMail() {
		boolean sent = false;
		for (Map.Entry<String, List<String>> e : toNotify("sendMail").entrySet()) {
			try {
				List<String> to = new ArrayList<String>();
				for (String[] row : query(null, "select email from wb_user where user_id in (" + marks(e.getValue().size())
						+ ") and email is not null", e.getValue().toArray())) {
					to.add(row[0]);
				}
				if (to.isEmpty()) {
					continue;
				}
				new SyncSendFlowMail(PropKit.getProperty("mail.smtp.host"), PropKit.getProperty("mail.username"),
						PropKit.getProperty("mail.password"), Boolean.parseBoolean(PropKit.getProperty("mail.smtp.auth")))
						.syncSendEmail(PropKit.getProperty("mail.fromUser"), String.join(",", to), "", "",
								notice(e.getKey()), notice(e.getKey()) + " (" + flowId + ")", null, request, null, null);
				sent = true;
			} catch (Exception ex) {
				log.error("Mail of flow " + flowId + " failed", ex);
			}
		}
		return sent;
	}

	/**
	 * There is no SMS gateway: logs the text it would send to the users of the nodes just reached
	 * whose sendSms is set. Returns true when there was one.
	 */
	public boolean isSendSms() {
		Map<String, List<String>> map = toNotify("sendSms");
		for (Map.Entry<String, List<String>> e : map.entrySet()) {
			log.info("SMS (no gateway, not sent) to users " + e.getValue() + ": " + notice(e.getKey()));
		}
		return !map.isEmpty();
	}

	private Map<String, List<String>> toNotify(String flag) {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		for (String name : reached) {
			JSONObject t = obj("tasks").optJSONObject(name);
			if (t != null && nodeDef(name).optBoolean(flag)) {
				List<String> users = strings(t.getJSONArray("users"));
				users.remove(userId);
				if (!users.isEmpty()) {
					map.put(name, users);
				}
			}
		}
		return map;
	}

	private String notice(String name) {
		return "Flow \"" + data.optString("flowTitle") + "\" waits for you at \"" + title(name) + "\".";
	}

	/**
	 * Moves the flow from the node: leaves it along its task's next or the lines that hold.
	 */
	private void move(String name, String by) throws Exception {
		JSONObject t = (JSONObject) obj("tasks").remove(name);
		List<String> next = t.has("next") ? strings(t.getJSONArray("next")) : targets(name);
		if (next.isEmpty()) {
			throw new IllegalStateException("No line leaves node \"" + title(name) + "\" whose condition holds.");
		}
		JSONObject m = new JSONObject().put("node", name).put("by", str(by)).put("task", t).put("to", new JSONArray());
		data.put("lastMove", m);
		for (String to : next) {
			if (!obj("tasks").has(to)) {
				m.getJSONArray("to").put(to);
			}
			activate(to, name, null);
		}
	}

	/**
	 * Makes the node active: an end node ends its branch, a kept task comes back, a node passed
	 * before waits for who passed it, any other for its users and roles; a robot runs at once.
	 */
	private void activate(String name, String from, String back) throws Exception {
		JSONObject n = nodeDef(name);
		reached.add(name);
		if ("end".equals(type(name))) {
			data.put("endNode", name);
			return;
		}
		if (obj("tasks").has(name)) {
			return;
		}
		JSONObject t = (JSONObject) obj("keep").remove(name);
		if (t == null) {
			List<String> users = actors(name);
			t = task(users.isEmpty() ? resolve(n, "users", "roles") : users);
			if (users.isEmpty() && n.optBoolean("specify")) {
				t.put("specify", true);
			}
			t.put("from", from);
		}
		if (back != null) {
			t.put("next", new JSONArray().put(back));
		}
		obj("tasks").put(name, t);
		for (String user : resolve(n, "ccUsers", "ccRoles")) {
			add(arr("cc"), user);
		}
		if ("robot".equals(type(name))) {
			runRobot(name);
		}
	}

	private List<String> targets(String name) {
		List<String> list = new ArrayList<String>();
		JSONArray lines = data.getJSONArray("lines");
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			if (name.equals(line.optString("from")) && holds(line.optJSONObject("condition"))) {
				list.add(line.getString("to"));
			}
		}
		return list;
	}

	/**
	 * A line condition {param, op (= != > >= < <=), value} on a flow param; numbers compare as
	 * numbers.
	 */
	private boolean holds(JSONObject c) {
		if (c == null) {
			return true;
		}
		String a = getParams().optString(c.getString("param")), b = c.optString("value");
		int cmp;
		try {
			cmp = Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			cmp = a.compareTo(b);
		}
		switch (c.optString("op", "=")) {
		case "!=":
			return cmp != 0;
		case ">":
			return cmp > 0;
		case ">=":
			return cmp >= 0;
		case "<":
			return cmp < 0;
		case "<=":
			return cmp <= 0;
		default:
			return cmp == 0;
		}
	}

	/**
	 * Whether the node's pass rule ("1", a count "n" or a rate "n%") holds once the acting user has
	 * passed too; users asked for assistance count as the user who asked.
	 */
	private boolean ruleMet(String name, JSONObject t) {
		int done = t.getJSONArray("done").length(), total = done;
		Set<String> asking = new HashSet<String>();
		JSONObject proxy = t.optJSONObject("proxy");
		for (String user : strings(t.getJSONArray("users"))) {
			JSONObject p = proxy == null ? null : proxy.optJSONObject(user);
			if (p != null && "assist".equals(p.optString("type"))) {
				asking.add(p.optString("of"));
			} else {
				total++;
			}
		}
		total += asking.size();
		String rule = nodeDef(name).optString("passRule").trim();
		if (rule.endsWith("%")) {
			return (done + 1) * 100 >= total * Double.parseDouble(rule.substring(0, rule.length() - 1));
		}
		return done + 1 >= Math.min(rule.isEmpty() ? 1 : Integer.parseInt(rule), total);
	}

	/**
	 * Adds a node with the users of userData (its keys) and the pass rule, with the given lines
	 * leaving it; it copies the acting node's dialogs and notices.
	 */
	private String addNode(String name, String passName, String title, String rule, JSONObject userData,
			JSONArray lines) {
		List<String> users = entrusted(keys(userData));
		if (users.isEmpty()) {
			throw new IllegalArgumentException("No user is given for the new node.");
		}
		JSONObject here = nodeDef(node);
		String base = empty(name) ? node + "_sign" : name;
		name = base;
		for (int i = 1; findNode(name) != null; i++) {
			name = base + "_" + i;
		}
		data.getJSONArray("nodes").put(new JSONObject().put("name", name).put("title", empty(title) ? name : title)
				.put("type", "node").put("passRule", empty(rule) ? "1" : rule).put("passName", str(passName))
				.put("users", new JSONArray(users)).put("dialog", here.optString("dialog"))
				.put("viewDialog", here.optString("viewDialog")).put("sendMail", here.optBoolean("sendMail"))
				.put("sendSms", here.optBoolean("sendSms")));
		for (int i = 0; i < lines.length(); i++) {
			data.getJSONArray("lines").put(lines.getJSONObject(i).put("from", name));
		}
		return name;
	}

	/**
	 * The task of the acting node, which must wait for the session user.
	 */
	private JSONObject waiting() {
		JSONObject t = obj("tasks").optJSONObject(node());
		if (t == null || !has(t.getJSONArray("users"), userId)) {
			throw new IllegalStateException("Node \"" + str(node) + "\" of flow \"" + data.optString("flowTitle")
					+ "\" does not wait for user \"" + userId + "\".");
		}
		return t;
	}

	/**
	 * The acting node: the one checked, else the first active node waiting for the session user,
	 * else the end node of an ended flow.
	 */
	private String node() {
		if (node == null) {
			for (String name : obj("tasks").keySet()) {
				if (node == null && has(obj("tasks").getJSONObject(name).getJSONArray("users"), userId)) {
					node = name;
				}
			}
			if (node == null && obj("tasks").length() == 0 && !data.optString("endNode").isEmpty()) {
				return data.optString("endNode");
			}
		}
		return node;
	}

	private boolean involved() {
		if (userId.equals(data.optString("startUser")) || has(arr("cc"), userId)) {
			return true;
		}
		for (int i = 0; i < arr("history").length(); i++) {
			if (userId.equals(arr("history").getJSONObject(i).optString("user"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Users who passed the node before.
	 */
	private List<String> actors(String name) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < arr("history").length(); i++) {
			JSONObject e = arr("history").getJSONObject(i);
			if (name.equals(e.optString("node")) && PASS_ACTIONS.contains("," + e.optString("action") + ",")
					&& !list.contains(e.optString("user"))) {
				list.add(e.optString("user"));
			}
		}
		return list;
	}

	/**
	 * The node's users and the users of its roles (KS_USER_ROLE), each replaced by its delegate.
	 */
	private List<String> resolve(JSONObject n, String usersKey, String rolesKey) {
		Set<String> users = new LinkedHashSet<String>(strings(n.optJSONArray(usersKey)));
		for (String role : strings(n.optJSONArray(rolesKey))) {
			users.addAll(RoleUtil.getUserIdList(role, ""));
		}
		return entrusted(users);
	}

	private List<String> entrusted(Collection<String> users) {
		JSONObject map = obj("entrust");
		List<String> list = new ArrayList<String>();
		for (String user : users) {
			String to = map.optString(user, user);
			if (!to.isEmpty() && !list.contains(to)) {
				list.add(to);
			}
		}
		return list;
	}

	private List<String> specifyNodes() {
		List<String> list = new ArrayList<String>();
		for (String name : reached) {
			if (obj("tasks").has(name) && obj("tasks").getJSONObject(name).optBoolean("specify") && !list.contains(name)) {
				list.add(name);
			}
		}
		return list;
	}

	private Set<String> waitingUsers() {
		Set<String> users = new LinkedHashSet<String>();
		for (String name : obj("tasks").keySet()) {
			users.addAll(strings(obj("tasks").getJSONObject(name).getJSONArray("users")));
		}
		return users;
	}

	/**
	 * Follows hand-overs made on wb_flow_user alone (a leaver's entrust, a changed handler): a
	 * waiting user no longer listed there is replaced by a listed one not waiting yet.
	 */
	private void followList() throws Exception {
		List<String> added = new ArrayList<String>(), listed = new ArrayList<String>();
		for (String[] row : query(null, "select user_id from wb_flow_user where flow_id=? and need_process=1", flowId)) {
			listed.add(row[0]);
		}
		added.addAll(listed);
		added.removeAll(waitingUsers());
		for (String name : obj("tasks").keySet()) {
			JSONArray users = obj("tasks").getJSONObject(name).getJSONArray("users");
			for (int i = 0; i < users.length() && !added.isEmpty(); i++) {
				if (!listed.contains(users.getString(i))) {
					users.put(i, added.remove(0));
				}
			}
		}
	}

	private static List<String> proxied(JSONObject proxy, String of, String type) {
		List<String> list = new ArrayList<String>();
		for (String user : proxy.keySet()) {
			if (of.equals(proxy.getJSONObject(user).optString("of"))
					&& type.equals(proxy.getJSONObject(user).optString("type"))) {
				list.add(user);
			}
		}
		return list;
	}

	private JSONObject startNode() {
		JSONArray nodes = data.optJSONArray("nodes");
		for (int i = 0; nodes != null && i < nodes.length(); i++) {
			if ("start".equals(nodes.getJSONObject(i).optString("type"))) {
				return nodes.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject findNode(String name) {
		JSONArray nodes = data.getJSONArray("nodes");
		for (int i = 0; i < nodes.length(); i++) {
			if (nodes.getJSONObject(i).optString("name").equals(name)) {
				return nodes.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject nodeDef(String name) {
		JSONObject n = findNode(name);
		if (n == null) {
			throw new IllegalArgumentException("Node \"" + name + "\" does not exist.");
		}
		return n;
	}

	private String type(String name) {
		return nodeDef(name).optString("type", "node");
	}

	private String title(String name) {
		JSONObject n = name == null ? null : findNode(name);
		return n == null ? "" : n.optString("title", name);
	}

	private JSONObject obj(String key) {
		if (data.optJSONObject(key) == null) {
			data.put(key, new JSONObject());
		}
		return data.getJSONObject(key);
	}

	private JSONArray arr(String key) {
		if (data.optJSONArray(key) == null) {
			data.put(key, new JSONArray());
		}
		return data.getJSONArray(key);
	}

	private static JSONObject task(Collection<String> users) {
		return new JSONObject().put("users", new JSONArray(users)).put("done", new JSONArray());
	}

	private static Collection<String> keys(JSONObject o) {
		return o == null ? new ArrayList<String>() : o.keySet();
	}

	private static List<String> strings(JSONArray a) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; a != null && i < a.length(); i++) {
			list.add(a.optString(i));
		}
		return list;
	}

	private static boolean has(JSONArray a, String value) {
		return strings(a).contains(value);
	}

	private static void add(JSONArray a, String value) {
		if (!has(a, value)) {
			a.put(value);
		}
	}

	private static boolean drop(JSONArray a, String value) {
		boolean found = false;
		for (int i = a.length() - 1; i >= 0; i--) {
			if (value.equals(a.optString(i))) {
				a.remove(i);
				found = true;
			}
		}
		return found;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	private static String marks(int n) {
		return String.join(", ", java.util.Collections.nCopies(Math.max(n, 1), "?"));
	}

	/**
	 * Runs a query on the connection, or on a connection of its own when conn is null. An empty
	 * string is bound as null, as Oracle does.
	 */
	private static List<String[]> query(Connection conn, String sql, Object... args) throws Exception {
		Connection c = conn == null ? DbUtil.getConnection() : conn;
		try (PreparedStatement st = prepare(c, sql, args); ResultSet rs = st.executeQuery()) {
			List<String[]> rows = new ArrayList<String[]>();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getString(i + 1);
				}
				rows.add(row);
			}
			return rows;
		} finally {
			if (conn == null) {
				DbUtil.close(c);
			}
		}
	}

	private static int exec(Connection conn, String sql, Object... args) throws Exception {
		try (PreparedStatement st = prepare(conn, sql, args)) {
			return st.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object[] args) throws SQLException {
		PreparedStatement st = conn.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null || "".equals(args[i])) {
				st.setNull(i + 1, Types.VARCHAR);
			} else {
				st.setObject(i + 1, args[i]);
			}
		}
		return st;
	}
}
