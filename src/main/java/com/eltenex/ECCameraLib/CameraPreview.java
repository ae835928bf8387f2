/*
 * Shows the camera's preview on this view's surface. The constructor keeps the camera and
 * registers the view as its own holder callback. When the surface is created, the camera gets that
 * holder as its preview display and its preview starts. Surface changes and destruction are
 * ignored.
 */
package com.eltenex.ECCameraLib;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The 1x1 preview surface that ECCamera adds to the window manager. Once the surface exists it
 * becomes the camera's preview display and the preview starts, so the camera delivers frames.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

  /**
   * Public so callers can pass this exact holder to the callbacks and compare it with the camera's
   * display.
   */
  public SurfaceHolder mHolder;
  private Camera mCamera;

  //***************************************************************
  public CameraPreview(Context context, Camera camera) {
    super(context);
    mCamera = camera;
    mHolder = getHolder();
    // Without this registration surfaceCreated never runs, so the preview never starts and no
    // frames arrive.
    mHolder.addCallback(this);
  }

  //***************************************************************
  public void surfaceCreated(SurfaceHolder holder) {
    try {
      mCamera.setPreviewDisplay(holder);
      mCamera.startPreview();
    } catch (Exception e) {
      // Any failure is only logged, and only when Constants.DEBUG is set, so a preview that fails
      // to start shows up only as missing frames.
      if (Constants.DEBUG) {
        Log.d(Constants.TAG, "Could not start the preview: " + e.getMessage());
      }
    }
  }

  //***************************************************************
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  //***************************************************************
  public void surfaceDestroyed(SurfaceHolder holder) {
  }
}
