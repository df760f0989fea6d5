/*
 * Answers a PDF preview link for a file under the web application's root. ToPdf reads the
 * inputFilePath parameter and answers an empty pdfUrl when the path is blank or resolves outside
 * the root. It passes a path ending in "pdf" straight back. Any other file is converted by
 * LibreOffice, through JODConverter, into the pdfDir folder under the root, and the link to the
 * new file is sent as pdfUrl in a JSON object.
 */
package com.wb.interact;

import com.wb.common.Var;
import com.wb.util.WebUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.artofsolving.jodconverter.OfficeDocumentConverter;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeException;
import org.artofsolving.jodconverter.office.OfficeManager;
import org.json.JSONException;
import org.json.JSONObject;

public class DocPreviewKit {
    private static Logger logger = Logger.getLogger("DocPreviewKit.class");


	public static void ToPdf(HttpServletRequest request, HttpServletResponse response){
		try {
			JSONObject json = new JSONObject();
			String inputFilePath = request.getParameter("inputFilePath");
			if (inputFilePath != null) {
				inputFilePath = inputFilePath.trim();
			}
			if (inputFilePath == null || inputFilePath.isEmpty()) {
				json.put("pdfUrl", "");
				WebUtil.send(response, json);
				return;
			}
			String root = request.getSession().getServletContext().getRealPath("/");
			String inputFileRootPath = root + inputFilePath;
			// The input is joined to the root before the check, so a parameter such as ../../x is
			// answered with an empty link.
			if (!isWithin(new File(String.valueOf(root)), new File(inputFileRootPath))) {
				json.put("pdfUrl", "");
				WebUtil.send(response, json);
				return;
			}
			// The check has no dot, so both "a.pdf" and "apdf" are returned unchanged as their
			// relative paths.
			if(inputFilePath.endsWith("pdf")) {
				json.put("pdfUrl" , inputFilePath);
				WebUtil.send(response, json);
				return;
			}
	        String outputFileDirPath = root + "pdfDir";
	        File pdfDir = new File(outputFileDirPath);
	        if(!pdfDir.exists()) {
	            pdfDir.mkdirs();
	        }
	        File inputFile = new File(inputFileRootPath);
	        String fileName = inputFile.getName();
	        int dot = fileName.lastIndexOf(".");
	        // A name is cut at its last dot, so report.v2.docx gives report.v2.pdf and a name
	        // without a dot just gets ".pdf" added. Inputs with the same base name in different
	        // folders map to one output file.
	        fileName = (dot == -1 ? fileName : fileName.substring(0, dot))+".pdf";
	        String outputFileRootPath = outputFileDirPath +"/"+ fileName;
	        File outputFile = new File(outputFileRootPath);
	        boolean converted = convert(inputFile, outputFile);
	        
	        // a failed conversion answers no link, as a refused input does
	        String outputFilePath = converted ? "./pdfDir/" + fileName : "";

			json.put("pdfUrl", outputFilePath);
			WebUtil.send(response, json);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. Adding the
	 * separator to the base stops a sibling such as /app-old from counting as inside /app.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Whether outputFile was written; a failure is printed.
	 */
	private static  boolean convert(File inputFile, File outputFile) {
		try {
			logger.info("libreOffice开始转换....................................");
			// LibreOffice home, from var.json sys.office.libreOfficeHome
			String libreOfficePath = Var.getString("sys.office.libreOfficeHome", "C:/Program Files/LibreOffice 5");
			// 获取默认的LibreOffice配置
			DefaultOfficeManagerConfiguration configuration = new DefaultOfficeManagerConfiguration(); 
			// 设置LibreOffice 安装目录
			configuration.setOfficeHome(new File(libreOfficePath)); 
			// 使用端口启动LibreOffice服务
			configuration.setPortNumber(8100); 
			// 构造OfficeManager对象
			OfficeManager officeManager = configuration.buildOfficeManager(); 
			// Each conversion starts its own office process on port 8100 and stops it in the
			// finally below, even when convert throws.
			officeManager.start(); 
			OfficeDocumentConverter converter = new OfficeDocumentConverter(officeManager);
			try {
				converter.convert(inputFile, outputFile);
			} finally {
				officeManager.stop();
			}
			logger.info("libreOffice转换结束....................................");
			return true;
		}catch (NullPointerException e1) {
			e1.printStackTrace();
		}catch (IllegalArgumentException e2) {
			e2.printStackTrace();
		}catch (IllegalStateException e3) {
			e3.printStackTrace();
		} catch (OfficeException e) {
			e.printStackTrace();
		}
		return false;
	   
	}

}
