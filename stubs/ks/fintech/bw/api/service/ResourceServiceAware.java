// Stand-in for the maker's bw library (ks.fintech.bw.api), written from its callers.
package ks.fintech.bw.api.service;

import com.ks.fintech.bw.api.FunctionEObj;

import java.util.List;

/**
 * Resource permissions (the bean named by var sys.resource.permBeanId). A resource is an item
 * path inside a function's page; a user's white list grants resources, the black list denies them.
 */
public interface ResourceServiceAware {

	List<String> getWhiteResource(String userId, String userName, String[] roles);

	List<String> getBlackResource(String userId, String userName, String[] roles);

	/**
	 * Whether a user holding the lists and roles may use the item of the function.
	 */
	boolean resourceCanAccess(List<String> whiteResource, List<String> blackResource, String itemPath,
			FunctionEObj function, List<String> roles);
}
