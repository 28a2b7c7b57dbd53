/*
 * Turns writes to a BLEPeripheralClient into blocking request/response calls. startRequest
 * registers this object as an observer, writes with acknowledgement and waits on a per-call lock.
 * update collects bytes from what-0 messages until enough arrive, then wakes the waiter, and Close
 * wakes it early. A static lock lets only one request across all instances be in flight at a time.
 */
package com.oblevik.core;

import app.bytes.ByteUtils;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class BLECommandRequest implements Observer {
    /**
     * Static, so requests from every instance are serialized, not just those on one peripheral.
     */
    private static Object requestLock=new Object();

    BLEPeripheralClient peripheral;
    public BLECommandRequest(BLEPeripheralClient peripheral){
        this.peripheral=peripheral;
    }
    /**
     * Clearing responseBytes before waking makes a waiting startRequest end with an exception
     * instead of a response.
     */
    public synchronized void  Close(){
        this.responseBytes=null;
        try{
            Object lock=waitLock;
            if (lock!=null){
                synchronized (lock){
                    lock.notify();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if (this.peripheral!=null){
            this.peripheral.deleteObserver(this);
            this.peripheral=null;
        }
    }
    public void SendDataNotResponse( byte[] dataToSend){
        this.peripheral.sendData(dataToSend);
    }
    public void SendDataNotResponseWithThread( byte[] dataToSend){
        new Thread(new SendDataTask(this,dataToSend)).start();
    }
    public byte[] startRequest( byte[] dataToSend) throws Exception {
        // Defaults to a 3000 millisecond timeout and an expectedLength of 0, so the first chunk
        // received completes the request.
        return startRequest(dataToSend,3000, 0);
    }
    public byte[] startRequest( byte[] dataToSend,int timeout) throws Exception {
        return startRequest(dataToSend,timeout, 0);
    }
    private int expectedLength=-1;
    private Object waitLock;
    private ArrayList<Byte> responseBytes;
    /**
     * An expectedLength of 0 returns after the first data message; a positive value waits until at
     * least that many bytes have accumulated. For example, 8 completes after chunks of 5 and 3,
     * and any bytes past the count are kept in the result.
     */
    public byte[] startRequest( byte[] dataToSend,int timeout,int expectedLength) throws Exception {
        // A fresh lock per call is published before the wait so update and Close can reach it; it
        // is nulled after waking so late chunks are ignored.
        waitLock=new Object();
        synchronized (requestLock){
            synchronized (waitLock){
                this.responseBytes=null;
                this.expectedLength=expectedLength;
                this.peripheral.addObserver(this);
                this.peripheral.sendData(dataToSend, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                String logStr="---------wait lock:"+dataToSend;
                // wait releases waitLock so update can enter and append; a reply that arrives
                // before the wait starts blocks on this lock until then.
                waitLock.wait(timeout);
                waitLock=null;
            }
            byte[] response;
            // No bytes arrived before the timeout, or Close cleared them.
            if (responseBytes==null){
                this.expectedLength=-1;
                this.peripheral.deleteObserver(this);
                throw new Exception("request time out:"+dataToSend+"!");
            }
            else {
                response=new byte[responseBytes.size()];
                for(int i=0;i<responseBytes.size();i++){
                    Byte rb= responseBytes.get(i);
                    response[i]=rb;
                }
                String logStr="---------response:"+ByteUtils.bytesToHex(response);
                this.responseBytes=null;
                this.expectedLength=-1;
                this.peripheral.deleteObserver(this);
                return response;
            }
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        ObserversMessage obMsg=(ObserversMessage)o;
        if (obMsg==null) return;
        // 0: data received from the peripheral
        if (obMsg.what==0){
            String msg="BLECommandRequest update data:"+ByteUtils.bytesToHex(obMsg.data);
            Object lock=waitLock;
            // Chunks that arrive while no request is waiting are dropped.
            if (expectedLength==-1||lock==null) return;
            synchronized (lock){
                if (responseBytes==null) responseBytes=new ArrayList<>();
                for (int i=0;i<obMsg.data.length;i++){
                    responseBytes.add(obMsg.data[i]);
                }
                if ((responseBytes!=null&&expectedLength==0)||(responseBytes!=null&&responseBytes.size()>=expectedLength)){
                    expectedLength=-1;
                    this.peripheral.deleteObserver(this);
                    lock.notify();
                }
            }
        }
    }
}
