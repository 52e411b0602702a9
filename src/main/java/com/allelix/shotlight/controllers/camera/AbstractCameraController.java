/*
 * Defines the base camera controller that the UI talks to. Subclasses implement the hardware
 * calls: open, capture, record, zoom, focus area and manual settings. The shared methods here pass
 * results and state changes on to the ShotLightActivity singleton. Public fields hold the exposure
 * limits, mode lists and current selections such as wbMode, focusMode, expoStep and
 * cameraPosition, and any class can read or write them. A photo goes through two calls in order:
 * onImageSaved records the file and context, then onImageProcess reuses them to refresh the
 * gallery and add geotags. setGlobalMode routes to the subclass's setAllModesAuto or
 * setAllModesManual and then records the mode.
 */
package com.allelix.shotlight.controllers.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.widget.ImageView;
import android.widget.TextView;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.ShotLightActivity;
import com.allelix.shotlight.activities.customviews.CameraTextureView;
import com.allelix.shotlight.activities.utils.GeoUtils;
import com.allelix.shotlight.activities.utils.ParseUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public abstract class AbstractCameraController {

	// The list of names for different modes of manual settings
	public final String[] labels = { "WB", "Focus", "ISO", "Expo.", "Zoom" };

	public Long maxExposure;
	public Long minExposure;
	public Float minFocusDistance;
	/**
	 * Starts at -1 until a manual white balance is set. The API2 subclass's get("WB") returns this
	 * field directly, so it reports -1 before then.
	 */
	public int wbMode = -1;
	/**
	 * Holds the offset last chosen, not the compensation value itself. The API2 subclass adds it
	 * to the lower end of the compensation range.
	 */
	public int expoStep;
	/**
	 * Starts at -1 and is only updated when focus is set by mode rather than by distance.
	 */
	public int focusMode = -1;
	public String[] wbModes;
	public String[] focusModes;
	public String[] exposureSteps;
	/**
	 * The shown code only ever writes "auto" or "manual" here.
	 */
	public String globalMode = "auto";
	/**
	 * Index into the subclass's list of camera ids. notifyLastOpenedCamera persists it under
	 * "lastCamera".
	 */
	public int cameraPosition = 0;
	public boolean isManualFocusSupported;
	public boolean isIsoSupported;
	public boolean isSupportedManualExpo;
	public String[] isoLabels;

	private String mode = "Photo";
	private Context context;
	boolean isRecordingVideo;
	/**
	 * Read and written through isBuzy, setIsBuzy and setBuzy, and the two setters do the same
	 * thing. setBuzy unboxes its Boolean, so it must not be passed null.
	 */
	protected boolean isBuzy = false;
	public boolean isSavingPhoto = false;

	/**
	 * Set by onImageSaved and read by onImageProcess, so the second call works on the photo from
	 * the most recent first call.
	 */
	private Context currentContext;
	private File currentPhoto;

	TextView photoMode;
	TextView videoMode;
	ImageView photoPreview;
	ImageView changeCameraButton;

	public boolean isRecordingVideo() {
		return isRecordingVideo;
	}

	public abstract void openCurrentCamera() ;

	public void setRecordingVideo(boolean isRecordingVideo) {
		this.isRecordingVideo = isRecordingVideo;
	}

	public abstract void stopRecordingVideo();

	public abstract void catchImage();

	public abstract void startVideoRecording();

	public abstract void setArea(int x, int y, int width, int height,
								 int size);

	public abstract void setFlash(String flashOption, Context activity);

	public abstract void setSurfaceTexture(CameraTextureView cameraSurface);

	public abstract void removeSurfaceTexture();

	public abstract void decreaseZoom();

	public abstract void increaseZoom();

	public abstract Object getCamera();

	public abstract void setZoom(int newZoom);

	public abstract void changeCamera(int cameraId);

	public abstract void setAllModesAuto();

	public abstract void setAllModesManual();

	public abstract void setTimestamp(long timestamp);

	public abstract double get(String controller);

	public abstract void shutDownCamera();

	public abstract void set(String controller, String value);

	public abstract Integer getCountOfZoom();

	public abstract boolean isZoomSupported();

	public abstract int getMaxZoom();

	public boolean isBuzy() {
		return isBuzy;
	}

	public void setIsBuzy(boolean isBuzy) {
		this.isBuzy = isBuzy;
	}

	public void setBuzy(Boolean buzy) {
		isBuzy = buzy;
	}

	public abstract void shutDownAndSave();

	public Context getContext() {
		return context;
	}

	public String getMode() {
		return mode;
	}

	public String[] getIsoLabels() {
		return isoLabels;
	}

	public void setIsoLabels(String[] isos) {
		isoLabels = isos;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * Looks up the four views once from the activity singleton. ShotLightActivity.getInstance()
	 * must already return an activity whose layout has these ids, because findViewById yields null
	 * otherwise.
	 */
	public AbstractCameraController(Context context) {
		this.context = context;
		photoMode = (TextView) ShotLightActivity.getInstance().findViewById(R.id.photo_label);
		videoMode = (TextView) ShotLightActivity.getInstance().findViewById(R.id.video_label);
		photoPreview = (ImageView) ShotLightActivity.getInstance().findViewById(R.id.photo_preview);
		changeCameraButton = (ImageView) ShotLightActivity.getInstance().findViewById(R.id.change_camera);
	}

	public void supportShutter() {
		ShotLightActivity.getInstance().setSettings(
				new String[] { "WB", "Focus", "ISO", "Shutter", "Zoom" });
	}

	/**
	 * Builds one label per integer step starting at minExpo, each label being that step times
	 * exposureStep. For example, min -2, max 2 and step 0.5 give 5 labels: "-1.0", "-0.5", "0.0",
	 * "0.5", "1.0". When both bounds are positive the array length is their sum, otherwise the sum
	 * plus one.
	 */
	public void setExposureSteps(int minExpo, int maxExpo, float exposureStep) {
		if ((minExpo > 0 && maxExpo > 0)) {
			exposureSteps = new String[Math.abs(minExpo) + Math.abs(maxExpo)];
		} else {
			exposureSteps = new String[Math.abs(minExpo) + Math.abs(maxExpo)+1];
		}
		int currentExpo = minExpo;
		for (int i = 0; i < exposureSteps.length; i++) {
			// Math.round on the float gives an int. The float cast before dividing by 100 keeps
			// two decimals instead of doing integer division.
			float settingToShow = (float) Math.round((currentExpo * exposureStep) * 100) / 100;
			exposureSteps[i] = String.valueOf(settingToShow);
			currentExpo++;
		}

		// Also restores the "Expo." label set, replacing the "Shutter" set that supportShutter
		// installs.
		ShotLightActivity.getInstance().setSettings(new String[] { "WB",
				"Focus", "ISO", "Expo.", "Zoom" });
	}

	/**
	 * Returns the display's rotation constant. The API2 subclass overrides this to return
	 * ShotLightActivity.currentOrientation instead.
	 */
	public int getRotation() {
		return ShotLightActivity.getInstance().getWindowManager().getDefaultDisplay().getRotation();
	}

	public void setFPS(List<Integer> fps){
		ShotLightActivity.getInstance().setFPS(fps);
	}

	/**
	 * Uses the Camera2Instance singleton even here in the base class, handing its texture to the
	 * activity.
	 */
	public void onTextureAvailable(){
		ShotLightActivity.getInstance().setGridAndSoundAndResolution(Camera2Instance.getInstance(context).cameraTexture);
	}

	public int getCurrentOrientation(){
		return ShotLightActivity.currentOrientation;
	}

	public void updatePhotoPreview(Bitmap bitmap){
		ShotLightActivity.getInstance().updatePhotoPreview(bitmap);
	}

	/**
	 * Must run before onImageProcess for the same photo. It stores the file and context and starts
	 * processing without a location.
	 */
	public void onImageSaved(File file, Context context){
		currentContext = context;
		currentPhoto = file;
		ShotLightActivity.processingThePhoto(file);
	}

	/**
	 * Runs processing again with the location, refreshes the gallery entry and then tags the file.
	 * A NullPointerException raised while tagging is printed and swallowed, after the processing
	 * and gallery steps have already run.
	 */
	public void onImageProcess(Location location){
		ShotLightActivity.processingThePhoto(currentPhoto, location);
		ParseUtils.updateOneNewPhotoInGallery(currentPhoto, currentContext);
		try {
			addBestGeoTagsToPhotoFromUtils(currentPhoto, location);
		}catch (NullPointerException exc){
			exc.printStackTrace();
		}
	}

	/**
	 * Tags only when location is non-null and its provider is "gps" or "network". Any other
	 * provider leaves the file untouched, and both branches make the same call.
	 */
	private void addBestGeoTagsToPhotoFromUtils(File currentPhoto, Location location) {
		if (location != null) {
			if(location.getProvider().equals("gps")) {
				GeoUtils.addGeoTagsToPhoto(currentPhoto, location);
			}else if (location.getProvider().equals("network")){
				GeoUtils.addGeoTagsToPhoto(currentPhoto, location);
			}
		}
	}

	public void onCapturing(){
		ShotLightActivity.getInstance().onCapture();
	}

	/**
	 * Pre-increments cameraPosition and hands it to changeCamera, which in the API2 subclass wraps
	 * an index past the last id back to 0.
	 */
	public void openNextCamera() {
		changeCamera(++cameraPosition);
		ShotLightActivity.getInstance().checkMJIblazr();
	}

	/**
	 * Only "auto" and "manual" act. Any other string changes nothing, and a null mode throws from
	 * the string switch. globalMode is written after the subclass call returns.
	 */
	public void setGlobalMode(String mode) {

		switch (mode) {
			case "auto":
				setAllModesAuto();
				setGlobalModeDone(mode);
				break;
			case "manual":
				setAllModesManual();
				setGlobalModeDone(mode);
				break;
		}
	}

	private void setGlobalModeDone(String mode) {
		globalMode = mode;
	}

	public void startCapturingPhoto(){
		ShotLightActivity.getInstance().performPrecapture();
	}

	public void stopCapturingPhoto(){
		ShotLightActivity.getInstance().stopCapture();
	}

	public void onPictureCaptureException(Exception e){
		e.printStackTrace();
	}

	/**
	 * Static, so it can be called without a controller instance. It shows the countdown number in
	 * the activity's timer text.
	 */
	public static void updateTimestamp(int countToShow) {
		ShotLightActivity.getInstance().setTimerText(String.valueOf(countToShow));
	}

	/**
	 * Example: 500,000,000 ns is 0.5 s, log10 is -0.30, truncated to 0, so 2 fraction digits, and
	 * times below a second show their reciprocal: "1/2.00f".
	 * Formatting follows the default locale.
	 */
	public static String convertExposureTimeToString(long exposure) {
		// exposure is given in nanoseconds
		double newDurationSeconds = exposure / 1e9;

		String value;
		// Below one second the value is shown as a reciprocal. For example, 10,000,000 ns is 0.01
		// s, log10 -2 gives 0 digits, and the result is "1/100f". From one second up,
		// 2,500,000,000 ns gives "2.50f".
		if (newDurationSeconds < 1.0) {
			int digits = Math.max(0, (int) Math.log10(newDurationSeconds) + 2);
			NumberFormat df = DecimalFormat.getInstance();
			df.setMinimumFractionDigits(digits);
			df.setMaximumFractionDigits(digits);
			value = "1/" + df.format(1 / newDurationSeconds);
			value = "1/" + df.format(1 / newDurationSeconds) + "f";
		} else {
			value = String.format("%.2f", newDurationSeconds) + "f";
		}
		return value;
	}

	/**
	 * Casts the context to Activity, so the controller must be built with an Activity. commit
	 * writes the preference synchronously before shutdown continues.
	 */
	protected void notifyLastOpenedCamera() {
		SharedPreferences preferences = ((Activity) getContext()).getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt("lastCamera", cameraPosition);
		edit.commit();
	}
}
