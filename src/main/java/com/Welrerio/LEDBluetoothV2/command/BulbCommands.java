/*
 * Builds fixed-size byte frames for a bulb device reached through BLEPeripheralClient, and decodes
 * its replies. Each builder puts a fixed head byte first and a fixed tail byte last. Most replies
 * have their head, tail or length checked before any field is read. Each query method creates its
 * own OperationResult and BLECommandRequest and sends either a frame or an empty payload through
 * startRequest with a timeout. It closes the request in a finally block, even after an early
 * return, and reports failures by setting a message, though some unrecognised replies leave both
 * data and message unset. buildTimerListPacket and parseTimerList share one 117-byte, six-slot
 * timer layout.
 */
package com.Welrerio.LEDBluetoothV2.command;

import android.graphics.Color;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.oblevik.core.BLECommandRequest;
import com.oblevik.core.BLEPeripheralClient;

import app.bytes.ByteUtils;

import java.util.ArrayList;

/**
 * High-level command helpers built on DeviceProtocol and BLECommandRequest.
 */
public class BulbCommands {

    /**
     * Queries the device version and returns it as an int.
     */
    public static OperationResult<Integer> queryVersion(BLEPeripheralClient client) {
        OperationResult<Integer> result = new OperationResult<>();
        BLECommandRequest commandRequest = new BLECommandRequest(client);
        try {
            byte[] firmwareBytes = commandRequest.startRequest(new byte[]{}, 5000);
            // The reply is accepted only when it is exactly 6 bytes with the fixed head and tail.
            // The length test runs first, so a short or empty array is rejected before any index
            // is read.
            if (firmwareBytes == null || firmwareBytes.length != 6
                    || firmwareBytes[0] != -122
                    || firmwareBytes[5] != 104) {
                result.setMessage("Response empty");
                return result;
            }

            // Bytes 1 to 4 are handed to ByteUtils.bytesToIntLE back to front, so byte 4 sits at
            // index 0 of the decoded array; the head and tail bytes are left out.
            int versionInt = ByteUtils.bytesToIntLE(new byte[]{
                    firmwareBytes[4],
                    firmwareBytes[3],
                    firmwareBytes[2],
                    firmwareBytes[1]
            });
            result.setData(versionInt);
        } catch (Exception e) {
            e.printStackTrace();
            result.setMessage(e.getMessage());
        } finally {
            commandRequest.Close();
        }
        return result;
    }

    /**
     * Sends an empty payload and waits up to timeOutMS for a 16-byte reply whose first byte is
     * 116. A null reply sets a message, but a reply of another shape sets data to null with no
     * message, so callers must check both. An empty non-null array makes stateBytes[0] throw, and
     * the catch turns that into the exception's message.
     */
    public static OperationResult<byte[]> requestRawState(BLEPeripheralClient client, int timeOutMS) {
        OperationResult<byte[]> result = new OperationResult<>();
        BLECommandRequest commandRequest = new BLECommandRequest(client);
        try {
            byte[] stateBytes = commandRequest.startRequest(new byte[]{}, timeOutMS);
            if (stateBytes == null) {
                result.setMessage("Response empty");
                return result;
            }
            if (stateBytes[0] == 116 && stateBytes.length == 16) {
                result.setData(stateBytes);
            } else {
                result.setData(null);
            }
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            commandRequest.Close();
        }
        return result;
    }

    /**
     * Builds the 8-byte color frame: the head byte, five channel values, a zero, then the tail
     * byte. Each int is cast to byte, which keeps only its low 8 bits, so 255 goes out as 0xFF
     * while 256 would wrap to 0; callers should stay within 0 to 255.
     */
    public static byte[] buildColorPacket(int sendR, int sendG, int sendB, int sendWW, int sendCW) {
        return new byte[]{
                -120,
                (byte) sendR,
                (byte) sendG,
                (byte) sendB,
                (byte) sendWW,
                (byte) sendCW,
                0,
                85
        };
    }

