package com.wb.interact;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.wb.util.WebUtil;

/**
 * Sends exported grid data to the client.
 */
public class CustomGridExport {
	/**
	 * Sends bytes as a download named fileName (see WebUtil.encodeFilename).
	 */
	public static void respFile2Client(byte[] bytes, String fileName, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; " + WebUtil.encodeFilename(request, fileName));
		response.setContentLength(bytes.length);
		OutputStream out = response.getOutputStream();
		out.write(bytes);
		out.flush();
	}
}
