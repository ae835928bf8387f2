/*
 * Drives one Android camera through static state so that callers can open it, poll preview frames
 * and tune its parameters through plain int, array and string results. Initialisation runs on the
 * activity's UI thread: it opens the front or default camera, registers the shared instance as
 * preview callback, attaches a 1x1 CameraPreview window, then applies preview size, torch, focus
 * mode and device-model tweaks. Each delivered frame replaces storedBuffer and bumps sFrameNumber
 * for getCameraBuffer and getFrameNumber. The setters read the current Parameters, change one
 * value and write them back, swallowing failures, so sCamera must already be open.
 */
package com.eltenex.ECCameraLib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.os.Build;
import android.view.WindowManager;

import java.nio.charset.Charset;
import java.util.List;

public class ECCamera implements PreviewCallback {

  public static Context sContext;
  public static Activity sActivity;

  public static int sAndroidSDK;
  public static String sDeviceModel;
  /**
   * The single instance registered as preview callback, so frames land in the static fields below.
   */
  public static ECCamera sInstance = new ECCamera();

  public static Camera sCamera = null;
  /**
   * 1 asks initCamera to try a front-facing camera first; any other value opens the default
   * camera.
   */
  public static int sFrontCameraFlag = 1;
  public static int sFrontCameraIndex = -1;
  /**
   * Boxed flags read and written by initCamera, getCameraBuffer and stopCamera; sWorking becomes
   * true only once the camera and preview view exist.
   */
  public static Boolean sWorking = false;
  public static Boolean sStopping = false;
  public static Boolean sFlashIsOn = true;

  public static int textureIndex = 0;
  /**
   * Incremented once per delivered frame; callers compare successive values to tell whether a new
   * frame has arrived.
   */
  public static volatile int sFrameNumber = 0;

  public static CameraPreview sCameraPreview;

  /**
   * Set by initCamera to 1 when a continuous focus mode was accepted and to -1 when setting it
   * threw; left untouched on SDKs older than Gingerbread.
   */
  public static int sFocusMode;

  /**
   * When true, initCamera opens the camera but skips every parameter step.
   */
  public static Boolean sStopBeforeChangingParameters = false;

  public static Boolean sDefaultAutoFocusIsMacro = false;

  /**
   * Requested preview size, read by initCamera and overwritten by setPreviewSize before the camera
   * is reopened.
   */
  public static int sPreviewWidth = 640;
  public static int sPreviewHeight = 480;

  static int AF_STATE_IDLE = 0;
  static int AF_STATE_FOCUSING = 1;
  static int AF_STATE_FINISHED_AF = 2;
  static int AF_STATE_FOCUSED = 3;

  /**
   * Moves from idle to focusing in startAutoFocus and to finished in the autofocus callback; the
   * shown code never resets it.
   */
  public static int sAutoFocusState = AF_STATE_IDLE;

  static Camera.Parameters sParametersBeforeOpen;
  /**
   * Holds a reference to the most recent frame array handed to onPreviewFrame; it is not copied.
   */
  public static volatile byte[] storedBuffer;

  static Boolean sIsGalaxyS2 = false;
  static Boolean sIsGalaxyS5 = false;
  public static boolean sLockModeFlag;

  //***************************************************************
  public static int version_1_0_1_3()
  {
    return 0;
  }

  //***************************************************************
  public static int initCameraWithContext(final Activity activity, final int textureID) {
    return initCameraWithContext(activity, textureID, 640, 480);
  }

