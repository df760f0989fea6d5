/*
 * Drives workflow instances for HTTP handlers: starting a flow from a definition file, showing its
 * dialog, and applying actions such as pass, reject, the sign variants, turn, retreat and user
 * specification. New instances come from a flow file under ResourceManager.basePath, existing ones
 * from the FLOW_DATA JSON in WB_FLOW_INSTANCE; either way a FlowObject does the node logic. Most
 * entry points run on one connection with auto-commit off, roll back and rethrow on error, and
 * commit and close in finally. Flow parameters are copied into request attributes before modules
 * run, and the session attribute flow.id holds a new flow's id between dialog and action.
 */
package com.wb.workflow;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.wb.common.Base;
import com.wb.interact.ResourceManager;
import com.wb.util.DbUtil;
import com.wb.util.JsonUtil;
import com.wb.util.StringUtil;
import com.wb.util.WbUtil;
import com.wb.util.WebUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class Flow {

   /**
    * Logs each exception caught by the transactional entry points before it is rethrown with its
    * message only.
    */
   private static Log log = LogFactory.getLog(Flow.class);

   /**
    * Starts a sub flow using the given connection.
    * @param filename flow file name
    * @param params flow parameters
    * @param request HttpServletRequest
    * @param response HttpServletResponse
    * @return id of the started flow
    */
    public static String startSubFlow(String filename, JSONObject params, HttpServletRequest request, HttpServletResponse response, Connection conn)
            throws Exception {
        // The caller owns conn: nothing here commits, rolls back or closes it, so the sub flow's
        // rows join the caller's transaction.
        FlowObject flow = getFlowObject(filename, params, request, response);
        flow.verifyAllNode();
        flow.getEntrustUser(filename);

        // Parameters are re-read from the flow object after loading and verification, then exposed
        // as request attributes for the steps below.
        params = flow.getParams();
        WebUtil.applyAttributes(request, params);

        // When startRobot returns true, the insert, routing record and notifications below are
        // skipped and only the flow id is returned.
        if (!flow.startRobot(false, conn)) {
            flow.insert(conn);
            // Unlike the transactional start, the sub flow node is set here before the routing
            // record is written.
            flow.setSubFlowNode();
            flow.recordFlowTo(conn);
            flow.isSendMail();
            flow.isSendSms();
        }
        return flow.getFlowId();
    }

  /**
   * Loads the flow file and verifies it without saving a flow instance.
   * @param filename flow file name
   * @param params flow parameters
   * @throws Exception
   */
  public static void start(String filename, JSONObject params, Connection conn) throws Exception {
    // Only checks the definition and its delegated users; conn is not used and nothing is
    // persisted, so no request or response is supplied.
    FlowObject flow = getFlowObject(filename, params, null, null);
    flow.verifyAllNode();
    flow.getEntrustUser(filename);
  }

  /**
   * Starts a flow in its own transaction.
   * @param filename flow file name
   * @param params flow parameters
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @return id of the started flow
   */
  public static String start(String filename, JSONObject params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Attributes are applied twice: once from the caller's params before the flow object exists,
    // and again from the flow's own parameter set after verification.
    WebUtil.applyAttributes(request, params);
    FlowObject flow = getFlowObject(filename, params, request, response);
    flow.verifyAllNode();
    flow.getEntrustUser(filename);
    params = flow.getParams();
    WebUtil.applyAttributes(request, params);
    Connection conn = null;
    try {
      // One fresh connection with auto-commit off makes the insert, routing record and sub flow
      // setup a single unit of work.
      conn = DbUtil.getConnection();
      conn.setAutoCommit(false);
      if (!flow.startRobot(false, conn)) {
        flow.insert(conn);
        flow.recordFlowTo(conn);
        flow.setSubFlowNode();
        flow.isSendMail();
        flow.isSendSms();
      }
    } catch (Exception e) {
      if (conn != null) {
        conn.rollback();
      }
      log.error("error", e);
      throw new Exception(e.getMessage());
    } finally {
      // The finally block commits and closes on both paths, so the connection is released even
      // when an exception is rethrown.
      if (conn != null) {
        conn.commit();
        conn.close();
      }
    }
    return flow.getFlowId();
  }

  /**
   * Loads the flow file and verifies it without saving a flow instance.
   * @param filename flow file name
   * @throws Exception
   */
  public static void start(String filename) throws Exception {
    // The three-argument call resolves to start(String, JSONObject, Connection), so this only
    // loads and verifies the definition with no parameters.
    Flow.start(filename, null, null);
  }

  /**
   * Returns the dialog for starting a flow.
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   */
  public static void start(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    doOpen(request, response, 0);
  }

  /**
   * Returns the dialog for processing an existing flow.
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   */
  public static void open(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    doOpen(request, response, 1);
  }

  /**
   * Returns the dialog for viewing an existing flow.
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   */
  public static void view(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    doOpen(request, response, 2);
  }

  /**
   * mode 0: start, 1: open, 2: view.
   */
  private static void doOpen(HttpServletRequest request, HttpServletResponse response, int mode)
      throws Exception {
    // dialog stays null until one of the branches below builds it; a null dialog after that raises
    // an exception instead of being sent.
    JSONObject dialog = null;
    int flowNum = 0;
    String flowIds = null;
    // When starting, flowNum and flowIds stay at 0 and null and are passed to getDialog as such.
    String viewType = "";
    JSONObject params = JsonUtil.getObject(request.getParameter("params"));
    HttpSession session = request.getSession();
    FlowObject flow;
    // Any id left from an earlier start is dropped first, so only a start that reaches getDialog
    // puts a fresh one back.
    session.removeAttribute("flow.id");
    if (mode == 0) {
      flow = getFlowObject(request.getParameter("filename"), params, request, response);
    } else {
      flowIds = request.getParameter("flowId");
      viewType = request.getParameter("type");
      // For open and view, flowId may hold several comma-separated ids; only the first one's
      // stored data builds the flow, while the count and full list go to getDialog. For "7,9" the
      // flow is built from instance 7 with flowNum 2.
      String[] flowIdArray = flowIds.split(",");
      flowNum = flowIdArray.length;
      flow = new FlowObject(getFlowData(flowIdArray[0], request), params, request,
          response, null, false);
    }
    params = flow.getParams();
    WebUtil.applyAttributes(request, params);
    // Starting checks the whole definition, delegated users and the start node; open and view
    // instead require the requested node to be the active one.
    if (mode == 0) {
      flow.verifyAllNode();
      flow.getEntrustUser(request.getParameter("filename"));
      flow.verifyStartNode();
    }
    if (mode != 0) {
      flow.checkActiveNode(request.getParameter("nodeName"));
    }
    // Viewing reads the view dialog for viewType and never opens a connection or calls startRobot.
    if (mode == 2) {
      dialog = flow.getViewDialog(viewType);
      if (dialog == null) {
        throw new NullPointerException("\u6d41\u7a0b\u5f53\u524d\u8282\u70b9\u6ca1\u6709\u914d\u7f6e\u67e5\u770b\u5bf9\u8bdd\u6846\u5c5e\u6027\u3002");
      }
    } else {
      Connection conn = null;
      try {
        conn = DbUtil.getConnection();
        conn.setAutoCommit(false);
        // The first argument tells startRobot whether this is a start; a true result sends
        // {"robot":true} instead of a dialog.
        if (flow.startRobot((mode == 0), conn)) {
          dialog = new JSONObject();
          dialog.put("robot", true);
        } else {
          dialog = flow.getDialog(flowNum, flowIds);
          if (mode == 0) {
            // keep the new flow id in the session
            String id = params.optString("flow.id");
            session.setAttribute("flow.id", id);
          }
          if (dialog == null) {
            throw new NullPointerException("\u6d41\u7a0b\u5f53\u524d\u8282\u70b9\u6ca1\u6709\u914d\u7f6e\u5904\u7406\u5bf9\u8bdd\u6846\u5c5e\u6027\u3002");
          }
        }
      } catch (Exception e) {
        if (conn != null) {
          conn.rollback();
        }
        log.error("error", e);
        throw new Exception(e.getMessage());
      } finally {
        if (conn != null) {
          conn.commit();
          conn.close();
        }
      }
    }
    // Every mode ends by sending the chosen dialog JSON in the response.
    WebUtil.send(response, dialog);
  }

  /**
   * Performs one action on one flow within the caller's connection, without committing;
   * multDoAction supplies the connection and decides through needSend which call writes the
   * response.
   */
  private static void doAction(HttpServletRequest request, HttpServletResponse response,
      String actionName, String flowId, boolean needSend, Connection conn) throws Exception {
    // xFlowParams must be present and valid JSON, since it is parsed directly, while params goes
    // through JsonUtil.getObject.
    JSONObject flowParams = new JSONObject(request.getParameter("xFlowParams"));
    JSONObject params = JsonUtil.getObject(request.getParameter("params"));
    JSONObject result = null;
    JSONObject userData = flowParams.optJSONObject("userData");
    String opinionData = flowParams.optString("opinionData");
    String newNodeName = flowParams.optString("newNodeName");
    String passName = flowParams.optString("passName");
    String nodeTitle = flowParams.optString("nodeTitle");
    String passUsers = flowParams.optString("passUsers");

    boolean isSpecify = false;
    String fillUser = null;
    // An empty flowId means the action starts a new flow, which requires xFlowParams.filename.
    boolean isStart = StringUtil.isEmpty(flowId);
    FlowObject flow;
    JSONObject paramsObject;

    if (isStart) {
      String filename = flowParams.optString("filename");
      if (StringUtil.isEmpty(filename)) {
        throw new RuntimeException("Neither filename nor flowId is specified.");
      }
      flow = getFlowObject(filename, params, request, response);
      // On a start the flow is built, the start user is inserted and the flow is forwarded before
      // checking whether the next node needs users chosen.
      flow.recordActionUser();
      paramsObject = flow.getParams();
      WebUtil.applyAttributes(request, paramsObject);
      flow.insertStartUser(conn);
      flow.getEntrustUser(filename);
      flow.forward();
      isSpecify = flow.isSpecify(true, conn);
    } else {
      flow = new FlowObject(getFlowData(flowId, request), params, request, response,
          null, false);
      flow.recordActionUser();
      // For an existing flow the client's nodeName must match the active node before any action
      // runs.
      flow.checkActiveNode(flowParams.optString("nodeName"));
      paramsObject = flow.getParams();
      WebUtil.applyAttributes(request, paramsObject);
      // Action names not matched below change no node here but still go through remove and update
      // with that name.
      if ("pass".equals(actionName)) {
        flow.forward();
        isSpecify = flow.isSpecify(false, conn);
      } else if ("reject".equals(actionName)) {
        JSONArray rejectTo = flowParams.optJSONArray("rejectTo");
        boolean isMainFlow = flowParams.optBoolean("isMainFlow");
        // reject and fillSign return a user that is later passed to update; every other action
        // leaves fillUser null.
        fillUser = flow.reject(rejectTo, isMainFlow, conn);
      } else if ("beforeSign".equals(actionName)) {
        flow.beforeSign(newNodeName, passName, nodeTitle, passUsers, userData);
      } else if ("afterSign".equals(actionName)) {
        flow.afterSign(newNodeName, passName, nodeTitle, passUsers, userData);
      } else if ("plusSign".equals(actionName)) {
        flow.plusSign(userData);
      } else if ("turn".equals(actionName)) {
        flow.turn(userData, opinionData);
      } else if ("fillSign".equals(actionName)) {
        JSONArray fillSignTo = flowParams.optJSONArray("fillSignTo");
        boolean isMainFlow = flowParams.optBoolean("isMainFlow");
        fillUser = flow.fillSign(fillSignTo, isMainFlow, conn);
      } else if ("counterSign".equals(actionName)) {
        // counterSign passes the fixed "100%" where the other sign actions pass the client's
        // passUsers.
        flow.counterSign(newNodeName, passName, nodeTitle, "100%", userData);
      } else if ("assistSign".equals(actionName)) {
        flow.assistSign(userData, opinionData);
      } else if ("multSign".equals(actionName)) {
        flow.multSign(newNodeName, passName, nodeTitle, passUsers, userData);
      }
    }
    if (isSpecify) { // users of the next node have to be specified first
      // doSpecify's result replaces the rest of the step: no modules run and nothing is inserted
      // or updated; specifyUsers repeats these steps with the chosen user ids.
      result = flow.doSpecify(isStart);
    } else {
      // Step order is before module, node removal, the pass procedure, the client's module, the
      // after module, then persistence; an exception at any step reaches multDoAction, which rolls
      // back.
      executeModule(request, flow.getFlowAttribute("beforeModule"), paramsObject);
      flow.remove(actionName);
      // the procedure a pass runs is named by the flow definition, never by the client
      String procSql = flow.getFlowAttribute("procSql");
      if(StrUtil.isNotBlank(procSql) && "pass".equals(actionName)){
        // The procedure's result is read as a map; an O_RETURN_CODE other than "0" aborts the
        // action with O_RETURN_MSG as the exception message.
        Object res = DbUtil.run(request, procSql);
        if (res != null) {
          HashMap map = (HashMap) res;
          if (ObjectUtils.notEqual((map.get("O_RETURN_CODE")).toString(), "0")) {
            throw new RuntimeException((map.get("O_RETURN_MSG")).toString());
          }
        }
      }
      executeModule(request, flowParams.optString("module"), paramsObject);
      executeModule(request, flow.getFlowAttribute("afterModule"), paramsObject);
      if (isStart) {
        // A start inserts the new instance; an existing flow is updated, and its STATUS tells
        // checkSubFlowEnd whether a parent flow must be advanced.
        result = flow.insert(conn);
      } else {
        result = flow.update(conn, fillUser, actionName);
        checkSubFlowEnd(result.getInt("STATUS"), flow.getParentFlowId(), request, response, null, conn);
      }
      flow.isSendMail();
      flow.isSendSms();
      // After persistence, sub flows for the new node are started and the routing record is
      // written on the same connection.
      flow.checkSubFlowStart(conn);
      flow.recordFlowTo(conn);
      // The flow.id stored by doOpen is removed once the action has been applied.
      HttpSession session = request.getSession();
      if (session != null) {
        String id = (String) request.getSession().getAttribute("flow.id");
        if (StrUtil.isNotBlank(id)) {
          session.removeAttribute("flow.id");
        }

      }
    }

    // Only when needSend is true is the result written, so in a batch the last flow's result is
    // the response.
    if (needSend) {
      WebUtil.send(response, result);
    }
  }

  /**
   * Runs the given module with the flow parameters if the user may access it.
   * @param request
   * @param module
   * @param params
   * @throws Exception
   */
  private static void executeModule(HttpServletRequest request, String module, JSONObject params)
      throws Exception {
    // An empty module name does nothing.
    if (!StringUtil.isEmpty(module)) {
      // sys.params is set before the access check, so the module sees the flow parameters as a
      // request attribute as well as through its params argument.
      request.setAttribute("sys.params", params);
      // Access is checked for each module on its own; a denied module throws and aborts the
      // surrounding action.
      if (!WbUtil.canAccess(request, module)) {
        throw new RuntimeException("Access denied: " + module);
      }
      WbUtil.run(module, params, request, true);
    }
  }

  /**
   * Performs the action on each comma separated flow id in one transaction, or starts a new flow
   * when no flow id is given.
   * @param request
   * @param response
   * @param actionName action name, e.g. pass
   * @throws Exception
   */
  public static void multDoAction(HttpServletRequest request, HttpServletResponse response,
      String actionName) throws Exception {
    JSONObject flowParams = new JSONObject(request.getParameter("xFlowParams"));
    String flowIds = flowParams.optString("flowId");
    Connection conn = null;
    try {
      conn = DbUtil.getConnection();
      conn.setAutoCommit(false);
      // With ids "a,b,c", doAction runs for a and b with needSend false and for c with true, all
      // on one connection, so one failure rolls back all three.
      if (StrUtil.isNotBlank(flowIds)) {
        String[] idArray = flowIds.split(",");
        for (int i = 0; i < idArray.length; i++) {
          boolean needSend = false;
          String flowId = idArray[i];
          if (i == idArray.length - 1) {
            // 只有在最后 一次操作上添加提交到服务器
            needSend = true;
          }
          doAction(request, response, actionName, flowId, needSend, conn);
        }
      } else {
        // flowId为空 即为开始节点
        doAction(request, response, actionName, flowIds, true, conn);
      }
    } catch (Exception e) {
      // The rollback covers every flow processed so far in this request.
      if (conn != null) {
        conn.rollback();
      }
      log.error("error", e);
      throw new Exception(e.getMessage());
    } finally {
      if (conn != null) {
        conn.commit();
        conn.close();
      }
    }
  }

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public static void pass(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    multDoAction(request, response, "pass");
  }

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public static void reject(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    multDoAction(request, response, "reject");
  }

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public static void beforeSign(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    multDoAction(request, response, "beforeSign");
  }

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public static void afterSign(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    multDoAction(request, response, "afterSign");
  }

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public static void plusSign(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    multDoAction(request, response, "plusSign");
  }

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public static void fillSign(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    multDoAction(request, response, "fillSign");
  }

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public static void counterSign(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    multDoAction(request, response, "counterSign");
  }

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public static void assistSign(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    multDoAction(request, response, "assistSign");
  }

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public static void cancelAssiSign(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    delAssiOrTurn(request, response, "cancelAssiSign");
  }

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public static void cancelTurn(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    delAssiOrTurn(request, response, "cancelTurn");
  }

  /**
   * Cancels an assist sign or a turn on one existing flow; history and the after module are
   * handled before the transaction opens, and only cancelAssiOrTurn and the routing record run on
   * the connection.
   */
  public static void delAssiOrTurn(HttpServletRequest request, HttpServletResponse response,
      String actionName) throws Exception {
    JSONObject flowParams = new JSONObject(request.getParameter("xFlowParams"));
    JSONObject params = JsonUtil.getObject(request.getParameter("params"));
    JSONObject result = null;
    String flowId = flowParams.optString("flowId");
    String opinionData = flowParams.optString("opinionData");
    String nodeName = flowParams.optString("nodeName");
    FlowObject flow = new FlowObject(getFlowData(flowId, request), params, request, response,
        null, false);
    // The client's nodeName must be the active node, otherwise nothing below runs.
    flow.checkActiveNode(nodeName);
    flow.recordHistory(actionName);
    JSONObject paramsObject = flow.getParams();
    executeModule(request, flow.getFlowAttribute("afterModule"), paramsObject);
    Connection conn = null;
    try {
      conn = DbUtil.getConnection();
      conn.setAutoCommit(false);
      result = flow.cancelAssiOrTurn(actionName, opinionData, conn);
      flow.recordFlowTo(conn);
    } catch (Exception e) {
      if (conn != null) {
        conn.rollback();
      }
      log.error("error", e);
      throw new Exception(e.getMessage());
    } finally {
      if (conn != null) {
        conn.commit();
        conn.close();
      }
    }
    // The result of cancelAssiOrTurn is sent after the commit.
    WebUtil.send(response, result);
  }

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public static void multSign(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    multDoAction(request, response, "multSign");
  }

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public static void turn(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    multDoAction(request, response, "turn");
  }

  /**
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public static void retreat(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // Retreat works on a single flow with its own transaction rather than going through
    // multDoAction.
    JSONObject flowParams = new JSONObject(request.getParameter("xFlowParams"));
    JSONObject params = JsonUtil.getObject(request.getParameter("params"));
    JSONObject result = null;
    String flowId = flowParams.optString("flowId");
    String opinionData = flowParams.optString("opinionData");
    String nodeName = flowParams.optString("nodeName");
    FlowObject flow = new FlowObject(getFlowData(flowId, request), params, request, response,
        null, false);
    flow.checkActiveNode(nodeName);
    JSONObject paramsObject = flow.getParams();
    // needChange and isDeal are read before the after module runs and before the connection opens,
    // so they reflect the flow as loaded.
    Boolean needChange = flow.needChange();
    Boolean isDeal = flow.isDeal();
    executeModule(request, flow.getFlowAttribute("afterModule"), paramsObject);
    Connection conn = null;
    try {
      conn = DbUtil.getConnection();
      conn.setAutoCommit(false);
      result = flow.doRetreat(isDeal, opinionData, conn);
      // NEED_PROCESS 1 and IS_CC 0 are added to whatever doRetreat returns before it is sent.
      result.put("NEED_PROCESS", 1);
      result.put("IS_CC", 0);
      if (needChange) {
        // When needChange is true the parent flow is rebuilt from its stored data with no
        // parameters and changed on the same connection, so a failure there also rolls back the
        // retreat.
        FlowObject mainFlow = new FlowObject(getFlowData(flow.getParentFlowId(), request),
            null, request, response, null, false);
        mainFlow.changeMainFlow(conn);
      }
      flow.recordFlowTo(conn);
    } catch (Exception e) {
      if (conn != null) {
        conn.rollback();
      }
      log.error("error", e);
      throw new Exception(e.getMessage());
    } finally {
      if (conn != null) {
        conn.commit();
        conn.close();
      }
    }
    WebUtil.send(response, result);
  }

  /**
   * Reads the stored data of a flow instance.
   * @param flowId flow id
   * @return flow data
   */
  public static JSONObject getFlowData(String flowId, HttpServletRequest request) throws Exception {
    // Reads the instance on a connection from DbUtil.getConnection(request); only the result set
    // and statement are closed here.
    Connection conn = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      conn = DbUtil.getConnection(request);
      st = conn.prepareStatement("select FLOW_DATA from WB_FLOW_INSTANCE where FLOW_ID=?");
      st.setString(1, flowId);
      rs = st.executeQuery();
      // A missing FLOW_ID throws IllegalArgumentException whose message includes the id.
      if (!rs.next()) {
        throw new IllegalArgumentException("\u6d41\u7a0b\u201c" + flowId + "\u201d\u4e0d\u5b58\u5728\u3002");
      }
      // FLOW_DATA is read as an NCLOB string and parsed as a JSON object.
      String result = (String) DbUtil.getObject(rs, 1, Types.NCLOB);
      return new JSONObject(result);
    } finally {
      DbUtil.close(rs);
      DbUtil.close(st);
    }
  }

  /**
   * filename is resolved against ResourceManager.basePath and only its last path element is handed
   * on; constructions from a definition file pass that name and true, those from stored data pass
   * null and false.
   */
  private static FlowObject getFlowObject(String filename, JSONObject params,
                                          HttpServletRequest request, HttpServletResponse response) throws Exception {
    File file = new File(ResourceManager.basePath, filename);
    return new FlowObject(ResourceManager.getExecuteObject(request, file), params, request,
        response, file.getName(), true);
  }

  /**
   * When a sub flow has ended (status 2), decrements the sub flow count of its parent flow and
   * finishes the parent's sub flow stage once no sub flow is left.
   */
  private static void checkSubFlowEnd(int status, String parentFlowId, HttpServletRequest request, HttpServletResponse response, JSONObject params, Connection conn) throws Exception {
    // Only status 2 with a parent id is handled; other statuses and top-level flows return at
    // once.
    if (status == 2 && !StringUtil.isEmpty(parentFlowId)) {
      JSONObject parentFlowData = getFlowData(parentFlowId, request);
      // The count is read from the parent's stored JSON, decremented and written back before
      // wrapping: 3 becomes 2 and updateMainFlow saves it, 1 becomes 0 and doFinishAllSubFlow runs
      // instead. A missing count reads as 0 and becomes -1, taking the updateMainFlow path.
      int subFlowCount = parentFlowData.optInt("subFlowCount");
      subFlowCount--;
      parentFlowData.put("subFlowCount", subFlowCount);

      FlowObject flow = new FlowObject(parentFlowData, params, request, response,
          null, false);
      if (subFlowCount == 0) {
        // Only the finishing path copies the parent's parameters into request attributes.
        JSONObject paramsObject = flow.getParams();
        WebUtil.applyAttributes(request, paramsObject);
        flow.doFinishAllSubFlow(conn);
      } else {
        flow.updateMainFlow(conn);
      }
    }
  }

  /**
   * Completes pass actions once the client has picked users for the next node, for one new flow or
   * for each listed existing flow, in one transaction; it writes no response itself.
   */
  public static void specifyUsers(HttpServletRequest request, HttpServletResponse response) throws Exception {
    JSONObject flowParams = new JSONObject(request.getParameter("xFlowParams"));

    JSONObject params = JsonUtil.getObject(request.getParameter("params"));
    // 接收用户选中的人员
    String ids = request.getParameter("userIds");
    // A set keeps repeated USER_ID entries once, so [{"USER_ID":"u1"},{"USER_ID":"u1"}] yields one
    // id; each element must be an object with a USER_ID string, or getJSONObject or getString
    // throws.
    HashSet<String> userIds = new HashSet();
    if (StrUtil.isNotBlank(ids)) {
      JSONArray userIdsArray = new JSONArray(ids);
      if (userIdsArray.length() > 0) {
        for (int j = 0; j < userIdsArray.length(); j++) {
          JSONObject user = userIdsArray.getJSONObject(j);
          String userId = user.getString("USER_ID");
          userIds.add(userId);
        }
      }
    }
    String flowIds = request.getParameter("flowId"); // 接收任务ids
    // isStart is true only for the exact string "true".
    boolean isStart = "true".equals(request.getParameter("isStart"));
    // flowId must be present; when starting, each element still yields one new flow from fileName
    // and is passed to reloadSpecifyUsers as the flow id.
    String[] idArray = flowIds.split(",");
    FlowObject flow;
    String flowId;
    Connection conn = null;
    try {
      conn = DbUtil.getConnection();
      conn.setAutoCommit(false);
      // Every listed flow is processed on the same connection, so a failure in any of them rolls
      // back all.
      for (int i = 0; i < idArray.length; i++) {
        flowId = idArray[i];
        if (isStart) {
          // 1 [开始流程]
          String filename = request.getParameter("fileName");
          flow = getFlowObject(filename, params, request, response);
          flow.insertStartUser(conn);
          flow.getEntrustUser(filename);
        } else {
          // 非开始流程
          flow = new FlowObject(getFlowData(flowId, request), params,
              request, response, null, false);
        }
        // 记录流程节点操作信息数据
        flow.recordActionUser();
        // 将处理后的流程参数信息加载到上下文中
        JSONObject paramsObject = flow.getParams();
        WebUtil.applyAttributes(request, paramsObject);
        // The steps mirror the pass path of doAction, except that the procedure runs here for
        // every flow, since each one is a pass.
        executeModule(request, flow.getFlowAttribute("beforeModule"), paramsObject);
        flow.forward();
        flow.remove("pass");

        // the procedure a pass runs is named by the flow definition, never by the client
        String procSql = flow.getFlowAttribute("procSql");
        if (StrUtil.isNotBlank(procSql)) {
          Object res = DbUtil.run(request, procSql);
          if (res != null) {
            HashMap map = (HashMap) res;
            if (ObjectUtils.notEqual((map.get("O_RETURN_CODE")).toString(), "0")) {
              throw new RuntimeException((map.get("O_RETURN_MSG")).toString());
            }
          }
        }

        executeModule(request, flowParams.optString("module"), paramsObject);
        executeModule(request, flow.getFlowAttribute("afterModule"), paramsObject);

        // With no users chosen, reloadSpecifyUsers is skipped and the flow is saved as forward
        // left it.
        if (userIds.size() > 0) {
          flow.reloadSpecifyUsers(userIds, flowId, false, conn, isStart);
        }

        if (isStart) {
          flow.insert(conn);
        } else {
          // An existing flow is updated as a pass with an empty fill user string.
          flow.update(conn, "", "pass");
        }
        flow.recordFlowTo(conn);
        flow.isSendMail();
        flow.isSendSms();

        // As in doAction, a pending flow.id in the session is cleared after each flow.
        HttpSession session = request.getSession();
        if (session != null) {
          String id = (String) request.getSession().getAttribute("flow.id");
          if (StrUtil.isNotBlank(id)) {
            session.removeAttribute("flow.id");
          }
        }
      }
    } catch (Exception e) {
      if (conn != null) {
        conn.rollback();
      }
      log.error("error", e);
      throw new Exception(e.getMessage());
    } finally {
      if (conn != null) {
        conn.commit();
        conn.close();
      }
    }
  }

  /**
   * 得到所有流程文件目录
   *
   * @param request
   * @param response
   * @throws IOException
   */
  public static void getAllFiles(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Walks every file under wb/system/resources/workflow in the application path and keeps only
    // those whose path ends in ".flw", judged by its last four characters.
    List<File> list = FileUtil.loopFiles(new File(Base.path, "wb/system/resources/workflow"));
    File file;
    JSONObject item;
    JSONArray rows = new JSONArray();
    for (int i = 0; i < list.size(); i++) {
      file = list.get(i);
      String path = com.wb.util.FileUtil.getPath(file);
      String endWith = path.substring(path.length() - 4, path.length());
      if (".flw".equals(endWith)) {
        String name = StringUtil.select(file.getName(), path);
        item = new JSONObject();
        item.put("name", name);
        // The value is the path from the last "workflow" on; for a path ending in
        // workflow/hr/leave.flw the value is workflow/hr/leave.flw.
        int index = path.lastIndexOf("workflow");
        item.put("value", path.substring(index));
        rows.put(item);
      }
    }
    // Rows are sent as a JSON array of name/value objects; with no .flw files the array is empty.
    WebUtil.send(response, rows);
  }
}
