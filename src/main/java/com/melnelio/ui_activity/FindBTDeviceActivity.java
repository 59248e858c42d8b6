/*
 * Shows a picker of Bluetooth devices and returns the chosen one's address and name as the
 * activity result once a connection to it is reported. onCreate wires the views and starts a scan.
 * doDiscovery switches the adapter on if needed, then lists the bonded devices and registers
 * mReceiver. mReceiver adds newly found unbonded devices and restores the scan button when
 * discovery ends. Tapping an item cancels discovery, asks bt to connect, and subscribes to bt's
 * status events, which drive the subtitle and the final result.
 */
package com.melnelio.ui_activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.adapters.BTDevicesAdapter;
import com.melnelio.bt.BT;
import com.melnelio.custom_classes.Toast;
import com.melnelio.model.HC06Model;

import java.util.HashSet;
import java.util.Set;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class FindBTDeviceActivity extends AppCompatActivity{
    /**
     * Keys for the extras put into the result Intent after a successful connection.
     */
    public static final String EXTRA_NAME= "EXTRA_NAME";

    public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
    private BTDevicesAdapter devicesAdapter;

    private Button scan;
    private ProgressBar progress;
    private TextView notfound;

    /**
     * Addresses of unbonded devices already listed in the current scan; Set.add returns false for
     * repeats, so repeated FOUND or NAME_CHANGED broadcasts for one device add it once. Cleared at
     * the start of each scan.
     */
    private Set<String> uiid= new HashSet<>();
    private BT bt = BT.newInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_bt_device);

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        scan = (Button) findViewById(R.id.scan);
        progress = (ProgressBar) findViewById(R.id.progress);
        notfound = (TextView) findViewById(R.id.notfound);
        ListView ld= (ListView) findViewById(R.id.devices);
        devicesAdapter= new BTDevicesAdapter(this);
        ld.setAdapter(devicesAdapter);
        ld.setOnItemClickListener(mDeviceClickListener);
        scan.setOnClickListener((view) ->{
            doDiscovery();
        });
        // Must be set before the doDiscovery call below, which treats null as a device with no
        // Bluetooth and closes the activity.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        doDiscovery();

    }
private BluetoothAdapter mBtAdapter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a system scan that would otherwise keep running after this screen is gone.
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ignored) {
            // not registered: discovery already finished or never started
        }
        if(subscriber!=null){
            subscriber.unsubscribe();
        }

    }

    private Subscriber<HC06Model> subscriber;
    /**
     * Unsubscribes the previous observer first, so repeated item taps leave only one subscriber
     * reacting to status events.
     */
    private void subscrib(){
        if(subscriber!=null){
            subscriber.unsubscribe();
        }
        subscriber=new Subscriber<HC06Model>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(HC06Model hc06Model) {
                // Only type 1 events are handled, with data as a connection state code: "1" ends
                // the activity with a result, while "0", "2", "3" and "4" only set the subtitle.
                // Other types and codes are ignored.
                switch (hc06Model.type){


                    case 1:
                        switch (hc06Model.data){
                            case "0":
                                getSupportActionBar().setSubtitle("Не подключен");
                                break;
                            case "1":
                                // If bt holds no device, the caller gets RESULT_CANCELED and an
                                // error toast; in both branches the activity finishes.
                                if(bt.bluetoothDevice!=null) {
                                    Intent intent = new Intent();
                                    intent.putExtra(EXTRA_ADDRESS, bt.bluetoothDevice.getAddress());
                                    intent.putExtra(EXTRA_NAME, bt.bluetoothDevice.getName());
                                    setResult(RESULT_OK,intent);
                                }else{
                                    setResult(RESULT_CANCELED);
                                    Toast.show(FindBTDeviceActivity.this,"Ошибка",Toast.ERROR);
                                }
                                finish();
                                break;
                            case "2":
                                getSupportActionBar().setSubtitle("Подключение..");
                                break;

                            case "3":
                                getSupportActionBar().setSubtitle("Блютуз выключен");
                                break;

                            case "4":
                                getSupportActionBar().setSubtitle("Блютуз не доступен");
                                break;
                        }
                        break;
                }

            }
        };
        // Events are moved to the main thread because onNext changes the action bar and finishes
        // the activity.
        bt.getPublishSubject().observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    private void doDiscovery() {
        if(mBtAdapter==null){
            Toast.show(this,"Блютуз не доступен",Toast.ERROR);
            finish();
            return;
        }

        Handler handler= new Handler();

        // The delay is computed before enable() below is called. A disabled adapter gets 1500 ms
        // to switch on, and an enabled one gets 10 ms. If the adapter is still off when this runs,
        // the activity shows a toast and closes instead of scanning.
        handler.postDelayed(()-> {
            // The user may have left during the delay, so no scan is started on a closing
            // activity.
            if(isFinishing()){
                return;
            }
            if(!mBtAdapter.isEnabled()){

                Toast.show(this,"Bluetooth отключен! Включите и попробуйте еще раз",Toast.ERROR);
                finish();
            }else {
                scan.setVisibility(View.GONE);
                notfound.setVisibility(View.GONE);
                // Bonded devices are added straight to the adapter without entering uiid;
                // mReceiver skips bonded devices, so they are not listed twice.
                devicesAdapter.clear();
                uiid.clear();
                progress.setVisibility(View.VISIBLE);


                Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
                if(pairedDevices .size()>0){
                    for(BluetoothDevice bluetoothDevice:pairedDevices){
                        devicesAdapter.addDevice(bluetoothDevice);
                    }
                }
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intentFilter.addAction(BluetoothDevice.ACTION_UUID);
                }
                intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);

                intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                // The scan button is hidden until discovery finishes and the receiver is
                // unregistered, so a button press does not register the receiver twice.
                registerReceiver(mReceiver, intentFilter);
                mBtAdapter.startDiscovery();

                devicesAdapter.notifyDataSetChanged();
            }


        // give the adapter time to switch on before scanning
        },!mBtAdapter.isEnabled()?1500l:10l);

        if(!mBtAdapter.isEnabled()){
            mBtAdapter.enable();
        }
        }
        private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Discovery is stopped before connecting, since a running scan slows connection
                // attempts.
                mBtAdapter.cancelDiscovery();

                bt.openNewDeviceConnection(devicesAdapter.getItem(position).getAddress());

                subscrib();
            }};


    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (BluetoothDevice.ACTION_FOUND.equals(action)||BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


                // Bonded devices are skipped here because doDiscovery already listed them from
                // getBondedDevices.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if(uiid.add(device.getAddress())){
                    devicesAdapter.addDevice(device);

                        devicesAdapter.notifyDataSetChanged();
                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // This unregistration is why onDestroy tolerates IllegalArgumentException when it
                // unregisters again.
                unregisterReceiver(mReceiver);
                progress.setVisibility(View.GONE);
                // The count includes bonded devices, so the not-found text appears only when
                // nothing at all is listed.
                if(devicesAdapter.getCount()==0){

                    notfound.setVisibility(View.VISIBLE);
                }
                scan.setVisibility(View.VISIBLE);
            }

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home/up arrow, closes the picker without setting a result
        // here.
        finish();
        return super.onOptionsItemSelected( item );
    }
}
