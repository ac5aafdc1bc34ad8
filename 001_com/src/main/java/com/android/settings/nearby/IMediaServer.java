/*
 * Declares a Binder interface for driving a media server from another process: starting and
 * stopping it, reading and setting its shared media type, upload path and server name, and passing
 * allow lists as plain strings. The nested Stub is the receiving side. It checks the interface
 * token on each incoming transaction, reads the arguments from the Parcel in the order they were
 * written, and calls the matching abstract method on itself. It then writes a no-exception marker
 * followed by any result. A service subclasses Stub to supply the method bodies, and a caller must
 * send the same descriptor, transaction codes and argument order.
 */
package com.android.settings.nearby;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call may cross a process boundary through
 * Binder.
 */
public interface IMediaServer extends IInterface {
    public void startMediaServer() throws RemoteException;
    
    public void stopMediaServer() throws RemoteException;
    
    public boolean isServerStarted() throws RemoteException;
    
    public void setSharedMediaType(int mediaType) throws RemoteException;
    
    public int getSharedMediaType() throws RemoteException;
    
    public String setUploadPath(String path) throws RemoteException;
    
    public String getUploadPath() throws RemoteException;
    
    public String setMediaServerName(String name) throws RemoteException;
    
    public String getMediaServerName() throws RemoteException;
    
    public boolean isContentUploadAllowed() throws RemoteException;
    
    /**
     * The list travels as one String; Stub hands it to the implementation without parsing it.
     */
    public void setContentUploadAllowed(String list) throws RemoteException;
    
    public void setContentAccessAllowed(String list) throws RemoteException;
    
    public void setContentUploadListener() throws RemoteException;
    
    /**
     * Stub is both the Binder object and the interface implementation, so one instance can be
     * registered and dispatched to directly.
     */
    public static abstract class Stub extends android.os.Binder implements com.android.settings.nearby.IMediaServer
    {
        /**
         * Interface token: a caller must write this exact string with writeInterfaceToken, or
         * enforceInterface on this side throws SecurityException.
         */
        private static final java.lang.String DESCRIPTOR = "com.android.settings.nearby.IMediaServer";
        
        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order, and both sides must
         * agree on them; inserting a new code in the middle would shift every later code and
         * misroute calls from existing callers.
         */
        static final int TRANSACTION_startMediaServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stopMediaServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isServerStarted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setSharedMediaType = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getSharedMediaType = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_setUploadPath = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getUploadPath = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setMediaServerName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getMediaServerName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_isContentUploadAllowed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_setContentUploadAllowed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_setContentAccessAllowed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_setContentUploadListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        
        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in the same
            // process return it directly, instead of going through parcels.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        public android.os.IBinder asBinder()
        {
            // Stub is itself the Binder, so it returns itself.
            return this;
        }
        
        @Override 
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Each case handles one method: it validates the header, unpacks the arguments,
            // invokes the method and packs the reply.
            switch (code)
                {
                    // Standard descriptor query; it is answered without enforceInterface because
                    // the caller has sent no token.
                    case INTERFACE_TRANSACTION:
                    {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    case TRANSACTION_startMediaServer:
                    {
                            // enforceInterface consumes the token header, so it has to run before
                            // any argument is read, or the reads would start at the wrong
                            // position.
                            data.enforceInterface(DESCRIPTOR);                          
                            this.startMediaServer();
                            // The marker is written before any result so that the caller's
                            // readException finds it first; if the method throws, this line is
                            // skipped and the exception leaves onTransact.
                            reply.writeNoException();
                            return true;
                    }
                    case TRANSACTION_stopMediaServer:
                    {
                            data.enforceInterface(DESCRIPTOR);                          
                            this.stopMediaServer();
                            reply.writeNoException();
                            return true;
                    }
                    case TRANSACTION_isServerStarted:
                    {
                            data.enforceInterface(DESCRIPTOR);                          
                            boolean result = this.isServerStarted();
                            reply.writeNoException();
                            // A boolean travels as an int, 1 for true and 0 for false, so the
                            // caller must read an int and compare it with zero.
                            reply.writeInt(result?1:0);                             
                            return true;
                    }
                    case TRANSACTION_setSharedMediaType:
                    {
                            data.enforceInterface(DESCRIPTOR);                          
                            int _arg0;
                            // Arguments are read in the same order the caller wrote them; here
                            // there is a single int.
                            _arg0 = data.readInt();
                            this.setSharedMediaType(_arg0);
                            reply.writeNoException();
                            return true;
                    }
                    case TRANSACTION_getSharedMediaType:
                    {
                            data.enforceInterface(DESCRIPTOR);                          
                            int result = this.getSharedMediaType();
                            reply.writeNoException();
                            reply.writeInt(result);                             
                            return true;
                    }
                    case TRANSACTION_setUploadPath:
                    {
                            data.enforceInterface(DESCRIPTOR);                          
                            String _arg0;
                            // A null string written by the caller comes back as null and is passed
                            // to the implementation unchanged.
                            _arg0 = data.readString();
                            String result = this.setUploadPath(_arg0);
                            reply.writeNoException();
                            // The returned string follows the marker, so the caller reads
                            // readException first and then readString.
                            reply.writeString(result);                              
                            return true;
                    }
                    case TRANSACTION_getUploadPath:
                    {
                            data.enforceInterface(DESCRIPTOR);                          
                            String result = this.getUploadPath();
                            reply.writeNoException();
                            reply.writeString(result);                              
                            return true;
                    }
                    case TRANSACTION_setMediaServerName:
                    {
                            data.enforceInterface(DESCRIPTOR);                          
                            String _arg0;
                            _arg0 = data.readString();
                            String result = this.setMediaServerName(_arg0);
                            reply.writeNoException();
                            reply.writeString(result);                              
                            return true;
                    }
                    case TRANSACTION_getMediaServerName:
                    {
                            data.enforceInterface(DESCRIPTOR);                          
                            String result = this.getMediaServerName();
                            reply.writeNoException();
                            reply.writeString(result);                              
                            return true;
                    }
                    case TRANSACTION_isContentUploadAllowed:
                    {
                            data.enforceInterface(DESCRIPTOR);                          
                            boolean result = this.isContentUploadAllowed();
                            reply.writeNoException();
                            reply.writeInt(result?1:0);                             
                            return true;
                    }
                    case TRANSACTION_setContentUploadAllowed:
                    {
                            data.enforceInterface(DESCRIPTOR);                          
                            String _arg0;
                            _arg0 = data.readString();
                            this.setContentUploadAllowed(_arg0);
                            reply.writeNoException();
                            return true;
                    }
                    case TRANSACTION_setContentAccessAllowed:
                    {
                            data.enforceInterface(DESCRIPTOR);                          
                            String _arg0;
                            _arg0 = data.readString();
                            this.setContentAccessAllowed(_arg0);
                            reply.writeNoException();
                            return true;
                    }
                    case TRANSACTION_setContentUploadListener:
                    {
                            data.enforceInterface(DESCRIPTOR);                          
                            this.setContentUploadListener();
                            reply.writeNoException();
                            return true;
                    }
                }
                // Codes not matched above go to Binder.onTransact, which handles the framework's
                // built-in codes and returns false for anything else.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