    /**
     * The four bytes from ByteUtils.intToBytesLE are written back to front, from index 3 down to
     * index 0, between the head byte and tail 88. queryPowerStatus sends this frame and accepts a
     * reply carrying the same head and tail.
     */
    public static byte[] buildRequestPacket(int code) {
        byte[] requestBytes = ByteUtils.intToBytesLE(code);
        return new byte[]{
                -123,
                requestBytes[3],
                requestBytes[2],
                requestBytes[1],
                requestBytes[0],
                88
        };
    }

    /**
     * Copies the first four bytes of the argument in reverse order between head 37 and tail 82; an
     * array shorter than four throws ArrayIndexOutOfBoundsException. parseTimerList also checks
     * for 37 at index 0 and 82 at index 116.
     */
    public static byte[] buildTimerPacket(byte[] bytes) {
        return new byte[]{
                37,
                bytes[3],
                bytes[2],
                bytes[1],
                bytes[0],
                82
        };
    }

    /**
     * Same 8-byte layout as buildColorPacket, but mode takes the place of the fixed zero at index
     * 6 and the head and tail differ. Channel ints are truncated to their low 8 bits.
     */
    public static byte[] buildEffectCommand(int red, int green, int blue, int warm, int cool, byte mode) {
        return new byte[]{
                87,
                (byte) red,
                (byte) green,
                (byte) blue,
                (byte) warm,
                (byte) cool,
                mode,
                117
        };
    }

    /**
     * Same layout as buildEffectCommand; only the head byte 121 and the tail byte differ.
     */
    public static byte[] buildMusicCommand(int red, int green, int blue, int warm, int cool, byte mode) {
        return new byte[]{
                121,
                (byte) red,
                (byte) green,
                (byte) blue,
                (byte) warm,
                (byte) cool,
                mode,
                -105
        };
    }

    /**
     * Builds the 117-byte packet for the 6-block timer schedule command (0x23).
     * Pads/zero-fills if fewer than 6 items are provided.
     */
    public static byte[] buildTimerListPacket(ArrayList<TimerDetailItem> timerList) {
        // The layout is index 0 for the head, six 19-byte slots at indices 1 to 114, a zero at 115
        // and the tail at 116, giving 1 + 6 × 19 + 2 = 117. At most six items may be passed,
        // because a seventh would write 115 and 116 and then throw at index 117.
        byte[] timerItemBytes = new byte[117];
        timerItemBytes[0] = 35; // 0x23
        int byteIndex = 1;
        for (TimerDetailItem timerItem : timerList) {
            // A disabled timer is written as 2, not 0. parseTimerList treats any value other than
            // 1 as disabled, so both 0 and 2 read back as false.
            timerItemBytes[byteIndex] = timerItem.enabled ? (byte) 1 : (byte) 2;
            byteIndex++;
            // Date and time ints are narrowed to one byte each, keeping the low 8 bits, so year
            // must already be below 256; for example 2024 would be sent as 232.
            timerItemBytes[byteIndex] = (byte) timerItem.year;
            byteIndex++;
            timerItemBytes[byteIndex] = (byte) timerItem.month;
            byteIndex++;
            timerItemBytes[byteIndex] = (byte) timerItem.day;
            byteIndex++;
            timerItemBytes[byteIndex] = (byte) timerItem.hour;
            byteIndex++;
            timerItemBytes[byteIndex] = (byte) timerItem.minute;
            byteIndex++;
            timerItemBytes[byteIndex] = timerItem.weekMask;
            byteIndex++;
            timerItemBytes[byteIndex] = timerItem.command;
            byteIndex++;
            timerItemBytes[byteIndex] = timerItem.channelA;
            byteIndex++;
            timerItemBytes[byteIndex] = timerItem.channelB;
            byteIndex++;
            timerItemBytes[byteIndex] = timerItem.channelC;
            byteIndex++;
            timerItemBytes[byteIndex] = timerItem.channelD;
            byteIndex++;
            timerItemBytes[byteIndex] = timerItem.extra;
            byteIndex++;
            timerItemBytes[byteIndex] = timerItem.flagA;
            byteIndex++;
            timerItemBytes[byteIndex] = timerItem.flagB;
            byteIndex++;
            timerItemBytes[byteIndex] = timerItem.flagC;
            byteIndex++;
            timerItemBytes[byteIndex] = timerItem.flagD;
            byteIndex++;
            timerItemBytes[byteIndex] = timerItem.flagE;
            byteIndex++;
            timerItemBytes[byteIndex] = timerItem.flagF;
            byteIndex++;
        }
        // Runs 6 minus the item count times. For example, 4 items give i = 5 and 6, two slots of
        // 19 zero bytes that end at index 114. With six or more items it does not run.
        for (int i = timerList.size() + 1; i <= 6; i++) {
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
            timerItemBytes[byteIndex] = 0;
            byteIndex++;
        } // 不足定时器以0填充
        // With six or fewer items, byteIndex reaches 115 after the slots, so these two fixed
        // trailer positions never overlap item data.
        timerItemBytes[115] = 0;
        timerItemBytes[116] = 50; // 0x32
        return timerItemBytes;
    }

