/*
 * Lists the stored custom modes and lets the user send each one to the devices, edit it, delete it
 * or share it as a link. The modes are reloaded from storage in onStart. The adapter passes each
 * row's actions on to sendMode, openMode, deleteMode and shareMode. Sending and sharing both put
 * the colors of slots 1..16 into an array and build a color frame with the mode's speed and run
 * type. Sending rescales the speed and splits the frame over the connection. Sharing hex-encodes
 * the frame and gets an id from a generator on a background task, then puts that id into share
 * text. Adding and editing open the edit activity with this fragment's own argument bundle.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Data.CustomMode;
import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.Data.ModeColorItem;
import com.Welrerio.LEDBluetoothV2.adapter.CustomModeAdapter;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;
import com.Welrerio.LEDBluetoothV2.service.ColorIdGenerator;
import com.Welrerio.LEDBluetoothV2.service.ServiceResult;

import app.bytes.ByteUtils;

import java.util.ArrayList;

public class CustomModeListFragment extends TabControlFragment {

    /**
     * Lets the anonymous classes below reach the fragment and its activity.
     */
    CustomModeListFragment self = this;
    ListView modeListView;
    Button addButton;
    TextView emptyText;
    String[] deviceIds;
    /**
     * deleteMode removes entries from this list and then notifies the adapter.
     */
    ArrayList<CustomMode> modes;
    CustomModeAdapter modeAdapter;
    /**
     * Read from the "DeviceType" argument and passed to the adapter when it is built.
     */
    int deviceType;

    /**
     * Called from onStart, so the list, adapter and action listener are rebuilt from the stored scenes
     * on every call.
     */
    private void loadModes() {
        this.modes = DefaultData.loadScenesWithColors(this.getActivity());
        this.modeAdapter = new CustomModeAdapter(this.getActivity(), this.deviceType);
        this.modeAdapter.setModeActionListener(new CustomModeAdapter.ModeActionListener() {
            @Override
            public void onSend(CustomMode customMode) {
                sendMode(customMode);
            }

            @Override
            public void onEdit(CustomMode customMode) {
                openMode(customMode);
            }

            @Override
            public void onDelete(CustomMode customMode) {
                deleteMode(customMode);
            }

            @Override
            public void onShare(CustomMode customMode) {
                shareMode(customMode);
            }
        });

        this.modeAdapter.setModes(modes);
        // A new adapter is set on each load, so the rows always reflect what was just read from
        // storage.
        this.modeListView.setAdapter(this.modeAdapter);
    }

    /**
     * Reuses the fragment's own argument bundle, which holds the device ids and type, and removes
     * modeUniID so the edit screen gets no existing mode id. getArguments returns the fragment's
     * bundle itself, so the removal also changes this fragment's arguments.
     */
    private void openNewMode() {
        Intent intent = new Intent(this.getActivity(), CustomEditModeActivity.class);
        Bundle bundle = this.getArguments();
        bundle.remove("modeUniID");
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    private void openMode(CustomMode mode) {
        Intent intent = new Intent(this.getActivity(), CustomEditModeActivity.class);
        Bundle bundle = this.getArguments();
        // Writes the id into the fragment's own arguments. It stays there until openNewMode
        // removes it.
        bundle.putString("modeUniID", mode.getUniId());
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    private void shareMode(CustomMode mode) {
        int[] colors = new int[16];
        for (int i = 0; i < 16; i++) {
            // Mode slots count from 1 and the array counts from 0, so slot 1 goes to colors[0]. A
            // missing slot leaves its entry at 0.
            ModeColorItem colorItem = mode.findItem(i + 1);
            if (colorItem != null) {
                colors[i] = colorItem.getColorInt();
            }
        }
        // Unlike sendMode, sharing uses the raw speed without scaling and builds the frame with
        // the direct builder.
        int speed = mode.getSpeed();
        int type = mode.getRunModeType();
        byte[] shareCommands = DeviceProtocol.buildColorFrameDirect(colors, speed, type);
        // The hex text of the frame is the share code that goes to the id generator.
        String shareCode = ByteUtils.bytesToHex(shareCommands);

        shareCustomMode(shareCode, mode.getItemName());
    }

    private void deleteMode(CustomMode mode) {
        // The mode is deleted from storage by id first, then from the in-memory list, and then the
        // rows are refreshed.
        DefaultData.deleteScene(this.getActivity(), mode.getUniId());
        this.modes.remove(mode);
        this.modeAdapter.notifyDataSetChanged();
    }

    private void sendMode(CustomMode mode) {
        int[] colors = new int[16];
        for (int i = 0; i < 16; i++) {
            ModeColorItem colorItem = mode.findItem(i + 1);
            if (colorItem != null) {
                colors[i] = colorItem.getColorInt();
            }
        }
        int speed = mode.getSpeed();
        int type = mode.getRunModeType();
        // Rescales speed from per-hundred to per-thirty with rounding. For example, 50 gives 0.5 *
        // 30 = 15, and 55 gives 16.5, which rounds to 17.
        byte[] commands = DeviceProtocol.buildColorFrame(colors, Math.round(speed * 1.0f / 100 * 30), type);
        // The frame goes to every device id through the split send.
        ConnectionManager.getInstance().sendSplitDataToAll(deviceIds, commands);
    }

    private void bindViews(View view) {
        this.modeListView = view.findViewById(R.id.fragment_custom_modelist_lstView);
        this.addButton = view.findViewById(R.id.fragment_custom_modelist_btnAdd);
        this.emptyText = view.findViewById(R.id.fragment_custom_modelist_tvempty);
        // emptyText takes the list's place while the adapter has no rows.
        this.modeListView.setEmptyView(this.emptyText);
        this.modeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row does the same as the adapter's edit action.
                CustomMode model = modeAdapter.getItem(position);
                openMode(model);
            }
        });
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewMode();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_custom_modelist, null);
        if (this.getArguments() != null) {
            ArrayList<String> devices = this.getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[devices.size()];
            deviceIds = devices.toArray(deviceIds);
            deviceType = this.getArguments().getInt("DeviceType");
        }
        this.bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Reloading on each start picks up modes added or changed in the edit activity once it
        // returns here.
        this.loadModes();
        super.onStart();
    }

    public void shareCustomMode(final String sCode, final String sName) {
        // Shows a loading indicator. The generator then runs off the main thread, and
        // onPostExecute hides the indicator on the main thread.
        this.getControlActivity().showLoading((String) this.self.getActivity().getText(R.string.txt_Loading));
        new AsyncTask<Void, Void, ServiceResult<String>>() {
            @Override
            protected ServiceResult<String> doInBackground(Void... voids) {
                try { // 生成cname
                    return ColorIdGenerator.generate(sCode, sName);
                } catch (Exception e) {
                    // Any exception becomes a failed result that holds its message, so
                    // onPostExecute always gets a result to check.
                    return new ServiceResult<>(e.getLocalizedMessage());
                }
            }

            @Override
            protected void onPostExecute(ServiceResult<String> cNameResult) {
                getControlActivity().hideLoading();
                if (cNameResult.getStatusCode() == 0) { // 把c name放到分享短信后面
                    String cName = cNameResult.getValue();
                    String suffix = " Click here to import this custom mode to your app.";
                    startActivity(createShareIntent("Http://faqs.example/webble/a/" + cName + suffix));
                } else {
                    getControlActivity().showAlert((String) self.getActivity().getText(R.string.str_share_notNetWork_note), (String) self.getActivity().getText(R.string.str_share_notNetWork));
                    Logger.debug("SetSelectedRemote error");
                }
            }
        }
                .execute();
    }

    /**
     * Builds a plain-text send intent with a fixed subject. The caller supplies the body.
     */
    private Intent createShareIntent(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String subject = "Share from app";
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }
}
