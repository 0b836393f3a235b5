/*
 * Holds one launcher activity's trimmed label, icon, package name and explicit launch intent, as
 * filled by MyService.loadAppLists and shown by AppListAdapter.
 */
package com.obrara.phonelink.highlander;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

@SuppressWarnings("serial")
public class AppInfo implements Serializable{
	
	private String name;
	private Drawable icon;
	private String packageName;
	/**
	 * Built with a ComponentName of the resolved package and activity class.
	 */
	private Intent intent;
	
	public String getName() {
		return name;
	}
	public void setIntent(Intent intent) {
		this.intent = intent;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Drawable getIcon() {
		return icon;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public Intent getIntent() {
		return intent;
	}
}
