/*
 * Tests ECCamera's static API on Robolectric's shadow camera and window manager. Each test resets
 * ECCamera's static fields and registers cameras through ShadowCamera. start() then initialises
 * the library and fires the preview surface's callbacks by hand, which starts the preview. Tests
 * push frames and autofocus results through the shadow camera. They check the camera parameters,
 * the returned values and which preview windows remain attached.
 */
package com.eltenex.ECCameraLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Drives ECCamera as the host app does, on Robolectric's camera and window manager.
 */
@RunWith(RobolectricTestRunner.class)
public class ECCameraTest {

  /**
   * The one-byte buffer that getCameraBuffer returns before any frame, after stopCamera and when
   * there is no camera. The tests only compare against it.
   */
  private static final byte[] STOPPED = {111};
  private Activity activity;

  /**
   * ECCamera keeps its state in static fields, which outlive a single test, so every field a test
   * can change is put back here before each test.
   */
  @Before
  public void reset() {
    ECCamera.sCamera = null;
    ECCamera.sCameraPreview = null;
    ECCamera.sWorking = false;
    ECCamera.sStopping = false;
    ECCamera.storedBuffer = null;
    ECCamera.sFrameNumber = 0;
    ECCamera.sFrontCameraFlag = 1;
    ECCamera.sAutoFocusState = ECCamera.AF_STATE_IDLE;
    ECCamera.sDefaultAutoFocusIsMacro = false;
    ECCamera.sIsGalaxyS2 = false;
    ECCamera.sIsGalaxyS5 = false;
    // Registered camera infos would otherwise pile up across tests and change which ids exist.
    ShadowCamera.clearCameraInfo();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** Registers a back camera at 0 and a front one at 1, starts ECCamera and creates its surface. */
  private Camera start() {
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    ECCamera.initCameraWithContext(activity, 7, 320, 240);
    // Without this step the camera is opened but never previews, so no frames and no isPreviewing.
    createSurface();
    return ECCamera.sCamera;
  }

  static void addCamera(int id, int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    ShadowCamera.addCameraInfo(id, info);
  }

  /** The screen's part: the preview window's surface comes into being. */
  static void createSurface() {
    // Robolectric creates no real surface, so the fake holder's callbacks are called directly.
    // CameraPreview registered itself in its constructor, so this reaches its surfaceCreated.
    for (SurfaceHolder.Callback callback : shadowOf(ECCamera.sCameraPreview).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(ECCamera.sCameraPreview.mHolder);
    }
  }

  /** The preview windows on the screen, beside the activity's own. */
  private List<View> previewWindows() {
    ShadowWindowManagerImpl wm = Shadow.extract(activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
    List<View> views = new ArrayList<>(wm.getViews());
    // The window manager also holds the activity's own window. Keeping only CameraPreview views
    // lets an empty list prove that stopCamera removed the preview.
    views.removeIf(view -> !(view instanceof CameraPreview));
    return views;
  }

  private static String param(String key) {
    // Reads the live camera's parameters, so a key ECCamera never set comes back null.
    return ECCamera.sCamera.getParameters().get(key);
  }

  @Test
  public void startOpensFrontCameraAndPreviewsOnceSurfaceExists() {
    Camera camera = start();
    // Id 1 is the front camera that start() registered, chosen under the reset flag of 1.
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    assertEquals(List.of(ECCamera.sCameraPreview), previewWindows());
    ViewGroup.LayoutParams lp = ECCamera.sCameraPreview.getLayoutParams();
    assertEquals("1x1", lp.width + "x" + lp.height);
    assertEquals("320x240", param("preview-size"));
    assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, param("focus-mode"));
    assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, param("flash-mode"));
    assertTrue(shadowOf(camera).isPreviewing());
    // The camera must preview into the view's own holder, not some other surface.
    assertSame(ECCamera.sCameraPreview.mHolder, shadowOf(camera).getPreviewDisplay());
  }

