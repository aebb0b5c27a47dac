/*
 * Holds transfer projects keyed by project ID, in one lazily created shared instance. FileOutter
 * adds a project when it offers a file, and looks projects up by ID when it accepts, rejects,
 * cancels or reports progress.
 */
package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.framework.model.TransferingProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferingProjectManager {

	private static TransferingProjectManager instance;
	private Object lock = new Object();

	public static TransferingProjectManager getInstance() {
		if (TransferingProjectManager.instance == null) {
			TransferingProjectManager.instance = new TransferingProjectManager();
		}
		return TransferingProjectManager.instance;
	}

	private Map projects = new HashMap();

	public void add(TransferingProject sendingFileProject) {
		synchronized (lock) {
			projects.put(sendingFileProject.getProjectID(), sendingFileProject);
		}
	}

	public TransferingProject get(String projectID) {
		return (TransferingProject) projects.get(projectID);
	}

	/**
	 * Copies the values into a new list, so a caller iterating it is unaffected by later add or
	 * remove calls.
	 */
	public List getAll() {
		return new ArrayList(projects.values());
	}

	public void remove(String projectID) {
		projects.remove(projectID);
	}

}
