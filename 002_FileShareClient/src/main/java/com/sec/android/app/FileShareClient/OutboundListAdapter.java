/*
 * Binds each Receiver of an Outbound transfer to a list row and owns the confirmation and
 * file-list dialogs shown over that list. getView uses the receiver's status code to pick one of
 * two sub-layouts per row. One is a progress layout with a count, a percentage and a cancel
 * control; the other is a summary layout with a device icon and a status message. All dialogs
 * share the single mAlertDialog field, and each show method dismisses the current one before
 * building its own, so this adapter keeps at most one open. Cancel actions reach the model only
 * through Receiver.cancel and Outbound.cancelAll.
 */
package com.sec.android.app.FileShareClient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.secutil.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class OutboundListAdapter extends BaseAdapter {
    
    private static final String TAG = "[FileShare][Client]";
    private static final String TAGClass = "OutboundListAdapter : ";
    private LayoutInflater mInflator;
    private Context mContext;
    /**
     * Holds the list object returned by getReceiverList; addItem and removeItem change that object
     * in place, and getView indexes into it by row position.
     */
    private ArrayList<Receiver> mItemList;
    /**
     * The one dialog currently tracked; every show method replaces it, and it is never reset to
     * null after dismissal.
     */
    private AlertDialog mAlertDialog = null;
    
    
    public OutboundListAdapter( Context context, Outbound outbound ){
        mContext = context;
        mInflator = LayoutInflater.from( mContext );
        mItemList = outbound.getReceiverList();
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get( position );
    }

    /**
     * Every row reports id 0, so item ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    public void addItem( Receiver r ){
        mItemList.add( r );
        // notifyDataSetChanged makes the attached list re-run getView for its rows; without it the
        // list would keep showing the old count.
        notifyDataSetChanged();
    }
    
    public void removeItem( int index ){
        // A negative index is ignored, while an index at or past the size still throws from
        // ArrayList.remove.
        if( index >= 0 ){
            mItemList.remove( index );
            notifyDataSetChanged();
        }        
    }
    
    @Override
    public View getView( int position, View convertView, ViewGroup parent){

        View v = null;
        
        // A recycled row keeps the visibility, text and listeners its previous binding set, so
        // each branch below sets both layouts' visibility explicitly.
        if( convertView == null ){
            v = mInflator.inflate(R.layout.outbound_list_item_adapter, parent, false);
        }else{
            v = convertView;
        }
        
        LinearLayout completeLayout = (LinearLayout) v.findViewById( R.id.item_complete );
        LinearLayout progressLayout = (LinearLayout) v.findViewById( R.id.item_progress );
        
        final Receiver receiver = mItemList.get( position );
        
        // Status 1004 alone selects the progress layout; every other status, including unknown
        // ones, goes to the summary layout.
        if( receiver.getStatus() == Receiver.STATUS_PROGRESS ){
            completeLayout.setVisibility( View.GONE );
            progressLayout.setVisibility( View.VISIBLE );
            
            TextView senderName = (TextView) v.findViewById( R.id.receiverName_textView1 );
            senderName.setText( receiver.getDeviceName() );
            
            TextView fileName = (TextView) v.findViewById( R.id.fileName_textview );
            // The lookup is null-checked, so the row layout may omit this view without a crash.
            if( fileName != null ){
                fileName.setText( " / " + receiver.getTranferFileName() );
            }
            
            TextView count = (TextView) v.findViewById( R.id.count_textView );
            // currentCount is shown one-based: currentCount 2 with totalCount 5 displays "3/5".
            count.setText( "" + (receiver.getCurrentCount()+1) + "/" + receiver.getTotalCount() );

            TextView rate = (TextView) v.findViewById( R.id.progressRate_textView );
            rate.setText("" + receiver.getProgress() + "%");

            ProgressBar progress = (ProgressBar) v.findViewById( R.id.upload_progressBar );
            progress.setProgress( receiver.getProgress() );

            RelativeLayout cancelButton = (RelativeLayout) v.findViewById( R.id.cancel_layout );
            cancelButton.setTag( Integer.valueOf(position) );
            // The listener captures this row's receiver, and rebinding a recycled row replaces the
            // previous listener, so a tap always targets the receiver currently shown.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick( View v) {
                    showCancelConfirmDialog( receiver );
                }
            });
            
        } else {
            completeLayout.setVisibility( View.VISIBLE );
            progressLayout.setVisibility( View.GONE );
            
            ImageView deviceType = (ImageView) v.findViewById(R.id.device_type_imageView);
            deviceType.setBackgroundResource( receiver.getDeviceTypeIcon() );
            
            TextView senderName = (TextView) v.findViewById(R.id.receiverName_textView2);
            senderName.setText( receiver.getDeviceName() );
            
            TextView info = (TextView) v.findViewById(R.id.transferInfo_textView);
            
            ProgressBar progressItem = (ProgressBar) v.findViewById( R.id.connecting_progress );
            
            switch( receiver.getStatus() ){
                // errorCause 1 and 2 give the same message and 3 gives another; any other cause
                // leaves whatever text the recycled row last showed.
                case Receiver.STATUS_ERROR:
                    if( receiver.getErrorCause() == Receiver.ERROR_CONNECT_FAIL ){
                        info.setText(mContext.getString( R.string.connection_failed )); 
                    } else if( receiver.getErrorCause() == Receiver.ERROR_SVC_NOT_FOUND ) {
                        info.setText(mContext.getString( R.string.file_share_service_not_available )); 
                    } else if( receiver.getErrorCause() == Receiver.ERROR_UNKNOWN ) {
                        info.setText(mContext.getString( R.string.connection_failed ));
                    }
                    progressItem.setVisibility( View.GONE );
                    break;
                case Receiver.STATUS_CONNECTING:
                    info.setText( mContext.getString( R.string.connecting));
                    progressItem.setVisibility( View.VISIBLE );
                    break;
                case Receiver.STATUS_CONNECTED:
                case Receiver.STATUS_SEARCHED:
                    info.setText(mContext.getString( R.string.connected));
                    progressItem.setVisibility( View.VISIBLE );
                    break;
                case Receiver.STATUS_CANCELLED:
                    // The remainder is totalCount minus currentCount: 3 sent of 5 reads as the
                    // sent text for 3 plus the cancelled text for 2.
                    info.setText( mContext.getString(R.string.pd_sent, receiver.getCurrentCount()) + " / " + mContext.getString(R.string.pd_cancelled, receiver.getTotalCount()-receiver.getCurrentCount()));
                    progressItem.setVisibility( View.GONE );
                    break;
                case Receiver.STATUS_COMPLETED:
                    info.setText(mContext.getString(R.string.pd_sent, receiver.getCurrentCount()));
                    progressItem.setVisibility( View.GONE );
                    break;
                case Receiver.STATUS_FAILED:
                    // Same arithmetic as status 1005, with the failed text for the remainder.
                    info.setText(mContext.getString(R.string.pd_sent, receiver.getCurrentCount()) + " / " + mContext.getString(R.string.pd_failed, receiver.getTotalCount()-receiver.getCurrentCount()));
                    progressItem.setVisibility( View.GONE );
                    break;
                default:
                    // Unlisted statuses show the raw code, with the connecting spinner hidden.
                    info.setText("error = "+receiver.getStatus());
                    progressItem.setVisibility( View.GONE );
                    break;
            }
        }
        return v;
    }
    
    /**
     * Does nothing when no dialog has been created; otherwise closes the tracked dialog, whichever
     * show method built it.
     */
    public void dismissDialog(){
        if( mAlertDialog != null ){
            mAlertDialog.dismiss();
        }
    }
    
    /**
     * OK calls cancel on the receiver captured when the row was bound; the negative button has an
     * empty handler, so it only closes the dialog.
     */
    private void showCancelConfirmDialog( final Receiver receiver ){
        dismissDialog();
        mAlertDialog = new AlertDialog.Builder( mContext )
        .setTitle(R.string.wifi_direct)
        .setMessage(R.string.transfer_will_be_cancelled)
        .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface arg0, int arg1) {
                Log.d( TAG, TAGClass + "Cancel clicked");
                receiver.cancel();
            }
        })
        .setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick( DialogInterface arg0, int arg1) {

            }
        })
        .create();
        mAlertDialog.show();
    }
    
    /**
     * Shows each file name as a TextView, in list order, inside one of two scroll containers.
     * Fewer than 6 files use the first container and 6 or more use the second: 5 files go to
     * dialogScrollView1 and 6 to dialogScrollView2.
     */
    public void showSendFileListDialog( ArrayList<File> fileList, boolean bCompleted, String currentStateText ){
        dismissDialog();
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE );
        LinearLayout layout = (LinearLayout) li.inflate( R.layout.outbound_filelist_dialog, null );
        LinearLayout listLayout;
        
        if( fileList.size() < 6 ){
            layout.findViewById( R.id.dialogScrollView1 ).setVisibility(View.VISIBLE);
            layout.findViewById( R.id.dialogScrollView2 ).setVisibility(View.GONE);
            listLayout = (LinearLayout) layout.findViewById( R.id.dialogLinearLayout1 );
        }else{
            layout.findViewById( R.id.dialogScrollView2 ).setVisibility(View.VISIBLE);
            layout.findViewById( R.id.dialogScrollView1 ).setVisibility(View.GONE);
            listLayout = (LinearLayout) layout.findViewById( R.id.dialogLinearLayout2 );
        }

        Iterator<File> iter = fileList.iterator();
        while( iter.hasNext() ){
            File file = iter.next();
            TextView tv = (TextView) li.inflate(R.layout.outbound_filelist_item, null);
            tv.setText( file.getName() );
            // Returning true consumes every touch, so the name highlights on down and clears on up
            // or cancel, and no click is ever delivered.
            tv.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch( View view, MotionEvent me) {
                    Log.d( TAG, TAGClass + "onTouch : " + me.getActionMasked() );
                    if( me.getActionMasked() == MotionEvent.ACTION_DOWN ){
                        view.setSelected( true );
                        view.setBackgroundResource( R.drawable.tw_list_pressed );
                    }else if( me.getActionMasked()== MotionEvent.ACTION_UP || me.getActionMasked()== MotionEvent.ACTION_CANCEL ){
                        view.setSelected( false );
                        view.setBackgroundResource( android.R.color.transparent );
                    }
                    return true;
                }
            });
            listLayout.addView(tv);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
        builder.setView(layout);
        // When bCompleted is true the caller's text becomes the title; otherwise the fixed
        // sending-files title is used and currentStateText is ignored.
        if( bCompleted ){
            builder.setTitle(currentStateText);
        }else{
            builder.setTitle(mContext.getString(R.string.sending_files));
        }
        builder.setPositiveButton( mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }
    
    public void showCancelAllConfirmDialog( final Outbound outbound ){
        // A null outbound does nothing, and any dialog already open stays open.
        if( outbound != null ){
            dismissDialog();
            mAlertDialog = new AlertDialog.Builder( mContext )
            .setTitle(R.string.wifi_direct)
            .setMessage(R.string.all_file_transfers_will_be_canceled)
            .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface arg0, int arg1) {
                    Log.d( TAG, TAGClass + "Cancel all clicked");
                    outbound.cancelAll();
                }
            })
            .setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick( DialogInterface arg0, int arg1) {

                }
            })
            .create();
            mAlertDialog.show();
        }
    }
}