    public static byte[] buildEffectCommandAlt(boolean on,
                                               byte ch6, byte ch5,
                                               byte ch4, byte ch3,
                                               byte speed, byte extraA,
                                               byte extraB, byte extraC,
                                               byte f1, byte f2,
                                               byte f3, byte f4,
                                               byte f5) {
        // Builds a 16-byte frame with head 115 at index 0 and tail 55 at index 15, with the on
        // flag stored as 1 or 0 at index 1. The channel parameters go in the order given, from ch6
        // at index 2 down to ch3 at index 5, and speed and the remaining bytes fill indices 6 to
        // 14.
        byte[] commandBytes = new byte[16];
        commandBytes[0] = 115; // 0x73
        if (on) {
            commandBytes[1] = 1;
        } else {
            commandBytes[1] = 0;
        }
        commandBytes[2] = ch6;
        commandBytes[3] = ch5;
        commandBytes[4] = ch4;
        commandBytes[5] = ch3;
        commandBytes[6] = speed;
        commandBytes[7] = extraA;
        commandBytes[8] = extraB;
        commandBytes[9] = extraC;
        commandBytes[10] = f1;
        commandBytes[11] = f2;
        commandBytes[12] = f3;
        commandBytes[13] = f4;
        commandBytes[14] = f5;
        commandBytes[15] = 55; // 0x37
        return commandBytes;
    }

