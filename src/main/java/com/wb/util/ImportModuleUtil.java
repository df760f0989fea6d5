/*
 * Imports an uploaded .wb module package, which is a zip archive. It sets up menu permissions for
 * directory entries and syncs function content and permissions for file entries. The upload is
 * buffered in memory so the archive can be read again for each entry. For every entry it looks up
 * the folder.json that governs it, so each child list comes from that file's index array. It
 * rejects entries that point outside the module directory.
 */
package com.wb.util;

import com.alibaba.fastjson.JSON;
import com.ks.fintech.bw.support.PermUtil;
import com.syspatch.zip.ZipEntry;
import com.syspatch.zip.ZipInputStream;
import com.wb.common.UrlBuffer;
import com.wb.common.Var;
import com.wb.interact.Service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ks.fintech.framework.core.exception.KException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

/**
 * Description: WEB端模块包导入工具类.
 */
@SuppressWarnings("unused")
public class ImportModuleUtil {

	private static Log log = LogFactory.getLog(ImportModuleUtil.class);

	/**
	 *导入模块包.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public static void importModule(HttpServletRequest request, HttpServletResponse response) throws Exception {

		boolean urlAdded = false;

		boolean overwritten = false;// 是否覆盖

		ZipEntry z = null;
		String name = null;

		String sysUser = null;
		String content = null;
		List<String> childList = new ArrayList<String>();
		// get: post data
		JSONObject app = WebUtil.fetch(request);
		// A request without file__name is not a module import and returns without sending
		// anything.
		if (!app.has("file__name")) {
			return;// 非模块导入返回
		}
		overwritten = Boolean.parseBoolean(app.getString("overwritten")); // 是否覆盖权限
		if (!app.getString("file__name").toLowerCase().endsWith(".wb")) {
			throw new KException("引入模块包错误", "模块包文件扩展名须为.wb");
		}
		// get: file object from request
		InputStream in = (InputStream) app.opt("file");
		// The upload is copied into memory because the archive is scanned once in the main loop
		// and once more for every entry's folder.json.
		ByteArrayOutputStream inCache = FileUtil.cloneInputStream(in);
		ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(inCache.toByteArray()));
		try {
			zipStream.fileCharset = Var.getString("sys.locale.filenameCharset");
			sysUser = (String) request.getSession().getAttribute("sys.username");
			while ((z = zipStream.getNextEntry()) != null) {
				name = z.getName();
				// The name is checked before any permission or content is written. An escaping
				// entry aborts the import, although entries handled earlier stay applied.
				if (isOutsideModules(name)) {
					throw new KException("引入模块包错误", "模块包中的文件必须位于模块目录下。");
				}
				// 检查包名是否冲突
				Service.checkMoudle(name, null);
				// Each lookup opens a new stream over the buffered bytes, so the main loop's
				// position in zipStream is not disturbed.
				content = getFolderJsonContentByPath(new ByteArrayInputStream(inCache.toByteArray()), name);
				String path = FileUtil.getPath(new StringBuilder("modules").append(File.separator).append(name).toString());
				if (!StringUtils.isEmpty(content)) {
					// A missing or unreadable folder.json gives an empty child list instead of an
					// error.
					childList = getChildFileNameList(content);
				} else {
					childList = new ArrayList<String>();
				}

				if (z.isDirectory()) {
					// 新建菜单权限
					path = path.substring(0, path.length() - 1);
					PermUtil.menuPerm(path, sysUser, childList);
					continue;
				}

				// url.json and folder.json are only read as metadata and are never saved as module
				// files.
				if (name.equals("url.json")) {
					continue;
				} else if (name.equals("folder.json")) {
					continue;// 根目录为shotPath，则不处理。
				}

				// save: other files
				PermUtil.syncPerm(path, StringUtil.getStringA(zipStream), sysUser,
						childList, overwritten);
			}
			// save: urls to db
			if (urlAdded) {
				UrlBuffer.save();
			}
		} finally {
			zipStream.close();
		}
		// send: result
		WebUtil.send(response, null, true);
	}

	/**
	 * 根据路径名称获取对应文件夹下的folder.json内容
	 * 
	 * @param in zip包输入流
	 * @param path 文件名
	 * @return
	 * @throws Exception
	 */
	public static String getFolderJsonContentByPath(InputStream in, String path)
			throws Exception {
		// Scans the archive for an entry equal to the folder.json path that fixPath derives from
		// the given name. It returns the first match as text, or null when there is no match or
		// reading fails, in which case the error is logged.
		ZipEntry z = null;
		String name = null;
		ZipInputStream zipStream = new ZipInputStream(in);

		try {
			zipStream.fileCharset = Var.getString("sys.locale.filenameCharset");
			path = fixPath(path);
			while ((z = zipStream.getNextEntry()) != null) {
				name = z.getName();
				if (name.contains("folder.json")) {
					if (name.equals(path)) {
						return StringUtil.getStringA(zipStream);
					}
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
		return null;
	}

	/**
	 * 判断模块包中的条目名称是否指向模块目录之外
	 * 
	 * @param name 条目名称
	 * @return
	 */
	private static boolean isOutsideModules(String name) {
		// Backslashes are normalized first, so "a\..\b" is caught as "a/../b". Absolute names,
		// names containing a colon, such as a drive letter, and any ".." segment are all rejected.
		String normalized = name.replace('\\', '/');
		if (normalized.startsWith("/") || normalized.contains(":")) {
			return true;
		}
		for (String part : normalized.split("/")) {
			if ("..".equals(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 修正路径
	 * 
	 * @param path
	 * @return
	 */
	private static String fixPath(String path) {
		// Maps an entry name to the folder.json that describes it. For example, "a/b/" becomes
		// "a/folder.json", "a/" becomes "folder.json", and "a/f.xwl" becomes "a/folder.json".
		// Other names are returned unchanged.
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
			if (path.contains("/")) {
				path = path.substring(0, path.lastIndexOf("/") + 1) + "folder.json";
			} else {
				path = "folder.json";
			}

		}
		if (path.endsWith(".xwl")) {
			path = path.substring(0, path.lastIndexOf("/") + 1) + "folder.json";
		}
		return path;
	}

	public static List<String> getChildFileNameList(String content) {
		// The index array written by ExportUtil's mkFolder lists the child names in sequence
		// order.
		com.alibaba.fastjson.JSONObject obj = JSON.parseObject(content);
		return obj.getJSONArray("index").toJavaList(String.class);
	}

	/**
	 * 
	 * URLMap.
	 * 
	 * @param stream
	 * @return
	 * @throws IOException
	 * @throws Exception
	 */
	public static Map getUrlMap(ZipInputStream stream) throws IOException,
			Exception {

		// Reads the rest of the current entry as text, passes it through StringUtil.encode, and
		// turns the parsed JSON object into a Map.
		String json = StringUtil.encode(StringUtil.getStringA(stream));

		return new JSONObject(json).toMap();

	}

}
