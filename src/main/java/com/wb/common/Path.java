/*
 * Normalises path strings to forward slashes and cuts them down to the part after the public path
 * marker from RoleUtils.
 */
package com.wb.common;

import java.util.ArrayList;
import java.util.List;

import ks.fintech.bw.api.utils.RoleUtils;

import org.springframework.util.StringUtils;

public class Path {

	public static String getRelativePath(String path) {

		String cleanPath = clean(path);
		int index = cleanPath.indexOf(RoleUtils.xwl_public_path);
		if (index >= 0) {
			String relaPath = cleanPath.substring(index + RoleUtils.xwl_public_path.length());

			return clean(relaPath);
		}

		// Without the marker the input comes back as given, not cleaned.
		return path;
	}

	public static String clean(String input) {
		// \\转为 /
		while (input.indexOf("\\") >= 0) {
			input = StringUtils.replace(input, "\\", "/");
		}
		// //转为 /
		while (input.indexOf("//") >= 0) {
			// A single replace pass can leave doubles, so the loop repeats: a///b becomes a//b,
			// then a/b.
			input = StringUtils.replace(input, "//", "/");
		}

		return input;
	}

	public static void main(String[] args) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 3200; i++) {
			ids.add(i + "");
		}
		List<String> idst = new ArrayList<>();

		int index = 1000;
		// Only lists longer than 1000 are split; 3200 ids give slices of 1000, 1000, 1000 and 200.
		if (ids != null && ids.size() > 1000) {
			for (int i = 0; i < ids.size(); i += 1000) {
				if (i + 1000 > ids.size()) { //不够1000轮询的结束的下标
					index = ids.size() - i;
				}
				//从原始list中按i位下标开始,分割出1000条子数据
				List<String> newIds = ids.subList(i, i + index);
				idst.addAll(newIds);
			}
		}
		System.out.println(idst.size());
		System.out.println(idst.toString());
	}
}
