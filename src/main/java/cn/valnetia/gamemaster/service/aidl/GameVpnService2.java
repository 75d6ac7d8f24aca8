/*
 * Carries calls to a remote service across process boundaries over Android Binder, and declares
 * the 77 methods that service offers. A client calls GameVpnServiceStub.asInterface on an IBinder.
 * In the same process it gets the service object itself; otherwise it gets a GameVpnServiceProxy
 * that packs the arguments into a Parcel, sends them under a numbered transaction code, waits, and
 * unpacks the reply. On the service side, a concrete subclass of GameVpnServiceStub gets the
 * transaction in onTransact. It checks the interface token, reads the arguments in the order they
 * were written, calls the matching method, and writes a no-exception marker followed by any
 * result. Codes 1 through 77 are each used by exactly one method. For each method, the proxy's
 * code, argument order and wire types must match its onTransact case, because only the interface
 * token is checked.
 */
package cn.valnetia.gamemaster.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Extends IInterface so every implementation can hand out its IBinder through asBinder; Binder
 * uses that object when a reference to the service is passed to another process.
 */
public interface GameVpnService2 extends IInterface {

    /**
     * Service-side base class: a concrete subclass supplies the 77 methods, and Binder delivers
     * each incoming call to onTransact here, which decodes it and invokes those methods on this
     * object. It stays abstract because none of the interface methods is implemented here.
     */
    abstract class GameVpnServiceStub extends Binder implements GameVpnService2 {

        private static class GameVpnServiceProxy implements GameVpnService2 {
            /**
             * Fallback implementation shared by all proxies through getDefaultImpl. It is
             * consulted only when transact returns false; while it is null, such a failed call is
             * not redirected and the method goes on to read the reply parcel.
             */
            public static GameVpnService2 sDefaultImpl;
            /**
             * The remote binder that every call goes through; set once by the constructor and also
             * handed out by asBinder.
             */
            private IBinder mRemote;

            GameVpnServiceProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder rather than the proxy, so passing this object
                // on to another process passes the real service reference.
                return this.mRemote;
            }

