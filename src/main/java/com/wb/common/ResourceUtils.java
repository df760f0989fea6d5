/*
 * Applies per-user resource permissions when sys.resource.permControl is on. At login,
 * setResourcePers asks the Spring bean named by sys.resource.permBeanId for black and white
 * resource lists, using the role array the session holds under sys.roles, and stores those lists
 * in the session. resourceCanAccess later decides access for one item. It lets that same bean
 * judge only when several earlier checks have not already settled the answer.
 */
package com.wb.common;

import com.ks.fintech.bw.api.FunctionEObj;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpSession;

import ks.fintech.bw.api.service.CacheServiceAware;
import ks.fintech.bw.api.service.ResourceServiceAware;
import ks.fintech.bw.api.utils.ResourceLogUtil;
import ks.fintech.bw.api.utils.VarUtils;
import ks.fintech.framework.core.exception.KException;
import ks.fintech.framework.utils.SpringContextUtil;

import org.springframework.util.StringUtils;

/**
 * 资源权限相关操作
 */
public class ResourceUtils
{
	public static final String RESOURCE_WHITE = "sys.resource.perms.white";

	public static final String RESOURCE_BLACK = "sys.resource.perms.black";

	public static boolean needResourcePer()
	{
		return Var.getBool("sys.resource.permControl");
	}

	public static void setResourcePers(HttpSession session, String userId, String userName)
			throws KException
	{
		// 未开启资源权限控制时不设置
		if (!needResourcePer())
		{
			return;
		}

		String resourcePermBeanId = VarUtils.getInstance().getString("sys.resource.permBeanId");
		if (StringUtils.isEmpty(resourcePermBeanId))
		{
			return;
		}
		ResourceServiceAware resourcePerm = (ResourceServiceAware) SpringContextUtil
				.getBean(resourcePermBeanId);
		if (resourcePerm != null)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("setResourcePers,userId=").append(userId).append(";userName=").append(userName);

			// The session must already hold sys.roles as a String array; a null list leaves any
			// earlier session value in place.
			List<String> balckResource = resourcePerm.getBlackResource(userId, userName,
					(String[]) session.getAttribute("sys.roles"));
			if (balckResource != null)
			{
				session.setAttribute(RESOURCE_BLACK, balckResource);
				sb.append(";balckResource=").append(balckResource.toString());
			}
			List<String> whileResource = resourcePerm.getWhiteResource(userId, userName,
					(String[]) session.getAttribute("sys.roles"));
			if (whileResource != null)
			{
				session.setAttribute(RESOURCE_WHITE, whileResource);
				sb.append(";whileResource=").append(whileResource.toString());
			}
			ResourceLogUtil.recordLog(sb.toString());
		}

	}

	/**
	 * 判断列表是否可以访问
	 * @param whiteResource
	 * @param blackResource
	 * @param itemPath
	 * @param funcId
	 * @param roles
	 * @return
	 * @throws KException
	 */
	public static boolean resourceCanAccess(List<String> whiteResource,
			List<String> blackResource, String itemPath, String funcId, String[] roles)
			throws KException
	{
		// 获取系统缓存中的功能信息
		CacheServiceAware roleCache = (CacheServiceAware) SpringContextUtil.getBean("sysCacheServcie");
		// funcId must be numeric: it is parsed before the control check, so a non-numeric id
		// throws even when control is off.
		FunctionEObj function = (FunctionEObj) roleCache.getFuncMap().get(Long.parseLong(funcId));
		// 未开启资源权限控制时均可访问
		if (!needResourcePer())
		{
			return true;
		}

		// 判断该菜单是否需要登录，若不需要登录，则可以查询到所有相关数据（缓存中没有的功能按需要登录处理）
		if (function != null && "0".equals(function.getLoginRequired()))
		{
			return true;
		}

		// An admin role allows everything; a null or empty role array denies access before the
		// bean is consulted.
		if (roles != null && roles.length > 0)
		{
			List<String> roleList = Arrays.asList(roles);
			if (roleList.contains("admin"))
			{
				return true;
			}
		} else
		{
			return false;
		}

		String resourcePermBeanId = VarUtils.getInstance().getString("sys.resource.permBeanId");
		ResourceServiceAware resourcePerm = (ResourceServiceAware) SpringContextUtil.getBean(resourcePermBeanId);
		if (resourcePerm != null)
		{
			// The function may be null here when funcId is not in the cache.
			return resourcePerm.resourceCanAccess(whiteResource, blackResource, itemPath, function, Arrays.asList(roles));
		}
		// If the bean lookup gives null, access is allowed.
		return true;
	}

}
