/*
 * Process-wide holder for the section objects built from the config database. It keeps a map by id
 * and, separately, the list of root sections that the home screen shows as tabs. All access goes
 * through methods synchronized on the single instance.
 */
package com.velvotro.android.phoenix.models;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The sections loaded from the config database, by id, and the root ones in tab order.
 */
public class PMSectionCache {
	private static final PMSectionCache _instance = new PMSectionCache();

	private final Hashtable<Integer, PMSection> _sections = new Hashtable<Integer, PMSection>();
	private final List<PMSection> _rootSections = new ArrayList<PMSection>();

	public static PMSectionCache getInstance() {
		return _instance;
	}

	/**
	 * Empties both collections in one locked step.
	 */
	public synchronized void clear() {
		_sections.clear();
		_rootSections.clear();
	}

	public synchronized void put(int id, PMSection section) {
		_sections.put(id, section);
	}

	public synchronized void addRootSection(PMSection section) {
		_rootSections.add(section);
	}

	/**
	 * A copy of the root sections, or null while there are none.
	 */
	public synchronized List<PMSection> getRootSections() {
		return _rootSections.isEmpty() ? null : new ArrayList<PMSection>(_rootSections);
	}
}
