// Stand-in for the maker's bw library (ks.fintech.bw.api), written from its callers.
package ks.fintech.bw.api.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log of resource-permission decisions, kept apart under the logger name "resourceLog".
 */
public class ResourceLogUtil {
	private static final Logger log = LoggerFactory.getLogger("resourceLog");

	public static void recordLog(String message) {
		log.info(message);
	}
}
