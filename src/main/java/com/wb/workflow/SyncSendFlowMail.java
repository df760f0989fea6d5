/*
 * Sends mail on a background thread using the SMTP settings held in the instance. Attachments are
 * fetched by object id and written as temporary files under Base.path. For each send, the thread
 * builds a MailSender, writes the attachments, and passes their paths as a comma-joined list.
 * Afterwards it closes the sender and deletes the files and their folder, whatever the outcome.
 * Attachments come from the file service bean when a "dynamicDataSources" bean exists, otherwise
 * from two file tables queried through the "jdbcTemplate" bean; errors are logged on the thread
 * and never reach the caller.
 */
package com.wb.workflow;

import com.wb.common.Base;
import com.wb.tool.MailSender;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import ks.fintech.basic.api.model.CustomFile;
import ks.fintech.basic.api.service.FileService;
import ks.fintech.framework.utils.SpringContextUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class SyncSendFlowMail
{
  private static final Logger log = LoggerFactory.getLogger(SyncSendFlowMail.class);

  private String smtp;
  private String username;
  private String password;
  private boolean needAuth;

  /**
   * Only stores the settings; nothing connects until a send runs.
   */
  public SyncSendFlowMail(String smtp, String username, String password, boolean needAuth)
    throws Exception
  {
    this.smtp = smtp;
    this.username = username;
    this.password = password;
    this.needAuth = needAuth;
  }

  public void syncSendEmail(final String from, final String to, final String cc, final String bcc, final String title, final String content, final String attachFiles, final HttpServletRequest request, final String attachObjects, final String attachObjectNames)
    throws Exception
  {
    // Each call starts a new thread named "SyncSendFlowMail", which reads the four settings
    // fields, and the call returns as soon as the thread starts.
    Thread t = new Thread(new Runnable() {
      public void run() {
        MailSender mailSender = null;
        String attachFileNames = null;
        List<String> attachFileList = null;
        try
        {
          mailSender = new MailSender(SyncSendFlowMail.this.smtp, SyncSendFlowMail.this.username, SyncSendFlowMail.this.password, SyncSendFlowMail.this.needAuth);
          // Kept in a local before sending so the finally block can delete the files even when
          // sending fails. If fetching throws, the list stays null, and the fetch helper has
          // already removed its own folder.
          attachFileList = SyncSendFlowMail.this.getAttachFileList(attachFiles);
          // With no attachments, attachFileNames stays null.
          if ((attachFileList != null) && (attachFileList.size() != 0)) {
            attachFileNames = StringUtils.join(attachFileList, ",");
          }
          mailSender.send(from, to, cc, bcc, title, content, attachFileNames, request, attachObjects, attachObjectNames);
        } catch (Exception e) {
          SyncSendFlowMail.log.error("发送邮件失败", e);
        } finally {
          // Close failures are logged on their own so that file cleanup still runs.
          if (mailSender != null)
            try {
              mailSender.close();
            } catch (Exception e) {
              SyncSendFlowMail.log.error("关闭邮件连接失败", e);
            }
          SyncSendFlowMail.this.delTmpFiles(attachFileList);
        }
      }
    }
    , "SyncSendFlowMail");
    t.start();
  }

  // Uses the file service when the dynamic data sources are available, otherwise reads the files via SQL
  private List<String> getAttachFileList(String attachFiles) throws Exception
  {
    try {
      // Only the presence of the bean matters. When it is missing the lookup throws and the SQL
      // path is used.
      SpringContextUtil.getBean("dynamicDataSources");
    }
    catch (Exception e) {
      return getFilesBySql(attachFiles);
    }
    return getFilesByNewMutiFileDown(attachFiles);
  }

  private List<String> getFilesByNewMutiFileDown(String attachFiles)
    throws Exception
  {
    FileService fileService = (FileService)SpringContextUtil.getBean("dwl_fileService");
    List<String> fileList = new ArrayList<String>();
    if (StringUtils.isNotBlank(attachFiles)) {
      // The commons-lang split skips empty tokens, so "a,,b" yields two ids.
      String[] objectIds = StringUtils.split(attachFiles.trim(), ",");
      List<CustomFile> files = fileService.getFilesByObjIds(objectIds);
      // No files means an empty list is returned and no folder is created.
      if ((files == null) || (files.size() == 0)) return fileList;
      // each send writes into its own folder, so attachments of the same name never meet
      File dir = Files.createTempDirectory(Base.path.toPath(), "mail").toFile();
      try {
        for (CustomFile file : files) {
          File destFile = new File(dir, file.getFileName());
          FileUtils.writeByteArrayToFile(destFile, file.getFileContent());
          // Paths are relative to Base.path: the folder name (starting with "mail") plus the file
          // name.
          fileList.add(dir.getName() + File.separator + file.getFileName());
        }
      } catch (Exception e) {
        // On any write failure the whole folder is removed and the exception rethrown, so no
        // partial set of files is left behind.
        FileUtils.deleteQuietly(dir);
        throw e;
      }
    }
    return fileList;
  }

  private List<String> getFilesBySql(String attachFiles) throws Exception {
    List<String> fileList = new ArrayList<String>();
    if (StringUtils.isNotBlank(attachFiles)) {
      String[] objectIds = StringUtils.split(attachFiles.trim(), ",");
      List<Map<String, Object>> list = getsFilesByObjId(objectIds);
      if ((list == null) || (list.size() == 0)) return fileList;
      // each send writes into its own folder, so attachments of the same name never meet
      File dir = Files.createTempDirectory(Base.path.toPath(), "mail").toFile();
      try {
        for (Map<String, Object> map : list ) {
          // For example, name "report" and extension "pdf" give "report.pdf". A null part is
          // appended as the text "null".
          String fileName = new StringBuilder().append(map.get("name")).append(".").append(map.get("extension")).toString();
          byte[] content = (byte[])map.get("content");
          File destFile = new File(dir, fileName);
          FileUtils.writeByteArrayToFile(destFile, content);
          fileList.add(dir.getName() + File.separator + fileName);
        }
      } catch (Exception e) {
        FileUtils.deleteQuietly(dir);
        throw e;
      }
    }
    return fileList;
  }

  private void delTmpFiles(List<String> attachFileList)
  {
    if ((attachFileList == null) || (attachFileList.size() == 0)) return;

    for (String fileName : attachFileList) {
      File tmpFile = new File(Base.path, fileName);
      // Delete results are ignored, so a file that is already gone does not stop the loop.
      tmpFile.delete();
      // the send's own folder goes with its last file
      tmpFile.getParentFile().delete();
    }
  }

  /**
   * Returns null when there are no ids. Otherwise it returns a list, possibly empty, of rows with
   * name, extension, create_time and content.
   */
  private List<Map<String, Object>> getsFilesByObjId(String[] objectIds) {
    List<Map<String, Object>> files = null;
    if ((objectIds == null) || (objectIds.length == 0)) return files;
    JdbcTemplate jdbcTemplate = (JdbcTemplate)SpringContextUtil.getBean("jdbcTemplate");
    String sql = "select a.name as name,a.extension as extension,a.create_time as create_time,b.content as content from wolfdata.t_files a left join wolfdata.t_file_content b on a.id = b.id where a.object_id = ? order by a.create_time asc"; for (String objectId : objectIds) {
      Object[] params = { 
        objectId };
      if (files == null) {
        files = new ArrayList<Map<String, Object>>();
      }
      // Runs one query per object id. Rows are appended in id order and, within each id, by create
      // time ascending.
      files.addAll(jdbcTemplate.queryForList(sql, params));
    }

    return files;
  }
}