            /**
             * Transaction 6 sends an int followed by a list of strings and reads an int back. This
             * method shows the pattern that every other proxy method repeats with its own code,
             * arguments and result type.
             */
            @Override
            public int addPackages(int param1, List<String> param2) throws RemoteException {
                // Both parcels come from Parcel.obtain and must be given back with recycle; the
                // finally block guarantees that on every exit path, including the early return
                // through the default implementation and a thrown RemoteException.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The interface token is always written first, because the stub's
                    // enforceInterface reads it before any argument; writing an argument ahead of
                    // it would make the check fail.
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    // The list goes after the int, and case 6 reads it with createStringArrayList
                    // after readInt in the same order. A null list is written as such and comes
                    // back as null.
                    data.writeStringList(param2);
                    // Flags 0 make this a two-way call: the caller blocks until the service has
                    // written the reply. If transact returns false and a default implementation
                    // exists, the same arguments are handed to it and its result is returned
                    // instead.
                    if (!this.mRemote.transact(6, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().addPackages(param1, param2);
                    }
                    // readException rethrows any exception the service side recorded in the reply.
                    // It has to come before readInt, because the stub writes its no-exception
                    // marker ahead of the result.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Recycling order does not matter. After this point neither parcel may be
                    // touched again, which is why the result is read inside the try.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 63: writes an int, then a string. Being void, it reads nothing from the
             * reply except the exception marker.
             */
            @Override
            public void bindGame(int param1, String param2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    data.writeString(param2);
                    // On a false transact with a default implementation present, the call is
                    // forwarded and the method returns at once. The finally block still recycles
                    // both parcels.
                    if (!this.mRemote.transact(63, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().bindGame(param1, param2);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 27 writes the string before the int, the reverse of bindGame, and case
             * 27 reads them string-first too; swapping only one side would misparse the parcel.
             */
            @Override
            public void bindPort(String param1, int param2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeString(param1);
                    data.writeInt(param2);
                    if (!this.mRemote.transact(27, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().bindPort(param1, param2);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 62 sends nothing but the interface token; the reply is only checked for
             * an exception.
             */
            @Override
            public void clearCache() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(62, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().clearCache();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 29 sends five values: an int, three strings, then a boolean. Case 29
             * reads them as call arguments, which Java evaluates left to right, so the three
             * strings land in the same positions they were written from.
             */
            @Override
            public void connectGame(int param1, String param2, String param3, String param4, boolean param5) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    data.writeString(param2);
                    data.writeString(param3);
                    data.writeString(param4);
                    // Booleans travel as ints, 1 for true and 0 for false. The receiving side
                    // tests for non-zero, so an int of 2 would also arrive as true.
                    data.writeInt(param5 ? 1 : 0);
                    if (!this.mRemote.transact(29, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().connectGame(param1, param2, param3, param4, param5);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 3, no arguments and no result beyond the exception marker.
             */
            @Override
            public void flush() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(3, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().flush();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 37 returns a list that VpnAccState.CREATOR rebuilds from the reply. The
             * caller gets a fresh ArrayList of new objects, not the list the service returned.
             */
            @Override
            public List<VpnAccState> getAccStates() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(37, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getAccStates();
                    }
                    reply.readException();
                    // This reads a count and then that many items, in the form case 37 wrote with
                    // writeTypedList. VpnAccState's write and read layouts must therefore agree on
                    // both sides.
                    return reply.createTypedArrayList(VpnAccState.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 36 returns VpnAccelGame items rebuilt by VpnAccelGame.CREATOR;
             * getRunningGames uses the same element type under a different code.
             */
            @Override
            public List<VpnAccelGame> getAccelGames() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(36, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getAccelGames();
                    }
                    reply.readException();
                    return reply.createTypedArrayList(VpnAccelGame.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 28 with no arguments; the int written by case 28 is returned unchanged.
             */
            @Override
            public int getCurrentState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(28, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getCurrentState();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 42 returns a string read with readString; a null written by the service
             * comes back as null.
             */
            @Override
            public String getDeviceId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(42, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getDeviceId();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 66 sends one int and reads one string back.
             */
            @Override
            public String getGameName(int param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    if (!this.mRemote.transact(66, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getGameName(param1);
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 69 returns a single string, read after the exception check.
             */
            @Override
            public String getLog() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(69, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getLog();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 56 returns an int; the matching setter, setMode, uses transaction 20.
             */
            @Override
            public int getMode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(56, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getMode();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 43 takes no arguments and returns a string.
             */
            @Override
            public String getNodeName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(43, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getNodeName();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 45 sends one string and reads one string back.
             */
            @Override
            public String getPackageInfo(String param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeString(param1);
                    if (!this.mRemote.transact(45, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getPackageInfo(param1);
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 13 returns an int; its setter counterpart, setProgress, uses transaction
             * 49.
             */
            @Override
            public int getProgress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(13, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getProgress();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 18 returns a string with no arguments sent.
             */
            @Override
            public String getRegion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(18, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getRegion();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 35 sends the boolean as 1 or 0 and receives a typed list of
             * VpnAccelGame, rebuilt the same way as in getAccelGames.
             */
            @Override
            public List<VpnAccelGame> getRunningGames(boolean param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1 ? 1 : 0);
                    if (!this.mRemote.transact(35, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getRunningGames(param1);
                    }
                    reply.readException();
                    return reply.createTypedArrayList(VpnAccelGame.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 33 returns an int count as written by case 33.
             */
            @Override
            public int getRunningCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(33, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getRunningCount();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 2 returns an int with no arguments.
             */
            @Override
            public int getErrorCode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(2, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getErrorCode();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 55 returns the only 64-bit value in the interface. readLong pairs with
             * writeLong in case 55; reading it as an int would take half the value and shift
             * anything read after it.
             */
            @Override
            public long getStartTime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(55, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getStartTime();
                    }
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 60 returns an int with no arguments.
             */
            @Override
            public int getStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(60, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getStatus();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 11 returns an int; setNetworkType writes the matching value under
             * transaction 39.
             */
            @Override
            public int getNetworkType() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(11, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getNetworkType();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 32 returns a string with no arguments.
             */
            @Override
            public String getServerAddress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(32, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getServerAddress();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 9 returns an int; setSpeed uses transaction 23.
             */
            @Override
            public int getSpeed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(9, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getSpeed();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 76 sends two strings, first then second, and case 76 reads them in that
             * order before returning one string.
             */
            @Override
            public String getToken(String param1, String param2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeString(param1);
                    data.writeString(param2);
                    if (!this.mRemote.transact(76, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getToken(param1, param2);
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 51 returns a string with no arguments.
             */
            @Override
            public String getVersionName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(51, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().getVersionName();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 46. This method converts the reply inline with != 0 instead of through a
             * local flag; the result is the same as in the other boolean getters: 1 gives true, 0
             * gives false.
             */
            @Override
            public boolean hasError() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(46, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().hasError();
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 44 has no arguments and no result.
             */
            @Override
            public void init() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(44, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().init();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 10. result starts as false and is set only when the reply int is
             * non-zero, so a reply of 0 yields false and 1 yields true. The delegation path
             * returns the default implementation's answer directly and never touches result.
             */
            @Override
            public boolean isAutoMode() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(10, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().isAutoMode();
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 15 sends one int; the boolean reply is decoded the same way as in
             * isAutoMode.
             */
            @Override
            public boolean isBound(int param1) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    if (!this.mRemote.transact(15, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().isBound(param1);
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 8 sends one int and decodes a non-zero reply int as true.
             */
            @Override
            public boolean isConnected(int param1) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    if (!this.mRemote.transact(8, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().isConnected(param1);
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 16 sends one int; the boolean comes back as an int and is compared with
             * zero.
             */
            @Override
            public boolean isGameRunning(int param1) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    if (!this.mRemote.transact(16, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().isGameRunning(param1);
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 40 sends one string; the answer is true only for a non-zero reply int.
             */
            @Override
            public boolean isGameSupported(String param1) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeString(param1);
                    if (!this.mRemote.transact(40, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().isGameSupported(param1);
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 58 has no arguments and decodes the reply int as a boolean.
             */
            @Override
            public boolean isPaused() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(58, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().isPaused();
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 1, the lowest code in use, with no arguments and a boolean result.
             */
            @Override
            public boolean isRunning() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(1, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().isRunning();
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 52 has no arguments and returns a boolean decoded from an int.
             */
            @Override
            public boolean isVpnActive() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(52, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().isVpnActive();
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 65 writes int, string, string, int. This is the same layout as
             * startTunnel under code 64, so only the code tells the two calls apart.
             */
            @Override
            public void openPort(int param1, String param2, String param3, int param4) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    data.writeString(param2);
                    data.writeString(param3);
                    data.writeInt(param4);
                    if (!this.mRemote.transact(65, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().openPort(param1, param2, param3, param4);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 48 has no arguments and no result.
             */
            @Override
            public void pollStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(48, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().pollStatus();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 53 has no arguments and no result.
             */
            @Override
            public void refresh() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(53, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().refresh();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 47 sends one string; unregisterGame sends the same shape under
             * transaction 71.
             */
            @Override
            public void registerGame(String param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeString(param1);
                    if (!this.mRemote.transact(47, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().registerGame(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 74 has no arguments and no result.
             */
            @Override
            public void release() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(74, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().release();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 5 sends one int and returns nothing.
             */
            @Override
            public void removeGame(int param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    if (!this.mRemote.transact(5, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().removeGame(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 21 has no arguments and no result.
             */
            @Override
            public void reconnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(21, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().reconnect();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 61 has no arguments and no result.
             */
            @Override
            public void resetSettings() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(61, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().resetSettings();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 54 has no arguments and no result.
             */
            @Override
            public void restart() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(54, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().restart();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 17 writes int, string, then two booleans as ints. setAccelerateOptions
             * sends the identical layout under code 59, so mixing up the codes would invoke the
             * other method without any decoding error.
             */
            @Override
            public void setAccelerate(int param1, String param2, boolean param3, boolean param4) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    data.writeString(param2);
                    data.writeInt(param3 ? 1 : 0);
                    data.writeInt(param4 ? 1 : 0);
                    if (!this.mRemote.transact(17, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setAccelerate(param1, param2, param3, param4);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 59 uses the same four-value layout as setAccelerate; case 59 reads the
             * two booleans in the order they were written here.
             */
            @Override
            public void setAccelerateOptions(int param1, String param2, boolean param3, boolean param4) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    data.writeString(param2);
                    data.writeInt(param3 ? 1 : 0);
                    data.writeInt(param4 ? 1 : 0);
                    if (!this.mRemote.transact(59, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setAccelerateOptions(param1, param2, param3, param4);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 75 sends one boolean as 1 or 0; isAutoMode reads a boolean back under
             * transaction 10.
             */
            @Override
            public void setAutoMode(boolean param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1 ? 1 : 0);
                    if (!this.mRemote.transact(75, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setAutoMode(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 38 writes two strings and then a boolean as an int, and case 38 reads
             * them back in that order.
             */
            @Override
            public void setCompression(String param1, String param2, boolean param3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeString(param1);
                    data.writeString(param2);
                    data.writeInt(param3 ? 1 : 0);
                    if (!this.mRemote.transact(38, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setCompression(param1, param2, param3);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 50 sends one boolean encoded as an int.
             */
            @Override
            public void setDebug(boolean param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1 ? 1 : 0);
                    if (!this.mRemote.transact(50, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setDebug(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 24 writes the int and then the boolean; case 24 reads readInt twice, the
             * second compared with zero.
             */
            @Override
            public void setEnabled(int param1, boolean param2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    data.writeInt(param2 ? 1 : 0);
                    if (!this.mRemote.transact(24, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setEnabled(param1, param2);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 26 writes an int and a string; setServer has the same layout under code
             * 34.
             */
            @Override
            public void setGameServer(int param1, String param2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    data.writeString(param2);
                    if (!this.mRemote.transact(26, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setGameServer(param1, param2);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 72 sends one boolean as 1 or 0.
             */
            @Override
            public void setIpv6(boolean param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1 ? 1 : 0);
                    if (!this.mRemote.transact(72, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setIpv6(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 67 sends one boolean encoded as an int.
             */
            @Override
            public void setLogEnabled(boolean param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1 ? 1 : 0);
                    if (!this.mRemote.transact(67, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setLogEnabled(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 20 sends one int; getMode reads one back under transaction 56.
             */
            @Override
            public void setMode(int param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    if (!this.mRemote.transact(20, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setMode(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 77, the highest code in use, sends one int.
             */
            @Override
            public void setMtu(int param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    if (!this.mRemote.transact(77, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setMtu(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 39 sends one int; its getter counterpart uses transaction 11.
             */
            @Override
            public void setNetworkType(int param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    if (!this.mRemote.transact(39, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setNetworkType(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 19 sends one int and returns nothing.
             */
            @Override
            public void setPriority(int param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    if (!this.mRemote.transact(19, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setPriority(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 49 sends one int; getProgress reads under transaction 13.
             */
            @Override
            public void setProgress(int param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    if (!this.mRemote.transact(49, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setProgress(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 70 writes two strings; case 70 reads them in the same order as the
             * parameters.
             */
            @Override
            public void setProxy(String param1, String param2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeString(param1);
                    data.writeString(param2);
                    if (!this.mRemote.transact(70, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setProxy(param1, param2);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 25 writes two ints; case 25 reads them in order, so the first argument
             * here is the first argument there.
             */
            @Override
            public void setRouteFlags(int param1, int param2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    data.writeInt(param2);
                    if (!this.mRemote.transact(25, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setRouteFlags(param1, param2);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 34 writes an int and a string, the same shape as setGameServer under
             * code 26.
             */
            @Override
            public void setServer(int param1, String param2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    data.writeString(param2);
                    if (!this.mRemote.transact(34, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setServer(param1, param2);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 23 sends one int; getSpeed reads an int back under transaction 9.
             */
            @Override
            public void setSpeed(int param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    if (!this.mRemote.transact(23, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setSpeed(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 68 sends one int and returns nothing.
             */
            @Override
            public void setTimeout(int param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    if (!this.mRemote.transact(68, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setTimeout(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 73 sends one boolean as 1 or 0.
             */
            @Override
            public void setTrace(boolean param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1 ? 1 : 0);
                    if (!this.mRemote.transact(73, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setTrace(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 14 sends one boolean as an int.
             */
            @Override
            public void setVerbose(boolean param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1 ? 1 : 0);
                    if (!this.mRemote.transact(14, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().setVerbose(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 30 has no arguments and no result.
             */
            @Override
            public void shutdown() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(30, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().shutdown();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 7 sends a byte array and decodes the int reply as a boolean.
             * writeByteArray records the length before the bytes, and case 7 rebuilds a new array
             * with createByteArray, so the service never sees the caller's array object.
             */
            @Override
            public boolean sigVerify(byte[] param1) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // A null array is written as null and arrives at the service as null; an empty
                    // array arrives as a zero-length array.
                    data.writeByteArray(param1);
                    if (!this.mRemote.transact(7, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        return GameVpnServiceStub.getDefaultImpl().sigVerify(param1);
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 22 has no arguments and no result.
             */
            @Override
            public void start() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(22, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().start();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 64 writes int, string, string, int, the same layout as openPort under
             * code 65.
             */
            @Override
            public void startTunnel(int param1, String param2, String param3, int param4) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeInt(param1);
                    data.writeString(param2);
                    data.writeString(param3);
                    data.writeInt(param4);
                    if (!this.mRemote.transact(64, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().startTunnel(param1, param2, param3, param4);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 4 has no arguments and no result.
             */
            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(4, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().stop();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 31 has no arguments and no result.
             */
            @Override
            public void stopAccelerate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(31, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().stopAccelerate();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 41 sends one string and returns nothing.
             */
            @Override
            public void stopGame(String param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeString(param1);
                    if (!this.mRemote.transact(41, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().stopGame(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 57 has no arguments and no result.
             */
            @Override
            public void sync() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    if (!this.mRemote.transact(57, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().sync();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 71 sends one string; registerGame is the matching call under transaction
             * 47.
             */
            @Override
            public void unregisterGame(String param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    data.writeString(param1);
                    if (!this.mRemote.transact(71, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().unregisterGame(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 12 sends an array of CustomGame objects and reads nothing back but the
             * exception marker. Changes the service makes to the objects it receives never reach
             * the caller's array.
             */
            @Override
            public void updateGames(CustomGame[] param1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // Flags 0 mark this as an argument write rather than a return-value write.
                    // Case 12 rebuilds the array with CustomGame.CREATOR, so CustomGame must read
                    // its fields in the order it writes them.
                    data.writeTypedArray(param1, 0);
                    if (!this.mRemote.transact(12, data, reply, 0) && GameVpnServiceStub.getDefaultImpl() != null) {
                        GameVpnServiceStub.getDefaultImpl().updateGames(param1);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * attachInterface registers this object under the descriptor string. That registration is
         * what lets queryLocalInterface in asInterface find it and skip parcel marshalling for
         * callers in the same process.
         */
        public GameVpnServiceStub() {
            // The descriptor here, the token written by every proxy method and the string checked
            // by enforceInterface must be identical, or every call is rejected. It is this string,
            // not the Java type name, that the two sides compare.
            attachInterface(this, "cn.valnetia.gamemaster.service.aidl.IGameVpnService");
        }

        /**
         * Turns a raw binder into a usable interface. A null binder gives null. A binder
         * registered locally under the descriptor gives the service object itself, so calls go
         * straight to it. Anything else is wrapped in a new proxy on each call.
         */
        public static GameVpnService2 asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
            // The instanceof test means a local object registered under the same descriptor but of
            // some other type is not cast; it falls back to a proxy instead.
            return (iInterface == null || !(iInterface instanceof GameVpnService2)) ? new GameVpnServiceProxy(iBinder) : (GameVpnService2) iInterface;
        }

        /**
         * Exposes the proxy's shared static fallback; every proxy method reads it when transact
         * returns false.
         */
        public static GameVpnService2 getDefaultImpl() {
            return GameVpnServiceProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself; asInterface on this object in
            // the same process then finds it through attachInterface.
            return this;
        }

        /**
         * Routes each transaction code to one interface method and returns true once a reply has
         * been written. A code with no case here goes to Binder.onTransact, whose return value is
         * passed through.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                // This case does not call enforceInterface, since it is the query a caller uses to
                // learn the descriptor.
                case INTERFACE_TRANSACTION:
                    // INTERFACE_TRANSACTION: reply with the interface descriptor
                    reply.writeString("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    return true;
                case 1: {
                    // enforceInterface consumes the token that the proxy wrote first and rejects
                    // the call when it names another interface, before any argument is read or any
                    // method runs.
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    boolean result = this.isRunning();
                    // The no-exception marker goes ahead of the result, because the proxy runs
                    // readException before reading the value; reversing the two writes would make
                    // the proxy misread the result as an exception code.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 2: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    int result = this.getErrorCode();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 3:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.flush();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.stop();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // The int argument is read inline and passed straight to removeGame; nothing
                    // is written after the marker because the method is void.
                    this.removeGame(data.readInt());
                    reply.writeNoException();
                    return true;
                case 6: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // Arguments are read in parameter order, the int and then the string list,
                    // which is how addPackages in the proxy wrote them; the int result follows the
                    // marker.
                    int result = this.addPackages(data.readInt(), data.createStringArrayList());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 7: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // createByteArray rebuilds the array from the length and bytes that
                    // writeByteArray stored; the boolean result is sent back as 1 or 0.
                    boolean result = this.sigVerify(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 8: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    boolean result = this.isConnected(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 9: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    int result = this.getSpeed();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 10: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    boolean result = this.isAutoMode();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 11: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    int result = this.getNetworkType();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 12:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // The array is rebuilt element by element with CustomGame.CREATOR before
                    // updateGames runs, so the implementation gets new objects.
                    this.updateGames(data.createTypedArray(CustomGame.CREATOR));
                    reply.writeNoException();
                    return true;
                case 13: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    int result = this.getProgress();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 14:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setVerbose(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 15: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    boolean result = this.isBound(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 16: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    boolean result = this.isGameRunning(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 17:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // Java evaluates these four reads left to right, matching the proxy's write
                    // order: int, string, then the two booleans, each non-zero int becoming true.
                    this.setAccelerate(data.readInt(), data.readString(), data.readInt() != 0, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 18: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    String result = this.getRegion();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 19:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setPriority(data.readInt());
                    reply.writeNoException();
                    return true;
                case 20:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setMode(data.readInt());
                    reply.writeNoException();
                    return true;
                case 21:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.reconnect();
                    reply.writeNoException();
                    return true;
                case 22:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.start();
                    reply.writeNoException();
                    return true;
                case 23:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setSpeed(data.readInt());
                    reply.writeNoException();
                    return true;
                case 24:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // The first readInt is the int parameter and the second is the boolean, so the
                    // order of the two reads here carries meaning even though both look alike.
                    this.setEnabled(data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 25:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setRouteFlags(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 26:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setGameServer(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case 27:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // The string is read before the int, mirroring the proxy's bindPort, which
                    // writes them in that order.
                    this.bindPort(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 28: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    int result = this.getCurrentState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 29:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // Five reads in one argument list, consumed left to right: int, three strings,
                    // then a boolean decoded from an int.
                    this.connectGame(data.readInt(), data.readString(), data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 30:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.shutdown();
                    reply.writeNoException();
                    return true;
                case 31:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.stopAccelerate();
                    reply.writeNoException();
                    return true;
                case 32: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    String result = this.getServerAddress();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 33: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    int result = this.getRunningCount();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 34:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setServer(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case 35: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    List<VpnAccelGame> result = this.getRunningGames(data.readInt() != 0);
                    reply.writeNoException();
                    // writeTypedList stores a count followed by each element, which the proxy
                    // reads back with createTypedArrayList and VpnAccelGame.CREATOR.
                    reply.writeTypedList(result);
                    return true;
                }
                case 36: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    List<VpnAccelGame> result = this.getAccelGames();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case 37: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    List<VpnAccState> result = this.getAccStates();
                    reply.writeNoException();
                    // Same list encoding as case 36, but with VpnAccState elements; the proxy for
                    // code 37 rebuilds them with VpnAccState.CREATOR.
                    reply.writeTypedList(result);
                    return true;
                }
                case 38:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // Two strings and then a boolean, in the same order that setCompression in the
                    // proxy writes them.
                    this.setCompression(data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 39:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setNetworkType(data.readInt());
                    reply.writeNoException();
                    return true;
                case 40: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    boolean result = this.isGameSupported(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 41:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.stopGame(data.readString());
                    reply.writeNoException();
                    return true;
                case 42: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    String result = this.getDeviceId();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 43: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    String result = this.getNodeName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 44:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.init();
                    reply.writeNoException();
                    return true;
                case 45: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    String result = this.getPackageInfo(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 46: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    boolean result = this.hasError();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 47:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.registerGame(data.readString());
                    reply.writeNoException();
                    return true;
                case 48:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.pollStatus();
                    reply.writeNoException();
                    return true;
                case 49:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setProgress(data.readInt());
                    reply.writeNoException();
                    return true;
                case 50:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setDebug(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 51: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    String result = this.getVersionName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 52: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    boolean result = this.isVpnActive();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 53:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.refresh();
                    reply.writeNoException();
                    return true;
                case 54:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.restart();
                    reply.writeNoException();
                    return true;
                case 55: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    long result = this.getStartTime();
                    reply.writeNoException();
                    // The only writeLong in the dispatcher; the proxy for code 55 reads it with
                    // readLong.
                    reply.writeLong(result);
                    return true;
                }
                case 56: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    int result = this.getMode();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 57:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.sync();
                    reply.writeNoException();
                    return true;
                case 58: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    boolean result = this.isPaused();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 59:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // Same decoding as case 17, but dispatched to setAccelerateOptions; the two
                    // cases differ only in which method they call.
                    this.setAccelerateOptions(data.readInt(), data.readString(), data.readInt() != 0, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 60: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    int result = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 61:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.resetSettings();
                    reply.writeNoException();
                    return true;
                case 62:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.clearCache();
                    reply.writeNoException();
                    return true;
                case 63:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.bindGame(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case 64:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // int, string, string, int; case 65 reads exactly the same sequence for
                    // openPort.
                    this.startTunnel(data.readInt(), data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 65:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.openPort(data.readInt(), data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 66: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    String result = this.getGameName(data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 67:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setLogEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 68:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setTimeout(data.readInt());
                    reply.writeNoException();
                    return true;
                case 69: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    String result = this.getLog();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 70:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setProxy(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case 71:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.unregisterGame(data.readString());
                    reply.writeNoException();
                    return true;
                case 72:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setIpv6(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 73:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setTrace(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 74:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.release();
                    reply.writeNoException();
                    return true;
                case 75:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setAutoMode(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 76: {
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    // The first string read becomes the first parameter, which matches the proxy
                    // writing its first argument first.
                    String result = this.getToken(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 77:
                    data.enforceInterface("cn.valnetia.gamemaster.service.aidl.IGameVpnService");
                    this.setMtu(data.readInt());
                    reply.writeNoException();
                    // The last explicit case. Adding a method means choosing an unused code and
                    // adding both a proxy method that writes it and a case here that reads the
                    // same sequence.
                    return true;
            }
        }
    }

    /**
     * Carried by transaction 60. The numeric codes do not follow the order of these declarations,
     * so the code for each method has to be looked up in the proxy or in onTransact.
     */
    int getStatus() throws RemoteException;

    /**
     * Carried by transaction 31; no arguments, no result.
     */
    void stopAccelerate() throws RemoteException;

    /**
     * Carried by transaction 20; the int is sent unchanged.
     */
    void setMode(int param1) throws RemoteException;

    /**
     * Carried by transaction 75; the boolean travels as 1 or 0.
     */
    void setAutoMode(boolean param1) throws RemoteException;

    /**
     * Carried by transaction 10; a non-zero reply int means true.
     */
    boolean isAutoMode() throws RemoteException;

    /**
     * Carried by transaction 11; the int is returned unchanged.
     */
    int getNetworkType() throws RemoteException;

    /**
     * Carried by transaction 39.
     */
    void setNetworkType(int param1) throws RemoteException;

    /**
     * Carried by transaction 36; the caller receives a newly built list.
     */
    List<VpnAccelGame> getAccelGames() throws RemoteException;

    /**
     * Carried by transaction 13.
     */
    int getProgress() throws RemoteException;

    /**
     * Carried by transaction 49.
     */
    void setProgress(int param1) throws RemoteException;

    /**
     * Carried by transaction 37; elements are rebuilt with VpnAccState.CREATOR.
     */
    List<VpnAccState> getAccStates() throws RemoteException;

    /**
     * Carried by transaction 32; the string may arrive as null if the service returns null.
     */
    String getServerAddress() throws RemoteException;

    /**
     * Carried by transaction 61.
     */
    void resetSettings() throws RemoteException;

    /**
     * Carried by transaction 6; the int goes before the list on the wire.
     */
    int addPackages(int param1, List<String> param2) throws RemoteException;

    /**
     * Carried by transaction 5.
     */
    void removeGame(int param1) throws RemoteException;

    /**
     * Carried by transaction 25; the two ints are written and read in parameter order.
     */
    void setRouteFlags(int param1, int param2) throws RemoteException;

    /**
     * Carried by transaction 26, with the same layout as setServer.
     */
    void setGameServer(int param1, String param2) throws RemoteException;

    /**
     * Carried by transaction 64, with the same layout as openPort.
     */
    void startTunnel(int param1, String param2, String param3, int param4) throws RemoteException;

    /**
     * Carried by transaction 29, the call with the most arguments in the interface.
     */
    void connectGame(int param1, String param2, String param3, String param4, boolean param5) throws RemoteException;

    /**
     * Carried by transaction 17, with the same layout as setAccelerateOptions.
     */
    void setAccelerate(int param1, String param2, boolean param3, boolean param4) throws RemoteException;

    /**
     * Carried by transaction 24.
     */
    void setEnabled(int param1, boolean param2) throws RemoteException;

    /**
     * Carried by transaction 27, with the string ahead of the int on the wire.
     */
    void bindPort(String param1, int param2) throws RemoteException;

    /**
     * Carried by transaction 70.
     */
    void setProxy(String param1, String param2) throws RemoteException;

    /**
     * Carried by transaction 38.
     */
    void setCompression(String param1, String param2, boolean param3) throws RemoteException;

    /**
     * Carried by transaction 14.
     */
    void setVerbose(boolean param1) throws RemoteException;

    /**
     * Carried by transaction 12; the service receives a rebuilt copy of the array.
     */
    void updateGames(CustomGame[] param1) throws RemoteException;

    /**
     * Carried by transaction 1.
     */
    boolean isRunning() throws RemoteException;

    /**
     * Carried by transaction 40.
     */
    boolean isGameSupported(String param1) throws RemoteException;

    /**
     * Carried by transaction 7; the bytes are copied into a new array on the service side.
     */
    boolean sigVerify(byte[] param1) throws RemoteException;

    /**
     * Carried by transaction 51.
     */
    String getVersionName() throws RemoteException;

    /**
     * Carried by transaction 18.
     */
    String getRegion() throws RemoteException;

    /**
     * Carried by transaction 66.
     */
    String getGameName(int param1) throws RemoteException;

    /**
     * Carried by transaction 62.
     */
    void clearCache() throws RemoteException;

    /**
     * Carried by transaction 33.
     */
    int getRunningCount() throws RemoteException;

    /**
     * Carried by transaction 69.
     */
    String getLog() throws RemoteException;

    /**
     * Carried by transaction 42.
     */
    String getDeviceId() throws RemoteException;

    /**
     * Carried by transaction 45.
     */
    String getPackageInfo(String param1) throws RemoteException;

    /**
     * Carried by transaction 3.
     */
    void flush() throws RemoteException;

    /**
     * Carried by transaction 63, with the int ahead of the string.
     */
    void bindGame(int param1, String param2) throws RemoteException;

    /**
     * Carried by transaction 50.
     */
    void setDebug(boolean param1) throws RemoteException;

    /**
     * Carried by transaction 15.
     */
    boolean isBound(int param1) throws RemoteException;

    /**
     * Carried by transaction 21.
     */
    void reconnect() throws RemoteException;

    /**
     * Carried by transaction 68.
     */
    void setTimeout(int param1) throws RemoteException;

    /**
     * Carried by transaction 2.
     */
    int getErrorCode() throws RemoteException;

    /**
     * Carried by transaction 76.
     */
    String getToken(String param1, String param2) throws RemoteException;

    /**
     * Carried by transaction 35; the flag is sent as 1 or 0.
     */
    List<VpnAccelGame> getRunningGames(boolean param1) throws RemoteException;

    /**
     * Carried by transaction 34.
     */
    void setServer(int param1, String param2) throws RemoteException;

    /**
     * Carried by transaction 65.
     */
    void openPort(int param1, String param2, String param3, int param4) throws RemoteException;

    /**
     * Carried by transaction 59.
     */
    void setAccelerateOptions(int param1, String param2, boolean param3, boolean param4) throws RemoteException;

    /**
     * Carried by transaction 41.
     */
    void stopGame(String param1) throws RemoteException;

    /**
     * Carried by transaction 8.
     */
    boolean isConnected(int param1) throws RemoteException;

    /**
     * Carried by transaction 52.
     */
    boolean isVpnActive() throws RemoteException;

    /**
     * Carried by transaction 4.
     */
    void stop() throws RemoteException;

    /**
     * Carried by transaction 47.
     */
    void registerGame(String param1) throws RemoteException;

    /**
     * Carried by transaction 67.
     */
    void setLogEnabled(boolean param1) throws RemoteException;

    /**
     * Carried by transaction 16.
     */
    boolean isGameRunning(int param1) throws RemoteException;

    /**
     * Carried by transaction 22.
     */
    void start() throws RemoteException;

    /**
     * Carried by transaction 77.
     */
    void setMtu(int param1) throws RemoteException;

    /**
     * Carried by transaction 53.
     */
    void refresh() throws RemoteException;

    /**
     * Carried by transaction 74.
     */
    void release() throws RemoteException;

    /**
     * Carried by transaction 19.
     */
    void setPriority(int param1) throws RemoteException;

    /**
     * Carried by transaction 71.
     */
    void unregisterGame(String param1) throws RemoteException;

    /**
     * Carried by transaction 72.
     */
    void setIpv6(boolean param1) throws RemoteException;

    /**
     * Carried by transaction 54.
     */
    void restart() throws RemoteException;

    /**
     * Carried by transaction 55, the only call whose result is written as a long.
     */
    long getStartTime() throws RemoteException;

    /**
     * Carried by transaction 43.
     */
    String getNodeName() throws RemoteException;

    /**
     * Carried by transaction 56.
     */
    int getMode() throws RemoteException;

    /**
     * Carried by transaction 44.
     */
    void init() throws RemoteException;

    /**
     * Carried by transaction 57.
     */
    void sync() throws RemoteException;

    /**
     * Carried by transaction 28.
     */
    int getCurrentState() throws RemoteException;

    /**
     * Carried by transaction 46.
     */
    boolean hasError() throws RemoteException;

    /**
     * Carried by transaction 58.
     */
    boolean isPaused() throws RemoteException;

    /**
     * Carried by transaction 9.
     */
    int getSpeed() throws RemoteException;

    /**
     * Carried by transaction 23.
     */
    void setSpeed(int param1) throws RemoteException;

    /**
     * Carried by transaction 73.
     */
    void setTrace(boolean param1) throws RemoteException;

    /**
     * Carried by transaction 30.
     */
    void shutdown() throws RemoteException;

    /**
     * Carried by transaction 48.
     */
    void pollStatus() throws RemoteException;
}
