/*
 * Keeps the process-wide state of a floating overlay window and relays between the app and
 * FloatingWindowService. openFloatingWindow validates input, checks overlay permission (routing
 * through AssistantActivity when it is missing) and starts the service with aspect ratio and
 * position extras. setService, onStartService and onStopService are the package-level hooks by
 * which the service hands itself over and reports its lifecycle; after that, config, playback and
 * progress updates go straight to it. Every outcome reaches the app through the single Listener as
 * a numeric result code, and isRunning, mConfig and mExtraDataMap are reset by onStopService and
 * destroy.
 */
package com.volcengine.VolcApiEngine.pip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.SurfaceView;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 实现IFloatingWindowHelper接口的单例帮助类，负责与FloatingWindowService通信。
 */
public class FloatingWindowHelper implements IFloatingWindowHelper {
    private static final String TAG = "FloatingWindowHelper";
    private static final VolcLogger logger = VolcLogger.getInstance();
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile FloatingWindowHelper sInstance;

    /**
     * Set only through setService; while it is null, every update returns false and every query
     * routed to the service returns null or does nothing.
     */
    private FloatingWindowService mService;
    /**
     * Becomes true as soon as startService is called, before the service has handed itself over,
     * so a second open in that interval is treated as an update of a running window.
     */
    private boolean isRunning;
    private Listener mListener;
    private Config mConfig;
    private Map<String, Object> mExtraDataMap;

    private FloatingWindowHelper() {
        logger.debug("[PIP][%s] Created FloatingWindowHelper singleton instance", TAG);
    }

