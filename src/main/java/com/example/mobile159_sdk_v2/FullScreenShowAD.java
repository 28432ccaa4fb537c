/*
 * Wraps a Context and starts FullScreenAD_Activity from it. The app id, page id, CPV flag and demo
 * flag are passed as extras under the keys AppId, PageId, IsCPV and Demo. Each LoadFullScreenAD
 * call launches the activity again.
 */
package com.example.mobile159_sdk_v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FullScreenShowAD {
	/**
	 * The context that this instance starts the ad activity from.
	 */
	public Context m_Context = null;

	public FullScreenShowAD(Context context) {
		m_Context = context;
	}

	public void LoadFullScreenAD(String strAppID, String strPageID,
			boolean bIsCPV, boolean bIsDemo) {

		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putBoolean("Demo", bIsDemo);
		b.putString("AppId", strAppID);
		b.putString("PageId", strPageID);
		b.putBoolean("IsCPV", bIsCPV);
		intent.putExtras(b);
		intent.setClass(m_Context, FullScreenAD_Activity.class);
		m_Context.startActivity(intent);
	}

}
