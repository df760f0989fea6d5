package com.wb.interact;

import com.wb.common.Base;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Checks on the modules kept under Base.modulePath.
 */
public class Service {
	/**
	 * Refuses a module whose file name is already used by a module at another place. name is the
	 * module's path relative to the modules folder ("a/b.xwl", "/" or "\" as separators); file is
	 * the module's own file, which may keep its name (null for a new module). Names that are no
	 * .xwl file, such as folders, pass.
	 */
	public static void checkMoudle(String name, File file) {
		String path = name.replace('\\', '/');
		if (!path.endsWith(".xwl") || !Base.modulePath.isDirectory()) {
			return;
		}
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		for (File module : FileUtils.listFiles(Base.modulePath, new String[] { "xwl" }, true)) {
			String modulePath = Base.modulePath.toPath().relativize(module.toPath()).toString().replace('\\', '/');
			if (module.getName().equals(fileName) && !module.equals(file) && !modulePath.equals(path)) {
				throw new IllegalArgumentException("Module name \"" + fileName + "\" is already used by \""
						+ modulePath + "\".");
			}
		}
	}
}