  //***************************************************************
  public static int initCameraWithContext(final Activity activity, final int textureID, final int preferredWidth, final int preferredHeight) {
    // These fields must be set before the posted initCamera runs, since it reads sActivity,
    // sContext and the preview size.
    textureIndex = textureID;
    sActivity = activity;
    sContext = activity.getApplicationContext();
    sPreviewWidth = preferredWidth;
    sPreviewHeight = preferredHeight;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        initCamera();
      }
    });
    // Returns 0 at once; the camera opens later on the UI thread and the result of initCamera is
    // dropped.
    return 0;
  }

  //***************************************************************
  public static int initCamera() {
    return initCamera(0);
  }

  //***************************************************************
  @SuppressLint("NewApi")
  public static int initCamera(int flashState) {
    // Cached for the SDK gates here and in lockAE, and for the model checks below.
    sAndroidSDK = Build.VERSION.SDK_INT;
    sDeviceModel = Build.MODEL;
    int ret = 0;
    try {

      // Open the front camera if requested, otherwise, or when no front camera opens, the default
      // one. sFrontCameraIndex stays -1 unless a front camera is open.
      sFrontCameraIndex = -1;
      if (sFrontCameraFlag == 1) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
          Camera.getCameraInfo(i, info);
          if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            try {
              sCamera = Camera.open(i);
              sFrontCameraIndex = i;
              break;
            } catch (RuntimeException e) {
            }
          }
        }
      }
      // Reached when front cameras were not requested, none exist, or each one failed to open.
      if (sFrontCameraIndex < 0) sCamera = Camera.open();

      // Registered before the preview surface exists so that onPreviewFrame receives frames once
      // the preview starts.
      sCamera.setPreviewCallback(sInstance);
      sCameraPreview = new CameraPreview(sContext, sCamera);
      sWorking = true;

      // Attach a 1x1 preview surface to the activity's window so the camera delivers frames; it
      // takes no input and needs no overlay permission.
      WindowManager wm = (WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE);
      WindowManager.LayoutParams lp =
              new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION,
                      WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                              | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                              | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
      wm.addView(sCameraPreview, lp);
      sCameraPreview.setZOrderOnTop(false);
      sCameraPreview.mHolder.setFormat(PixelFormat.TRANSPARENT);
    } catch (Exception error) {
      // A failure anywhere above returns -1, yet the parameter block still runs; with a null
      // sCamera each of its calls throws and is caught.
      ret = -1;
    }

    if (!sStopBeforeChangingParameters) {
      try {
        Parameters parameters = sCamera.getParameters();
        parameters.setPreviewSize(sPreviewWidth, sPreviewHeight);

        // Torch is only switched on here; a flashState of 0 or less leaves the flash mode as the
        // camera reports it.
        if (flashState > 0) {
          parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
        }
        sCamera.setParameters(parameters);
        // Only reached when setParameters succeeded, so the flag matches what the camera accepted.
        sFlashIsOn = flashState > 0;
      } catch (Throwable t) {
      }
      // Focus mode is chosen by SDK level: continuous-picture from Ice Cream Sandwich,
      // continuous-video from Gingerbread, otherwise macro only if sDefaultAutoFocusIsMacro is
      // set.
      if (sAndroidSDK >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        try {
          Parameters parameters = sCamera.getParameters();
          parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
          sCamera.setParameters(parameters);
          sFocusMode = 1;

        } catch (Throwable t) {
          sFocusMode = -1;
        }
      } else {
        if (sAndroidSDK >= Build.VERSION_CODES.GINGERBREAD) {
          try {


            Parameters parameters = sCamera.getParameters();
            parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            sCamera.setParameters(parameters);
            sFocusMode = 1;
          } catch (Throwable t) {
            sFocusMode = -1;
          }

        } else {
          // This branch has no catch of its own, so an exception here leaves initCamera through
          // its caller.
          Parameters parameters = sCamera.getParameters();
          parameters.getFocusMode();
          if (sDefaultAutoFocusIsMacro) {
            parameters.setFocusMode(Parameters.FOCUS_MODE_MACRO);
          }

          sCamera.setParameters(parameters);
        }
      }

      // Models are matched by a case-insensitive substring, so "GT-I9100P" matches "gt-i9100" as
      // well.
      if (sDeviceModel.toLowerCase().contains("gt-i9100")) {
        sIsGalaxyS2 = true;
        if (sDefaultAutoFocusIsMacro) {
          setAutoFocusMode(1);
        }
      }

      if (sDeviceModel.toLowerCase().contains("sm-g900")) {
        sIsGalaxyS5 = true;
        if (sDefaultAutoFocusIsMacro) {
          setAutoFocusMode(1);
        }
        setParameter("sharpness", "0");
        setParameter("denoise", "denoise-off");
      }
      if (sDeviceModel.toLowerCase().contains("lg-d802") || sDeviceModel.toLowerCase().contains("htc one") || sDeviceModel.toLowerCase().contains("gt-s7275r")) {
        setParameter("sharpness", "0");
      }
    }

    return ret;
  }

  //***************************************************************
  public static byte[] getCameraBuffer() {
    // A one-byte array is returned instead of null while the camera is stopped or before any frame
    // has arrived.
    byte[] ret = new byte[1];
    ret[0] = 111;
    if (!sWorking) {
      return ret;
    }
    if (storedBuffer == null) {
      return ret;
    }
    // Callers receive the array last delivered to onPreviewFrame, not a copy of it.
    return storedBuffer;
  }

  //***************************************************************
  public void onPreviewFrame(byte[] data, Camera camera) {
    // Replaces the shared reference, so getCameraBuffer always sees the latest complete frame
    // array.
    storedBuffer = data;
    sFrameNumber++;
  }


  //***************************************************************
  public static int getFrameNumber() {
    return sFrameNumber;
  }

  //***************************************************************
  public static int stopCamera() {
    // The flags guard against a second release. If a step throws, sStopping is cleared again so
    // that the next session can still be stopped.
    try {
      // A second call, or one made while a stop is in progress, does nothing and still returns 0.
      if (sWorking && !sStopping) {
        sWorking = false;
        sStopping = true;
        // The view is kept in a local because sCameraPreview is nulled before the window removal
        // below.
        CameraPreview preview = sCameraPreview;
        // The callback is detached and the buffer cleared first so that no frame is stored after
        // the camera is released.
        sCamera.setPreviewCallback(null);
        storedBuffer = null;
        sCamera.stopPreview();
        sCameraPreview = null;
        sCamera.release();
        sStopping = false;
        // The preview window goes after the release, so a window that never attached cannot keep
        // the camera from being released.
        ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).removeView(preview);
      }
    } catch (Throwable t) {
      sStopping = false;
    }
    return 0;
  }

  //***************************************************************
  public static int tourchMode(boolean mode) {
    try {
      Parameters parameters = sCamera.getParameters();
      if (mode) {
        parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
      } else {
        parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
      }
      sCamera.setParameters(parameters);
      sFlashIsOn = mode;
    } catch (Throwable t) {
    }
    return 0;
  }

  //***************************************************************
  public static int tourchModeOn() {
    return tourchMode(true);
  }

  //***************************************************************
  public static int tourchModeOff() {
    return tourchMode(false);
  }

  //***************************************************************
  public static int[] getExposureRange() {
    int minExp = 0;
    int maxExp = 0;
    // If reading fails the result is {0, 0, -1111}; otherwise it is {min, max, current}, e.g.
    // {-12, 12, 0}.
    int currentExp = -1111;
    int[] ret = new int[3];
    try {
      Parameters parameters = sCamera.getParameters();
      minExp = parameters.getMinExposureCompensation();
      maxExp = parameters.getMaxExposureCompensation();
      currentExp = parameters.getExposureCompensation();
    } catch (Throwable t) {
    }
    ret[0] = minExp;
    ret[1] = maxExp;
    ret[2] = currentExp;
    return ret;
  }

  //***************************************************************
  public static int setExposure(int value) {
    try {
      Parameters parameters = sCamera.getParameters();
      // The value is in the camera's compensation steps, within the range from getExposureRange.
      parameters.setExposureCompensation(value);
      sCamera.setParameters(parameters);
    } catch (Throwable t) {
    }
    return 0;
  }

  //***************************************************************
  public static String getListOfParameters() {
    String ret = "No Result";
    try {
      Parameters parameters = sCamera.getParameters();
      // flatten yields "key=value" pairs joined by ';'; adding a newline after each turns
      // "a=1;b=2" into "a=1;\nb=2". On failure "No Result" is returned.
      ret = parameters.flatten();
      ret = ret.replaceAll(";", ";\n");
    } catch (Throwable t) {
    }
    return ret;
  }

  //***************************************************************
  public static int setParameter(String parameterName, String value) {
    try {
      Camera.Parameters parameters = sCamera.getParameters();
      // Any key and value pass through unchecked; the camera may reject them in setParameters,
      // which the catch swallows.
      parameters.set(parameterName, value);
      sCamera.setParameters(parameters);
    } catch (Throwable t) {
    }
    return 0;
  }


  //***************************************************************
  public static int[] getListOfPreviewResolutions() {
    int[] ret = new int[1];
    try {
      Camera.Parameters parameters = sCamera.getParameters();
      List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
      // Sizes are interleaved as width, height: 640x480 and 1280x720 give {640, 480, 1280, 720}.
      // On failure the result is the one-element array {0}.
      ret = new int[sizes.size() * 2];
      for (int i = 0; i < sizes.size(); i++) {
        ret[i * 2 + 0] = sizes.get(i).width;
        ret[i * 2 + 1] = sizes.get(i).height;
      }

    } catch (Throwable t) {
    }

    return ret;
  }

  //***************************************************************
  public static int setPreviewSize(int width, int height) {
    // Returns 0 before the reopen happens on the activity given to initCameraWithContext. The
    // camera that initCamera chose, front or default, is released and reopened at the new size.
    sPreviewWidth = width;
    sPreviewHeight = height;
    sActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          WindowManager wm = (WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE);

          // The old preview window is removed before the camera is released, matching the order in
          // which initCamera attached it.
          wm.removeView(sCameraPreview);

          sCamera.setPreviewCallback(null);
          sCamera.stopPreview();
          sCameraPreview = null;
          sCamera.release();
          sCamera = sFrontCameraIndex >= 0 ? Camera.open(sFrontCameraIndex) : Camera.open();
          sCamera.setPreviewCallback(sInstance);
          sCameraPreview = new CameraPreview(sContext, sCamera);
          // Only the preview size is applied to the reopened camera; torch, focus mode and the
          // model-specific parameters set in initCamera are not reapplied here.
          Camera.Parameters parameters = sCamera.getParameters();
          parameters.setPreviewSize(sPreviewWidth, sPreviewHeight);
          sCamera.setParameters(parameters);

          WindowManager.LayoutParams lp =
                  new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION,
                          WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                  | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                  | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);

          wm.addView(sCameraPreview, lp);
          sCameraPreview.setZOrderOnTop(false);
          sCameraPreview.mHolder.setFormat(PixelFormat.TRANSPARENT);

          // The preview is started explicitly after the new view is attached to the window.
          sCamera.startPreview();

        } catch (Throwable t) {
        }
      }
    });
    return 0;
  }

  //***************************************************************
  public static int setAutoFocusMode(int mode) {
    try {
      Parameters parameters = sCamera.getParameters();
      // Modes 0 to 5 map to auto, macro, continuous-picture, continuous-video, infinity and fixed;
      // any other value leaves the focus mode as it was but still writes the parameters back.
      switch (mode) {
        case 0:
          parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
          break;
        case 1:
          parameters.setFocusMode(Parameters.FOCUS_MODE_MACRO);
          break;
        case 2:
          parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
          break;
        case 3:
          parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
          break;
        case 4:
          parameters.setFocusMode(Parameters.FOCUS_MODE_INFINITY);
          break;
        case 5:
          parameters.setFocusMode(Parameters.FOCUS_MODE_FIXED);
          break;
      }
      sCamera.setParameters(parameters);

    } catch (Throwable t) {
    }
    return 0;
  }

  //***************************************************************
  public static int startAutoFocus() {
    try {
      // The state becomes focusing only if autoFocus did not throw; the callback later marks it
      // finished.
      sCamera.autoFocus(autoFocusCallback);
      sAutoFocusState = AF_STATE_FOCUSING;
    } catch (Throwable t) {
    }
    return 0;
  }

  //***************************************************************
  public static int getAutoFocusState() {

    // Returns 0 for idle, 1 while focusing and 2 once the callback has fired.
    return sAutoFocusState;
  }

  //***************************************************************
  static final AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
    public void onAutoFocus(boolean success, Camera camera) {
      // Set whether or not focusing succeeded, since the success flag is ignored.
      sAutoFocusState = AF_STATE_FINISHED_AF;
    }
  };

  //***************************************************************
  public static int isGalaxyS5() {
    if (sIsGalaxyS5) {
      return 1;
    }
    return 0;
  }

  //***************************************************************
  @SuppressLint("NewApi")
  public static int lockAE(boolean mode) {

    // Below Ice Cream Sandwich nothing is changed; the result is 1 on every path.
    if (sAndroidSDK >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      try {
        Parameters parameters = sCamera.getParameters();
        parameters.setAutoExposureLock(mode);
        sCamera.setParameters(parameters);
        // Recorded only when the camera accepted the lock change.
        sLockModeFlag = mode;
      } catch (Throwable t) {
      }
    }
    return 1;
  }

  //***************************************************************
  public static int lockAEOn() {
    lockAE(true);
    return 1;
  }

  //***************************************************************
  public static int lockAEOff() {
    lockAE(false);
    return 1;
  }

  //***************************************************************
  public static int zoomIN() {
    // Sets the absolute zoom index 10 rather than stepping the current zoom; returns 1 on success
    // and 0 if any step throws.
    int zoomValue = 10;
    int result = 0;
    try {
      Parameters parameters = sCamera.getParameters();
      parameters.setZoom(zoomValue);
      sCamera.setParameters(parameters);
      result = 1;
    } catch (Throwable t) {
    }
    return result;
  }

  //***************************************************************
  public static int zoomOut() {
    // Index 0 restores the widest view; returns 1 on success and 0 on failure.
    int zoomValue = 0;
    int result = 0;
    try {
      Parameters parameters = sCamera.getParameters();
      parameters.setZoom(zoomValue);
      sCamera.setParameters(parameters);
      result = 1;
    } catch (Throwable t) {
    }
    return result;
  }

  @SuppressLint("NewApi")
  public static byte[] getCameraProperties()
  {
    byte[] res = null;

    try
    {
      Camera.Parameters parameters = sCamera.getParameters();
      String properties = parameters.flatten();
      // Encodes the same flattened string as getListOfParameters, without newlines, as UTF-8
      // bytes; null is returned if any step throws.
      res = properties.getBytes(Charset.forName("UTF-8"));
    } catch (Throwable t) {

    }

    return res;
  }

}
