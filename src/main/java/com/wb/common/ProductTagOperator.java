/*
 * Provides the product tag as a long, cached in a volatile static field and loaded lazily. The
 * first read takes a class lock and tries the productTag file under wb/system of the web content.
 * If that file is missing or empty, it falls back to var.json and copies the tag into the
 * productTag file so later loads find it there. refreshProductTag clears the cache so the next
 * read reloads. Any load failure is logged and rethrown as a RuntimeException.
 */
package com.wb.common;

import com.wb.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ks.fintech.framework.utils.PathUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** productTag文件操作工具类 */
public class ProductTagOperator {
  private static Logger logger = LoggerFactory.getLogger(ProductTagOperator.class);
  private static volatile Long PRODUCT_TAG = null;

  /** 清除缓存的productTag，下次读取时重新加载 */
  public static void refreshProductTag() {
    PRODUCT_TAG = null;
  }

  /**
   * 获取productTag
   *
   * @return
   */
  public static long readProductTag() {
    try {
      // Read once into a local: refreshProductTag() may null the field at any time.
      Long productTag = PRODUCT_TAG;
      if (productTag == null) {
        synchronized (ProductTagOperator.class) {
          // Read again under the lock so a thread that waited here reuses the value another thread
          // just loaded, instead of reading the files again.
          productTag = PRODUCT_TAG;
          if (productTag == null) {
            productTag = readProductTagFromFile(); // 先从单独的文件中获取 productTag
            if (productTag == null) {
              productTag = readProductTagFromOldVarJson(); // 如果productTag不存在，重新从var.json文件中获取
            }
            PRODUCT_TAG = productTag;
          }
        }
      }
      logger.debug("read wb/system/productTag: {}", productTag);
      // Returning the local keeps the result even if refreshProductTag clears the field after it
      // was set.
      return productTag;
    } catch (Exception e) {
      logger.error("read wb/system/productTag error", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * 获取productTag
   *
   * @return
   */
  private static Long readProductTagFromFile() throws Exception {
    try {
      java.nio.file.Path filePath = getProductTagFilePath();
      if (!Files.exists(filePath)) {
        return null;
      }
      byte[] bytes = Files.readAllBytes(filePath);
      // A missing or empty file yields null, which triggers the var.json fallback; content that
      // exists but is not a number throws instead.
      if (bytes == null || bytes.length < 1) {
        return null;
      }
      String systemTag = new String(bytes, StandardCharsets.UTF_8);
      // All whitespace, such as a trailing newline, is stripped first, so a file holding 42
      // followed by a newline parses as 42.
      String tag = replaceBlank(systemTag);
      return Long.parseLong(tag);
    } catch (Exception e) {
      throw new Exception(e);
    }
  }

  /**
   * 从之前的var.json中读取产品标识
   *
   * @return
   */
  private static Long readProductTagFromOldVarJson() throws Exception {
    JSONObject var = JsonUtil.readObject(new File(getVarJsonFilePath()));
    JSONObject system = (JSONObject) var.get("sys");
    JSONObject app = (JSONObject) system.get("app");
    JSONArray productTagArray = app.getJSONArray("productTag");
    // Only the first element of sys.app.productTag is used, and it is written to the productTag
    // file before being parsed.
    String product_tag = productTagArray.get(0).toString();

    writeFile(product_tag); // 重新写入本地文件，下次使用就可以从本地文件中读取

    Long productTag = Long.parseLong(product_tag);

    logger.info("Read productTag from var.json, product: {}", productTag);
    return productTag;
  }

  /**
   * productTag写入本地文件中
   *
   * @param content 内容
   */
  private static void writeFile(String content) {
    try {
      java.nio.file.Path filePath = getProductTagFilePath();
      byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
      Files.write(filePath, bytes);
    } catch (IOException e) {
      logger.error("write wb/system/productTag error", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * 去空格
   *
   * @param str 传入字符串
   * @return
   */
  private static String replaceBlank(String str) {
    String dest = "";
    if (str != null) {
      Pattern p = Pattern.compile("\\s*|\t|\r|\n");
      Matcher m = p.matcher(str);
      dest = m.replaceAll("");
    }
    return dest;
  }

  /**
   * 获取productTag文件Path
   *
   * @return
   */
  private static java.nio.file.Path getProductTagFilePath() {
    String sep = File.separator;
    String path = PathUtil.getWebContent() + sep + "wb" + sep + "system" + sep + "productTag";
    File file = new File(path);
    return file.toPath();
  }

  private static String getVarJsonFilePath() {
    String sep = File.separator;
    return PathUtil.getWebContent() + sep + "wb" + sep + "system" + sep + "var.json";
  }
}
