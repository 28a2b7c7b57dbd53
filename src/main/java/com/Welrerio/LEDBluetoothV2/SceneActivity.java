/*
 * Edits a lighting scene in which lamps, one per group of devices sharing a position, are dragged
 * over a background picture. The colour under each lamp's bottom centre, or a fixed value above
 * the picture band, is stored in that lamp's SceneDeviceDetails and sent to the device at once.
 * onCreate loads the stored image, builds the views and then the lamps from saved or default
 * beans. The touch, click, seek-bar and popup handlers share selectedLamp, lampViews and
 * sceneBitmap. Dropping a lamp onto another merges their beans, and splitLamp separates them
 * again. The background can be replaced from the gallery or the camera through permission
 * requests, a crop activity and onActivityResult, and Save writes all beans and, if it changed,
 * the image.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Data.SceneDeviceDetails;
import com.Welrerio.LEDBluetoothV2.Data.SceneDeviceDetailsDao;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.View.SceneLampView;
import com.Welrerio.LEDBluetoothV2.View.SceneShaderView;
import com.Welrerio.LEDBluetoothV2.View.SceneView;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;

import app.graphics.ColorUtils;
import imaging.core.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import smb.android.controls.AutofitTextView;
import smb.android.controls.SMBActivityBase;

public class SceneActivity extends SMBActivityBase {
	private SceneView sceneView;
	private SceneShaderView shaderView;
	private List<SceneLampView> lampViews;

	private RelativeLayout contentLayout;
	private SeekBar brightnessBar;
	private String[] deviceUniIds;
	private String sceneUniId;
	private int deviceType;
	/**
	 * Package-private so LampClickListener can skip its popup when no background is loaded; the
	 * seek bar and lamp dragging sample colours only while it is non-null.
	 */
	Bitmap sceneBitmap;
	/**
	 * The lamp last passed to selectLamp. The seek bar edits it, restoreLampSize shrinks it back,
	 * and the touch listener compares against it to pick a drag threshold.
	 */
	private SceneLampView selectedLamp;

	/**
	 * Normal lamp size, 50dp in pixels, computed once when the class loads. selectLamp enlarges
	 * the chosen lamp to 62dp, and restoreLampSize compares the lamp's width against this value.
	 */
	private static final  int SCENE_LAMP_WIDTH=(int)App.getInstance().dpToPxRounded(50);
	private static final  int SCENE_LAMP_HEIGHT=(int)App.getInstance().dpToPxRounded(50);
	/**
	 * Alias of this that the anonymous listeners use to reach the activity.
	 */
	final SceneActivity host=this;
	/**
	 * Set by applyBackground; Save stores the image only when this is true.
	 */
	private boolean backgroundChanged=false;
	private boolean cameraPermissionGranted = true;
	private boolean storagePermissionGranted = true;

	/**
	 * Shared by every lamp view, so its popup field holds the one popup that is currently open.
	 */
	private View.OnClickListener lampClickListener=new LampClickListener(this);

	/**
	 * Shared by every lamp view, so x, y, isPick and isMoving carry the state of the current
	 * gesture from ACTION_DOWN to ACTION_UP.
	 */
	private  View.OnTouchListener lampTouchListener=new View.OnTouchListener() {
		boolean isPick=false;
		float x=0F;
		float y=0F;
		boolean isMoving=false;
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // 在计算的时候要减去相对屏幕的Y坐标原点
            int[] loc=new int[2];
            // loc[1] is the content layout's top edge on screen; moveLamp subtracts it from the
            // raw Y to get layout coordinates.
            contentLayout.getLocationOnScreen(loc);
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    x=motionEvent.getX();
                    y=motionEvent.getY();
                    // Shrinks the previously selected lamp back to 50dp before a new drag or tap;
                    // ACTION_UP then enlarges the touched lamp through selectLamp.
                    restoreLampSize();
					break;
                case MotionEvent.ACTION_MOVE:
					// The selected lamp must move 15dp before dragging starts, after which
					// isMoving keeps it following with no threshold; any other lamp starts after
					// 10 raw pixels.
					if (selectedLamp.equals(view)) {
						if (isMoving || Math.abs(motionEvent.getX() - x) > App.getInstance().dpToPxRounded(15)
								|| Math.abs(motionEvent.getY() - y) > App.getInstance().dpToPxRounded(15)) {
							isPick = true;
							isMoving = true;
							moveLamp(view, motionEvent, loc);
						}
					} else {
						if (Math.abs(motionEvent.getX() - x) > 10 || Math.abs(motionEvent.getY() - y) > 10) {
							isPick = true;
							isMoving = true;
							moveLamp(view, motionEvent, loc);
						}
					}
					break;
                case MotionEvent.ACTION_UP:
					isMoving = false;
					// Every release selects the touched lamp, which enlarges it and updates the
					// seek bar.
					selectLamp((SceneLampView) view);
					if (isPick) {
						shaderView.setVisibility(View.GONE);
						isPick = false;
						// Returning true consumes the release, so the view's click listener does
						// not fire after a drag; a plain tap returns false and reaches
						// LampClickListener.
						mergeIntoLamp(view, motionEvent, loc);
						return true;
					} else {
						isPick = false;
						return false;
					}
            }
            return false;
        }
    };
	/**
	 * The command builder depends on deviceType. Types 3 and 20/21/52/245/36/22/247/67 go to the
	 * one device, as do 68, 84 and 5; other types send nothing. For
	 * the single-device types, a send that returns false reaches finish() and closes the editor.
	 */
	private void sendColorToDevice(int color, String deviceUniId) {
		// Only the RGB channels are sent; alpha is dropped.
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		byte[] commandArray;
		switch (deviceType) {
			case 3:
				commandArray = DeviceProtocol.buildAdjustCommand(r, g, b);
				if (ConnectionManager.getInstance().sendData(deviceUniId, commandArray)) {
					return;
				}
				break;
			default:
				switch (deviceType) {
					case 20:
					case 21:
					case 52:
					case 245:
					case 36:
					case 22:
					case 247:
					case 67:
						commandArray = DeviceProtocol.buildExtendedCommand(r, g, b);
						if (ConnectionManager.getInstance().sendData(deviceUniId, commandArray)) {
							return;
						}
						break;
					case 68:
						commandArray = DeviceProtocol.buildCustomCommand(r, g, b, 0, (byte) 0xF0);
						ConnectionManager.getInstance().sendData(deviceUniId, commandArray);
						return;
					default:
						switch (deviceType) {
							case 84:
							case 5:
								commandArray = DeviceProtocol.buildFourParamCommand(r, g, b, 0);
								ConnectionManager.getInstance().sendData(deviceUniId, commandArray);
								return;
							default:
								return;
						}
				}
				break;
		}
		finish();
	}

	/**
	 * White-mode counterpart of sendColorToDevice; brightness is on a 0..255 scale. Each command goes
	 * to the one device. The result of the send is not checked
	 * here.
	 */
	private void sendWhiteToDevice(int brightness, String deviceUniId) {
		byte[] commandArray;
		switch (deviceType) {
			case 4:
				// Type 4 carries the brightness as the fourth argument, with zero RGB.
				commandArray = DeviceProtocol.buildChecksummedCommand(0, 0, 0, brightness);
				ConnectionManager.getInstance().sendData(deviceUniId, commandArray);
				return;
			default:
				switch (deviceType) {
					case 20:
					case 21:
					case 52:
					case 245:
					case 36:
					case 22:
					case 247:
					case 67:
						commandArray = DeviceProtocol.buildBrightnessCommandAlt(brightness);
						ConnectionManager.getInstance().sendData(deviceUniId, commandArray);
						return;
					default:
						switch (deviceType) {
							case 2:
							case 18:
								// Types 2, 18, 34 and 50 build the same pair command, while 66
								// uses the padded form.
								commandArray = DeviceProtocol.buildPairCommand(brightness, 0);
								ConnectionManager.getInstance().sendData(deviceUniId, commandArray);
								break;
							default:
								switch (deviceType) {
									case 34:
									case 50:
										commandArray = DeviceProtocol.buildPairCommand(brightness, 0);
										ConnectionManager.getInstance().sendData(deviceUniId, commandArray);
										return;
									case 66:
										commandArray = DeviceProtocol.buildPaddedPairCommand(brightness, 0);
										ConnectionManager.getInstance().sendData(deviceUniId, commandArray);
										break;
									case 68:
										commandArray = DeviceProtocol.buildCustomCommand(0, 0, 0, brightness, (byte) 0x0F);
										ConnectionManager.getInstance().sendData(deviceUniId, commandArray);
										break;
									default:
										switch (deviceType) {
											case 84:
											case 5:
												commandArray = DeviceProtocol.buildFourParamCommand(0, 0, 0, brightness);
												ConnectionManager.getInstance().sendData(deviceUniId, commandArray);
												return;
											default:
												// Types not listed anywhere above send nothing in
												// white mode, and no path here closes the activity.
												return;
										}
								}
						}
				}
		}
	}

	@TargetApi(23)
	private void requestCameraPermission() {
		// The photo and its crop are files in the external storage root, so the storage
		// permission is asked first (code 113), and its grant comes back here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 113);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				// The request is made whichever button is chosen, because isOKCancel is not read.
				showConfirm("", getString(R.string.permission_camere), new ConfirmListener() {
					@Override
					public void onResult(boolean isOKCancel) {
						requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
					}
				});
			} else {
				requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
			}
		} else {
			// The capture writes to temp.jpg in the external storage root, and onActivityResult
			// case 2 then crops it. From API 23 the file is passed as a FileProvider content URI,
			// and before that as a plain file URI.
			File temp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
			if (Build.VERSION.SDK_INT >= 23) {
				Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
				// If no installed activity can handle the capture intent, only a toast is shown.
				if (captureIntent.resolveActivity(getPackageManager()) != null) {
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							FileProvider.getUriForFile(SceneActivity.this, "com.Welrerio.LEDBluetoothV2.provider.places", temp));
					startActivityForResult(captureIntent, 2);
				} else {
					Toast.makeText(this, R.string.Camera_not_Camera, Toast.LENGTH_SHORT).show();
				}
			} else {
				Uri tempUri = Uri.fromFile(temp);
				Intent intent1 = new Intent("android.media.action.IMAGE_CAPTURE");
				intent1.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
				startActivityForResult(intent1, 2);
			}
		}
	}

	@TargetApi(23)
	private void requestStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				// As with the camera, the request is made whatever the user chooses in the dialog.
				showConfirm("", getString(R.string.permission_store2), new ConfirmListener() {
					@Override
					public void onResult(boolean isOKCancel) {
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 112);
					}
				});
			} else {
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 112);
			}
		} else {
			// Request code 12 is handled in onActivityResult, which crops the picked image into
			// temp1.jpg.
			Intent pickIntent = new Intent("android.intent.action.PICK");
			pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(pickIntent, 12);
		}
	}

	/**
	 * Returns the colour's HSV value (V) as a 0..100 percent for the seek bar, with black mapped
	 * to 100 rather than 0. Example: grey 0x808080 has V = 128/255 ≈ 0.502, giving 50.
	 */
	private int getBrightnessPercent(int colorInt) {
		float brightness;
		float[] hsv = new float[3];
		Color.colorToHSV(colorInt, hsv);
		brightness = hsv[2];
		if (brightness == 0.0F) brightness = 1.0F;
		brightness *= 100.0F;
		return Math.round(brightness);
	}

	/**
	 * Replaces any existing lamp views with one 50dp view per group. Each view is placed at its
	 * group's first bean and coloured from it: the stored colour for type 1, yellow for type 2.
	 * The first lamp is then selected. A null or empty list changes nothing.
	 */
	private void createLampViews(List<ArrayList<SceneDeviceDetails>> beanGroups) {
		if (beanGroups != null && beanGroups.size() > 0) {
			if (lampViews == null) {
				lampViews = new ArrayList<>(4);
			} else {
				for (SceneLampView old : lampViews) {
					contentLayout.removeView(old);
				}
				lampViews.clear();
			}

			ViewGroup.LayoutParams params =
					new ViewGroup.LayoutParams(SCENE_LAMP_WIDTH, SCENE_LAMP_HEIGHT);

			for (ArrayList<SceneDeviceDetails> group : beanGroups) {
				SceneLampView view = new SceneLampView(SceneActivity.this);
				contentLayout.addView(view, params);

				view.setX(group.get(0).getPointX());
				view.setY(group.get(0).getPointY());
				view.setSceneLampBeans(group);
				if (group.get(0).getColorType() == 1) {
					view.setColor(group.get(0).getColor());
				} else if (group.get(0).getColorType() == 2) {
					view.setColor(Color.YELLOW);
				}

				view.setOnTouchListener(lampTouchListener);
				view.setOnClickListener(lampClickListener);
				lampViews.add(view);
			}

			selectLamp(lampViews.get(0));
		}
	}

	/**
	 * Samples the background at screen coordinates scaled to the bitmap size, returning white when
	 * there is no bitmap. Both axes are scaled by bitmap size over screen width.
	 */
	private int getBitmapPixel(int x, int y, DisplayMetrics metrics) {
		if (sceneBitmap == null) return Color.WHITE;

		int width = sceneBitmap.getWidth();
		int height = sceneBitmap.getHeight();
		return sceneBitmap.getPixel(x * width / metrics.widthPixels,
				y * height / metrics.widthPixels);
	}

	/**
	 * Maps a point in scene-view coordinates to a background pixel. The picture fills a band at
	 * the bottom of the view as tall as the view is wide. y is clamped to the view, and points
	 * above the band return the constant 0xFF instead of a pixel. Example: view 1080×1500, bitmap
	 * 540×540, point (540, 1500) gives bitmapX = 270 and bitmapY = 1080×540/1080 = 540, clamped to
	 * 539. sceneBitmap must be non-null.
	 */
	private int getPixelColorAt(float x, float y) {
		int ret;

		float width = sceneView.getWidth();
		float height = sceneView.getHeight();

		if (y > height) y = height;
		if (y < 0) y = 0;

		if (y < height - width) {
			ret = 0xFF;
		} else {
			int bitmapWidth = sceneBitmap.getWidth();
			int bitmapHeight = sceneBitmap.getHeight();

			int bitmapX = (int) (x * bitmapWidth / width);
			int bitmapY = (int) ((y - height + width) * bitmapWidth / width);

			if (bitmapX >= bitmapWidth) {
				bitmapX = bitmapWidth - 1;
			}

			if (bitmapY >= bitmapHeight) {
				bitmapY = bitmapHeight - 1;
			}

			ret = sceneBitmap.getPixel(bitmapX, bitmapY);
		}
		return ret;
	}
    // 获得世界的x,y查询区域
	private int getRegionType(float x, float y) {
		float width = sceneView.getWidth();
		float height = sceneView.getHeight();

		if (y>height) y=height;
		if (y<0) y=0;

		if (y < height - width) {
			return 2;
		}
		return 1;
	}

	/**
	 * Builds one bean per device id, reusing the bean stored for this scene and device when the
	 * DAO finds one. A device without one gets a new bean with a random id, colour mode 1 and zero
	 * warm and cool brightness. New beans are laid out on a diagonal: x starts at 80 and y at
	 * screen height − screen width − 137dp, and each new bean adds a tenth of the screen width and
	 * height. Stored beans do not advance this stagger. Null or empty input returns null.
	 */
	private List<SceneDeviceDetails> createDefaultBeans(String[] deviceUniIds) {
		if (deviceUniIds == null || deviceUniIds.length <= 0) return null;
		List<SceneDeviceDetails> beans = new ArrayList<>(4);
		SceneDeviceDetailsDao dao = new SceneDeviceDetailsDao(SceneActivity.this);

		DisplayMetrics metrics = new DisplayMetrics();
		SceneActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int titleHeight = 0;
		int xDiff = 80;
		int yDiff = metrics.heightPixels - metrics.widthPixels
				- (int) App.getInstance().dpToPxRounded(137);

		for (String deviceUniId : deviceUniIds) {
			SceneDeviceDetails bean = dao.findBySceneAndDevice(sceneUniId, deviceUniId);
			if (bean == null) {
				bean = new SceneDeviceDetails();
				bean.setPointX(xDiff);
				bean.setPointY(yDiff);
				bean.setUniID(UUID.randomUUID().toString());
				bean.setSceneUniId(sceneUniId);
				bean.setEnable(true);
				bean.setDeviceUniId(deviceUniId);
				bean.setColorType(1);
				bean.setWarmBrightness(0);
				bean.setCoolBrightness(0);
				// The colour is sampled 25dp right of the lamp's left edge and one lamp height
				// below titleHeight, which steps down a tenth of the screen height for each new
				// bean.
				bean.setColor(getBitmapPixel(
						SCENE_LAMP_WIDTH / 2 + xDiff,
						titleHeight + SCENE_LAMP_HEIGHT,
						metrics));

				titleHeight += metrics.heightPixels / 10;
				xDiff += metrics.widthPixels / 10;
				yDiff += metrics.heightPixels / 10;
			}
			beans.add(bean);
		}
		return beans;
	}

	/**
	 * Groups beans whose points exactly equal the first bean of an existing group, keeping input
	 * order. A group is created only when no head matches, so heads never share a point and a bean
	 * joins at most one group. Example: points A, B, A give groups [A1, A2] and [B]. Null or empty
	 * input returns null, which createLampViews ignores.
	 */
	private List<ArrayList<SceneDeviceDetails>> groupBeans(List<SceneDeviceDetails> beanList) {
		if (beanList == null || beanList.size() <= 0) return null;

		List<ArrayList<SceneDeviceDetails>> groups = new ArrayList<>(4);
		for (SceneDeviceDetails bean : beanList) {
			boolean wasGrouped = false;
			ArrayList<SceneDeviceDetails> groupItem;
			if (groups.size() > 0) {
				for (int i = 0; i < groups.size(); i++) {
					groupItem = groups.get(i);
					if (bean.getPointX() == groupItem.get(0).getPointX()
							&& bean.getPointY() == groupItem.get(0).getPointY()) {
						groupItem.add(bean);
						groups.set(i, groupItem);
						wasGrouped = true;
					}
				}
			}
			if (!wasGrouped) {
				groupItem = new ArrayList<>(4);
				groupItem.add(bean);
				groups.add(groupItem);
			}
		}
		return groups;
	}

	/**
	 * With two or more lamps, this grows the lamp from 50dp to 62dp and moves it 6dp left and 12dp
	 * up, which keeps its horizontal centre and bottom edge fixed; restoreLampSize undoes this.
	 * The seek bar then shows the first bean's brightness. In white mode that is warm brightness ×
	 * 100 / 255 (128 → 50); in colour mode it is the colour's HSV value percent. The seek-bar
	 * listener ignores progress set from code.
	 */
	private void selectLamp(SceneLampView view) {
		if (lampViews.size() > 1) {
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = (int) App.getInstance().dpToPxRounded(62);
			layoutParams.width = (int) App.getInstance().dpToPxRounded(62);
			view.setX(view.getX() - App.getInstance().dpToPxRounded(6));
			view.setY(view.getY() - App.getInstance().dpToPxRounded(12));
			view.setLayoutParams(layoutParams);
		}

		SceneActivity.this.selectedLamp = view;

		List<SceneDeviceDetails> beans = view.getSceneLampBeans();
		int progress = 0;
		SceneDeviceDetails det0 = beans.get(0);
		if (det0.getColorType() == 2) {
			progress=det0.getWarmBrightness() * 100 / 255;
		} else if (det0.getColorType() == 1) {
			progress = getBrightnessPercent(det0.getColor());
		}
		brightnessBar.setProgress(progress);
	}

	private void initViews() {
		contentLayout = findViewById(R.id.activity_scene_layout_Content);

		sceneView = (SceneView) findViewById(R.id.activity_scene_layout_SceneView1);
		shaderView = (SceneShaderView) findViewById(R.id.activity_scene_layout_ShaderView1);
		ImageButton returnBtn = (ImageButton) findViewById(R.id.activity_scene_layout_btnBack);
		ImageButton backgroundButton = (ImageButton) findViewById(R.id.activity_scene_layout_btnSelPic);
		AutofitTextView sceneNameTextView = (AutofitTextView) this.findViewById(R.id.activity_scene_layout_tvTitle);
		// The SceneName extra must be present in the starting intent.
		sceneNameTextView.setText(host.getIntent().getCharSequenceExtra("SceneName").toString());
		Button btnSave = (Button) findViewById(R.id.activity_scene_layout_btnSave);
		brightnessBar = (SeekBar) SceneActivity.this.findViewById(R.id.activity_scene_layout_seekBar1);
		// onCreate loads the bitmap before this method runs.
		if (sceneBitmap != null) sceneView.setImage(sceneBitmap);

		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SceneActivity.this.host.finish();
			}
		});
		brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags act here, so selectLamp and moveLamp can set the progress
				// without resending. The colour under the selected lamp is sampled again each
				// time, so brightness always scales the picture colour and never the previous
				// result.
				if (fromUser && sceneBitmap != null) {
					List<SceneDeviceDetails> beans = SceneActivity.this.selectedLamp.getSceneLampBeans();
					float centerX = selectedLamp.getX() + selectedLamp.getWidth() / 2;
					float bottomY = selectedLamp.getY() + selectedLamp.getHeight();
					int color = getPixelColorAt(centerX, bottomY);
					for (int i = 0; i < beans.size(); i++) {
						SceneDeviceDetails det = beans.get(i);
						if (det.getColorType() == 1) {
							// Colour mode: the sampled colour is given brightness progress/100 and
							// sent, so every colour-mode bean in the group gets the same colour.
							int tempColor = ColorUtils.withBrightness(color, progress / 100f);
							det.setColor(tempColor);
							SceneActivity.this.selectedLamp.setColor(tempColor);
							sendColorToDevice(tempColor, det.getDeviceUniId());
						} else if (det.getColorType() == 2) {
							// White mode converts the percent back to 0..255, e.g. 50 → 127.
							int brightness = progress * 255 / 100;
							det.setWarmBrightness(brightness);
							sendWhiteToDevice(brightness, det.getDeviceUniId());
						}
						beans.set(i, det);
					}
					SceneActivity.this.selectedLamp.setSceneLampBeans(beans);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		backgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Requires mounted external storage, where the camera and crop temporary files are
				// written.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					SceneActivity.this.showImageSourceMenu();
				} else {
					Toast.makeText(SceneActivity.this.host, SceneActivity.this.host.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
				}
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each bean is written through saveBean, which calls dao.save. The activity
				// returns result code 3 with isSave, and the image is stored only when the
				// background changed. If there is no pictures dir, it returns early and the
				// activity stays open, after the beans are already written.
				if (sceneBitmap != null) {
					for (SceneLampView lampView : lampViews) {
						List<SceneDeviceDetails> beans = lampView.getSceneLampBeans();
						for (SceneDeviceDetails bean : beans) {
							saveBean(bean);
						}
					}
					Intent callbackIntent = new Intent();
					if (backgroundChanged) {
						File storageDir = SceneActivity.this.host.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
						if (storageDir == null) {
							Toast.makeText(SceneActivity.this.host, SceneActivity.this.host.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
							return;
						}
						callbackIntent.putExtra("isBackgroundBitmapChange", backgroundChanged);
						SettingsStore.peekInstance().saveImage(sceneUniId, sceneBitmap, storageDir);
					}
					callbackIntent.putExtra("isSave", true);
					SceneActivity.this.setResult(3, callbackIntent);
				} else {
					Toast.makeText(SceneActivity.this.host, "cannot save", Toast.LENGTH_LONG).show();
				}
				// Also reached when there is no bitmap, so the editor closes after the toast
				// without setting a result.
				SceneActivity.this.host.finish();
			}
		});
	}

	/**
	 * Runs after a drag. If the dragged lamp lies within 15dp of another lamp's stored point,
	 * which moveLamp snapped it onto, its view is removed and its beans are appended to that lamp.
	 * That lamp then moves to the end of lampViews and is selected. Only the first match merges,
	 * and with a single lamp nothing happens.
	 */
	private void mergeIntoLamp(View lampView, MotionEvent motionEvent, int[] contentOrigin) {
		if (lampViews.size() > 1) {
			List<SceneLampView> sceneLampViews = new ArrayList<>(4);
			sceneLampViews.addAll(lampViews);
			sceneLampViews.remove(lampView);
			for (int i = 0; i < sceneLampViews.size(); i++) {
				SceneDeviceDetails det = sceneLampViews.get(i).getSceneLampBeans().get(0);
				float detX = det.getPointX();
				float detY = det.getPointY();
				if (Math.abs(lampView.getX() - detX) < App.getInstance().dpToPxRounded(15)
						&& Math.abs(lampView.getY() - detY) < App.getInstance().dpToPxRounded(15)) {
					lampViews.remove(lampView);
					lampViews.remove(sceneLampViews.get(i));
					contentLayout.removeView(lampView);
					SceneLampView updateTarget = sceneLampViews.get(i);
					List<SceneDeviceDetails> beansList = updateTarget.getSceneLampBeans();
					beansList.addAll(((SceneLampView) lampView).getSceneLampBeans());
					updateTarget.setSceneLampBeans(beansList);
					lampViews.add(updateTarget);
					selectLamp(updateTarget);
					break;
				}
			}
		}
	}

	/**
	 * Moves the lamp so its bottom centre follows the finger. Raw screen Y minus the content
	 * layout's top gives layout coordinates. That value is clamped between the lamp height and the
	 * scene view height, so the lamp stays between the layout top and the bottom of the view. x is
	 * taken from the raw X unchanged.
	 */
	private void moveLamp(View v, MotionEvent event, int[] contentOrigin) {
		float rawX = event.getRawX();
		float rawY = event.getRawY() - contentOrigin[1];
		if (rawY < 0 + v.getHeight()) rawY = v.getHeight();
		if (rawY > sceneView.getHeight()) rawY = sceneView.getHeight();
		float x1 = rawX - v.getWidth() / 2;
		float y1 = rawY - v.getHeight();

		v.setVisibility(View.VISIBLE);
		v.setX(x1);
		v.setY(y1);
		// With several devices, this labels the other lamps (G for groups). It snaps this lamp
		// onto any lamp whose stored point lies within 15dp and hides it to show the merge target;
		// mergeIntoLamp completes the merge on release.
		if (deviceUniIds.length > 1) {
			List<SceneLampView> otherLamps = new ArrayList<>(4);
			otherLamps.addAll(lampViews);
			otherLamps.remove(v);
			for (int i = 0; i < otherLamps.size(); i++) {
				List<SceneDeviceDetails> det = otherLamps.get(i).getSceneLampBeans();

				if (det.size() <= 1) {
					otherLamps.get(i).setText("");
				} else {
					otherLamps.get(i).setText("G");
				}

				float detX = det.get(0).getPointX();
				float detY = det.get(0).getPointY();
				if (Math.abs(x1 - detX) < App.getInstance().dpToPxRounded(15)
						&& Math.abs(y1 - detY) < App.getInstance().dpToPxRounded(15)) {
					v.setX(detX);
					v.setY(detY);
					v.setVisibility(View.INVISIBLE);
					otherLamps.get(i).setText("G");
				}
			}

		}
		if (sceneBitmap != null) {
			float centerX = v.getX() + v.getWidth() / 2;
			float bottomY = v.getY() + v.getHeight();
			// Colour and region are taken at the lamp's bottom centre after any snap.
			int color = getPixelColorAt(centerX, bottomY);
			int typeOfRegion = getRegionType(v.getX() + v.getWidth() / 2, v.getY() + v.getHeight());
			switch (typeOfRegion) {
				case 1:
					((SceneLampView) v).setColor(color);
					brightnessBar.setProgress(getBrightnessPercent(color));
					break;
				case 2:
					((SceneLampView) v).setColor(Color.YELLOW);
					brightnessBar.setProgress(100);
					break;
			}

			// The magnifier is centred on the finger and raised by one lamp height. Its image is a
			// 100dp square cropped around the finger from a capture of the whole content layout.
			shaderView.setX(rawX - shaderView.getWidth() / 2);
			shaderView.setY(rawY - shaderView.getHeight() / 2 - v.getHeight());

			Bitmap wholeScene = ImageUtils.toBitmap(ImageUtils.captureView(contentLayout));
			Bitmap bitmap = cropAround(wholeScene, rawX, rawY);
			shaderView.setBitmap(bitmap);
			shaderView.setVisibility(View.VISIBLE);
			SceneLampView sceneLampView = (SceneLampView) v;
			List<SceneDeviceDetails> beanList = sceneLampView.getSceneLampBeans();
			// Every bean in the dragged group gets the new position and mode and is sent to its
			// device on each move event. In region 2 the sampled value is getPixelColorAt's
			// constant, which is stored as warm brightness and sent as white.
			for (int i = 0; i < beanList.size(); i++) {
				SceneDeviceDetails det = beanList.get(i);
				det.setPointX(v.getX());
				det.setPointY(v.getY());
				det.setColorType(typeOfRegion);
				if (typeOfRegion == 1) {
					det.setColor(color);
					sendColorToDevice(color, det.getDeviceUniId());
				} else if (typeOfRegion == 2) {
					det.setWarmBrightness(color);
					sendWhiteToDevice(color, det.getDeviceUniId());
				}
				beanList.set(i, det);
			}
			sceneLampView.setSceneLampBeans(beanList);
		}
	}

	/**
	 * Installs a new background and marks it for saving; a null bitmap, such as from a failed
	 * decode, is ignored. Lamps in region 1 are recoloured from the new picture, lamps above the
	 * band keep their values, and nothing is sent to the devices.
	 */
	private void applyBackground(Bitmap targetBitmap) {
		if (targetBitmap == null) return;
		sceneBitmap = targetBitmap;
		sceneView.setImage(sceneBitmap);
		backgroundChanged = true;
		for (int i = 0; i < lampViews.size(); i++) {
			SceneLampView sceneLampView = lampViews.get(i);
			List<SceneDeviceDetails> sceneDeviceDetailsList = sceneLampView.getSceneLampBeans();
			float centerX = sceneLampView.getX() + sceneLampView.getWidth() / 2;
			float bottomY = sceneLampView.getY() + sceneLampView.getHeight();
			int color = getPixelColorAt(centerX, bottomY);
			int regionOfType = getRegionType(sceneLampView.getX() + sceneLampView.getWidth() / 2, sceneLampView.getY() + sceneLampView.getHeight());
			if (regionOfType == 1) {
				sceneLampView.setColor(color);
			}
			for (int j = 0; j < sceneDeviceDetailsList.size(); j++) {
				SceneDeviceDetails det = sceneDeviceDetailsList.get(j);
				if (regionOfType == 1) {
					det.setColor(color);
					sceneDeviceDetailsList.set(j, det);
				}
			}
			sceneLampView.setSceneLampBeans(sceneDeviceDetailsList);
		}
	}

	/**
	 * Creates a DAO for each bean and saves through it; Save calls this for every bean of every
	 * lamp.
	 */
	private void saveBean(SceneDeviceDetails bean) {
		SceneDeviceDetailsDao dao = new SceneDeviceDetailsDao(SceneActivity.this.host);
		dao.save(bean);
	}

	/**
	 * Offers two sources: code 1 starts the gallery path and code 2 the camera path, each
	 * beginning with its permission check.
	 */
	private void showImageSourceMenu() {
		ArrayList<CommandResult> commands = new ArrayList<>();
		commands.add(new CommandResult(1, (String) host.getText(R.string.scene_profiles_selectedepot)));
		commands.add(new CommandResult(2, (String) host.getText(R.string.scene_profiles_selectecamera)));
		ActionSheet sceneItems = new ActionSheet(host) {
			@Override
			public void onItemSelected(int index, CommandResult command) {
				int id = command.code;
				if (id == 1) {
					requestStoragePermission();
				} else if (id == 2) {
					requestCameraPermission();
				}
			}
		};
		sceneItems.setItems(commands);
		sceneItems.show(contentLayout);
	}

	/**
	 * Undoes selectLamp's enlargement. The width check keeps the 6dp/12dp shift from being applied
	 * to a lamp that is already 50dp. Does nothing before any lamp has been selected.
	 */
	private void restoreLampSize() {
		if(selectedLamp==null)return;
		if (selectedLamp.getLayoutParams().width != SCENE_LAMP_WIDTH) {
			ViewGroup.LayoutParams layoutParams = selectedLamp.getLayoutParams();
			layoutParams.height = SCENE_LAMP_HEIGHT;
			layoutParams.width = SCENE_LAMP_WIDTH;
			selectedLamp.setX(selectedLamp.getX() + App.getInstance().dpToPxRounded(6));
			selectedLamp.setY(selectedLamp.getY() + App.getInstance().dpToPxRounded(12));
			selectedLamp.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Keeps the first bean on the original view and gives each other bean its own new 50dp view.
	 * Each new view is stepped another 50dp from the original x toward the layout's centre, at the
	 * same y. Example at 3× density in a 1080px layout, lamp at x = 800 with three beans: the new
	 * lamps go to 650 and 500. Each new lamp's mode and colour are sampled again at its spot but
	 * not sent.
	 */
	final void splitLamp(SceneLampView lampView) {
		List<SceneDeviceDetails> detailsList = lampView.getSceneLampBeans();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(SCENE_LAMP_WIDTH, SCENE_LAMP_HEIGHT);
		float lampX = lampView.getX();
		float lampY = lampView.getY();
		for (int i = 0; i < detailsList.size(); i++) {
			List<SceneDeviceDetails> groupList = new ArrayList<>(4);
			SceneDeviceDetails det = detailsList.get(i);
			if (i == 0) {
				groupList.add(det);
				lampView.setSceneLampBeans(groupList);
			} else {
				// The direction depends on the original view's x, which does not change inside the
				// loop, so all new lamps step the same way.
				if (lampView.getX() > contentLayout.getWidth() / 2) {
					lampX -= App.getInstance().dpToPxRounded(50);
				} else {
					lampX += App.getInstance().dpToPxRounded(50);
				}
				det.setPointX(lampX);
				float centerX = det.getPointX() + lampView.getWidth() / 2;
				float bottomY = det.getPointY() + lampView.getHeight();
				int color = getPixelColorAt(centerX, bottomY);
				int regionOfType = getRegionType(det.getPointX() + lampView.getWidth() / 2, det.getPointY() + lampView.getHeight());
				det.setColorType(regionOfType);
				if (regionOfType == 1) {
					det.setColor(color);
				}
				groupList.add(det);

				SceneLampView tempView = new SceneLampView(host);
				contentLayout.addView(tempView, params);
				tempView.setX(det.getPointX());
				tempView.setY(det.getPointY());
				tempView.setSceneLampBeans(groupList);
				if (regionOfType == 1) {
					tempView.setColor(color);
				} else if (regionOfType == 2) {
					tempView.setColor(Color.YELLOW);
				}

				tempView.setOnTouchListener(lampTouchListener);
				tempView.setOnClickListener(lampClickListener);
				lampViews.add(tempView);
			}
		}
	}

	/**
	 * Cuts a square 100dp wide centred on the pivot, moved inside origin where the pivot is near
	 * an edge.
	 */
	public Bitmap cropAround(Bitmap origin, float pivotX, float pivotY) {
		float x = pivotX >= 0 ? pivotX : 0;
		float y = pivotY;
		int width = (int) App.getInstance().dpToPxRounded(100);
		Bitmap ret;
		// Negative pivots are treated as 0 on x only, and the left and top edges are clamped to
		// 0..size−width. Example with a width of 300 on a 1080-wide image: pivot 50 gives left 0,
		// and pivot 1000 gives min(850, 780) = 780. The image must be at least the crop size in
		// each dimension for createBitmap to succeed.
		ret = Bitmap.createBitmap(origin, (int) Math.max(0, Math.min(x - width / 2, origin.getWidth() - width)), (int) Math.max(0, Math.min(y - width / 2, origin.getHeight() - width)), width, width, null, false);
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		File tempFile;
		Uri fileUri;
		// Camera results (2) and gallery picks (12) are cropped into temp1.jpg as request 3, which
		// decodes the file and calls applyBackground. Case 1 decodes temp.jpg directly without
		// cropping.
		switch (requestCode) {
			case 1:
				tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
				fileUri = Uri.fromFile(tempFile);

				try {
					InputStream inputStream = host.getContentResolver().openInputStream(fileUri);
					Bitmap userImgBmp = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					tempFile.delete();
					SceneActivity.this.applyBackground(userImgBmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// A cancelled capture stops here and leaves temp.jpg in place.
				if (resultCode != RESULT_OK) break;
				File picture = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
				File temp = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");
				Uri tempUri = Uri.fromFile(temp);
				Intent cropIntent;
				if (Build.VERSION.SDK_INT < 23) {
					cropIntent = ImageUtils.createCropIntent(Uri.fromFile(picture), tempUri);
				} else {
					Uri imgUri = FileProvider.getUriForFile(SceneActivity.this,
							"com.Welrerio.LEDBluetoothV2.provider.places", picture);
					cropIntent = ImageUtils.createCropIntent(imgUri, tempUri);
					cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				startActivityForResult(cropIntent, 3);
				break;
			case 3:
				tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
				// The camera photo is no longer needed once cropping has returned.
				if (tempFile.exists()) tempFile.delete();
				tempFile = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");
				fileUri = Uri.fromFile(tempFile);
				// fileUri是/temp1.jpg 文件的uri
				try {
					// 将temp1.jpg解析为Bitmap
					InputStream inputStream = host.getContentResolver().openInputStream(fileUri);
					// A file that cannot be decoded yields null, which applyBackground ignores; a
					// missing file throws an IOException that is only logged.
					Bitmap userImgBmp = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					tempFile.delete();
					SceneActivity.this.applyBackground(userImgBmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case 12:
				// A cancelled pick does nothing.
				if (resultCode == RESULT_OK && data != null) {
					Uri imgUri = data.getData();
					File userPicture = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");
					Uri pickedTempUri = Uri.fromFile(userPicture);
					Intent pickedCropIntent = ImageUtils.createCropIntent(imgUri, pickedTempUri);
					// 授予读取所选图片的权限
					pickedCropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					SceneActivity.this.startActivityForResult(pickedCropIntent, 3);
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene_layout);
		// Without a connection manager no command can be sent, so the editor closes at once.
		if (ConnectionManager.getInstance() == null) {
			host.finish();
			return;
		}
		// The DeviceUniIDs and SceneUniId extras must be present.
		ArrayList<String> list = getIntent().getStringArrayListExtra("DeviceUniIDs");
		deviceUniIds = new String[list.size()];
		deviceUniIds = list.toArray(deviceUniIds);

		sceneUniId = getIntent().getCharSequenceExtra("SceneUniId").toString();
		deviceType = getIntent().getIntExtra("DeviceType", 0);
		// Scene images are stored in the app's pictures directory; if it is unavailable, the
		// editor closes.
		File imageDir = host.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (imageDir == null) {
			host.finish();
			return;
		}
		// Loaded before initViews, which shows the image in the scene view.
		sceneBitmap = SettingsStore.peekInstance().loadImage(sceneUniId, imageDir);
		initViews();
		// Lamps are built last because they need contentLayout and brightnessBar from initViews.
		createLampViews(groupBeans(createDefaultBeans(deviceUniIds)));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always asks before discarding. Only the confirming choice finishes, and returning
		// true stops the default back handling from closing the editor.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showConfirm(host.getString(R.string.scene_notSave), host.getString(R.string.scene_notSaveContent)
					, new ConfirmListener() {
						@Override
						public void onResult(boolean isOKCancel) {
							if (isOKCancel) {
								SceneActivity.this.finish();
							}
						}
					});
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant continues the action that asked for it: capture for 111, pick for 112, the camera
		// permission for 113. A denial only shows a toast.
		switch (requestCode) {
			case 111:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the same capture target as requestCameraPermission on API 23 and later:
					// temp.jpg through the FileProvider, handled as request code 2.
					Uri tempUri = FileProvider.getUriForFile(this, "com.Welrerio.LEDBluetoothV2.provider.places", new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
					Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
					startActivityForResult(captureIntent, 2);
					cameraPermissionGranted = true;
				} else {
					cameraPermissionGranted = false;
					Toast.makeText(host, getString(R.string.apply_permission_store),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 113:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestCameraPermission();
				} else {
					Toast.makeText(host, getString(R.string.permission_store2),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 112:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent pickIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// same request code as the normal picker so that the result is handled
					startActivityForResult(pickIntent, 12);
				} else {
					storagePermissionGranted = false;
					Toast.makeText(host, getString(R.string.permission_store2),
							Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}
}
