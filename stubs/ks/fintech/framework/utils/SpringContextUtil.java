// Stand-in for the maker's framework library (ks.fintech.framework), written from its callers.
package ks.fintech.framework.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Declared as a bean, so Spring hands it the application context; static code then looks beans
 * up by id through getBean.
 */
public class SpringContextUtil implements ApplicationContextAware {
	private static volatile ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	/**
	 * Returns the bean with the given id; a missing bean throws, as the context does. Without a
	 * context (code run outside the web application) it returns null.
	 */
	public static Object getBean(String name) {
		ApplicationContext ctx = context;
		if (ctx == null) {
			return null;
		}
		return ctx.getBean(name);
	}
}