    /**
     * Reads itemCount 4-byte values after a one-byte header, copying each group into bytes4 back
     * to front before ByteUtils.bytesToIntLE. For itemCount 2, the values come from indices 1 to 4
     * and 5 to 8. If the array runs out, the index exception is caught and the loop stops, and the
     * unfilled entries stay 0.
     */
    public static int[] parseIntValues(byte[] bytes, int itemCount) {
        int[] timerRange = new int[itemCount];
        int byteIndex = 1;
        int itemIndex = 0;
        while (itemIndex < itemCount) {
            try {
                byte[] bytes4 = new byte[4];
                bytes4[3] = bytes[byteIndex];
                byteIndex++;
                bytes4[2] = bytes[byteIndex];
                byteIndex++;
                bytes4[1] = bytes[byteIndex];
                byteIndex++;
                bytes4[0] = bytes[byteIndex];
                byteIndex++;
                timerRange[itemIndex] = ByteUtils.bytesToIntLE(bytes4);
                itemIndex++;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return timerRange;
    }


    public static OperationResult<int[]> queryIntList(BLEPeripheralClient client) {
        OperationResult<int[]> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            byte[] bytes = request.startRequest(new byte[]{}, 8000);
            // Byte 1 of the first reply is read as an unsigned count from 0 to 255. A null first
            // reply throws NullPointerException here, so the catch reports it instead of the
            // "Response empty" text.
            int count = bytes[1] & 255;
            // The extra argument count * 4 + 2 equals one head byte, four bytes per value and one
            // more byte; for count 3 that is 14.
            byte[] bytes2 = request.startRequest(new byte[]{}, 8000, (count * 4) + 2);
            if (bytes2 == null) {
                result.setMessage("Response empty");
                return result;
            }
            // A reply with any other head leaves data unset with no message, so the caller gets
            // neither.
            if (bytes2[0] == -126) {
                result.setData(parseIntValues(bytes2, count));
            }
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    public static OperationResult<RGBCWSpeakerBulbStateInfo> queryBulbState(BLEPeripheralClient client, int timeout) {
        OperationResult<RGBCWSpeakerBulbStateInfo> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            // parseBulbState reads the array length first, so a null reply throws and is reported
            // through the catch rather than as "Response empty".
            byte[] bytes = request.startRequest(DeviceProtocol.buildQueryCommand(), timeout);
            RGBCWSpeakerBulbStateInfo state = parseBulbState(bytes);
            if (state == null) {
                result.setMessage("Response empty");
                return result;
            }
            // Waits 200 ms before the follow-up read on the same request. A 3-byte reply with head
            // 119 supplies volume from byte 1, passed as a signed byte, unlike queryStatusByte,
            // which masks it. A malformed second reply still returns the state without volume, but
            // an exception there discards the parsed state.
            Thread.sleep(200L);
            byte[] bytes2 = request.startRequest(new byte[]{}, timeout);
            if (bytes2 != null && bytes2[0] == 119 && bytes2.length == 3) {
                state.setVolume(bytes2[1]);
            }
            result.setData(state);
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;
    }

    /**
     * Needs at least 15 bytes, with 102 at index 0 and -103 at index 14, or it returns null. Index
     * 4 is not read.
     */
    public static RGBCWSpeakerBulbStateInfo parseBulbState(byte[] stateBytes) {
        if (stateBytes.length < 15) {
            return null;
        }
        if (stateBytes[0] != 102 || stateBytes[14] != -103) {
            return null;
        }

        RGBCWSpeakerBulbStateInfo state = new RGBCWSpeakerBulbStateInfo();
        state.setDeviceType(stateBytes[1]);
        if (stateBytes[2] == 35) { // 0x23
            state.setPowerOn(true);
        } else {
            state.setPowerOn(false);
        }
        // Mode is stored offset by 37, so byte 38 gives mode 1. Speed is inverted from 32, so byte
        // 31 gives speed 1 and byte 1 gives 31.
        state.setMode((stateBytes[3] & 255) - 37);
        state.setSpeed(32 - (stateBytes[5] & 255));
        // Each channel is masked with 255 so values above 127 stay positive before Color.rgb packs
        // them.
        state.setColor(Color.rgb(stateBytes[6] & 255, stateBytes[7] & 255, stateBytes[8] & 255));
        state.setWarmWhite(stateBytes[9] & 255);
        state.setFirmwareVersion(stateBytes[10] & 255);
        state.setCoolWhite(stateBytes[11] & 255);
        if (stateBytes[12] == 1) {
            state.setMusicMode(true);
        } else {
            state.setMusicMode(false);
        }
        state.setEffectIndex(stateBytes[13] & 255);
        return state;
    }

    public static ArrayList<TimerDetailItem> parseTimerList(byte[] timerBytes) {
        ArrayList<TimerDetailItem> timerList = new ArrayList<>();
        // A frame headed 37 is accepted only if index 116 holds 82, and any frame headed 35 is
        // accepted. Index 116 is read only for head 37, so a 35-headed frame needs just 115 bytes
        // for the six slots. Any other head returns null, which callers must check for.
        if ((timerBytes[0] != 37 || timerBytes[116] != 82) && timerBytes[0] != 35) {
            return null;
        }
        int byteIndex = 1;
        // Decodes exactly six 19-byte slots in the order buildTimerListPacket writes them, so
        // zero-padded slots come back as disabled items with commandActive false.
        for (int itemIndex = 0; itemIndex < 6; itemIndex++) {
            TimerDetailItem timerItem = new TimerDetailItem();
            if (timerBytes[byteIndex] == 1) {
                timerItem.enabled = true;
            } else {
                timerItem.enabled = false;
            }
            byteIndex++;
            timerItem.year = timerBytes[byteIndex] & 255;
            byteIndex++;
            timerItem.month = timerBytes[byteIndex] & 255;
            byteIndex++;
            timerItem.day = timerBytes[byteIndex] & 255;
            byteIndex++;
            timerItem.hour = timerBytes[byteIndex] & 255;
            byteIndex++;
            timerItem.minute = timerBytes[byteIndex] & 255;
            byteIndex++;
            timerItem.weekMask = timerBytes[byteIndex];
            byteIndex++;
            timerItem.command = timerBytes[byteIndex];
            byteIndex++;
            timerItem.channelA = timerBytes[byteIndex];
            byteIndex++;
            timerItem.channelB = timerBytes[byteIndex];
            byteIndex++;
            timerItem.channelC = timerBytes[byteIndex];
            byteIndex++;
            timerItem.channelD = timerBytes[byteIndex];
            byteIndex++;
            timerItem.extra = timerBytes[byteIndex];
            byteIndex++;
            timerItem.flagA = timerBytes[byteIndex];
            byteIndex++;
            timerItem.flagB = timerBytes[byteIndex];
            byteIndex++;
            timerItem.flagC = timerBytes[byteIndex];
            byteIndex++;
            timerItem.flagD = timerBytes[byteIndex];
            byteIndex++;
            timerItem.flagE = timerBytes[byteIndex];
            byteIndex++;
            timerItem.flagF = timerBytes[byteIndex];
            byteIndex++;
            // commandActive is not stored in the frame; it is derived here, and any nonzero
            // command byte sets it.
            if (timerItem.command == 0) {
                timerItem.commandActive = false;
            } else {
                timerItem.commandActive = true;
            }
            // A slot with year 255 or an out-of-range month, day, hour or minute has its date,
            // time and weekMask cleared to 0, while enabled, command and the channel and flag
            // bytes are kept. second is not read from the frame, so this test sees only the value
            // the new item already holds.
            if (timerItem.year == 255
                    || timerItem.month > 12
                    || timerItem.day > 31
                    || timerItem.hour > 23
                    || timerItem.minute > 59
                    || timerItem.second > 59) {
                timerItem.year = 0;
                timerItem.weekMask = 0;
                timerItem.month = 0;
                timerItem.day = 0;
                timerItem.hour = 0;
                timerItem.minute = 0;
                timerItem.second = 0;
            }
            timerList.add(timerItem);
        }
        return timerList;
    }

    public static OperationResult<Integer> queryStatusByte(BLEPeripheralClient client, int timeout) {
        OperationResult<Integer> result = new OperationResult<>();
        BLECommandRequest request = new BLECommandRequest(client);
        try {
            byte[] bytes = request.startRequest(new byte[]{}, timeout);
            // bytes[0] is read before the length test, so an empty reply throws and becomes a
            // message. Any other wrong shape leaves both data and message unset. Byte 1 is masked
            // to the range 0 to 255.
            if (bytes != null && bytes[0] == 119 && bytes.length == 3) {
                result.setData(bytes[1] & 255);
            }
        } catch (Exception e) {
            result.setMessage(e.getMessage());
        } finally {
            request.Close();
        }
        return result;

    }

    public static OperationResult<Boolean> queryPowerStatus(BLEPeripheralClient client, int mode) {
        OperationResult<Boolean> result = new OperationResult<>();
        BLECommandRequest commandRequest = new BLECommandRequest(client);
        try {
            // mode is packed by buildRequestPacket. Any non-null reply yields a result, which is
            // FALSE unless the reply is exactly the 3-byte frame checked below.
            byte[] returnBytes = commandRequest.startRequest(buildRequestPacket(mode), 8000);
            if (returnBytes == null) {
                result.setMessage("Response empty");
                return result;
            }
            // compare the head as unsigned, since 0x85 does not fit a signed byte
            result.setData(returnBytes.length == 3
                    && (returnBytes[0] & 255) == 133
                    && returnBytes[1] == 1
                    && returnBytes[2] == 88 ? Boolean.TRUE : Boolean.FALSE);
            
        } catch (Exception e) {
            e.printStackTrace();
            result.setMessage(e.getMessage());
        } finally {
            commandRequest.Close();
        }
        return result;
    }

}
