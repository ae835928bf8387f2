/*
 * Runs the host app's calls in order, reusing ECCameraTest's static helpers to register a single
 * front camera at id 0 and to fire the surface callback. It prints the frame count and buffer
 * length for three frames. It then prints the offered sizes, switches to the first one and prints
 * the buffer left after stopping.
 */
package com.eltenex.ECCameraLib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example that plays the host app's part: starts the camera, polls frames as a render loop
 * would, changes the preview size and stops. Run it with mvn -B -q test -Dtest=HostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

  @Test
  public void run() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ECCameraTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
    // Flag 1 with only a front camera registered at id 0.
    ECCamera.initCameraWithContext(activity, 1, 640, 480);
    ECCameraTest.createSurface();

    for (int frame = 1; frame <= 3; frame++) {
      // 640 * 480 * 3 / 2 = 460800 bytes, the size of a 4:2:0 frame at 640x480.
      byte[] bytes = new byte[640 * 480 * 3 / 2];
      // Each frame is filled with its own number, so successive frames differ.
      Arrays.fill(bytes, (byte) frame);
      shadowOf(ECCamera.sCamera).invokePreviewCallback(bytes);
      System.out.println("frame " + ECCamera.getFrameNumber() + ": " + ECCamera.getCameraBuffer().length + " bytes");
    }

    int[] sizes = ECCamera.getListOfPreviewResolutions();
    System.out.println("preview resolutions: " + Arrays.toString(sizes));
    // The list holds width and height pairs, so indexes 0 and 1 are the first size.
    ECCamera.setPreviewSize(sizes[0], sizes[1]);
    System.out.println("preview size now: " + ECCamera.sCamera.getParameters().get("preview-size"));

    ECCamera.stopCamera();
    // After the stop this prints the stopped marker, not the last frame.
    System.out.println("buffer after stop: " + Arrays.toString(ECCamera.getCameraBuffer()));
  }
}
