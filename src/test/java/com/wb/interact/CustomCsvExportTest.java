package com.wb.interact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wb.TestEnv;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/** A result set sent as a CSV download, through a temp file under the webapp's wb/template. */
public class CustomCsvExportTest {
	@Test
	void resultSetBecomesCsv() throws Exception {
		TestEnv.init();
		MockServletContext context = new MockServletContext() {
			@Override
			public String getRealPath(String path) {
				return new File("src/main/webapp").getAbsolutePath() + "/"; // the webapp root, as Tomcat gives it
			}
		};
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		MockHttpServletResponse response = new MockHttpServletResponse();
		HashMap<String, Object> grid = new HashMap<>(); // what the caller keeps for the request
		grid.put("headers", new JSONArray("[{text:'Id',field:'USER_ID'},{text:'User',items:[{text:'Name',field:'DISPLAY_NAME'}]}]"));
		grid.put("response", response);
		CustomCsvExport.varMap.put(request.toString(), grid);
		try (Connection conn = com.wb.util.DbUtil.getConnection();
				ResultSet rs = conn.createStatement().executeQuery("select USER_ID, DISPLAY_NAME from WB_USER where USER_ID in ('u1', 'u2')"
						+ " union all select 'x', 'Doe, \"J\"' from dual order by 1")) {
			CustomCsvExport.getInstance().customCsvExport(request, rs);
			ResultSet failing = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResultSet.class },
					(proxy, method, args) -> { throw new SQLException("connection lost"); }); // a read that fails
			grid.put("response", new MockHttpServletResponse());
			assertThrows(IOException.class, () -> CustomCsvExport.getInstance().customCsvExport(request, failing));
		}
		assertEquals("attachment; filename=\"data.csv\"; filename*=UTF-8''data.csv", response.getHeader("Content-Disposition"));
		assertEquals("\ufeffId,Name,\nu1,User 1,\nu2,User 2,\nx,\"Doe, \"\"J\"\"\",\n", response.getContentAsString(java.nio.charset.StandardCharsets.UTF_8));
	}
}
