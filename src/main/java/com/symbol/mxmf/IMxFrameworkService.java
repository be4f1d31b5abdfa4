/*
 * Lets one process send an XML request string, with an optional map in the second call, to a
 * service in another process over Binder and get an XML string back. A caller turns a raw IBinder
 * into the interface with Stub.asInterface. That returns the service object itself when it lives
 * in the same process, and otherwise a Proxy that writes the arguments into a Parcel and sends
 * them with a transaction code. On the service side Stub.onTransact reads them back in the same
 * order, calls the subclass's method and writes the answer. Both sides must agree on the
 * descriptor, the codes and the order of values in each Parcel.
 */
package com.symbol.mxmf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IMxFrameworkService
  extends IInterface
{
  public String processXML(String xml)
    throws RemoteException;
  
  public String processXmlRequest(String xml, Map map)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IMxFrameworkService
  {
    /**
     * Proxy writes this as the interface token and onTransact checks it with enforceInterface, so
     * a Parcel meant for another interface is rejected.
     */
    private static final String DESCRIPTOR = "com.symbol.mxmf.IMxFrameworkService";
    /**
     * Proxy and Stub must use the same codes; changing only one side sends a call to the wrong
     * method.
     */
    static final int TRANSACTION_processXML = 1;
    static final int TRANSACTION_processXmlRequest = 2;
    
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }
    
    public static IMxFrameworkService asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      // queryLocalInterface finds the object only when the Binder was created in this process, so
      // in-process callers skip Parcel marshalling.
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof IMxFrameworkService))) {
        return (IMxFrameworkService)localInterface;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // Answers the system's request for the interface name.
      case INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_processXML: 
        data.enforceInterface(DESCRIPTOR);
        String strProcessXML = processXML(data.readString());
        reply.writeNoException();
        reply.writeString(strProcessXML);
        return true;
      case TRANSACTION_processXmlRequest: 
      data.enforceInterface(DESCRIPTOR);
      // Reads the string and then the map, in the order Proxy.processXmlRequest writes them; the
      // map's values are loaded with the Stub class's class loader.
      String result = processXmlRequest(data.readString(), data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeString(result);
      return true;
      }
    }
    
    private static class Proxy
      implements IMxFrameworkService
    {
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return mRemote;
      }
      
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      
      public String processXML(String xml)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(xml);
          mRemote.transact(TRANSACTION_processXML, data, reply, 0);
          // Rethrows an exception the remote side reported; otherwise it moves past the marker
          // that writeNoException wrote before the string.
          reply.readException();
          String result = reply.readString();
          return result;
        }
        finally
        {
          // Both Parcels go back to the pool in finally, so they are released even when transact
          // throws.
          reply.recycle();
          data.recycle();
        }
      }
      
      public String processXmlRequest(String xml, Map map)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(xml);
          data.writeMap(map);
          mRemote.transact(TRANSACTION_processXmlRequest, data, reply, 0);
          reply.readException();
          String result = reply.readString();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
