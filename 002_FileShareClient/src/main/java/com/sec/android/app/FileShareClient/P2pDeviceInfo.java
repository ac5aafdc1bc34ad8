/*
 * Holds a Wi-Fi Direct peer's type, name, addresses and a three-state connection status as plain
 * fields. The constructor from WifiP2pDevice derives the icon from the primary device type and the
 * interface address from the device address. It also folds the framework status into CONNECTED,
 * CONNECT_FAILED or CONNECTING. The field-by-field constructor takes the status and IP address as
 * given but leaves the icon at 0 and the interface address null. Only the IP address can change
 * after construction, through setIpAddress.
 */
package com.sec.android.app.FileShareClient;

import android.net.wifi.p2p.WifiP2pDevice;
import android.util.secutil.Log;

import java.util.Formatter;

public class P2pDeviceInfo {
    
    private static final String TAG = "[FileShare][Client]";
    private static final String TAGClass = "P2pDeviceInfo : ";

    private String mType;
    private int mTypeIcon;
    private String mMacAddress;
    private String mInterfaceMacAddress;
    private String mDeviceName;
    private int mConnectStatus;
    private String mIpAddress;

    
    public static final int CONNECTED = 0;
    public static final int CONNECT_FAILED = 1;
    public static final int CONNECTING = 2;
    
    P2pDeviceInfo( WifiP2pDevice device ){
        mType = device.primaryDeviceType;
        // setTypeIcon reads mType, so mType must be assigned first; likewise mMacAddress must be
        // set before the conversion below.
        mTypeIcon = setTypeIcon();
        mMacAddress = device.deviceAddress;
        mInterfaceMacAddress = convertInterfaceMacAddress( mMacAddress );
        mDeviceName = device.deviceName;
        Log.d( TAG, TAGClass + "Name[" + device.deviceName + "]"
                           + ", Status[" + device.status + "]"
                           + ", MAC[" + mMacAddress + "]");
        // Any status other than CONNECTED, FAILED or UNAVAILABLE, such as INVITED or AVAILABLE, is
        // treated as CONNECTING.
        if( WifiP2pDevice.CONNECTED == device.status ) {
            mConnectStatus = CONNECTED;
        }else if( ( WifiP2pDevice.FAILED == device.status )
              ||  ( WifiP2pDevice.UNAVAILABLE == device.status ) ){
            mConnectStatus = CONNECT_FAILED;
        }else{
            mConnectStatus = CONNECTING;
        }
    }
    
    P2pDeviceInfo( String type, String macAddress, String deviceName, int connectStatus, String ipAddress ){
        mType = type;
        mMacAddress = macAddress;
        mDeviceName = deviceName;
        mConnectStatus = connectStatus;
        mIpAddress = ipAddress;
    }

    public String getType(){
        return mType;
    }
    
    public int getTypeIcon(){
        return mTypeIcon;
    }
    
    public String getMacAddress(){
        return mMacAddress;
    }
    
    public String getDeviceName(){
        return mDeviceName;
    }
    
    public int getConnectStatus(){
        return mConnectStatus;
    }
    
    public String getIpAddress(){
        return mIpAddress;
    }
    
    public void setIpAddress( String ipAddress ){
        mIpAddress = ipAddress;
    }
    
    public String getInterfaceMacAddress(){
        return mInterfaceMacAddress;
    }
    
    /**
     * Indexed by the numeric category minus one, so entry order must match categories 1 through
     * 11; index 9 doubles as the fallback.
     */
    private static final int[] sDeviceTypeImages = {
        R.drawable.ic_wifi_direct_computer,
        R.drawable.ic_wifi_direct_input_device,
        R.drawable.ic_wifi_direct_printer,
        R.drawable.ic_wifi_direct_camera,
        R.drawable.ic_wifi_direct_storage,
        R.drawable.ic_wifi_direct_network_infra,
        R.drawable.ic_wifi_direct_displays,
        R.drawable.ic_wifi_direct_multimedia,
        R.drawable.ic_wifi_direct_game_deivces,
        R.drawable.ic_wifi_direct_telephone,
        R.drawable.ic_wifi_direct_audio
    };
    
    /**
     * Uses the first dash-separated field of mType as a number: 7 selects index 6, the displays
     * drawable, while 0 or 12 fall back to index 9. A non-numeric first field makes parseInt throw
     * NumberFormatException.
     */
    private int setTypeIcon(){
        int typeIcon = 0;
        String[] tokens = null;
        if( mType != null ){
            tokens = mType.split("-");
        }
        // split on a non-null string returns at least one element, so only a null mType reaches
        // the fallback branch.
        if( ( mType != null ) && ( tokens.length >= 1 ) ){
            int deviceType = Integer.parseInt(tokens[0]);
            if( (1 <= deviceType) && (12 > deviceType) ){
                typeIcon = sDeviceTypeImages[deviceType-1];
            }else{
                typeIcon = sDeviceTypeImages[9];    // Default : ic_wifi_direct_telephone
            }
        }else{
            Log.e( TAG, TAGClass + "Malformed primaryDeviceType" );
            typeIcon = sDeviceTypeImages[9];        // Default : ic_wifi_direct_telephone
        }
        return typeIcon;
    }
    
    // Flips bit 0x80 of the fifth octet to derive the interface address from the device address
    private String convertInterfaceMacAddress( String macAddress ){
        Formatter partialMacAddr = new Formatter();
        // In the colon-separated form each octet takes two hex digits plus a colon, so characters
        // 12 and 13 are the fifth octet. For example 0x1a becomes 0x9a and 0x9a becomes 0x1a. The
        // address must have at least 14 characters with hex digits there, or substring or parseInt
        // throws.
        int fifthOctet = Integer.parseInt( macAddress.substring( 12, 14 ), 16 );
        fifthOctet = fifthOctet ^ 0x80;
        // %02x keeps a leading zero in lowercase: 0x85 XOR 0x80 gives 0x05, written as "05", so
        // the string length is unchanged.
        partialMacAddr.format( "%02x", fifthOctet );
        return macAddress.substring( 0, 12 ) + partialMacAddr.toString() + macAddress.substring( 14, macAddress.length() );
    }
}
