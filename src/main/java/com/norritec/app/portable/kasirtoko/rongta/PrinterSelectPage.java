/*
 * Shows a dialog for choosing a Bluetooth printer and reports the choice through OnSelect. Opening
 * the dialog registers a broadcast receiver and lists the devices already bonded. The scan button
 * starts discovery, the receiver adds each unbonded device found, and when discovery finishes the
 * loading indicator is hidden and bonded devices are merged in again. Every entry is de-duplicated
 * by address. Picking a row clears the LAN-printer setting, hands the item to the caller and
 * dismisses the dialog; dismissal stops the scan and unregisters the receiver.
 */
package com.norritec.app.portable.kasirtoko.rongta;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.main.controller.BuyPrinterForm;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.myutils.AppSettings;

import java.util.LinkedList;
import java.util.Set;

public class PrinterSelectPage {
    Context mContext;
    PrinterItemAdapter printerItemAdapter;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Only unbonded devices are taken here, because bonded ones come from printerLoad.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    PrinterItem printerItem = new PrinterItem();
                    printerItem.setName(device.getName());
                    printerItem.setAddress(device.getAddress());
                    if (!printerItemAdapter.exists(printerItem.getAddress())) {
                        printerItemAdapter.add(printerItem);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery is over: hide the indicator shown by doDiscovery and merge the bonded
                // devices again.
                loading.hide();
                printerLoad();
            }
        }
    };
    private BluetoothAdapter mBtAdapter;
    Loading loading;

    public PrinterSelectPage(Context context) {
        mContext = context;
        loading = new Loading(mContext);
    }


    public void open(OnSelect onSelect) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The same receiver is registered for both actions; a single unregisterReceiver
                // call removes both registrations.
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                mContext.registerReceiver(mReceiver, filter);

                filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                mContext.registerReceiver(mReceiver, filter);
                mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBtAdapter == null) {
                    Toast.makeText(mContext, "Tidak menemukan perangkat bluetooth", Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                    // No Bluetooth on this device: release the receiver and stop here
                    mContext.unregisterReceiver(mReceiver);
                    return;
                }

                if (!mBtAdapter.isEnabled()) {
                    mBtAdapter.enable();
                }

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                // A fresh adapter is made each time the dialog opens; the receiver, printerLoad
                // and the button listeners all reach it through this field.
                printerItemAdapter = new PrinterItemAdapter(mContext, R.layout.printer_item_adapter, new LinkedList<PrinterItem>());
                listView.setAdapter(printerItemAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        PrinterItem printerItem = printerItemAdapter.getItem(position);
                        // swEnableLanPrinter is cleared in AppSettings before the caller receives
                        // the chosen item.
                        new AppSettings(mContext).saveBoolean("swEnableLanPrinter", false);
                        onSelect.onClick(printerItem);
                        dialog.dismiss();
                    }
                });
                final Handler scanHandler = new Handler();
                final Runnable delayedScan = new Runnable() {
                    @Override
                    public void run() {
                        doDiscovery();
                    }
                };
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        doDiscovery();
                        // Runs on the thread that built the dialog. The second doDiscovery
                        // cancels any scan still running and starts a fresh one.
                        scanHandler.postDelayed(delayedScan, 3000);

                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Empties the list and tells the caller; the dialog stays open, and the
                        // next scan or end of discovery refills it.
                        printerItemAdapter.clear();
                        onSelect.onReset();
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        new BuyPrinterForm(mContext).open();
                    }
                });

                // Set only after the no-adapter check, so the early return above unregisters the
                // receiver itself and this listener never runs in that case. Removing the delayed
                // scan keeps it from firing after the dialog is gone.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        scanHandler.removeCallbacks(delayedScan);
                        if (mBtAdapter != null) {
                            mBtAdapter.cancelDiscovery();
                        }
                        loading.hide();
                        mContext.unregisterReceiver(mReceiver);
                    }
                });
                // Bonded devices are listed straight away, without a scan.
                printerLoad();
            }

        };

        builder.title("Pilih Printer")
                .neutralAction("BELI PRINTER")
                .negativeAction("RESET")
                .positiveAction("SCAN")
                .contentView(R.layout.printer_select_page);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Needs mBtAdapter and printerItemAdapter, both set in open; an empty bonded set adds nothing.
     */
    private void printerLoad() {
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                PrinterItem printerItem = new PrinterItem();
                printerItem.setName(device.getName());
                printerItem.setAddress(device.getAddress());
                if (!printerItemAdapter.exists(printerItem.getAddress())) {
                    printerItemAdapter.add(printerItem);
                }
            }
        }
    }

    /**
     * Restarts discovery by cancelling any scan still running first. The loading indicator stays
     * until ACTION_DISCOVERY_FINISHED arrives or the dialog is dismissed.
     */
    private void doDiscovery() {
        loading.show();
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        mBtAdapter.startDiscovery();
    }


    /**
     * onClick receives the chosen row; onReset fires on RESET while the dialog stays open.
     */
    public interface OnSelect {
        void onClick(PrinterItem printerItem);
        void onReset();
    }
}
