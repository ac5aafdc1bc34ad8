/*
 * The progress and result screen of one sending job, opened from its notifications (action
 * SEND_PROGRESS or SEND_RESULT with the job's id, extra outboundId). It binds ClientService, takes
 * the job with getOutbound and listens to it, showing each peer through OutboundListAdapter under
 * a header with the job's state, its first file, how many more and the total size. A tap on the
 * header lists the files, and the menu cancels every peer. Leaving hands the job back: a job the
 * service asked to remove meanwhile is removed, a result opened from its notification is settled
 * as dismissing that notification would, and any other job is freed.
 */
package com.sec.android.app.FileShareClient;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.secutil.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class OutboundActivity extends Activity implements Outbound.IOutboundListener {
	private static final String TAG = "[FileShare][Client]";
	private static final String TAGClass = "OutboundActivity : ";

	private int mOutboundId;
	private Outbound mOutbound = null;
	private ClientService mClientService = null;
	private OutboundListAdapter mAdapter = null;
	private MenuItem mCancelAllItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outbound_layout);
		mOutboundId = getIntent().getIntExtra("outboundId", -1);
		Log.d(TAG, TAGClass + "onCreate : " + getIntent().getAction() + " [" + mOutboundId + "]");

		findViewById(R.id.totalstatus_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOutbound != null && mOutbound.getFileArrayList() != null) {
					mAdapter.showSendFileListDialog(mOutbound.getFileArrayList(), mOutbound.isComplete(),
							mOutbound.isComplete() ? mOutbound.getCurrentStateString() : null);
				}
			}
		});
		bindService(new Intent(this, ClientService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, TAGClass + "onDestroy");
		if (mAdapter != null) {
			mAdapter.dismissDialog();
		}
		if (mOutbound != null && mClientService != null) {
			mOutbound.setListener(null);
			if (mOutbound.getUseStatus() == Outbound.NEED_TO_REMOVE) {
				mClientService.destroyOutbound(mOutboundId);
			} else if (getIntent().getAction().startsWith(Outbound.SEND_RESULT)) {
				// The result notification was tapped away, so its delete intent never comes.
				mClientService.setNotiCnt(mClientService.getNotiCnt() - 1);
				mClientService.destroyOutbound(mOutboundId);
			} else {
				mOutbound.setUseStatus(Outbound.NOT_USED);
			}
		}
		if (mClientService != null) {
			unbindService(mConnection);
			mClientService = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mCancelAllItem = menu.add(R.string.cancel_all);
		mCancelAllItem.setIcon(R.drawable.header_cancel);
		mCancelAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		mCancelAllItem.setEnabled(mOutbound == null || !mOutbound.isComplete());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == mCancelAllItem && mAdapter != null) {
			mAdapter.showCancelAllConfirmDialog(mOutbound);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showHeader() {
		((TextView) findViewById(R.id.totalstatus_textview)).setText(mOutbound.isComplete()
				? mOutbound.getCurrentStateString() : getString(R.string.sending_files));
		ArrayList<File> files = mOutbound.getFileArrayList();
		if (files == null || files.isEmpty()) {
			((TextView) findViewById(R.id.fileName_textview)).setText(R.string.checking_files_to_send_ing);
			return;
		}
		((TextView) findViewById(R.id.fileName_textview)).setText(files.get(0).getName());
		((TextView) findViewById(R.id.more_textView)).setText(files.size() > 1
				? "(" + getString(R.string.pd_more, files.size() - 1) + ")" : "");
		((TextView) findViewById(R.id.totalsize_textView)).setText(getString(R.string.total) + " : "
				+ Formatter.formatFileSize(this, mOutbound.getTotalSize()));
	}

	@Override
	public void readyFilelist() {
		showHeader();
	}

	@Override
	public void updateReciver() {
		mAdapter.notifyDataSetChanged();
		showHeader();
	}

	@Override
	public void completed() {
		showHeader();
		if (mCancelAllItem != null) {
			mCancelAllItem.setEnabled(false);
		}
	}

	@Override
	public void Invalidate(boolean invalidate) {
		if (invalidate) {
			mOutbound = null;
			mClientService.destroyOutbound(mOutboundId);
			finish();
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mClientService = ((ClientService.ClinetServiceBinder) service).getService();
			mOutbound = mClientService.getOutbound(mOutboundId);
			Log.d(TAG, TAGClass + "onServiceConnected : " + mOutbound);
			if (mOutbound == null) {
				finish();
				return;
			}
			mOutbound.setUseStatus(Outbound.USED);
			mOutbound.setListener(OutboundActivity.this);
			mAdapter = new OutboundListAdapter(OutboundActivity.this, mOutbound);
			((ListView) findViewById(android.R.id.list)).setAdapter(mAdapter);
			showHeader();
			invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mClientService = null;
		}
	};
}