    static public FloatingWindowHelper getInstance() {
        if (sInstance == null) {
            synchronized (FloatingWindowHelper.class) {
                if (sInstance == null) {
                    sInstance = new FloatingWindowHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Clears the same state as onStopService, but neither notifies the listener nor stops the
     * service.
     */
    public void destroy() {
        mListener = null;
        mConfig = null;
        mExtraDataMap = null;
        isRunning = false;
        mService = null;
        logger.debug("[PIP][%s] Destroyed FloatingWindowHelper singleton instance", TAG);
    }

    @Override
    public void setEventListener(Listener eventListener) {
        mListener = eventListener;
    }

    /**
     * Read by AssistantActivity so permission results reach the same listener.
     */
    public Listener getEventListener() {
        return mListener;
    }

    @Override
    public void openFloatingWindow(Context context, Config config, Map<String, Object> extraData) {
        // While running, a config that differs from the stored one is applied in place and
        // reported as 0 on success or 2 on failure, with extraData kept only on success; an
        // unchanged config is reported as 3 without changing anything.
        if (isRunning) {
            if (hasConfigChanged(config)) {
                boolean updated = updateConfig(config);
                if (mListener != null) {
                    if (updated) {
                        mExtraDataMap = extraData;
                        mListener.onOpenFloatingWindowResult(0, mExtraDataMap);
                    } else {
                        mListener.onOpenFloatingWindowResult(2, extraData);
                    }
                }
            } else {
                if (mListener != null) {
                    mListener.onOpenFloatingWindowResult(3, extraData);
                }
            }
            return;
        }

        // A null context or a non-positive aspect ratio is rejected before any state is stored.
        if (context == null || config.aspectRatio <= 0) {
            if (mListener != null) {
                mListener.onOpenFloatingWindowResult(2, extraData);
            }
            return;
        }

        // Config and extra data are stored before the permission check, so they are kept across
        // the permission flow.
        mConfig = config;
        mExtraDataMap = extraData;

        // Without overlay permission the listener decides: true from onRequestOverlayPermission
        // starts the permission flow, otherwise (or with no listener) the result is 2. In both
        // cases no window is started, so openFloatingWindow has to be called again.
        if (!Settings.canDrawOverlays(context)) {
            if (mListener != null && mListener.onRequestOverlayPermission()) {
                requestOverlayPermission(context);
            } else {
                if (mListener != null) {
                    mListener.onOpenFloatingWindowResult(2, extraData);
                }
            }
            return;
        }

        // Only aspect ratio and x/y reach the service as intent extras; success code 0 reaches the
        // listener later through onStartService, not from this method.
        Intent intent = new Intent(context, FloatingWindowService.class);
        intent.putExtra(FloatingWindowService.INTENT_EXTRA_KEY_ASPECT_RATIO, mConfig.aspectRatio);
        intent.putExtra(FloatingWindowService.INTENT_EXTRA_KEY_X_POS, mConfig.x);
        intent.putExtra(FloatingWindowService.INTENT_EXTRA_KEY_Y_POS, mConfig.y);
        context.startService(intent);

        isRunning = true;
    }

    @Override
    public void closeFloatingWindow(Context context) {
        // Does nothing unless a window was opened; the listener is not told here, since
        // onCloseFloatingWindow is only sent from onStopService.
        if (!isRunning) {
            return;
        }

        Intent intent = new Intent(context, FloatingWindowService.class);
        context.stopService(intent);

        isRunning = false;
    }

    @Override
    public void requestOverlayPermission(Context context) {
        // A null context is reported as 2 with an "error" entry in a fresh map rather than the
        // stored extra data.
        if (context == null) {
            logger.error("[PIP][%s] Context is null, cannot request overlay permission.", TAG);
            if (mListener != null) {
                Map<String, Object> extraMap = new HashMap<>();
                extraMap.put("error", "Context is null.");
                mListener.onOpenFloatingWindowResult(2, extraMap);
            }
            return;
        }

        // 检查权限，如果已有，则只进行回调
        if (!Settings.canDrawOverlays(context)) {
            try {
                Intent intent = new Intent(context, AssistantActivity.class);
                // Starting an activity from a non-Activity context, such as a service or
                // application context, requires FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                logger.error("[PIP][%s] Could not open overlay settings: %s", TAG, e.getMessage());
                if (mListener != null) {
                    Map<String, Object> extraMap = new HashMap<>();
                    extraMap.put("error", "Could not open overlay settings: " + e.getMessage());
                    mListener.onOpenFloatingWindowResult(1, extraMap);
                }
            }
        } else {
            // When permission is already present only the listener is told, with code 4; no window
            // is opened.
            if (mListener != null) {
                logger.info("[PIP][%s] Overlay permission already granted.", TAG);
                mListener.onOpenFloatingWindowResult(4, null);
            }
        }
    }

    @Override
    public Config getConfig() {
        return mConfig;
    }

    /**
     * Update the aspect ratio of the floating window.
     * @param aspectRatio The new aspect ratio.
     * @return True if the aspect ratio update was successful, false otherwise.
     */
    public boolean updateConfig(float aspectRatio) {
        // 验证宽高比是否合理
        if (aspectRatio <= 0) {
            logger.error("[PIP][%s] updateConfig: Invalid aspect ratio: %f", TAG, aspectRatio);
            return false;
        }
        
        // 仅更新宽高比
        if (isRunning && mService != null) {
            // Only the aspect ratio changes: x and y in mConfig stay as they are, and if mConfig
            // is null the service is still updated.
            try {
                // 更新存储的配置
                if (mConfig != null) {
                    mConfig.aspectRatio = aspectRatio;
                }
                
                // 通知服务更新宽高比
                mService.updateWindowConfig(aspectRatio);
                logger.debug("[PIP][%s] Aspect ratio updated successfully: aspectRatio=%f", TAG, aspectRatio);
                return true;
            } catch (Exception e) {
                logger.error("[PIP][%s] Error updating aspect ratio: %s", TAG, e.getMessage());
                return false;
            }
        } else {
            logger.error("[PIP][%s] updateConfig: Floating window is not running", TAG);
            return false;
        }
    }

    @Override
    public boolean updateConfig(Config config) {
        // 全面更新配置
        if (config == null || config.aspectRatio <= 0) {
            logger.error("[PIP][%s] updateConfig: Invalid config parameters", TAG);
            return false;
        }

        // 更新整个配置
        if (isRunning && mService != null) {
            // mConfig is replaced before the service call, so if updateWindowConfig throws, the
            // stored config already holds the new values even though false is returned.
            try {
                // 更新内部配置存储
                mConfig = config;
                
                // 通知服务更新所有配置
                mService.updateWindowConfig(config.aspectRatio, config.x, config.y);
                logger.debug("[PIP][%s] Config updated successfully: aspectRatio=%f, x=%d, y=%d", 
                        TAG, config.aspectRatio, config.x, config.y);
                return true;
            } catch (Exception e) {
                logger.error("[PIP][%s] Error updating config: %s", TAG, e.getMessage());
                return false;
            }
        } else {
            logger.error("[PIP][%s] updateConfig: Floating window is not running", TAG);
            return false;
        }
    }

    /**
     * Wraps the three values in a new Config and goes through the same validation and running
     * checks as updateConfig(Config).
     */
    public boolean updateConfig(float aspectRatio, int x, int y) {
        Config config = new Config();
        config.aspectRatio = aspectRatio;
        config.x = x;
        config.y = y;
        return updateConfig(config);
    }

    /**
     * A null on either side counts as a change, and aspect ratios within 0.001 count as equal. For
     * example, 1.7778 against 1.7772 differs by 0.0006 and is unchanged, while x differing by 1 is
     * a change.
     */
    private boolean hasConfigChanged(Config newConfig) {
        return mConfig == null || newConfig == null ||
                Math.abs(mConfig.aspectRatio - newConfig.aspectRatio) > 0.001f ||
                mConfig.x != newConfig.x || mConfig.y != newConfig.y;
    }

    @Override
    public Map<String, Object> getExtraData() {
        return mExtraDataMap;
    }

    @Override
    public boolean isOpen() {
        return isRunning;
    }

    /**
     * Forwards the window's surface to the listener; it is dropped when no listener is set.
     */
    void setSurfaceView(SurfaceView windowView) {
        if (mListener != null) {
            logger.debug("[PIP][%s] setWindowView", TAG);
            mListener.onWindowViewUpdate(windowView);
        }
    }
    
    /**
     * 获取当前的SurfaceView实例，可用于手动更新播放器
     * @return 当前的SurfaceView，如果悬浮窗未运行则返回null
     */
    public SurfaceView getCurrentSurfaceView() {
        FloatingWindowService service = getService();
        return service != null ? service.getCurrentSurfaceView() : null;
    }
    
    /**
     * 手动触发设置SurfaceView到播放器
     * 如果播放器切换但SurfaceView还在，可以调用此方法手动更新
     */
    void triggerSurfaceConnection() {
        // Resends the service's current SurfaceView to the listener; nothing happens unless a
        // service has been set and a listener exists.
        SurfaceView surfaceView = getCurrentSurfaceView();
        if (surfaceView != null && mListener != null) {
            logger.debug("[PIP][%s] Manually triggering surface connection", TAG);
            mListener.onWindowViewUpdate(surfaceView);
        }
    }

    /**
     * This relay and the click relays below only forward to the listener, if one is set, and
     * change no state here.
     */
    void triggerCustomBtnClickEvent(Context context, String id, Map<String, Object> extraData) {
        if (mListener != null) {
            mListener.onCustomBtnClick(context, id, extraData);
        }
    }

    void onClickFloatingWindowCloseBtn(Context context) {
        if (mListener != null) {
            mListener.onClickFloatingWindowCloseBtn(context);
        }
    }

    void onClickFloatingWindowRestoreBtn(Context context) {
        if (mListener != null) {
            mListener.onClickFloatingWindowRestoreBtn(context);
        }
    }

    void onClickFloatingWindow(Context context) {
        if (mListener != null) {
            mListener.onClickFloatingWindow(context);
        }
    }

    /**
     * Reports the deferred success code 0 for the open started in openFloatingWindow, using the
     * extra data stored at that time.
     */
    void onStartService() {
        if (mListener != null) {
            mListener.onOpenFloatingWindowResult(0, mExtraDataMap);
        }
    }

    /**
     * The listener is notified before the state is cleared, so onCloseFloatingWindow still
     * receives the map passed to openFloatingWindow.
     */
    void onStopService() {
        if (mListener != null) {
            mListener.onCloseFloatingWindow(mExtraDataMap);
        }
        mConfig = null;
        mExtraDataMap = null;
        isRunning = false;
        mService = null;
    }

    /**
     * 更新悬浮窗播放状态
     * @param isPlaying 是否正在播放
     */
    public void updatePlaybackState(boolean isPlaying) {
        // Playback and progress updates are dropped while no service is set, such as before
        // setService or after onStopService.
        FloatingWindowService service = getService();
        if (service != null) {
            service.updatePlaybackState(isPlaying);
        }
    }

    /**
     * 更新播放进度
     * @param position 当前进度
     * @param duration 总时长
     */
    public void updateProgress(int position, int duration) {
        FloatingWindowService service = getService();
        if (service != null) {
            service.updateProgress(position, duration);
        }
    }

    private FloatingWindowService getService() {
        return mService;
    }

    void setService(FloatingWindowService service) {
        mService = service;
    }

    /**
     * 作为申请悬浮窗权限的“助理”的Activity。
     */
    public static class AssistantActivity extends Activity {
        /**
         * Read once in onCreate, so a listener set afterwards does not receive this activity's
         * result.
         */
        private Listener mListener;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mListener = FloatingWindowHelper.getInstance().getEventListener();

            // 直接跳转到权限设置页面
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Launched for a result so that onActivityResult can check the permission again on
                // return; below O the package URI points the settings page at this app.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), 1001);
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1001);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The result code from settings is ignored and the real permission state is queried
            // instead. The activity finishes on either outcome so it does not stay in the back
            // stack.
            super.onActivityResult(requestCode, resultCode, data);
            // 检查权限是否已授予，并回调结果
            if (!Settings.canDrawOverlays(this)) {
                if (mListener != null) {
                    mListener.onOpenFloatingWindowResult(2, null); // No permission
                }
            } else {
                if (mListener != null) {
                    mListener.onOpenFloatingWindowResult(4, null); // Permission granted
                }
            }
            finish();
        }
    }

    /**
     * Always reports Picture-in-Picture as supported.
     * @return Always true.
     */
    public static boolean isPictureInPictureSupported() {
        return true;
    }
}
