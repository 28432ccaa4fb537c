/*
 * A plain holder with a getter and a setter per field. Nothing is set when it is made, so each
 * getter returns null until its setter has run, and setters overwrite without checks.
 */
package com.Fenravo;

import android.graphics.drawable.Drawable;

/**
 * One installed app, as queryFilterAppInfo lists it.
 */
public class AppInfo {
	private String appLabel;
	private Drawable appIcon;
	private String pkgName;

	public String getAppLabel() {
		return appLabel;
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
}