  @Test
  public void startWithOtherFlagOrNoFrontCameraOpensDefaultCameraAndTorchOnRequest() {
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    // With only a back camera registered, the call falls back to id 0 even though the front flag
    // is 1.
    ECCamera.initCameraWithContext(activity, 7);
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    assertEquals(List.of(ECCamera.sCameraPreview), previewWindows());
    ECCamera.setPreviewSize(176, 144);
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    ECCamera.stopCamera();

    ECCamera.sFrontCameraFlag = 0;
    // With flag 0 the default camera 0 opens again, and the camera comes up with the torch on.
    ECCamera.initCamera(1);
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, param("flash-mode"));
  }

  @Test
  public void pollsFramesAndStopsOnce() {
    Camera camera = start();
    assertEquals(0, ECCamera.getFrameNumber());
    // Before the first frame the buffer is the stopped marker.
    assertArrayEquals(STOPPED, ECCamera.getCameraBuffer());
    shadowOf(camera).invokePreviewCallback(new byte[] {1, 2, 3});
    shadowOf(camera).invokePreviewCallback(new byte[] {4, 5});
    // Each callback adds one to the frame count. Only the latest frame is kept, so {4, 5} replaces
    // {1, 2, 3}.
    assertEquals(2, ECCamera.getFrameNumber());
    assertArrayEquals(new byte[] {4, 5}, ECCamera.getCameraBuffer());

    assertEquals(0, ECCamera.stopCamera());
    assertTrue(shadowOf(camera).isReleased());
    assertFalse(shadowOf(camera).isPreviewing());
    assertArrayEquals(STOPPED, ECCamera.getCameraBuffer());
    // A second stop still returns 0 and leaves sStopping false.
    assertEquals(0, ECCamera.stopCamera());
    assertFalse(ECCamera.sStopping);
    assertEquals(List.of(), previewWindows());

    start();
    // After a restart the old frame is not returned; the stopped marker stays until a new frame
    // arrives.
    assertArrayEquals(STOPPED, ECCamera.getCameraBuffer());
    assertEquals(List.of(ECCamera.sCameraPreview), previewWindows());
  }

  @Test
  public void torchFollowsTheCall() {
    start();
    ECCamera.tourchModeOn();
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, param("flash-mode"));
    assertTrue(ECCamera.sFlashIsOn);
    ECCamera.tourchModeOff();
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, param("flash-mode"));
    assertFalse(ECCamera.sFlashIsOn);
  }

  @Test
  public void exposureRangeAndCompensation() {
    start();
    // Min and max are written as raw keys, so getExposureRange returns {min, max, current} = {-3,
    // 3, 2}.
    ECCamera.setParameter("min-exposure-compensation", "-3");
    ECCamera.setParameter("max-exposure-compensation", "3");
    ECCamera.setExposure(2);
    assertArrayEquals(new int[] {-3, 3, 2}, ECCamera.getExposureRange());
  }

  @Test
  public void rawParametersListedAndSet() {
    start();
    ECCamera.setParameter("vendor-key", "on");
    String flat = ECCamera.sCamera.getParameters().flatten();
    assertTrue(flat.contains("vendor-key=on"));
    // getListOfParameters is the flattened string with a newline after each ';'. Splitting both
    // gives the same count, and removing the newlines restores it exactly.
    assertEquals(flat.split(";").length, ECCamera.getListOfParameters().split(";\n").length);
    assertEquals(flat, ECCamera.getListOfParameters().replace(";\n", ";"));
    // getCameraProperties returns the same flattened string as UTF-8 bytes.
    assertArrayEquals(flat.getBytes(StandardCharsets.UTF_8), ECCamera.getCameraProperties());
  }

  @Test
  public void autoExposureLockOnAndOff() {
    start();
    // 1 means the lock was written. The parameter then reads true, and false after unlocking.
    assertEquals(1, ECCamera.lockAEOn());
    assertEquals("true", param("auto-exposure-lock"));
    assertEquals(1, ECCamera.lockAEOff());
    assertEquals("false", param("auto-exposure-lock"));
  }

  @Test
  public void zoomInAndOut() {
    start();
    // Here one zoomIN moves zoom from 0 to 10, and one zoomOut brings it back to 0.
    assertEquals(1, ECCamera.zoomIN());
    assertEquals("10", param("zoom"));
    assertEquals(1, ECCamera.zoomOut());
    assertEquals("0", param("zoom"));
  }

  @Test
  public void focusModesAndAutoFocusState() {
    Camera camera = start();
    String[] modes = {"auto", "macro", "continuous-picture", "continuous-video", "infinity", "fixed"};
    // Index i selects modes[i], so 0 is auto and 5 is fixed.
    for (int i = 0; i < modes.length; i++) {
      ECCamera.setAutoFocusMode(i);
      assertEquals(modes[i], param("focus-mode"));
    }
    // Index 6 is past the table, yet focus-mode still reads fixed afterwards.
    ECCamera.setAutoFocusMode(6);
    assertEquals("fixed", param("focus-mode"));

    // The state runs 0 while idle, 1 after startAutoFocus, and 2 once the callback reports
    // success.
    assertEquals(0, ECCamera.getAutoFocusState());
    ECCamera.startAutoFocus();
    assertEquals(1, ECCamera.getAutoFocusState());
    shadowOf(camera).invokeAutoFocusCallback(true, camera);
    assertEquals(2, ECCamera.getAutoFocusState());
  }

  @Test
  public void previewResolutionsComeInPairs() {
    start();
    // Robolectric's camera offers 320x240 and 640x480.
    assertArrayEquals(new int[] {320, 240, 640, 480}, ECCamera.getListOfPreviewResolutions());
  }

  @Test
  public void setPreviewSizeReopensTheFrontCameraAtTheNewSize() {
    Camera first = start();
    ECCamera.setPreviewSize(176, 144);
    Camera camera = ECCamera.sCamera;
    // Changing the size releases the first camera and opens a new one on the same front id.
    assertTrue(shadowOf(first).isReleased());
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    assertEquals("176x144", param("preview-size"));
    assertTrue(shadowOf(camera).isPreviewing());
    assertEquals(List.of(ECCamera.sCameraPreview), previewWindows());
    // Frames from the reopened camera still reach ECCamera, so its callback was set again.
    shadowOf(camera).invokePreviewCallback(new byte[] {9});
    assertEquals(1, ECCamera.getFrameNumber());
  }

  private void startOn(String model, boolean macroByDefault) {
    // Reset runs here too, so several starts within one test each begin clean.
    reset();
    // The model is set before start because the device quirks checked below are applied during
    // that start.
    ShadowBuild.setModel(model);
    ECCamera.sDefaultAutoFocusIsMacro = macroByDefault;
    start();
  }

  @Test
  public void deviceQuirksFollowTheModel() {
    // On SM-G900F the S5 flag is set and macro focus is used. Sharpness is 0 and denoise is off.
    startOn("SM-G900F", true);
    assertEquals(1, ECCamera.isGalaxyS5());
    assertEquals("macro", param("focus-mode"));
    assertEquals("0", param("sharpness"));
    assertEquals("denoise-off", param("denoise"));

    // GT-I9100 also gets macro but is not counted as an S5.
    startOn("GT-I9100", true);
    assertEquals(0, ECCamera.isGalaxyS5());
    assertEquals("macro", param("focus-mode"));

    for (String model : new String[] {"LG-D802", "HTC One", "GT-S7275R"}) {
      // These models get sharpness 0 but keep continuous-picture focus even though macro is the
      // default.
      startOn(model, true);
      assertEquals(model, "0", param("sharpness"));
      assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, param("focus-mode"));
    }

    // An unlisted model gets no sharpness key at all.
    startOn("Pixel 9", false);
    assertEquals(0, ECCamera.isGalaxyS5());
    assertNull(param("sharpness"));
  }

  @Test
  public void withoutCameraEachCallAnswersItsNoCameraValue() {
    // With no camera, every call returns its fixed fallback instead of touching a camera.
    assertArrayEquals(new int[] {0, 0, -1111}, ECCamera.getExposureRange());
    assertEquals("No Result", ECCamera.getListOfParameters());
    assertNull(ECCamera.getCameraProperties());
    assertArrayEquals(new int[] {0}, ECCamera.getListOfPreviewResolutions());
    assertEquals(0, ECCamera.zoomIN());
    assertEquals(0, ECCamera.zoomOut());
    assertArrayEquals(STOPPED, ECCamera.getCameraBuffer());
    assertEquals(0, ECCamera.stopCamera());
  }
}
