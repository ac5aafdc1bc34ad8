/*
 * Builds alert dialogs by numeric ID and shows them by posting to a shared Handler. Only ID 1012
 * is handled. It produces a data connection confirmation with a tappable "don't show" row and Yes
 * and No buttons that report 10 and 11 to a DialogInteraction callback. Any other ID yields null.
 * Because showing is posted, the returned dialog may not be visible yet when the call returns.
 */
package com.sec.android.daemonapp.ap.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.android.daemonapp.ap.accuweather.R;

public class CommonDialog {
	/**
	 * Created when the class first loads, so it posts to the Looper of that thread; every dialog
	 * is shown through it.
	 */
	public static Handler handler = new Handler();

	private CommonDialog() {

	}

	/**
	 * Posts show() instead of calling it directly, and drops any exception it throws. The dialog
	 * is returned even when isShow is false, so a caller can show it later.
	 */
	private static AlertDialog show(final AlertDialog dialog, boolean isShow) {
		if (isShow && dialog != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						dialog.show();
					} catch (Exception e) {
					}
				}
			});
		}
		return dialog;
	}

	private static AlertDialog show(
			final AlertDialog.Builder alertDialogBuilder, boolean isShow) {
		AlertDialog dialog = alertDialogBuilder.create();
		return show(dialog, isShow);
	}

	public static AlertDialog.Builder makeBasicDialogBuilder(Context context,
			int dialogID) {
		return new AlertDialog.Builder(context);
	}

	/**
	 * Shows the dialog right away, with no closed callback.
	 */
	public static Dialog showDialog(Context context, int dialogID,
			DialogInteraction interactionOfClick) {
		return showDialog(context, interactionOfClick, null, dialogID, true);
	}

	/**
	 * Returns null for any dialogID other than 1012.
	 */
	public static Dialog showDialog(final Context context,
			final DialogInteraction interactionOfClick,
			DialogClosedInteraction dialogClosedInteraction, int dialogID,
			boolean isShow) {
		AlertDialog dialog = null;
		switch (dialogID) {
		case 1012:
			AlertDialog.Builder alertDialogBuilder = makeBasicDialogBuilder(
					context, dialogID);
			alertDialogBuilder.setTitle(R.string.dialog_title_charging);
			alertDialogBuilder
					.setIconAttribute(android.R.attr.alertDialogIcon);

			View confirm_view = View.inflate(context, R.layout.confirm_dst,
					null);
			TextView check_text = (TextView) confirm_view
					.findViewById(R.id.menu_settings_title);
			check_text.setText(R.string.message_data_connection);
			
			LinearLayout check_text_click = (LinearLayout) confirm_view.findViewById(R.id.dontshowtext);
			// Tapping the text row toggles the checkbox, which is looked up under the clicked row
			// v.
			check_text_click.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox)v.findViewById(R.id.dontshow);
					cb.setChecked(!(cb.isChecked()));
				}
			});
			
			CheckBox check_dontshow = (CheckBox) confirm_view.findViewById(R.id.dontshow);
			check_dontshow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
			
			
			alertDialogBuilder.setView(confirm_view);

			// Yes reports 10 and No reports 11; with a null callback the button only closes the
			// dialog.
			alertDialogBuilder.setPositiveButton(R.string.setting_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (interactionOfClick != null) {
								interactionOfClick
										.click(10);
							}
						}
					});
			alertDialogBuilder.setNegativeButton(R.string.setting_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (interactionOfClick != null) {
								interactionOfClick
										.click(11);
							}
						}
					});
			dialog = show(alertDialogBuilder, isShow);
			break;
		}
		return dialog;
	}
}
