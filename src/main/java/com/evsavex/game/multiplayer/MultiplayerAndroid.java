/*
 * Runs a two-player Bluetooth RFCOMM link between the game's native code and a peer device: it
 * turns on the adapter, asks for discoverability, listens for an incoming connection while the
 * user picks a device to dial, and then exchanges length-prefixed frames. Control moves through
 * activity results: ShowLobby, the enable request, BluetoothEnabled, the discoverable request,
 * DiscoveryStarted, the device list, then DeviceDiscovered. ListenThread and ConnectThread race to
 * call ConnectedToPeer, where the first socket wins. ReceiveThread reads frames that PushPacket
 * queues for FetchPackets or hands to native code. The active flag gates native callbacks, and
 * activity must be set through ActivityChanged before any lobby or dialog call.
 */
package com.evsavex.game.multiplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.buongiorno.wrapper.StartActivity;
import com.evsavex.game.base.activities.DEMainActivity;
import com.evsavex.game.multiplayer.activities.ConnectingActivity;
import com.evsavex.game.multiplayer.activities.DeviceListActivity;
import com.evsavex.game.multiplayer.activities.DisconnectedAlert;
import com.evsavex.installer.activities.DEInstallerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class MultiplayerAndroid
{
  /**
   * Request codes for startActivityForResult, matched in ActivityResult; Cleanup and
   * ConnectedToPeer also finish the activities started under them.
   */
  private static final int REQUEST_CONNECT_DEVICE = 32769;
  private static final int REQUEST_ENABLE_BT = 32770;
  private static final int REQUEST_ENABLE_DISCOVERY = 32771;
  private static final int REQUEST_CONNECT_SOCKET = 32772;
  private static final int DIALOG_DISCONNECTED = 32773;
  private static final int DIALOG_WAIT = 32774;
  /**
   * Created eagerly; the constructor is private, so Singleton is the only way to reach it.
   */
  private static MultiplayerAndroid instance = new MultiplayerAndroid();
  /**
   * Set from DEMainActivity.mGameUUID in ShowLobby and read by both the server socket and
   * ConnectThread, so ShowLobby must run before either.
   */
  private static UUID uuid;
  // display
  private Activity activity;
  private AlertDialog waitDialog;
  // bluetooth
  private BluetoothAdapter mBluetoothAdapter = null;
  /**
   * The established link; non-null means connected, which ConnectedToPeer, Failure and
   * ActivityResult test.
   */
  private BluetoothSocket mSocket = null;
  /**
   * The outgoing socket ConnectThread is dialing, kept so Cleanup or a winning incoming connection
   * can close it.
   */
  private BluetoothSocket mConnectingSocket = null;
  /**
   * Created once in DiscoveryStarted; Cleanup does not close it, so later lobby visits reuse it.
   */
  private BluetoothServerSocket mServerSocket = null;
  private OutputStream mOut = null;
  private InputStream mIn = null;
  // state
  private ReentrantLock recvLock = new ReentrantLock();
  /**
   * True while a session or lobby is in progress; Cleanup clears it, which ends ReceiveThread and
   * ListenThread loops and silences mpDisconnected and mpFailure.
   */
  private boolean active = false;
  /**
   * Lets ListenThread keep retrying accept; ConnectedToPeer clears it.
   */
  private boolean listening = false;
  /**
   * True from the moment a wait dialog is requested until it is hidden.
   */
  private boolean waiting = false;
  /**
   * Double buffer: PushPacket fills recvBuffer while FetchPackets walks fetchBuffer, and the two
   * lists trade places on each fetch.
   */
  private ArrayList<byte[]> recvBuffer = new ArrayList<byte[]>(32);
  private ArrayList<byte[]> fetchBuffer = new ArrayList<byte[]>(32);
	
	
  private MultiplayerAndroid()
  {

  }

  public static MultiplayerAndroid Singleton()
  {
    return instance;
  }

  /**
   * String.hashCode is fixed by the language, so both devices derive the same number from the same
   * address.
   */
  public int AddressToID(String address)
  {
    return address.hashCode();
  }

  public void ShowLobby()
  {
    try
    {
      uuid = UUID.fromString(DEMainActivity.mGameUUID);

      if(mBluetoothAdapter == null)
      {
        // Gives the calling thread a Looper if it has none before the adapter is first fetched.
        if(Looper.myLooper() == null)
          Looper.prepare();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(mBluetoothAdapter == null)
        {
          // Failure tells the game only while active.
          active = true;
          Failure("no bluetooth adapter");
          return;
        }
      }

      // Cleanup clears active and closes any earlier link, so active has to be set again after it.
      Cleanup();
      active = true;

      // When the adapter is off the flow pauses until ActivityResult gets REQUEST_ENABLE_BT.
      if(!mBluetoothAdapter.isEnabled())
      {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        StartActivity.startActivityForResult(activity, intent, REQUEST_ENABLE_BT);
      }
      else
        BluetoothEnabled();
    }
    catch(Exception ex)
    {
      Log.e("NEOJava", "caught exception: " + ex);
      ex.printStackTrace();
    }
  }

  /**
   * The caller must reserve the first two bytes of data for the header. For a 10-byte array, size
   * is 8 and the header becomes 0x08, 0x00. The payload must stay at most 4096 bytes, as the
   * receiver treats longer frames as a broken link.
   */
  public void SendReliableData(byte data[])
  {
    try
    {
      // the first two bytes carry the little-endian payload length
      int size = data.length - 2;
      data[0] = (byte)(size & 0xff);
      data[1] = (byte)((size & 0xff00) >> 8);
      // Before a connection mOut is null; the resulting exception is caught and logged by the
      // outer handler.
      try { mOut.write(data); } catch(IOException ex) { Disconnected("send reliable failed"); }
    }
    catch(Exception ex)
    {
      Log.e("NEOJava", "caught exception: " + ex);
      ex.printStackTrace();
    }
  }
  
  /**
   * Same framing and the same stream as SendReliableData, so these frames arrive in order too.
   */
  public void SendUnreliableData(byte data[])
  {
    try
    {
      int size = data.length - 2;
      data[0] = (byte)(size & 0xff);
      data[1] = (byte)((size & 0xff00) >> 8);
      try { mOut.write(data); } catch(IOException ex) { Disconnected("send unreliable failed"); }
    }
    catch(Exception ex)
    {
      Log.e("NEOJava", "caught exception: " + ex);
      ex.printStackTrace();
    }
  }

  public void PushPacket(byte bytes[])
  {
    // game packets start with the "ggpo" marker, everything else is misc data
    if(bytes.length >= 4 && bytes[0] == 0x67 && bytes[1] == 0x67 && bytes[2] == 0x70 && bytes[3] == 0x6f)
    {
        // Strips the four marker bytes; a 20-byte frame yields a 16-byte payload.
        byte[] newBytes = new byte[bytes.length-4];
        System.arraycopy(bytes, 4, newBytes, 0, newBytes.length);
        
      // The lock is held only for the add, so the swap in FetchPackets never sees a half-added
      // list.
      recvLock.lock();

      recvBuffer.add(newBytes);
        
      recvLock.unlock();
    } else {
        // Misc data goes straight to native code on the receive thread, bypassing the queue.
        mpReceiveMiscData(bytes, bytes.length);
    }
  }

  /**
   * Copies queued packets into data, each prefixed by a two-byte little-endian length, and returns
   * the number of bytes written, or 0 when empty or on an exception.
   */
  public int FetchPackets(byte data[])
  {
      try
      {
          // Unlocked quick check; a packet added just after it is picked up on the next call.
          if(recvBuffer.isEmpty())
              return 0;
              
          // Swap: recvBuffer becomes the empty fetchBuffer under the lock, so ReceiveThread
          // appends to a fresh list while this thread reads the old one unlocked.
          ArrayList<byte[]> temp = recvBuffer;
              
          recvLock.lock();
          recvBuffer = fetchBuffer;
          recvLock.unlock();
          
          fetchBuffer = temp;
          
          int offset = 0;
          int i = 0;
          for(; i < fetchBuffer.size(); ++i)
          {
              byte[] b = fetchBuffer.get(i);
              // A packet that does not fit ends the copy, and the rest are re-queued. With a
              // 100-byte data array and packets of 60 and 50 bytes, the first uses 62 bytes and
              // the second needs 52 of the 38 left, so it waits. If nothing has been written yet
              // the packet is skipped instead, and since the loop then runs on, it is cleared
              // below and never returned.
              if(b.length + 2 > data.length - offset)
              {
                  if(offset == 0)
                      continue;
                  break;
              }
              data[offset++] = (byte)(b.length & 0xff);
              data[offset++] = (byte)((b.length >> 8) & 0xff);
              System.arraycopy(b, 0, data, offset, b.length);
              offset += b.length;
          }
          
          if(i < fetchBuffer.size())
          {
              recvLock.lock();
              // Putting the leftovers at index 0 keeps them ahead of packets that arrived during
              // the copy.
              recvBuffer.addAll(0, fetchBuffer.subList(i, fetchBuffer.size()));
              recvLock.unlock();
          }
          
          // Emptied so it is an empty list when swapped in as recvBuffer next time.
          fetchBuffer.clear();
          
          return offset;
      }
      catch(Exception ex)
      {
          Log.e("NEOJava", "caught exception: " + ex);
          ex.printStackTrace();
      }
    
      return 0;
  }

  /**
   * Clears active first, so receive and listen loops stop and later failure callbacks stay quiet.
   * The server socket, listening flag and packet buffers are left as they are.
   */
  public synchronized void Cleanup()
  {
    active = false;

    if(mIn != null)
    {
      try { mIn.close(); } catch(IOException ex) { ex.printStackTrace(); }
    }

    if(mOut != null)
    {
      try { mOut.close(); } catch(IOException ex) { ex.printStackTrace(); }
    }

    if(mSocket != null)
    {
      try { mSocket.close(); } catch(IOException ex) { ex.printStackTrace(); }
    }
    
    if (mConnectingSocket != null)
    {
    	try { mConnectingSocket.close(); } catch (IOException ex) { ex.printStackTrace(); }
    }

    if(mBluetoothAdapter != null)
      mBluetoothAdapter.cancelDiscovery();

    mIn = null;
    mOut = null;
    mSocket = null;
    mConnectingSocket = null;

    // Closes any lobby screens still open under these request codes.
    if(activity != null)
    {
        activity.finishActivity(REQUEST_CONNECT_SOCKET);
      activity.finishActivity(REQUEST_CONNECT_DEVICE);
      activity.finishActivity(REQUEST_ENABLE_BT);
      activity.finishActivity(REQUEST_ENABLE_DISCOVERY);
    }
  }

  /**
   * With send set, a 0xff 0xff header is written first; ReadPacket on the peer reads it as length
   * 0xffff, the disconnect marker. Write errors are only printed so Cleanup still runs.
   */
  public synchronized void Disconnect(boolean send)
  {
    try
    {
      if(send)
      {
        byte disconnect[] = new byte[] { (byte)0xff, (byte)0xff };

        try { mOut.write(disconnect); } catch(IOException ex) { ex.printStackTrace(); }
      }
      
      Cleanup();
    }
    catch(Exception ex)
    {
      Log.e("NEOJava", "caught exception: " + ex);
      ex.printStackTrace();
    }
  }

  /**
   * Not cancelable, so the user must choose: Continue calls mpHideDisconnectDialog, Menu calls
   * mpExit. The builder runs on the activity's UI thread.
   */
  public synchronized void ShowDisconnectDialog()
  {
    try
    {
        if (waiting) HideWaitDialog();
        
      activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(DEInstallerActivity.getString("game_name"));
          builder.setMessage(DEInstallerActivity.getString("title_disconnected"))
                 .setCancelable(false)
                 .setPositiveButton(DEInstallerActivity.getString("button_continue"),
                 new DialogInterface.OnClickListener()
                 {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       mpHideDisconnectDialog();
                   }
                 })
                 .setNegativeButton(DEInstallerActivity.getString("button_menu"),
                 new DialogInterface.OnClickListener()
                 {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       mpExit();
                   }
                 });

          builder.show();
        }
      });
    }
    catch(Exception ex)
    {
      Log.e("NEOJava", "caught exception: " + ex);
      ex.printStackTrace();
    }
  }

  /**
   * finalMSG is a string key resolved through DEInstallerActivity.getString, and the dialog offers
   * only the Menu button.
   */
  public synchronized void ShowCustomDisconnectDialog(final String finalMSG)
  {
      try
      {
          if (waiting) HideWaitDialog();
          
          activity.runOnUiThread(new Runnable()
          {
                                          public void run()
                                          {
                                          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                          builder.setTitle(DEInstallerActivity.getString("game_name"));
                                          builder.setMessage(DEInstallerActivity.getString(finalMSG)).setCancelable(false)
                                          .setNegativeButton(DEInstallerActivity.getString("button_menu"),
                                                             new DialogInterface.OnClickListener()
                                                             {
                                                             public void onClick(DialogInterface dialog, int id)
                                                             {
                                                             mpExit();
                                                             }
                                                             });
                                          
                                          builder.show();
                                          }
                                          });
      }
      catch(Exception ex)
      {
        Log.e("NEOJava", "caught exception: " + ex);
        ex.printStackTrace();
      }
  }

  /**
   * Like ShowDisconnectDialog but without Continue, so the only way out is mpExit.
   */
  public synchronized void ShowFGDisconnectDialog()
  {
    try
    {
        if (waiting) HideWaitDialog();
        
      activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(DEInstallerActivity.getString("game_name"));
          builder.setMessage(DEInstallerActivity.getString("title_disconnected"))
                 .setCancelable(false)
                 .setNegativeButton(DEInstallerActivity.getString("button_menu"),
                 new DialogInterface.OnClickListener()
                 {
                   public void onClick(DialogInterface dialog, int id)
                   {
                     mpExit();
                   }
                 });
          
          builder.show();
        }
      });
    }
    catch(Exception ex)
    {
      Log.e("NEOJava", "caught exception: " + ex);
      ex.printStackTrace();
    }
  }

  /**
   * Shows the alert as its own activity; ActivityResult handles it under DIALOG_DISCONNECTED and
   * calls mpExit on RESULT_OK.
   */
  public synchronized void ShowDisconnectAlert()
  {
    try
    {
        if (waiting) HideWaitDialog();
      Log.i("NEOJava", "SHOW DISCONNECT ALERT");
      Intent intent = new Intent(activity, DisconnectedAlert.class);
      StartActivity.startActivityForResult(activity, intent, DIALOG_DISCONNECTED);
    }
    catch(Exception ex)
    {
      Log.e("NEOJava", "caught exception: " + ex);
      ex.printStackTrace();
    }
  }
  
  /**
   * Moves a showing wait dialog to the new activity: the old one is dismissed and waiting is
   * cleared so ShowWaitDialog's guard lets it rebuild.
   */
  public synchronized void ActivityChanged(Activity newActivity)
	{
		if (waiting && waitDialog != null)
			waitDialog.dismiss(); //cancel the old dialog
		
		activity = newActivity;
		
		if (waiting)
		{
			waiting = false;
			ShowWaitDialog(); //show the dialog in the new context (if there was one)
		}
	}
	
	public synchronized void ShowWaitDialog()
	{
		try
		{
			if (waiting)
				return;
			
			// Set at once so a second call before the UI thread runs does not queue another
			// dialog, and so a HideWaitDialog before then stops the queued one.
			waiting = true;
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (!waiting)
						return;
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(DEInstallerActivity.getString("game_name"));
					builder.setMessage(DEInstallerActivity.getString("title_wait"))
						   .setCancelable(false)
						   .setPositiveButton(DEInstallerActivity.getString("button_disconnect"), new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int which) {
								   // The Disconnect button ends the session through Disconnected,
								   // which tells native code only while active.
								   Disconnected("wait dialog cancelled");
							   }
						   });
					
					// Kept so HideWaitDialog and ActivityChanged can dismiss it later.
					waitDialog = builder.show();
				}
			});
		}
		catch(Exception ex)
		{
			Log.e("NEOJava", "caught exception: " + ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Clearing waiting also stops a dialog that was queued but not yet built, since its runnable
	 * checks the flag.
	 */
	public synchronized void HideWaitDialog()
	{
		try
		{
			if (waitDialog != null)
				waitDialog.dismiss();
			
			waiting = false;
		}
		catch(Exception ex)
		{
			Log.e("NEOJava", "caught exception: " + ex);
			ex.printStackTrace();
		}
	}

  /**
   * Reached on read failures, send failures and the wait dialog. Cleanup clears active, so a
   * second call tells native code nothing; after Disconnect(true), the receive failure that
   * follows is silent.
   */
  public synchronized void Disconnected(String reason)
  {
    
	  try{
    if(active) mpDisconnected();
    Cleanup();
	  }
	  catch(Exception ex)
	  {
			  Log.e("NEOJava", "caught exception: " + ex);
			  ex.printStackTrace();
	  }
  }

  /**
   * Ignored once mSocket is set, so a late lobby error after a connection, such as the device list
   * closing, does not tear the link down.
   */
  public synchronized void Failure(String reason)
  {
    if(mSocket != null)
      return;

    if(active)
        mpFailure();

    Cleanup();
  }

    /**
     * Asks for 60 seconds of discoverability unless the device is already discoverable;
     * ActivityResult moves on to DiscoveryStarted whatever the user answers.
     */
    public void BluetoothEnabled()
    {
        if(mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
        {
            Intent discoIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
            StartActivity.startActivityForResult(activity, discoIntent, REQUEST_ENABLE_DISCOVERY);
        }
        else
            DiscoveryStarted();
    }

  /**
   * Opens an unauthenticated RFCOMM server under uuid, starts ListenThread and then shows the
   * device list, so an incoming and an outgoing connection can both happen.
   */
  public void DiscoveryStarted()
  {
    if(mServerSocket == null)
    {
      try { mServerSocket = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("NeoGeo", uuid); }
      catch(IOException ex)
      {
        Failure("listenUsingInsecureRfcommWithServiceRecord() failed");
        ex.printStackTrace();
        return;
      }
    }

    listening = true;

    new ListenThread().start();

    Intent serverIntent = new Intent(activity, DeviceListActivity.class);
    StartActivity.startActivityForResult(activity, serverIntent, REQUEST_CONNECT_DEVICE);
  }

  /**
   * Discovery is stopped before dialing, as an active inquiry slows RFCOMM connection setup; the
   * connecting screen shows while ConnectThread works.
   */
  public void DeviceDiscovered(Intent data)
  {
    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

    mBluetoothAdapter.cancelDiscovery();

    Intent intent = new Intent(activity, ConnectingActivity.class);
    StartActivity.startActivityForResult(activity, intent, REQUEST_CONNECT_SOCKET);

    new ConnectThread(device).start();
  }

  /**
   * Synchronized so the listen and connect threads cannot both win: the first caller sets mSocket
   * and any later socket is closed and dropped.
   */
  public synchronized void ConnectedToPeer(BluetoothSocket socket)
  {
    if(mSocket != null)
    {
      try { socket.close(); } catch(IOException ex) { ex.printStackTrace(); }
      return;
    }
    
    // When the incoming connection wins, the outgoing attempt is closed, which makes
    // ConnectThread's connect fail.
    if (socket != mConnectingSocket && mConnectingSocket != null)
    {
    	try { mConnectingSocket.close(); } catch(IOException ex) { ex.printStackTrace(); }
    }

    activity.finishActivity(REQUEST_CONNECT_SOCKET);
    activity.finishActivity(REQUEST_CONNECT_DEVICE);
    mBluetoothAdapter.cancelDiscovery();

    listening = false;
    active = true;

    mSocket = socket;

    try
    {
      mOut = mSocket.getOutputStream();
      mIn = mSocket.getInputStream();
    }
    catch(IOException ex)
    {
      // Failure ignores calls while a socket is set.
      mSocket = null;
      try { socket.close(); } catch(IOException e) { e.printStackTrace(); }
      Failure("broken socket");
      ex.printStackTrace();
      return;
    }

    // Each side computes the same two ids with roles swapped, so both agree on who is who.
    int myId = AddressToID(mBluetoothAdapter.getAddress());
    int peerId = AddressToID(mSocket.getRemoteDevice().getAddress());
	Log.i("TAG", "MY ID = " + myId);
	Log.i("TAG", "REMOTE ID = " + peerId);
    mpConnectedToPeer(mSocket.getRemoteDevice().getName(), peerId, myId);

    // Started only after mIn is set, because ReceiveThread captures mIn when it is constructed.
    new ReceiveThread().start();
  }

  public synchronized void ActivityResult(int request, int result, Intent data)
  {
    switch(request)
    {
      case REQUEST_CONNECT_DEVICE:
      {
        if(result == Activity.RESULT_OK)
          DeviceDiscovered(data);
        else if(mSocket == null)
          Failure("could not connect to any device");

        break;
      }
      case REQUEST_ENABLE_BT:
      {
        if(result == Activity.RESULT_OK)
          BluetoothEnabled();
        else
          Failure("could not enable bluetooth");

        break;
      }
      case REQUEST_ENABLE_DISCOVERY:
      {
        DiscoveryStarted();
        break;
      }
      case REQUEST_CONNECT_SOCKET:
      {
        // Leaving the connecting screen without a link restarts the lobby: Cleanup closes the
        // pending outgoing socket, then active is restored and the discoverable step runs again.
        if(result != Activity.RESULT_OK && mSocket == null)
        {
          Cleanup();
          active = true;

          BluetoothEnabled();
        }

        break;
      }
      case DIALOG_DISCONNECTED:
      {
        if(result == Activity.RESULT_OK)
          mpExit();
        break;
      }
      case DIALOG_WAIT:
      {
    	  if (result == Activity.RESULT_OK)
    		  Disconnected("wait dialog cancelled");
    	  break;
      }
    }
  }

  /**
   * Blocks on accept and hands the socket to ConnectedToPeer. After an error it stops if the
   * session ended or listening was cleared, otherwise it retries after 500 ms.
   */
  private class ListenThread extends Thread
  {
    public void run()
    {
      for(;;)
      {
        try { ConnectedToPeer(mServerSocket.accept()); return; }
        catch(IOException ex)
        {
          if(!active || !listening)
            return;
            
          ex.printStackTrace();
        }
        
        try { Thread.sleep(500); }
        catch(InterruptedException ex) {}
      }
    }
  }

  /**
   * Makes three connect attempts: retries goes 3 to 2 and 1 with a retry each time, and at 0 the
   * thread gives up. A failure to create the socket ends the thread without calling Failure.
   */
  private class ConnectThread extends Thread
  {
    private BluetoothDevice target;

    public ConnectThread(BluetoothDevice target)
    {
      this.target = target;
    }

    public void run()
    {
      BluetoothSocket socket;

      try
      {
          socket = target.createInsecureRfcommSocketToServiceRecord(uuid);
      }
      catch(IOException ex)
      {
          ex.printStackTrace();
        return;
      }
      
      // Published so Cleanup or a winning incoming connection can close it mid-connect.
      mConnectingSocket = socket;
      
      int retries = 3;
      for (;;)
      {
          try { socket.connect(); ConnectedToPeer(socket); return; }
          catch(IOException ex)
          {
              ex.printStackTrace();
              if (--retries != 0)
                  continue;
          }
          
          return;
      }
    }
  }

  private class ReceiveThread extends Thread
  {
    private byte inLength[] = new byte[2];
    // Kept here, as Cleanup on another thread may null mIn; reads on the closed stream then fail.
    private InputStream in = mIn;

    public ReceiveThread()
    {

    }

    /**
     * Loops because read may return fewer bytes than asked; returns false at end of stream.
     */
    private boolean ReadBytes(byte buffer[]) throws IOException
    {
      for(int read = 0; read < buffer.length;)
      {
        int amt = in.read(buffer, read, buffer.length - read);

        if(amt < 0)
          return false;

        read += amt;
      }

      return true;
    }

    private byte[] ReadPacket() throws IOException
    {
      if(!ReadBytes(inLength))
        return null;

      // Little-endian: header bytes 0x10, 0x01 give 0x110, that is 272.
      int length = (inLength[0] & 0xff) | ((inLength[1] & 0xff) << 8);

      // 0xffff is the peer's disconnect marker
      if(length == 0xffff)
      {
        // The link ends as on a read failure: the Disconnected call that follows tells the game
        // that the peer ended the session.
        return null;
      }

      // Lengths above 4096 end the link through the same null path as a read failure.
      if(length > 4096)
      {
        return null;
      }

      // A zero length yields an empty packet, which is passed on like any other.
      byte packet[] = new byte[length];

      if(!ReadBytes(packet))
        return null;

      return packet;
    }

    public void run()
    {
      for(;;)
      {
        try
        {
          byte packet[] = ReadPacket();

          if(packet == null)
          {
            Disconnected("readpacket failed");
            return;
          }

          PushPacket(packet);
        }
        catch(IOException ex)
        {
          Disconnected("receive failed");
          ex.printStackTrace();
          return;
        }

        // Stops once Cleanup cleared active, even if a packet just arrived.
        if(!active)
          return;
      }
    }
  }

  /**
   * Callbacks into the game's native code; mpFailure and mpDisconnected are called only while
   * active.
   */
  private native void mpFailure();
  private native void mpExit();
  private native void mpDisconnected();
  private native void mpHideDisconnectDialog();
  public static native void mpIdle();
  private native void mpConnectedToPeer(String name, int remotePeerID, int localPeerID);
  private native void mpReceiveMiscData(byte[] bytes, int length);
}
