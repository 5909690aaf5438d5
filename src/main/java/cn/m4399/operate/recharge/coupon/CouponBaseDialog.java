/*
 * Base for the coupon web dialogs. It keeps their layout in step with screen rotation and closes
 * them on outside touches or broadcasts. show applies notch visibility and the dialog layout,
 * registers a "vice" close receiver and, on API 17 and above, a rotation-vector sensor listener;
 * dismiss unregisters both. Sensor events only trigger a fresh read of the display rotation, and
 * the layout is applied again when that rotation differs from the last one seen.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

public class CouponBaseDialog extends HtmlDialog implements SensorEventListener {
    private boolean rotatable;
    /**
     * -1 matches no display rotation, so the first sensor event re-applies the layout.
     */
    private int lastRotation = -1;
    /**
     * Non-null only between show and dismiss.
     */
    private BroadcastReceiver viceReceiver;

    private SensorManager sensorManager;
    private Sensor orientationSensor;

    public CouponBaseDialog(Activity host, String url, int openType, AbsDialog.Builder builder) {
        super(host, url, openType, builder);

        setOwnerActivity(host);
    }

    protected void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // The receiver and sensor manager are nulled after unregistering, so a second dismiss does
        // nothing more here.
        if (viceReceiver != null) {
            WindowLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), viceReceiver);
            viceReceiver = null;
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(this, orientationSensor);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Re-apply the layout whenever the display rotation changes.
        int rotation = getOwnerActivity().getWindowManager().getDefaultDisplay().getRotation();

        FabController.logger.v("{0}, {1}", String.valueOf(lastRotation),
                String.valueOf(rotation));
        // Sensor events come often; this check limits re-layout to actual rotation changes.
        if (lastRotation != rotation) {
            lastRotation = rotation;

            WindowLayoutHelper.applyNotchVisibility(getWindow(), rotation);
            WindowLayoutHelper.applyDialogLayout(this, rotatable);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // In cloud config or portrait, an ACTION_UP with Y less than heightPadding sends the
            // close broadcasts. Otherwise an ACTION_UP with X greater than viceWidth does. The
            // event still goes on to super in every case.
            if (OperateCenter.getInstance().getConfig().isForCloud()
                    || SdkProvider.getInstance().screen().isPortrait()) {
                // Touch above the dialog.
                if (event.getY() < WindowLayoutHelper.getLayoutMetric(
                        true, "heightPadding")) {
                    WindowLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            } else {
                // Touch beside the dialog.
                if (event.getX() > WindowLayoutHelper.getLayoutMetric(
                        false, "viceWidth")) {
                    WindowLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        super.show();

        Window dialogWindow = getWindow();
        WindowLayoutHelper.applyNotchVisibility(dialogWindow,
                WindowLayoutHelper.getDisplayRotation());
        WindowLayoutHelper.applyDialogLayout(this, rotatable);

        viceReceiver = WindowLayoutHelper.registerCloseReceiver(
                getOwnerActivity(), this,
                "vice");

        if (dialogWindow != null) {
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }

        // The sensorManager == null guard means repeated show calls register the listener only
        // once; below API 17 no rotation tracking is set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && sensorManager == null) {
            sensorManager = (SensorManager) AlContext.appContext().getSystemService(
                    Context.SENSOR_SERVICE);
            orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
}
