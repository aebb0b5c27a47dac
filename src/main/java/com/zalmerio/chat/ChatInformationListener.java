/*
 * Static registry that maps an information type to its listeners. Producers fetch the list for a
 * type and call execute on each listener, passing a sender or project ID and a payload whose form
 * depends on the event.
 */
package com.zalmerio.chat;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatInformationListener {
	@SuppressLint("UseSparseArrays")
	public static Map<Integer, List<InformationListener>> chartListenerListMap = new HashMap<>();

	/**
	 * 增加监听
	 * 
	 * @param informationType
	 * @param listener
	 */
	public static void addInformationListener(int informationType,
			InformationListener listener) {
		List<InformationListener> listenerList = chartListenerListMap
				.get(informationType);
		// The first listener for a type creates the list. Adding the same listener twice stores it
		// twice, so it is called twice.
		if (listenerList == null) {
			listenerList = new ArrayList<>();
		}
		listenerList.add(listener);
		chartListenerListMap.put(informationType, listenerList);
	}

	/**
	 * 删除监听
	 * 
	 * @param informationType
	 * @param listener
	 */
	public static void removeInformationListener(int informationType,
			InformationListener listener) {
		List<InformationListener> listenerList = chartListenerListMap
				.get(informationType);
		if (listenerList != null) {
			listenerList.remove(listener);
			chartListenerListMap.put(informationType, listenerList);
		}
	}

	public static List<InformationListener> getChartListenerListMap(
			int informationType) {
		// Returns the live list, or null if nothing was ever added for the type.
		return chartListenerListMap.get(informationType);
	}

	public interface InformationListener {

		void execute(String senderID, Object info);

	}
}
