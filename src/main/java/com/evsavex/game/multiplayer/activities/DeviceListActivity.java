package com.evsavex.game.multiplayer.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.buongiorno.wrapper.SuperStartActivity;
import com.evsavex.installer.activities.DEInstallerActivity;
import com.evsavex.neogeo.R;

import java.util.ArrayList;

/**
 * Lists Bluetooth devices found by discovery. Picking one returns its address in
 * EXTRA_DEVICE_ADDRESS with RESULT_OK; leaving any other way keeps RESULT_CANCELED.
 */
public class DeviceListActivity extends SuperStartActivity
{
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	
	private BluetoothAdapter mBtAdapter;
	private BluetoothLeScanner mBTLeScanner;
	
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	/**
	 * Holds the raw addresses already listed, so repeated ACTION_FOUND broadcasts for one device
	 * add only one row. The adapter holds the "name address" display strings.
	 */
	private ArrayList<String> mNewDevices;
	
	private Button scanButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    mNewDevices = new ArrayList<String>();
	    
	    // Must come before setContentView, or requesting the window feature throws.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    
	    // Set up the window layout
	    setContentView(R.layout.device_list);
	    
	    
	    
	    TextView title_new_devices = (TextView)findViewById(R.id.title_new_devices);
	    title_new_devices.setText(DEInstallerActivity.getString("title_other_devices"));
	    
		// Initialize the button to perform device discovery
	    setResult(Activity.RESULT_CANCELED);
	    
	    scanButton = (Button)findViewById(R.id.button_scan);
	    scanButton.setText(DEInstallerActivity.getString("button_scan"));
	    
	    scanButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				discover();
				v.setVisibility(View.GONE);
			}
		});
	    
        // Initialize the array adapter for newly discovered devices
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
 
        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);
 
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver handles both actions. It is unregistered once, in onDestroy.
        this.registerReceiver(mReceiver, filter);
 
        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);
 
        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Scanning starts at once. The scan button stays hidden until ACTION_DISCOVERY_FINISHED
        // shows it again.
        discover();
        scanButton.setVisibility(View.GONE);
	}
	
	public void discover()
	{
		// Without the discovery permissions the scan is deferred. onRequestPermissionsResult starts
		// it once the user answers.
		boolean granted = true;
		for (String permission : DISCOVERY_PERMISSIONS)
			granted &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
		if (!granted)
		{
			// Request the permissions
			ActivityCompat.requestPermissions(this, DISCOVERY_PERMISSIONS, DISCOVERY_PERMISSIONS_REQUEST_CODE);
		}
		else
		{
			// Permission has already been granted
			doDiscovery(true);
		}
	}
	
	private static final int DISCOVERY_PERMISSIONS_REQUEST_CODE = 1;
	// Found-device broadcasts need location from Android 6; from Android 12 the scan also needs
	// BLUETOOTH_SCAN, and reading the found devices BLUETOOTH_CONNECT.
	private static final String[] DISCOVERY_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
		? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
		: new String[]{Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION};
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    
	    switch (requestCode)
	    {
	        case DISCOVERY_PERMISSIONS_REQUEST_CODE:
	        {
	        	// An empty grantResults array, as from an interrupted request, counts as not
	        	// granted.
	        	boolean granted = (grantResults.length > 0);
	        	for (int result : grantResults)
	        		granted &= (result == PackageManager.PERMISSION_GRANTED);
	            
	            doDiscovery(granted);
	            break;
	        }
	    }
	}
	
	@Override
    protected void onDestroy()
	{
        super.onDestroy();
        
        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null)
        {
            // Discovery runs system-wide and keeps going after this activity is gone unless it is
            // cancelled.
            mBtAdapter.cancelDiscovery();
        }
 
        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }
	
	/**
	 * Shows progress and the scanning title. The discovery-finished broadcast resets both. When the
	 * permissions were refused nothing is scanned, and the scan button asks again.
	 */
	private void doDiscovery(boolean enabled)
	{
	    if (!enabled)
	    {
	        scanButton.setVisibility(View.VISIBLE);
	        return;
	    }
	    
	    setProgressBarIndeterminateVisibility(true);
	    setTitle(DEInstallerActivity.getString("scanning"));
	 
	    // Turn on sub-title for new devices
	    findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
	 
	    // If we're already discovering, stop it
	    if (mBtAdapter.isDiscovering())
	    {
	        // Cancelling a scan that is already running lets startDiscovery begin a fresh one.
	        mBtAdapter.cancelDiscovery();
	    }
	 
	    // Request discover from BluetoothAdapter
	    mBtAdapter.startDiscovery();
	}
	
	
	 
	// The on-click listener for all devices in the ListViews
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener()
	{
	    public void onItemClick(AdapterView<?> av, View v, int position, long id)
	    {
	        // Cancel discovery because it's costly and we're about to connect
	        mBtAdapter.cancelDiscovery();
	        
	        TextView tv = (TextView)v;
	        String deviceString = tv.getText().toString();
	        // Relies on each row ending in the device address, as built in the receiver below. A
	        // colon-separated MAC address is 17 characters: six two-digit hex bytes plus five
	        // colons. Changing the row format breaks this.
	        String address = deviceString.substring(deviceString.length() - 17);
	 
	        // Create the result Intent and include the MAC address
	        Intent intent = new Intent();
	        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
	 
	        // Set result and finish this Activity
	        setResult(Activity.RESULT_OK, intent);
	        finish();
	    }
	};
	
	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        
	        // When discovery finds a device
	        if (BluetoothDevice.ACTION_FOUND.equals(action))
	        {
	            // Get the BluetoothDevice object from the Intent
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            
	            // Only devices whose address hash is less than or equal to ours are listed. If
	            // both sides apply this rule with hashes 10 and 5, only the device with hash 10
	            // lists the other. Equal hashes list each other.
	            int hash = device.getAddress().hashCode();
	            int ourHash = mBtAdapter.getAddress().hashCode();
	            
	            if (hash > ourHash)
	            {
	            	// Skip devices whose address hash is greater than ours
	            	return;
	            }
	            
	            // Skip devices that are already listed
	            if (!mNewDevices.contains(device.getAddress()))
	            {
	            	String name = device.getName();
	            	// Devices without a known name still get a row under the localized unknown
	            	// label.
	            	if ( name == null)
	            		name = DEInstallerActivity.getString("unknown_device");
	            	
	            	mNewDevicesArrayAdapter.add(name + " " + device.getAddress());
	            	mNewDevices.add(device.getAddress());
	            }
	            
	        // When discovery is finished, change the Activity title
	        }
	        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
	        {
	            setProgressBarIndeterminateVisibility(false);
	            setTitle(DEInstallerActivity.getString("select_device"));
	            // Shown again so the user can start another scan.
	            scanButton.setVisibility(View.VISIBLE);
	        }
	    }
	};
 
}
