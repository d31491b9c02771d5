/*
 * Wraps one legacy android.hardware.Camera so the flash can be driven as a torch: open it, set the
 * flash mode, start or stop preview, then release it. openDriver must succeed before the other
 * calls do anything. It opens the camera through a reflective path on msm8994 boards and through
 * Camera.open() elsewhere, then writes one parameter. The flags initialized and previewing record
 * progress, and closeDriver resets both. Failures are swallowed: each method returns quietly when
 * no camera is held or a camera call throws.
 */
package com.fensario.xnubiaui.utils;

import android.hardware.Camera;

import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class CameraManager {
    /**
     * Set to true only after the camera is opened and its parameters are written back without
     * error.
     */
    private boolean initialized = false;
    private Camera mCamera = null;
    /**
     * Lets startPreview and stopPreview return at once when preview is already in the requested
     * state.
     */
    private boolean previewing = false;

    public CameraManager() {
    }

    /**
     * Thrown inside openDriver only to reach its catch block when opening returns no camera.
     */
    public class LightException extends Exception {}

    // True when the board platform reported by the system is msm8994
    @SuppressWarnings("unused")
    private boolean needToCall8994Platform() {
        boolean result = true;
        String platform = null;

        try {
            @SuppressWarnings("rawtypes")
			Class classSystemProperties = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked")
			Method methodGet = classSystemProperties.getMethod("get", String.class, String.class);
            // SystemProperties.get is static, so the receiver passed to invoke is ignored.
            platform = (String)methodGet.invoke(classSystemProperties, "ro.board.platform", null);
        } catch (Exception e) {}

        // The comparison is made on the literal, so a null platform left by a failed reflective
        // lookup gives false.
        if (!("msm8994".equals(platform))) {
            result = false;
        }
        return result;
    }

    // Opens camera 0 through the hidden openLegacy API, falling back to Camera.open()
    @SuppressWarnings("unchecked")
	private Camera open8994Driver() {
        Camera result = null;
        try {
            Method methodOpenLegacy = Camera.class.getMethod("openLegacy", int.class, int.class);
            // The method is static, so passing the class as receiver is harmless; camera id 0 is
            // the first argument.
            result = (Camera) (methodOpenLegacy.invoke(Camera.class, 0, 0x00000100));
        } catch (Exception e) {
            // Used when openLegacy does not exist or throws, so older or other builds still get a
            // camera.
            result = Camera.open();
        }

        return result;
    }

    public void closeDriver() {
        synchronized (this) {
            if (mCamera == null) {
                initialized = false;
            } else {
                try {
                    mCamera.release();
                } catch (Exception e) {}
                finally {
                    initialized = false;
                    previewing = false;
                    mCamera = null;
                }
            }
        }
    }

    public String getFlashMode() {
        // Off is reported when no camera is held, when the parameters can't be read, and when
        // reading the mode throws.
        String mode = Camera.Parameters.FLASH_MODE_OFF;

        synchronized (this) {
            if (mCamera == null) {
                return mode;
            }

            Camera.Parameters parameters;
            try {
                parameters = mCamera.getParameters();
            } catch (Exception e) {
                return mode;
            }

            if (parameters == null) {
                return mode;
            }

            try {
                mode = parameters.getFlashMode();
            } catch (Exception e) {
                mode = Camera.Parameters.FLASH_MODE_OFF;
            }
        }

        return mode;
    }

    public void openDriver() {
        // Makes repeated calls no-ops; the check is not synchronized, unlike closeDriver.
        if (initialized == true || mCamera != null) {
            return;
        }

        try {
            if (needToCall8994Platform()) {
                mCamera = open8994Driver();
            } else {
                mCamera = Camera.open();
            }

            if (mCamera == null) {
                throw new LightException();
            }
        } catch (Exception e) {
            return;
        }

        // Unlike the open step, this read is outside any try block.
        Camera.Parameters cameraParameters = mCamera.getParameters();
        cameraParameters.set("ois_key", 0);

        try {
            mCamera.setParameters(cameraParameters);
        } catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
            return;
        }

        initialized = true;
    }

    public void setFlashMode(String mode) {
        if (mCamera == null) {
            return;
        }

        try {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters != null) {
                parameters.setFlashMode(mode);
                mCamera.setParameters(parameters);
            }
        } catch (Exception e) {}
    }

    public void startPreview() {
        if (previewing) {
            return;
        }

        if (mCamera == null) {
            previewing = false;
            return;
        }

        // previewing becomes true only if startPreview returns normally; a RuntimeException leaves
        // it false.
        try {
            this.mCamera.startPreview();
            previewing = true;
        } catch (RuntimeException runtimeException) {}
    }

    public void stopPreview() {
        synchronized (this) {
            if (mCamera == null) {
                previewing = false;
            } else if (previewing) {
                try {
                    mCamera.stopPreview();
                } catch (Exception e) {}
                finally {
                    previewing = false;
                }
            }
        }
    }
}
