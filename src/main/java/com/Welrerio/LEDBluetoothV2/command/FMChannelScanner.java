/*
 * Runs an FM channel scan on one device over an existing client. startScan resets the found list,
 * registers as an observer of the client and sends the start command. update then parses each
 * notification and posts it to handler, whose handleMessage passes found channels, signal strength
 * and the end of the scan to the listener. The observer is removed when the finish reply arrives,
 * on abortScan, or when sending fails.
 */
package com.Welrerio.LEDBluetoothV2.command;

import android.os.Handler;
import android.os.Message;

import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.ObserversMessage;

import app.bytes.ByteUtils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FMChannelScanner implements Observer {
    BLEPeripheralClient client;
    ArrayList<Integer> foundChannels;
    FMScanListener listener;

    public interface FMScanListener {
        void onScanFinished(FMChannelScanner scanner, ArrayList<Integer> FMChannels);
        void onChannelFound(FMChannelScanner scanner, Integer FMChannel);
        void onSignalStrength(FMChannelScanner scanner, float strength);
        void onError();
    }

    /**
     * Handler() binds to the Looper of the thread that creates the scanner, so listener callbacks
     * run on that thread whichever thread calls update. Message codes are 0 for a channel, 1 for
     * finished and 2 for strength.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    Integer channel = msg.arg1;
                    // startScan must have run first, since it creates foundChannels.
                    foundChannels.add(channel);
                    if (listener != null)
                        listener.onChannelFound(FMChannelScanner.this, channel);
                    break;
                }
                case 1:{
                    if(listener != null)
                        listener.onScanFinished(FMChannelScanner.this,foundChannels);
                    break;
                }
                case 2:{
                    Float signalStrength = (Float) msg.obj;
                    if(listener != null)
                        listener.onSignalStrength(FMChannelScanner.this,signalStrength);
                    break;}
            }
        }
    };
    public FMChannelScanner(BLEPeripheralClient mClient){
        client = mClient;
    }
    public void startScan(){
        try {
            // The list is reset before registering so each scan reports only its own channels.
            foundChannels = new ArrayList<>();
            client.addObserver(FMChannelScanner.this);
            byte[] startCommand = new byte[] { (byte)0x83, (byte)0x01, (byte)0x38 };
            client.sendData(startCommand);
            Logger.verboseWarn("SMB", "FMChannelScaner startScan sendData:" + ByteUtils.bytesToHex(startCommand));
        } catch (Exception exp) {
            exp.printStackTrace();
            client.deleteObserver(FMChannelScanner.this);
            if(listener != null)
                listener.onError();
        }
    }
    public void setListener(FMScanListener listener){
        this.listener = listener;
    }
    public void abortScan(){
        try {
            byte[] abortCommand = new byte[] { (byte)0x84, (byte)0x01, (byte)0x48 };
            client.sendData(abortCommand);
            Logger.verboseWarn("SMB", "FMChannelScaner abort sendData:" + ByteUtils.bytesToHex(abortCommand));
            // No finished callback follows an abort, and the listener hears nothing more from this
            // scan.
            client.deleteObserver(FMChannelScanner.this);
        }
        catch (Exception e){
            e.printStackTrace();
            client.deleteObserver(FMChannelScanner.this);
            if(listener != null)
                listener.onError();
        }
    }
    @Override
    public void update(Observable observable, Object o) {
        ObserversMessage msg = (ObserversMessage) o;
        Logger.verboseWarn("SMB", "FMChannelScaner update data:" + ByteUtils.bytesToHex(msg.data));
        // Only notifications with what 0 and non-null data are parsed. Frames matching none of the
        // three patterns below are dropped.
        if(msg.what == 0 && msg.data != null) {
            Message handle_msg = null;
            if(msg.data.length >= 6 && (msg.data[0] == (byte)0x86) && (msg.data[5] == 0x68)){
                byte[] bytes = new byte[4];
                // data[1..4] are reversed into bytes and read little-endian, so data[1] is the
                // most significant byte. For example, 00 01 86 A0 gives 100000.
                bytes[3]=msg.data[1];bytes[2]=msg.data[2];bytes[1]=msg.data[3];bytes[0]=msg.data[4];
                Integer frequency = ByteUtils.bytesToIntLE(bytes);
                Logger.verboseWarn("SMB", "FMChannelScaner FM频道:" + frequency);
                handle_msg = handler.obtainMessage(0); handle_msg.arg1 = frequency;
            }
            else if(msg.data.length >= 3 && (msg.data[0] == (byte)0x82) && (msg.data[2] == 0x28)){
                handle_msg = handler.obtainMessage(1);
                handler.sendMessage(handle_msg);
                // Removing the observer here ends the scan, so later frames from the client are
                // not seen.
                client.deleteObserver(FMChannelScanner.this);
                return;
            }
            else if(msg.data.length >= 3 && (msg.data[0] == (byte)0x83) && (msg.data[2] == 0x38)){
                // The byte is read as unsigned and divided by 100, e.g. 0xC8 → 200 → 2.0.
                Float strength = (msg.data[1]&0xff)/100.0f;
                handle_msg = handler.obtainMessage(2);
                handle_msg.obj = strength;
            }
            else{
                return;
            }
            handler.sendMessage(handle_msg);
        }
    }
}
