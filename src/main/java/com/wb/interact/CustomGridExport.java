package com.wb.interact;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends exported grid data to the client.
 */
public class CustomGridExport {
	/**
	 * Sends bytes as a download named fileName. The name is given both plainly (percent-encoded
	 * UTF-8, which older browsers decode) and as RFC 5987 filename*.
	 */
	public static void respFile2Client(byte[] bytes, String fileName, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition",
				"attachment; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded);
		response.setContentLength(bytes.length);
		OutputStream out = response.getOutputStream();
		out.write(bytes);
		out.flush();
	}
}
