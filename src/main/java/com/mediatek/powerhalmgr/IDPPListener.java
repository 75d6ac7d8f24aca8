/*
 * Declares a Binder interface with one int state callback and the standard Stub and Proxy pair.
 * Stub.asInterface returns the local object when the binder lives in this process; otherwise it
 * wraps the binder in a Proxy, which marshals the int and sends transaction 1 one-way. On the
 * receiving side, Stub.onTransact checks the interface token and passes the int to onStateChanged.
 */
package com.mediatek.powerhalmgr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IDPPListener extends IInterface
{
  public abstract void onStateChanged(int state)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IDPPListener
  {
    private static final String DESCRIPTOR = "com.mediatek.powerhalmgr.IDPPListener";
    /**
     * Proxy and Stub must agree on this code for the call to reach onStateChanged.
     */
    static final int TRANSACTION_onStateChanged = 1;

    public Stub()
    {
      attachInterface(this, "com.mediatek.powerhalmgr.IDPPListener");
    }

    public static IDPPListener asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface iin = binder.queryLocalInterface("com.mediatek.powerhalmgr.IDPPListener");
      if ((iin != null) && ((iin instanceof IDPPListener)))
        return (IDPPListener)iin;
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
      case INTERFACE_TRANSACTION:
        reply.writeString("com.mediatek.powerhalmgr.IDPPListener");
        return true;
      // This case has no body, so control leaves the switch and runs the unmarshalling below;
      // every other code returns inside the switch.
      case TRANSACTION_onStateChanged:
      }
      data.enforceInterface("com.mediatek.powerhalmgr.IDPPListener");
      onStateChanged(data.readInt());
      return true;
    }

    private static class Proxy
      implements IDPPListener
    {
      private IBinder mRemote;

      Proxy(IBinder binder)
      {
        this.mRemote = binder;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return "com.mediatek.powerhalmgr.IDPPListener";
      }

      public void onStateChanged(int state)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.mediatek.powerhalmgr.IDPPListener");
          data.writeInt(state);
          // FLAG_ONEWAY with no reply parcel means the caller does not wait for the remote handler
          // to run.
          this.mRemote.transact(TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          // Recycling in finally returns the parcel to the pool even when transact throws.
          data.recycle();
        }
      }
    }
  }
}
