/*
 * Shows the saved lighting scenes as a grid with an add tile at the end, and lets the user apply,
 * rename, edit, delete or create scenes for the devices named in the fragment arguments.
 * reloadScenes reads every scene through SceneItemDao, adds three built-in scenes with asset
 * images on first run, sorts the scenes by creation date, appends an empty SceneItem as the add
 * tile and binds a new adapter; rename, delete and save all end by calling it. Creating a scene is
 * a chain of activity results: the image source sheet leads to a gallery pick or a camera capture,
 * then a crop into temp1.jpg, then the cropped bitmap is saved under the new scene's id. A name
 * dialog then opens SceneActivity, and its returned isSave flag either stores editingScene or
 * deletes its image. Applying a scene looks up the details for each device and sends color or
 * brightness bytes, built by DeviceProtocol and chosen by deviceType, through ConnectionManager.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Data.SceneDeviceDetails;
import com.Welrerio.LEDBluetoothV2.Data.SceneDeviceDetailsDao;
import com.Welrerio.LEDBluetoothV2.Data.SceneItem;
import com.Welrerio.LEDBluetoothV2.Data.SceneItemDao;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.adapter.SceneAdapter;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import image.crop.tools.ImageUtils;
import smb.android.controls.SMBActivityBase;
import smb.android.controls.SMBFragmentActivity;

public class SceneFragment extends TabControlFragment {
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, so each one
     * must stay distinct.
     */
    final int SELECT_PICTURE = 1;
	final int SELECT_PICTURE_GALLERY = 12;
	
	final int CAMERA_TAKEPHOTO =2;
	final int CAMERA_CROP = 5;
	
	final int SCENE_EDIT = 3;
	final int SCENE_SAVE = 4;
	/**
	 * Set to the host activity in onCreateView. Every DAO, toast, dialog and file lookup here uses
	 * it, so these methods are valid only after onCreateView has run.
	 */
	Context context;
	private GridView gridView;
	/**
	 * Holds the scenes sorted by creation date, followed by one empty SceneItem that is the add
	 * tile. Listener positions index straight into this list, so a position must be read before
	 * reloadScenes replaces it.
	 */
	private ArrayList<SceneItem> sceneList;
	private SceneAdapter adapter;
	private LinearLayout rootLayout;
	SceneFragment self = this;
	/**
	 * The same device ids are kept twice: the list is forwarded to SceneActivity and the array
	 * drives the loop in applyScene. Both are set only when the fragment has arguments.
	 */
	private  ArrayList<String> deviceUniIds;
    String[] deviceUniIdArray ;
    /**
     * Picks the command builder in both send methods and is forwarded to SceneActivity. It stays 0
     * without arguments, and 0 matches no branch, so nothing is sent.
     */
    int deviceType;
    
    /**
     * The scene being created. It is held across the activity-result chain from createNewScene
     * until SCENE_SAVE, and its uniId names the image file saved for it. It is set to null when
     * the save is declined.
     */
    private  SceneItem editingScene;
	/**
	 * Opens the gallery at once if the storage permission is held; otherwise it asks for the
	 * permission and opens the gallery only if it is granted.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestStoragePermissionThenPick() {
		LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) self.getActivity();
        if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Request codes 113 for storage and 111 for the camera keep the two callbacks apart. A
            // denied storage request does nothing, while a denied camera request shows a toast.
            activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, self.getActivity().getString(R.string.permission_store2), 113, new LEDControlTabFragmentActivityBase.PermissionCallback() {
                @Override
                public void onPermissionResult(boolean granted) {
                    if (granted) {
                        pickImageFromGallery();
                    }
                }
            });
        }else{
			pickImageFromGallery();
		}
	}
	/**
	 * Starts the capture only when both the storage and the camera permissions are held, and
	 * checks them in that order.
	 */
	private void requestCameraPermissionThenCapture() {
		LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) self.getActivity();
        if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The photo and its crop are files in the external storage root, so the camera needs
            // the storage permission first; a grant comes back here for the camera one.
            activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, self.getActivity().getString(R.string.permission_store2), 113, new LEDControlTabFragmentActivityBase.PermissionCallback() {
                @Override
                public void onPermissionResult(boolean granted) {
                    if (granted) {
                        requestCameraPermissionThenCapture();
                    }
                }
            });
        }else if (!activity.hasPermission(Manifest.permission.CAMERA)) {
            activity.requestPermission(Manifest.permission.CAMERA, self.getActivity().getString(R.string.permission_camere), 111, new LEDControlTabFragmentActivityBase.PermissionCallback() {
                @Override
                public void onPermissionResult(boolean granted) {
                    if (granted) {
                        captureImage();
                    } else {
						Toast.makeText(getActivity(), getActivity().getString(R.string.permission_camere), Toast.LENGTH_SHORT).show();
					}
                }
            });
        }else{
			captureImage();
		}
	}
	/**
	 * The picked image comes back under SELECT_PICTURE_GALLERY, which sends it on to the crop
	 * step.
	 */
	private void pickImageFromGallery(){
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, SELECT_PICTURE_GALLERY);
	}
	private boolean firstLoad = true;
	/**
	 * Removes the scene row, its saved image and every per-device detail row keyed by the scene's
	 * uniId, and only then reloads. All three lookups read sceneList at position, so they must run
	 * before reloadScenes swaps the list. The position must point at a stored scene, not the add
	 * tile.
	 */
	private void deleteScene(int position){
		SceneItemDao dao = new SceneItemDao(context);
		dao.deleteById(sceneList.get(position).getUniId());

		File saveDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		SettingsStore.peekInstance().deleteImage(sceneList.get(position).getUniId(),saveDir);

		SceneDeviceDetailsDao detailsDao = new SceneDeviceDetailsDao(context);
		detailsDao.deleteBySceneUniId(sceneList.get(position).getUniId());
        reloadScenes();
	}
	/**
	 * Rebuilds sceneList and the adapter from the database. The grid always ends with the add
	 * tile, except when the early return for a missing pictures directory skips the adapter
	 * update.
	 */
	private void reloadScenes(){

		SceneItemDao sceneDao = new SceneItemDao(context);
		// A null result from findAll is treated like an empty list.
		sceneList = sceneDao.findAll();
        if (sceneList == null)
            sceneList = new ArrayList<>();
		//region
		if (sceneList.size() <= 0) {
			 		//添加内建场景
			if(SettingsStore.peekInstance().isFirstRun("LEDSceneFragment"))
			{
				if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					File saveDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
					if (saveDir == null) {
						Toast.makeText(context,context.getText(R.string.scene_notStorage),Toast.LENGTH_SHORT).show();
						return;
					}
					else{
						AssetManager am = context.getAssets();
						Bitmap bitmap =null;
						// Each built-in scene gets a fresh UUID, a color, a localized name and the
						// current time. Its asset image is saved under that UUID. A failed asset
						// read only prints the trace, and the scene is still saved without an
						// image.
						SceneItem sceneData1 = new SceneItem();
						sceneData1.setUniId(UUID.randomUUID().toString());
						sceneData1.setColor(Color.WHITE);
						sceneData1.setName(getString(R.string.text_Coral));
						sceneData1.setCreateDate(new Date(System.currentTimeMillis()));
						sceneList.add(sceneData1);
						try {
							InputStream inputStream = am.open("scene1.jpg");
							bitmap = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
							SettingsStore.peekInstance().saveImage(sceneData1.getUniId(),bitmap,saveDir);
						} catch (IOException e) {
							e.printStackTrace();
						}
						SceneItem sceneData2 = new SceneItem();
						sceneData2.setUniId(UUID.randomUUID().toString());
						sceneData2.setColor(Color.YELLOW);
						sceneData2.setName(getString(R.string.text_Dusk));
						sceneData2.setCreateDate(new Date(System.currentTimeMillis()));
						sceneList.add(sceneData2);
						try {
							InputStream inputStream = am.open("scene2.jpg");
							bitmap = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
							SettingsStore.peekInstance().saveImage(sceneData2.getUniId(),bitmap,saveDir);
						} catch (IOException e) {
							e.printStackTrace();
						}
						SceneItem sceneData3 = new SceneItem();
						sceneData3.setUniId(UUID.randomUUID().toString());
						sceneData3.setColor(Color.BLUE);
						sceneData3.setName(getString(R.string.text_Steppe));
						sceneData3.setCreateDate(new Date(System.currentTimeMillis()));
						sceneList.add(sceneData3);
						try {
							InputStream inputStream = am.open("scene3.jpg");
							bitmap = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
							SettingsStore.peekInstance().saveImage(sceneData3.getUniId(),bitmap,saveDir);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The rows are saved after all images are copied. sceneList already holds
						// the three scenes, so they appear in this pass without another query;
						// this branch does not sort, so they keep insertion order.
						sceneDao.save(sceneData1);
						sceneDao.save(sceneData2);
						sceneDao.save(sceneData3);

						SettingsStore.peekInstance().setFirstRunFlag("LEDSceneFragment",false);
					}
				}
				else
					Toast.makeText(context,context.getText(R.string.scene_notStorage),Toast.LENGTH_SHORT).show();
			}

		}
		else{
			// Sorts oldest first. For example, creation times of 1000 ms and 500 ms come out as
			// 500 then 1000, so a newly saved scene lands just before the add tile. Every stored
			// scene must have a non-null createDate.
			Collections.sort(sceneList, new Comparator<SceneItem>() {
				@Override
				public int compare(SceneItem o1, SceneItem o2) {
					return Long.compare(o1.getCreateDate().getTime(), o2.getCreateDate().getTime());
				}
			});
		}
		//endregion
		sceneList.add(new SceneItem());
		adapter = new SceneAdapter(context, itemListener,sceneList);
		gridView.setAdapter(adapter);
	}

	/**
	 * Each grid column is one third of the screen width; a 1080 px wide display gives 360 px
	 * columns.
	 */
	private void initViews(View rootView) {
		gridView = rootView.findViewById(R.id.fragment_scene_gridView1);
		rootLayout = rootView.findViewById(R.id.fragment_scene_layoutRoot);
		//set gridview variable
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels / 3;
		gridView.setColumnWidth(width);
	}

	/**
	 * The camera writes to temp.jpg in the external storage root. From API level M on, it gets a
	 * FileProvider content URI and is first checked for a camera app; below M it gets a plain file
	 * URI. The photo comes back under CAMERA_TAKEPHOTO.
	 */
	private void  captureImage(){
		File imageFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		Uri imgUri =null;
		Intent intent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
				} else {
					Toast.makeText(requireContext(),R.string.Camera_not_Camera,Toast.LENGTH_SHORT).show();
					return;
				}
				imgUri = FileProvider.getUriForFile(requireContext()
					, "com.Welrerio.LEDBluetoothV2.provider.places", imageFile);
		}else{
			imgUri = Uri.fromFile(imageFile);
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
		startActivityForResult(intent, CAMERA_TAKEPHOTO);
	}
	/**
	 * Shows an input dialog filled with the current name. The entered text is saved onto the same
	 * SceneItem, and the grid is rebuilt.
	 */
	private void renameScene(final int position){
		((SMBFragmentActivity)self.getActivity()).showInputDialog("Rename", "", sceneList.get(position).getName(),new SMBActivityBase.InputListener() {
			@Override
			public void onInput(String s) {
				SceneItem scene = sceneList.get(position);
				scene.setName(s);
				SceneItemDao dao = new SceneItemDao(context);
				dao.save(scene);

				reloadScenes();
			}
		});
	}
    /**
     * A tap applies a scene, and a tap or a long press on the add tile starts creation. A long
     * press on a scene opens a sheet whose codes 1, 2 and 3 map to rename, edit and delete.
     */
    private SceneAdapter.SceneActionListener itemListener = new SceneAdapter.SceneActionListener() {
        @Override
        public void onItemLongPress(final int position, boolean isAddBtn) {
			if (!isAddBtn) {
				ArrayList<CommandResult> list = new ArrayList<>();
				list.add(new CommandResult(1, getString(R.string.txt_Rename)));
				list.add(new CommandResult(2, getString(R.string.txt_Edit)));
				list.add(new CommandResult(3, getString(R.string.txt_delete)));

				// position is final so the chosen action works on the item that was pressed, not
				// on the current list state.
				ActionSheet actionSheet = new ActionSheet(context) {
					@Override
					public void onItemSelected(int index, CommandResult data) {
						int result_code = data.code;
						if (result_code == 1) {
							renameScene(position);
						} else if (result_code == 2) {
							editScene(position);
						} else if (result_code == 3) {
							deleteScene(position);
						}
					}

				};
				actionSheet.setItems(list);
				actionSheet.show(rootLayout);
			}
			else {
				createNewScene();
			}
        }

        @Override
        public void onItemClick(int position, boolean isAddBtn) {
			if (isAddBtn) {
				createNewScene();
			}
			else {
				applyScene(position);
			}
        }
    };
	/**
	 * Offers the gallery (code 2) first and the camera (code 1) second. The sheet opens only while
	 * external storage is mounted; otherwise a toast is shown and creation stops, although
	 * editingScene has already been set.
	 */
	private void showImageSourceDialog() {
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			ArrayList<CommandResult> list = new ArrayList<>();
			list.add(new CommandResult(2, (String) context.getText(R.string.scene_profiles_selectedepot)));
			list.add(new CommandResult(1, (String) context.getText(R.string.scene_profiles_selectecamera)));
			ActionSheet actionSheet = new ActionSheet(context) {
				@Override
				public void onItemSelected(int index, CommandResult data) {
					int result_code = data.code;
					if (result_code == 2) {
						requestStoragePermissionThenPick();
					} else if (result_code == 1) {
						requestCameraPermissionThenCapture();
					}
				}
			};
			actionSheet.setItems(list);
			actionSheet.show(rootLayout);

		} else
			Toast.makeText(context, context.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
	}
	/**
	 * For each device, the details stored for this scene and device decide the command. Color type
	 * 2 sends the warm brightness, color type 1 sends the stored color, any other type sends
	 * nothing, and missing details fall back to the scene's own color. For example, a device
	 * without details in the Dusk scene gets Color.YELLOW.
	 */
	private void applyScene(final int position){
		SceneDeviceDetailsDao sceneDetailsDao = new SceneDeviceDetailsDao(context);
		for (String uniId : deviceUniIdArray) {
			SceneDeviceDetails deviceDetails = sceneDetailsDao.findBySceneAndDevice(sceneList.get(position).getUniId(), uniId);
			int color;
			int brightness = 0;
			if (deviceDetails != null) {
				if (deviceDetails.getColorType() == 2) {
					brightness = deviceDetails.getWarmBrightness();
					sendBrightnessToDevice(brightness, uniId);
					continue;
				} else if (deviceDetails.getColorType() != 1) {
					continue;
				}
				color = deviceDetails.getColor();
			} else {
				color = sceneList.get(position).getColor();
			}
			sendColorToDevice(color, uniId);
		}
	}
	/**
	 * SceneActivity receives the device ids, the scene id, its name and the device type. Its
	 * result returns under SCENE_EDIT.
	 */
	private void editScene(int position){
		Intent intent = new Intent(context, SceneActivity.class);
		intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIds);
		intent.putExtra("SceneUniId", sceneList.get(position).getUniId());
		intent.putExtra("SceneName",sceneList.get(position).getName());
		intent.putExtra("DeviceType", deviceType);
		startActivityForResult(intent, SCENE_EDIT);
	}
	/**
	 * Splits the color into channels from 0 to 255, so Color.YELLOW gives r=255, g=255, b=0. A
	 * device type that is in no branch sends nothing.
	 */
	private void sendColorToDevice(int color, String uniId) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        if ((deviceType == 3))
        {
            byte[] cmd= DeviceProtocol.buildAdjustCommand(r,g,b);
            ConnectionManager.getInstance().sendData(uniId,cmd);
        }
        else if ((deviceType == 20 || deviceType == 21 || deviceType == 52 || deviceType == 245 || deviceType == 36 || deviceType == 22 || deviceType == 227 || deviceType==67))
        {
            byte[] cmd = DeviceProtocol.buildExtendedCommand(r, g, b);
            ConnectionManager.getInstance().sendData(uniId, cmd);
        }
        else if (deviceType == 247)
		  {
            byte[] cmd= DeviceProtocol.buildWideCommand(r,g,b);
            ConnectionManager.getInstance().sendData(uniId,cmd);
        }

		else if ((deviceType == 68)) {
                // Type 68 sends color with 0 as the fourth value and the 0xF0 byte; its brightness
                // path sends zero color with the brightness and the 0x0f byte.
                byte[] cmd = DeviceProtocol.buildCustomCommand(r, g, b, 0, (byte)0xF0);
                ConnectionManager.getInstance().sendData(uniId,cmd);
            }
            else if ((deviceType == 84 || deviceType == 5))
            {
                // Types 84 and 5 put the color in the first three values and 0 in the fourth;
                // their brightness path does the reverse.
                byte[] cmd = DeviceProtocol.buildFourParamCommand(r, g, b, 0);
                ConnectionManager.getInstance().sendData(uniId,cmd);
            }
    }

    /**
     * The type lists here differ from sendColorToDevice: type 4 is handled only here, while types
     * 3 and 227 are handled only for color.
     * Each command goes to uniId only.
     */
    private void sendBrightnessToDevice(int brightness, String uniId) {
        if (deviceType == 4)
        {
            byte[] cmd= DeviceProtocol.buildChecksummedCommand(0,0,0,brightness);
            ConnectionManager.getInstance().sendData(uniId,cmd);
        }
        else if ((deviceType == 20 || deviceType == 21 || deviceType == 52 || deviceType == 245 || deviceType == 36 || deviceType == 22 || deviceType==67))
        {
           byte[] cmd= DeviceProtocol.buildBrightnessCommandAlt(brightness);
            ConnectionManager.getInstance().sendData(uniId,cmd);
        }
        else if (deviceType == 247)
        {
            byte[] cmd= DeviceProtocol.buildWideBrightnessCommand(brightness);
            ConnectionManager.getInstance().sendData(uniId,cmd);
        }
        else if ((deviceType == 2 || deviceType == 18))
        {
            // Types 2, 18, 34 and 50 all use the same pair builder, with 0 as the second value.
            byte[] cmd= DeviceProtocol.buildPairCommand(brightness,0);
            ConnectionManager.getInstance().sendData(uniId,cmd);
        }
        else if ((deviceType == 34 || deviceType == 50))
        {
            byte[] cmd= DeviceProtocol.buildPairCommand(brightness,0);
            ConnectionManager.getInstance().sendData(uniId,cmd);
        }
        else if ((deviceType == 66))
        {
            // Type 66 alone uses the padded pair variant.
            byte[] cmd= DeviceProtocol.buildPaddedPairCommand(brightness,0);
            ConnectionManager.getInstance().sendData(uniId,cmd);
        }
        else if ((deviceType == 68))
        {
            byte[] cmd= DeviceProtocol.buildCustomCommand(0,0,0,brightness,(byte)0x0f);
            ConnectionManager.getInstance().sendData(uniId,cmd);
        }
        else if ((deviceType == 84 || deviceType == 5))
        {
            byte[] cmd = DeviceProtocol.buildFourParamCommand(0, 0, 0, brightness);
            ConnectionManager.getInstance().sendData(uniId,cmd);
        }
    }

	/**
	 * The new scene has only an id and a white color at this point. Its name is set in
	 * showNameDialog and its creation date in SCENE_SAVE, and it is stored only there.
	 */
	private void createNewScene(){
		editingScene = new SceneItem();
		editingScene.setUniId(UUID.randomUUID().toString());
		editingScene.setColor(Color.WHITE);

		showImageSourceDialog();

	}

	/**
	 * Confirm stores the typed name and opens SceneActivity under SCENE_SAVE. Cancel deletes the
	 * image already saved for editingScene.
	 */
	public void showNameDialog(String title,String message,String defaultString){
		final EditText editText = new EditText(context);
		editText.setText(defaultString);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setView(editText);
		builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {                                // 按下确定键后的事件
				editingScene.setName(editText.getText().toString());
				Intent intent = new Intent(context, SceneActivity.class);
				intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIds);
				intent.putExtra("SceneUniId",editingScene.getUniId());
				intent.putExtra("SceneName",editingScene.getName());
				intent.putExtra("DeviceType",deviceType);
				startActivityForResult(intent,SCENE_SAVE);
			}
		});
		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SettingsStore.peekInstance().deleteImage(editingScene.getUniId(),context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
			}
		});
		builder.show();
	}
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		Bitmap bitmap;
		File file;
		switch (requestCode) {
			// Reads temp.jpg directly, deletes it, saves the bitmap under editingScene's id and
			// goes straight to SceneActivity without the name dialog. The result code is not
			// checked.
			case SELECT_PICTURE:
				file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
				Uri pictureUri = Uri.fromFile(file);
				try {
					InputStream inputStream = context.getContentResolver().openInputStream(pictureUri);
					bitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					file.delete();
					File saveDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
					SettingsStore.peekInstance().saveImage(editingScene.getUniId(),bitmap,saveDir);
					Intent intent = new Intent(context, SceneActivity.class);
					intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIds);
					intent.putExtra("SceneUniId",editingScene.getUniId());
					intent.putExtra("SceneName",editingScene.getName());
					intent.putExtra("DeviceType",deviceType);
					startActivityForResult(intent,SCENE_SAVE);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case SELECT_PICTURE_GALLERY:
				// Runs only on RESULT_OK with data. The picked image is cropped into temp1.jpg,
				// and the read grant lets the crop activity open the gallery URI.
				if(resultCode==Activity.RESULT_OK && data!=null){
					Uri selectImageUri = data.getData();
					Uri imgUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp1.jpg"));
					Intent intent = ImageUtils.buildCropIntent(selectImageUri, imgUri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivityForResult(intent, CAMERA_CROP);
				}
				break;
			case CAMERA_TAKEPHOTO:
				// A cancelled camera ends the flow here. From API level M on, the crop reads
				// temp.jpg through the FileProvider URI with a read grant, and it still writes its
				// output to the file URI of temp1.jpg.
				if (resultCode != Activity.RESULT_OK) break;
				file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
				Uri imgUri = Uri.fromFile(file);
				Uri imgUri1 = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp1.jpg"));

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				{
					startActivityForResult(ImageUtils.buildCropIntent(imgUri, imgUri1), CAMERA_CROP);
				}
				else
				{
					Uri uriForFile = FileProvider.getUriForFile(requireContext(), "com.Welrerio.LEDBluetoothV2.provider.places", file);
					Intent intent = ImageUtils.buildCropIntent(uriForFile, imgUri1);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivityForResult(intent, CAMERA_CROP);
				}
				break;
			// The result code is not checked. temp.jpg is deleted, and the crop output in
			// temp1.jpg is decoded. If that file is missing, openInputStream throws an
			// IOException, which is caught, so the name dialog never opens.
			case CAMERA_CROP:
				file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
				if (file.exists()) {
					file.delete();
				}
				file = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");
				imgUri = Uri.fromFile(file);
				try {
					InputStream inputStream = context.getContentResolver().openInputStream(imgUri);
					bitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();

					//region 应用图片到场景
				file.delete();
				File saveDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

				// The image is stored before the scene is named, so SceneActivity can show it.
				// Cancel in the name dialog or a declined save removes it again.
				SettingsStore.peekInstance().saveImage(editingScene.getUniId(),bitmap,saveDir);

					//endregion  应用图片到场景
					 showNameDialog((String)context.getText(R.string.scene_createScene),
				(String)context.getText(R.string.scene_SceneName),(String)context.getText(R.string.scene_newScene));


				} catch (IOException e) {
					e.printStackTrace();
				}

				break;
			case SCENE_EDIT:
				// The grid is reloaded only for result code 3 with isBackgroundBitmapChange set;
				// every other edit result leaves the grid as it is.
				if(resultCode==3){
					if(!data.getBooleanExtra("isBackgroundBitmapChange",false)){
						break;
					}
                    reloadScenes();
				}

				break;
			// Null data leaves both the image and editingScene in place. A false isSave deletes
			// the image and clears editingScene. A true isSave stamps the current time, so the
			// scene sorts last, then saves it and reloads.
			case SCENE_SAVE:
				//确认保存后返回来的

				if(data==null)
					break;
				if(!data.getBooleanExtra("isSave",false)){
					File saveDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
					SettingsStore.peekInstance().deleteImage(editingScene.getUniId(),saveDir);
					editingScene =null;
					break;
				}
				editingScene.setCreateDate ( new Date(System.currentTimeMillis()));
				SceneItemDao sceneItemDao = new SceneItemDao(context);
				sceneItemDao.save(editingScene);
				reloadScenes();
				break;
		}
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without a parent; the returned view is attached by the fragment
        // framework.
        View view= LayoutInflater.from(getActivity()).inflate(R.layout.fragment_scene, null);

        context =  getActivity();
        //region get deviceUniIds
        if(getArguments()!=null)
        {
            // toArray fills the presized array, and that array is what applyScene iterates.
            deviceUniIds =getArguments().getStringArrayList("DeviceUniIDs");
            deviceUniIdArray = new String[deviceUniIds.size()];
			deviceUniIdArray = deviceUniIds.toArray(deviceUniIdArray);
            deviceType = getArguments().getInt("DeviceType");
        }
        //endregion
		initViews(view);
        // initViews must run first, because reloadScenes sets the adapter on gridView.
        reloadScenes();


        return view;
    }

	/**
	 * Does nothing beyond the superclass.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}
}
