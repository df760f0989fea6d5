// Stand-in for the maker's framework library (ks.fintech.framework), written from its callers.
package ks.fintech.framework.threadpool;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The shared pool for background tasks, created on first use. Its threads are daemons, so
 * endless tasks (such as the config refresh loop) do not keep the JVM alive.
 */
public class DefaultThreadPool {
	private static ThreadPoolTaskExecutor executor;

	public static synchronized ThreadPoolTaskExecutor getThreadPoolTaskExecutor() {
		if (executor == null) {
			ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();
			// core threads serve the queue; several so a long-running task does not block others
			pool.setCorePoolSize(4);
			pool.setThreadNamePrefix("DefaultThreadPool-");
			pool.setDaemon(true);
			pool.initialize();
			executor = pool;
		}
		return executor;
	}
}
