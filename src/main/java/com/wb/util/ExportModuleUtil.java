/*
 * Serves a module export as a download. It reads the posted JSON: a list of paths, an optional
 * date filter and a file name. It has ExportUtil write each selected module, or the whole module
 * tree, into a fresh temporary directory. It zips that directory's contents into the response as a
 * .wb attachment and always deletes the directory afterwards.
 */
package com.wb.util;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.wb.common.Path;
import ks.fintech.framework.core.exception.KException;
import ks.fintech.framework.utils.DateUtils;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description: WEB端模块包导出工具类.
 */
@SuppressWarnings("unchecked")
public class ExportModuleUtil {

	/**
	 * Every path in fileRange must contain this segment, or the export is refused before anything
	 * is written.
	 */
	private static String WB_MODULES = "/wb/modules";
	/**
	 * A posted lastModified of "-1" means the same as no date, so every matching function is
	 * exported.
	 */
	private static String LASTDATESTR = "-1";

	/**
	 * 导出模块包.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public static void exportModule(HttpServletRequest request, HttpServletResponse response) throws Exception {

		Date lastModified = null;
		// get: post data
		JSONObject app = WebUtil.fetch(request);
		JSONArray fileRange = new JSONArray(app.getString("fileRange"));
		int j = fileRange.length();
		// optString falls back to null when the key is absent, so the date is parsed only when a
		// real value other than "-1" was posted, in the format yyyy-MM-dd.
		String dateStr = app.optString("lastModified", null);
		if (LASTDATESTR.equals(dateStr)) {
			dateStr = null;
		}
		if (app.has("lastModified") && dateStr != null) {
			lastModified = DateUtils.parse(dateStr, "yyyy-MM-dd");
		}

		// gen: temp empty dir
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		String zipTmpPath = new StringBuilder(
				String.valueOf(request.getSession().getServletContext().getRealPath("downloadTemp/")))
						.append(uuid).toString();
		FileUtil.createMkdirs(zipTmpPath);
		try {
			// An empty fileRange exports the whole module tree, starting from every root menu.
			if (j != 0) {
					for (int i = 0; i < j; i++) {
						if(!fileRange.optString(i).contains(WB_MODULES)) {
							throw new KException("导出模块包错误", "导出的模块必须位于模块目录下。");
						}
						// Each path is made relative before it is looked up in the menu and
						// function cache.
						ExportUtil.zipModules(zipTmpPath, Path.getRelativePath(fileRange.optString(i)), lastModified);
					}
			} else {
				ExportUtil.zipModules(zipTmpPath, "modules", lastModified);
			}

			// response stream out
			// -- Attachment实现附件下载
			response.setHeader("content-type", "application/force-download");
			// The download name is the posted filename with the wb extension added, encoded for
			// the requesting client.
			response.setHeader("content-disposition",
					new StringBuilder("attachment;").append(WebUtil
							.encodeFilename(request, FileUtil.addExtension(app.get("filename").toString(), "wb")))
									.toString());

			// If nothing was written, for instance because no function changed after the date, the
			// export ends in an error. The temporary directory is removed either way.
			File[] files = new File(zipTmpPath).listFiles();
			if (files.length > 0) {
				ZipUtil.zip(files, response.getOutputStream());
				response.flushBuffer();
				FileUtils.deleteDirectory(new File(zipTmpPath));
			} else {
				throw new KException("", "未找到符合指定范围内的文件或目录。。");
			}
		} finally {
			// This runs after both a successful send and a thrown error, so the temporary
			// directory never outlives the request.
			FileUtils.deleteQuietly(new File(zipTmpPath));
		}
	}

}
