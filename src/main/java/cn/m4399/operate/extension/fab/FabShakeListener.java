/*
 * Listens to the accelerometer while the ball shows and, on a strong enough jolt, asks the fab
 * controller to restore the ball. bind sets the host, show registers unless already active, and
 * hide unregisters. active is static, so it reflects registration across every instance of this
 * class.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;

/**
 * Shake to call the ball back: while shown, a shake of the device puts the ball back at its
 * starting spot.
 */
public class FabShakeListener implements SensorEventListener {
    /**
     * The threshold is in multiples of standard gravity, about 24.5 m/s².
     */
    private static final float SHAKE_G = 2.5f;
    private static boolean active;
    private Activity host;
    private long lastShake;

    public FabShakeListener() {
    }

    void bind(Activity host) {
        this.host = host;
    }

    void show() {
        // Needs a bound host and an accelerometer. active stops a second registration and takes
        // the result of registerListener.
        if (host != null && isSupported() && !active) {
            SensorManager sm = sensorManager();
            active = sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    void hide() {
        sensorManager().unregisterListener(this);
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isSupported() {
        return sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    private static SensorManager sensorManager() {
        return (SensorManager) AlContext.appContext().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Total acceleration in g. A reading of (20, 15, 10) m/s² has a magnitude of about 26.9,
        // or 2.74 g, which passes 2.5; a phone at rest reads about 1 g.
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        // One shake counts once a second.
        if (g > SHAKE_G && now - lastShake > 1000) {
            lastShake = now;
            SdkProvider.getInstance().fab().restore();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
