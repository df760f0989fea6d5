/*
 * Mirrors the module tree under Base.modulePath into database tables and back again. saveMenu
 * walks the tree twice: getMenus gathers the entries that canDisplay does not exclude into
 * WB_RESOURCE_PATH, then getOperations with getFileInfo gathers the excluded folders and files
 * into WB_OPERATION_PATH. Each table is emptied and refilled in one transaction. permInit stamps
 * each .xwl with a new pkId and stores its role names in WB_MODULES_PERM, while updateModule
 * copies those stored roles back into the .xwl files. The static order counter is shared by every
 * getMenus call.
 */
package com.wb.interact;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;

import com.wb.common.Base;
import com.wb.common.Var;
import com.wb.splogic.SaveMenu;
import com.wb.util.DbUtil;
import com.wb.util.FileUtil;
import com.wb.util.JsonUtil;
import com.wb.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuEntry {
	/**
	 * Next FILE_SORT value, handed out in traversal order so a folder gets its number before its
	 * children; nothing in this class resets it, so a second saveMenu continues numbering from
	 * where the first stopped.
	 */
	private static int order = 1;

	private static final Logger logger = LoggerFactory.getLogger(IDEModulesPerm.class);

	/**
	 * Each save commits in its own transaction, so if the operation save fails, the menu rows
	 * already committed stay in place.
	 */
	public static void saveMenu(HttpServletRequest request, HttpServletResponse response) throws Exception {
		List<Map<String, Object>> menuList = new ArrayList<>();
		getMenus(null, menuList);
		savePathToOral(menuList);
		List<Map<String, Object>> operationsList = new ArrayList<>();
		getOperations(null, operationsList);
		saveOperationToOral(operationsList);
	}

	/**
	 * When the tree holds no .xwl files, savePerm is not called and no connection is opened.
	 */
	public static void permInit(HttpServletRequest request, HttpServletResponse response) throws Exception {
		List<Map<String, Object>> modulPerms = new ArrayList<>();
		getModulePerm(Base.modulePath, modulPerms);
		if (!modulPerms.isEmpty()) {
			savePerm(modulPerms);
		}
	}

	/**
	 * Each map must hold PK_ID, PATH, IS_DEFAULT, ROLES and OPERATOR. A null value throws on
	 * toString and no row of the batch is committed. A path's earlier row is replaced, so a
	 * second permInit leaves one row per path.
	 */
	public static void savePerm(List<Map<String, Object>> dataList) throws Exception {
		Connection connection = null;
		PreparedStatement st = null;
		PreparedStatement del = null;
		String sql = "insert into WB_MODULES_PERM(PK_ID,PATH,IS_DEFAULT,ROLES,OPERATOR,OPERATE_TIME) values(?,?,?,?,?,?)";
		try {
			connection = DbUtil.getConnection();
			connection.setAutoCommit(false);
			st = connection.prepareStatement(sql);
			// Each path's delete is batched alongside its insert, and all deletes run before any
			// insert, so the fresh row is not removed by its own delete.
			del = connection.prepareStatement("delete from WB_MODULES_PERM where PATH=?");
			for (Map<String, Object> map : dataList) {
				del.setString(1, map.get("PATH").toString());
				del.addBatch();
				st.setString(1, map.get("PK_ID").toString());
				st.setString(2, map.get("PATH").toString());
				st.setBoolean(3, Boolean.parseBoolean(map.get("IS_DEFAULT").toString()));
				st.setString(4, map.get("ROLES").toString());
				st.setString(5, map.get("OPERATOR").toString());
				st.setTimestamp(6, cn.hutool.db.sql.SqlUtil.toSqlTimestamp(new Date()));
				st.addBatch();
			}
			del.executeBatch();
			st.executeBatch();
			connection.commit();
		} catch (Exception e) {
			logger.error(" 初始化保存全部已有权限操作异常：" + e.getMessage());
			throw e;
		} finally {
			DbUtil.close(del);
			DbUtil.close(st);
			DbUtil.close(connection);
		}
	}

	private static void getModulePerm(File path, List<Map<String, Object>> modulPerms) throws Exception {
		// Recurses into every folder, including those canDisplay would leave out, so hidden
		// modules get permission rows too.
		File[] files = FileUtil.listFiles(path);
		for (File file : files) {
			if (file.isDirectory()) {
				getModulePerm(file, modulPerms);
			} else {
				String filename = file.getName();
				if (filename.endsWith(".xwl")) {
					Map<String, Object> map = new HashMap<>();
					JSONObject jo = JsonUtil.readObject(file);
					// The key names of the roles object become the comma-joined ROLES value, e.g.
					// {"admin":1,"user":1} gives admin,user; a file without a roles object leaves
					// roles null, keySet throws and the whole scan ends.
					JSONObject roles = (JSONObject) jo.opt("roles");
					Set<String> keys = roles.keySet();
					// The new id is written into the .xwl before any database row exists, so if
					// savePerm fails afterwards the files already carry ids that match no row.
					String pkId = IdUtil.simpleUUID();
					jo.put("pkId", pkId);
					FileUtil.syncSave(file, jo.toString());
					map.put("PK_ID", pkId);
					map.put("PATH", FileUtil.getModulePath(file));
					map.put("IS_DEFAULT", jo.has("isDefaultRole") ? jo.getBoolean("isDefaultRole") : false);
					map.put("ROLES", CollUtil.join(keys, ","));
					map.put("OPERATOR", "system");
					modulPerms.add(map);
				}
			}
		}
	}

	private static void savePathToOral(List<Map<String, Object>> dataList) throws Exception {
		Connection connection = null;
		PreparedStatement st = null;
		CallableStatement callableStatement = null;
		String sql = "DELETE from WB_RESOURCE_PATH";
		String sql1 = "insert into WB_RESOURCE_PATH(PATH,TITLE,INFRAME,ICON,"
				+ "PAGELINK,QTIP,PARENT_PATH,IS_FUNC,FILENAME,FILE_SORT) values(?,?,?,?,?,?,?,?,?,?)";
		try {
			connection = DbUtil.getConnection();
			connection.setAutoCommit(false);
			// 先清空再插入
			st = connection.prepareStatement(sql);
			// This delete is not committed on its own; it becomes permanent only with the commit
			// that follows the inserts and the menu step.
			st.executeUpdate();
			st.close();

			st = connection.prepareStatement(sql1);
			for (Map<String, Object> map : dataList) {
				st.setString(1, map.get("PATH").toString());
				// String.valueOf turns a missing key into the text "null": folder entries carry no
				// INFRAME, PAGELINK, QTIP or IS_FUNC, and top-level entries no PARENT_PATH, so
				// those columns get "null" rather than SQL NULL.
				st.setString(2, String.valueOf(map.get("TITLE")));
				st.setString(3, String.valueOf(map.get("INFRAME")));
				st.setString(4, String.valueOf(map.get("ICON")));
				st.setString(5, String.valueOf(map.get("PAGELINK")));
				st.setString(6, String.valueOf(map.get("QTIP")));
				st.setString(7, String.valueOf(map.get("PARENT_PATH")));
				st.setString(8, String.valueOf(map.get("IS_FUNC")));
				// PATH and FILENAME use toString, so a map without them throws; FILE_SORT must
				// parse as an integer, which getMenus supplies through order++.
				st.setString(9, map.get("FILENAME").toString());
				st.setInt(10, Integer.parseInt(map.get("FILE_SORT").toString()));
				st.addBatch();
			}
			st.executeBatch();
			// 调用存储过程保存菜单
			if (Var.getBool("sys.spLogic.isSpLogic")) {
				SaveMenu.getData();
			} else {
				String callString = "{call P_SAVEMENU()}";
				callableStatement = connection.prepareCall(callString);
				callableStatement.execute();
			}

			// Commit comes after the menu step, so an exception anywhere earlier leaves the delete
			// and the inserts uncommitted.
			connection.commit();
		} catch (Exception e) {
			logger.error("保存全部菜单信息存到物理菜单表操作异常：" + e.getMessage());
			throw e;
		} finally {
			DbUtil.close(st);
			DbUtil.close(callableStatement);
			DbUtil.close(connection);
		}
	}

	/**
	 * Collects visible menu entries depth-first: path is relative to Base.modulePath, with null
	 * meaning the root, and each folder's map is added before its contents, which are then read by
	 * recursing with the folder's module path.
	 */
	public static void getMenus(String path, List<Map<String, Object>> list) throws Exception {
		File base;
		if (path == null) {
			base = Base.modulePath;
		} else {
			base = new File(Base.modulePath, path);
		}
		File[] files = FileUtil.listFiles(base);
		JSONObject content = null;
		for (File subFile : files) {
			if (subFile.exists()) {
				// A true result means the entry is left out: hidden entries, folders without
				// folder.json and files not ending in .xwl. A left-out folder's contents are never
				// visited here.
				if (canDisplay(subFile)) {
					continue;
				}
				if (subFile.isDirectory()) {
					File file = new File(subFile, "folder.json");
					// canDisplay has already confirmed that folder.json exists, since a folder
					// without it returns true and is skipped above.
					content = JsonUtil.readObject(file);
					Map<String, Object> map = new HashMap<>();
					map.put("FILENAME", subFile.getName());
					map.put("PATH", FileUtil.getModulePath(subFile));
					map.put("TITLE", content.optString("title"));
					map.put("ICON", content.optString("iconCls"));
					// Entries directly under the root get no PARENT_PATH key.
					if (!subFile.getParentFile().equals(Base.modulePath)) {
						map.put("PARENT_PATH", FileUtil.getModulePath(subFile.getParentFile()));
					}
					map.put("FILE_SORT", order++);
					list.add(map);
					getMenus(map.get("PATH").toString(), list);
				} else {
					content = JsonUtil.readObject(subFile);
					Map<String, Object> map = new HashMap<>();
					map.put("FILENAME", subFile.getName());
					map.put("PATH", FileUtil.getModulePath(subFile));
					map.put("TITLE", content.optString("title"));
					map.put("INFRAME", content.optBoolean("inframe"));
					map.put("ICON", content.optString("iconCls"));
					map.put("PAGELINK", content.optString("pageLink"));
					map.put("QTIP", content.optString("qtip"));
					map.put("IS_FUNC", true);
					if (!subFile.getParentFile().equals(Base.modulePath)) {
						map.put("PARENT_PATH", FileUtil.getModulePath(subFile.getParentFile()));
					}
					map.put("FILE_SORT", order++);
					list.add(map);
				}
			}
		}
	}

	/**
	 * Returns true when an entry should be kept out of the menu: the hidden flag of folder.json or
	 * of the .xwl itself, or true for a folder with no folder.json and for a file that is not
	 * .xwl. For example, a folder whose folder.json has no hidden key returns false and is shown.
	 */
	public static boolean canDisplay(File file) throws IOException {
		if (file.isDirectory()) {
			File configFile = new File(file, "folder.json");
			if (configFile.exists()) {
				JSONObject content = JsonUtil.readObject(configFile);
				return content.optBoolean("hidden");
			}
		} else if (file.getName().endsWith(".xwl")) {
			JSONObject content = JsonUtil.readObject(file);
			return content.optBoolean("hidden");
		}
		return true;
	}

	/**
	 * Rebuilds every .xwl's roles from WB_MODULES_PERM in two passes: first each file with
	 * non-empty roles is reset to an empty roles object, then each database row with non-empty
	 * ROLES writes its roles back. A module with no row, or with empty ROLES, therefore ends with
	 * no roles.
	 */
	public static void updateModule(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, String> perms = new HashMap<>();
		Map<String, String> moduleTitles = new HashMap<>();
		scanModulePerm(Base.modulePath, perms, moduleTitles);

		Iterator<Map.Entry<String, String>> entries = perms.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();
			// Files whose roles are already empty are not rewritten.
			if (!entry.getValue().equals("")) {
				File file = new File(Base.modulePath, entry.getKey());
				JSONObject olddata = JsonUtil.readObject(file);
				JSONObject newRoles = new JSONObject();
				olddata.remove("roles");
				olddata.put("roles", newRoles);
				FileUtil.syncSave(file, olddata.toString(), "utf-8", true);
			}
		}

		// 查询数据库权限表，修改模块xwl文件的roles
		List<Map<String, Object>> list = selModulePerm();
		for (Map<String, Object> map : list) {
			// PATH is treated as relative to Base.modulePath, matching the module paths that
			// getModulePerm stored.
			String path = (String) map.get("PATH");
			String roles = (String) map.get("ROLES");
			if (StringUtil.isEmpty(roles)) {
				continue;
			}
			File file = new File(Base.modulePath, path);
			if (file.exists()) {
				JSONObject data = JsonUtil.readObject(file);
				JSONObject newRoles = new JSONObject();
				// ROLES is split on commas and each name maps to 1, e.g. "admin,user" gives
				// {"admin":1,"user":1}; a row whose path no longer exists on disk is skipped.
				String[] roleNames = roles.split(",");
				for (String role : roleNames) {
					newRoles.put(role, 1);
				}
				data.put("roles", newRoles);
				FileUtil.syncSave(file, data.toString(), "utf-8", true);
			}
		}

	}

	/**
	 * Fills perms with each .xwl's module path mapped to its comma-joined role names, and
	 * moduleTitles with its title; as in getModulePerm, a file without a roles object throws.
	 */
	private static void scanModulePerm(File path, Map<String, String> perms, Map<String, String> moduleTitles)
			throws Exception {
		File[] files = FileUtil.listFiles(path);
		for (File file : files) {
			if (file.isDirectory()) {
				scanModulePerm(file, perms, moduleTitles);
			} else {
				if (file.getName().endsWith(".xwl")) {
					String filePath = FileUtil.getModulePath(file);
					JSONObject jo = JsonUtil.readObject(file);
					String title = (String) jo.opt("title");
					JSONObject roles = (JSONObject) jo.opt("roles");
					Set<String> keys = roles.keySet();
					perms.put(filePath, CollUtil.join(keys, ","));
					moduleTitles.put(filePath, title);
				}
			}
		}
	}

	/**
	 * Reads every PATH and ROLES pair; ROLES may come back null, which updateModule checks with
	 * StringUtil.isEmpty before splitting.
	 */
	private static List<Map<String, Object>> selModulePerm() throws Exception {
		Connection connection = null;
		PreparedStatement st = null;
		String sql = "select PATH,ROLES from WB_MODULES_PERM";
		List<Map<String, Object>> list = new ArrayList<>();
		try {
			connection = DbUtil.getConnection();
			st = connection.prepareStatement(sql);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<>(2);
				map.put("PATH", rs.getString(1));
				map.put("ROLES", rs.getString(2));
				list.add(map);
			}
			return list;
		} catch (Exception e) {
			logger.error("查询全部的模块及其权限信息操作异常：" + e.getMessage());
			throw e;
		} finally {
			DbUtil.close(st);
			DbUtil.close(connection);
		}
	}

	/**
	 * Walks the tree for the entries getMenus leaves out: a visible entry is descended into
	 * through its module path, and a left-out one is handed to getFileInfo, which records it
	 * together with its contents.
	 */
	public static void getOperations(String path, List<Map<String, Object>> list) throws Exception {
		File base;
		if (path == null) {
			base = Base.modulePath;
		} else {
			base = new File(Base.modulePath, path);
		}
		File[] files = FileUtil.listFiles(base);
		for (File subFile : files) {
			if (subFile.exists()) {
				if (!canDisplay(subFile)) {
					getOperations(FileUtil.getModulePath(subFile), list);
				} else {
					getFileInfo(list, subFile);
				}
			}
		}
	}

	/**
	 * Records one left-out entry. If its parent folder is visible and not the root, the parent is
	 * added too, and list.contains compares map contents, so siblings sharing that parent add it
	 * only once. A folder is recorded only when it has a folder.json, and its children are then
	 * recorded recursively; a file is recorded only when it ends in .xwl.
	 */
	public static void getFileInfo(List<Map<String, Object>> list, File file) throws Exception {
		// 查询父级
		File parentFile = file.getParentFile();
		if (!canDisplay(parentFile) && !parentFile.equals(Base.modulePath)) {
			File newfile = new File(parentFile, "folder.json");
			if (newfile.exists()) {
				JSONObject content = JsonUtil.readObject(newfile);
				Map<String, Object> map = new HashMap<>();
				map.put("FILENAME", parentFile.getName());
				map.put("PATH", FileUtil.getModulePath(parentFile));
				map.put("TITLE", content.optString("title"));
				map.put("ICON", content.optString("iconCls"));
				if (!parentFile.getParentFile().equals(Base.modulePath)) {
					map.put("PARENT_PATH", FileUtil.getModulePath(parentFile.getParentFile()));
				}
				if (!list.contains(map)) {
					list.add(map);
				}
			}
		}
		if (file.isDirectory()) {
			// 查询操作文件夹信息
			File subfile = new File(file, "folder.json");
			if (subfile.exists()) {
				JSONObject content = JsonUtil.readObject(subfile);
				Map<String, Object> map = new HashMap<>();
				map.put("FILENAME", file.getName());
				map.put("PATH", FileUtil.getModulePath(file));
				map.put("TITLE", content.optString("title"));
				map.put("ICON", content.optString("iconCls"));
				if (!file.getParentFile().equals(Base.modulePath)) {
					map.put("PARENT_PATH", FileUtil.getModulePath(file.getParentFile()));
				}
				list.add(map);
			} else {
				// A folder without folder.json is dropped together with everything below it.
				return;
			}
			// 查询全部操作xwl文件
			File[] files = FileUtil.listFiles(file);
			for (File operFile : files) {
				if (operFile.exists()) {
					// Children go straight to getFileInfo without a canDisplay check, so every
					// .xwl under a left-out folder is recorded whatever its own hidden flag.
					getFileInfo(list, operFile);
				}
			}
		} else {
			if (file.getPath().endsWith(".xwl")) {
				JSONObject content = JsonUtil.readObject(file);
				Map<String, Object> map = new HashMap<>();
				map.put("FILENAME", file.getName());
				map.put("PATH", FileUtil.getModulePath(file));
				map.put("TITLE", content.optString("title"));
				map.put("INFRAME", content.optBoolean("inframe"));
				map.put("ICON", content.optString("iconCls"));
				map.put("PAGELINK", content.optString("pageLink"));
				map.put("QTIP", content.optString("qtip"));
				map.put("IS_FUNC", true);
				if (!file.getParentFile().equals(Base.modulePath)) {
					map.put("PARENT_PATH", FileUtil.getModulePath(file.getParentFile()));
				}
				list.add(map);
			}
		}
	}

	/**
	 * Follows the same empty-then-refill transaction as savePathToOral, without FILE_SORT and
	 * without the menu step; missing optional keys likewise become the text "null".
	 */
	private static void saveOperationToOral(List<Map<String, Object>> dataList) throws Exception {
		Connection connection = null;
		PreparedStatement st = null;
		try {
			connection = DbUtil.getConnection();
			connection.setAutoCommit(false);
			// 先清空在插入
			String sql = "DELETE from WB_OPERATION_PATH";
			st = connection.prepareStatement(sql);
			st.executeUpdate();
			st.close();
			String sql1 = "insert into WB_OPERATION_PATH(PATH,TITLE,INFRAME,ICON,"
					+ "PAGELINK,QTIP,PARENT_PATH,IS_FUNC,FILENAME) values(?,?,?,?,?,?,?,?,?)";
			st = connection.prepareStatement(sql1);
			for (Map<String, Object> map : dataList) {
				st.setString(1, map.get("PATH").toString());
				st.setString(2, String.valueOf(map.get("TITLE")));
				st.setString(3, String.valueOf(map.get("INFRAME")));
				st.setString(4, String.valueOf(map.get("ICON")));
				st.setString(5, String.valueOf(map.get("PAGELINK")));
				st.setString(6, String.valueOf(map.get("QTIP")));
				st.setString(7, String.valueOf(map.get("PARENT_PATH")));
				st.setString(8, String.valueOf(map.get("IS_FUNC")));
				st.setString(9, map.get("FILENAME").toString());
				st.addBatch();
			}
			st.executeBatch();

			connection.commit();
		} catch (Exception e) {
			logger.error("保存全部操作文件信息到操作文件表操作异常：" + e.getMessage());
			throw e;
		} finally {
			DbUtil.close(st);
			DbUtil.close(connection);
		}
	}
}
