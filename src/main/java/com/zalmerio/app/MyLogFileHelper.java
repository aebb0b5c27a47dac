/*
 * Reads the app's log directory. getLogFileList returns the absolute paths of every entry under
 * APP_DATA.APP_LOG_PATH, subdirectories included, and getLogContent splits one file into entries.
 * Both return an empty list on blank input, a missing directory or any exception.
 */
package com.zalmerio.app;

import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyLogFileHelper {
	public static final String TAG = ".MyLogFileHelper";

	public static List<String> getLogFileList() {
		List<String> list = new ArrayList<String>();
		try {
			if (!MyUtils.isBlank(APP_DATA.APP_LOG_PATH)) {
				File file = new File(APP_DATA.APP_LOG_PATH);
				if (file.exists() && file.isDirectory()) {
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						String filePath = files[i].getAbsolutePath();
						list.add(filePath);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public static List<String> getLogContent(String fileName) {
		List<String> list = new ArrayList<String>();
		try {
			if (!MyUtils.isBlank(fileName)) {
				String contentStr = MyFileHelper.readFile(fileName);
				if (!MyUtils.isBlank(contentStr)) {
					// Entries are separated by three newlines, so a file reading a, three
					// newlines, b yields two entries.
					List<String> tempList = MyUtils.spiltStringToList(
							contentStr, "\n\n\n");
					if (tempList.size() > 0)
						list.addAll(tempList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
