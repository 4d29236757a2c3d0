/*
 * Click handler that opens ReportProblemActivity from AboutActivity and asks for a result under
 * request code 25, which the owning activity receives.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.view.View;

public final class AboutReportClickListener implements View.OnClickListener
{
	public AboutReportClickListener(AboutActivity abstractGalleryActivity)
	{
		activity = abstractGalleryActivity;
	}

	@Override
	public final void onClick(View button)
	{
		activity.startActivityForResult(new Intent(activity, ReportProblemActivity.class), 25);
	}

	public final AboutActivity activity;
}
