package com.mediatek.powerhalmgr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with a single callback carrying an int state.
 */
public abstract interface IDPPListener extends IInterface
{
  public abstract void onStateChanged(int paramInt)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IDPPListener
  {
    private static final String DESCRIPTOR = "com.mediatek.powerhalmgr.IDPPListener";
    static final int TRANSACTION_onStateChanged = 1;

    public Stub()
    {
      // Registers this stub under its descriptor so asInterface in the same process returns it
      // directly.
      attachInterface(this, "com.mediatek.powerhalmgr.IDPPListener");
    }

    /**
     * A null binder gives null. A local object of this interface is returned as is; any other
     * binder is wrapped in a Proxy.
     */
    public static IDPPListener asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null)
        return null;
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.mediatek.powerhalmgr.IDPPListener");
      if ((localIInterface != null) && ((localIInterface instanceof IDPPListener)))
        return (IDPPListener)localIInterface;
      return new Proxy(paramIBinder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      switch (paramInt1)
      {
      default:
        return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      // Descriptor query: replies with the interface name and reads nothing.
      case INTERFACE_TRANSACTION:
        paramParcel2.writeString("com.mediatek.powerhalmgr.IDPPListener");
        return true;
      case TRANSACTION_onStateChanged:
      }
      // Case 1 falls out of the switch to here. The token check rejects parcels written for
      // another interface before the int is read.
      paramParcel1.enforceInterface("com.mediatek.powerhalmgr.IDPPListener");
      onStateChanged(paramParcel1.readInt());
      return true;
    }

    private static class Proxy
      implements IDPPListener
    {
      private IBinder mRemote;

      Proxy(IBinder paramIBinder)
      {
        this.mRemote = paramIBinder;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return "com.mediatek.powerhalmgr.IDPPListener";
      }

      public void onStateChanged(int paramInt)
        throws RemoteException
      {
        Parcel localParcel = Parcel.obtain();
        try
        {
          localParcel.writeInterfaceToken("com.mediatek.powerhalmgr.IDPPListener");
          localParcel.writeInt(paramInt);
          // Flag 1 makes the call one-way, so there is no reply parcel and the caller does not
          // wait for the remote side.
          this.mRemote.transact(TRANSACTION_onStateChanged, localParcel, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          // The parcel is recycled even when transact throws.
          localParcel.recycle();
        }
      }
    }
  }
}
