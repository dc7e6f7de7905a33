/*
 * Holds one process-wide set of default UI style objects, all built from a single Context and
 * handed out through a static accessor. initInstance must run before getInstance. Each style
 * object is created once per manager, and the getters return those same objects, so a setter
 * called on one changes what every later caller sees. deallocInstance drops the shared manager,
 * after which getInstance logs and yields null until initInstance runs again.
 */
package com.cynonex.EvFramework.res;

import android.content.Context;

import com.cynonex.EvFramework.res.style.EvStyleButton;
import com.cynonex.EvFramework.res.style.EvStyleCommon;
import com.cynonex.EvFramework.res.style.EvStyleDialog;
import com.cynonex.EvFramework.res.style.EvStyleMenu;
import com.cynonex.EvFramework.res.style.EvStyleMessageBox;
import com.cynonex.EvFramework.res.style.EvStyleProgressView;
import com.cynonex.EvFramework.res.style.EvStyleTableViewTypeGrouped;
import com.cynonex.EvFramework.res.style.EvStyleTableViewTypePlain;
import com.cynonex.EvFramework.util.EvLog;

public class EvFrameworkResManager {
	private static final String LOG_TAG = EvFrameworkResManager.class
			.getSimpleName();

	/**
	 * Set only by initInstance and cleared only by deallocInstance.
	 */
	private static EvFrameworkResManager _instance = null;

	private Context m_context = null;

	private EvStyleCommon _styleCommon = null;
	private EvStyleButton _styleButton = null;
	private EvStyleDialog _styleDialog = null;
	private EvStyleMessageBox _styleMessageBox = null;
	private EvStyleMenu _styleMenu = null;
	private EvStyleTableViewTypePlain _styleTableViewTypePlain = null;
	private EvStyleTableViewTypeGrouped _styleTableViewTypegGrouped = null;
	private EvStyleProgressView _styleProgressView = null;

	// add other style here

	private EvFrameworkResManager(Context context) {
		// Every style reads this same context, and the density-based pixel sizes in the styles are
		// fixed now and not recomputed later.
		m_context = context;
		_styleCommon = new EvStyleCommon(context);
		_styleButton = new EvStyleButton(context);
		_styleDialog = new EvStyleDialog(context);
		_styleMessageBox = new EvStyleMessageBox(context);
		_styleMenu = new EvStyleMenu(context);
		_styleTableViewTypePlain = new EvStyleTableViewTypePlain(context);
		_styleTableViewTypegGrouped = new EvStyleTableViewTypeGrouped(context);
		_styleProgressView = new EvStyleProgressView(context);
	}

	public static void initInstance(Context context) {
		// Each call builds a fresh manager with fresh styles, so changes made through an earlier
		// instance are dropped.
		_instance = new EvFrameworkResManager(context);
	}

	public static EvFrameworkResManager getInstance() {
		// Without prior initialisation this logs an assertion message and a stack trace but does
		// not throw, and the null is returned to the caller.
		if (_instance == null) {
			EvLog.assertMsg(LOG_TAG, "instance not init, call initInstance first");
			EvLog.printStackTrace();
		}
		return _instance;
	}

	public static void deallocInstance() {
		_instance = null;
	}

	public Context getContext() {

		return m_context;
	}

	/**
	 * Resolves text through the stored context's resources, so initInstance must already have run.
	 */
	public String getString(int resId) {
		return m_context.getResources().getString(resId);
	}

	/**
	 * Each getter returns the shared instance, not a copy; to customise without affecting others,
	 * create a new style and fill it with copyFrom.
	 */
	public EvStyleCommon styleCommon() {
		return _styleCommon;
	}

	public EvStyleButton styleButton() {
		return _styleButton;
	}

	public EvStyleDialog styleDialog() {
		return _styleDialog;
	}

	public EvStyleMessageBox styleMessageBox() {
		return _styleMessageBox;
	}
	
	public EvStyleMenu styleMenu() {
		return _styleMenu;
	}

	public EvStyleTableViewTypePlain styleTableViewTypePlain() {
		return _styleTableViewTypePlain;
	}

	public EvStyleTableViewTypeGrouped styleTableViewTypeGrouped() {
		return _styleTableViewTypegGrouped;
	}

	public EvStyleProgressView styleProgressView() {
		return _styleProgressView;
	}

	// add other style getter here

}
