/*
 * Shows a movable, pinch-resizable overlay window that hosts a SurfaceView for picture-in-picture
 * playback, run as a started Service. onStartCommand builds the window in initUI:
 * calculateWindowDimensionsWithNewLogic sizes it from an aspect ratio, and the position is kept
 * inside fixed margins before the SurfaceView is passed to FloatingWindowHelper. Outside callers
 * drive the window through updatePlaybackState, updateProgress and updateWindowConfig, each posted
 * to a main-looper Handler, and button clicks and taps are reported back through the helper.
 * FloatingOnTouchListener turns touches into drag, pinch zoom, tap and double-tap resizing; all of
 * these change the one shared mLayoutParams and push it to the WindowManager. A broadcast
 * receiver, registered when the app is relaunched from the window, lets ACTION_STOP_PIP_SERVICE
 * stop the service.
 */
package com.volcengine.VolcApiEngine.pip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.volcengine.VolcApiEngine.R;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.util.List;

public class FloatingWindowService extends Service {
    private static final String TAG = "FloatingWindowService";
    private static final VolcLogger logger = VolcLogger.getInstance();

    /**
     * Intent extra keys read by onStartCommand: a float width/height ratio and integer pixel
     * coordinates of the window's top-left corner, since the window gravity is START|TOP.
     */
    public static final String INTENT_EXTRA_KEY_ASPECT_RATIO = "aspect_ratio";
    public static final String INTENT_EXTRA_KEY_X_POS = "x_pos";
    public static final String INTENT_EXTRA_KEY_Y_POS = "y_pos";

    /**
     * Broadcast action that ActivityLaunchReceiver waits for; receiving it stops this service and
     * unregisters the receiver.
     */
    public final static String ACTION_STOP_PIP_SERVICE = "com.volcengine.VolcApiEngine.pip.STOP_PIP_SERVICE";

    private WindowManager mWindowManager;
    /**
     * Shared by initUI, updateWindowConfigInternal and every touch handler; each change to it only
     * shows on screen after mWindowManager.updateViewLayout is called with it.
     */
    private WindowManager.LayoutParams mLayoutParams;

    private View mSmallWindowView;

    private SurfaceView mSurfaceView;

    private FloatingWindowHelper mFloatingWindowHelper;
    private View mCloseBtn;
    private View mNewWindowBtn;

    /**
     * Bound to the main looper, so work posted by the public update methods and the auto-hide
     * runnable always runs on the UI thread, whichever thread calls in.
     */
    private Handler mHandler;

    // Playback control views
    private View mControlOverlay;
    private View mPlayBtn;
    private View mPauseBtn;
    private View mProgressContainer;
    private ProgressBar mProgressBar;

    // Playback state
    private boolean mIsPlaying = false;
    /**
     * Only used together as a ratio in updateProgress, so the unit is whatever the caller passes,
     * as long as both use the same one.
     */
    private int mCurrentTime = 0;
    private int mDuration = 0;

    // State for control visibility
    private boolean mControlsVisible = false;
    /**
     * Milliseconds passed to postDelayed in scheduleAutoHide; each new schedule first cancels the
     * pending one, so the delay counts from the last interaction.
     */
    private static final int AUTO_HIDE_DELAY = 3000; // 3 seconds
    private Runnable mHideControlsRunnable;

    private static final int LONGER_SIDE_MAX_LEN = 1000;

    /**
     * Pixel insets that every placement clamp, size calculation and corner or edge snap keeps the
     * window inside.
     */
    private static final int MARGIN_LEFT = 20; // 上下左右边距
    private static final int MARGIN_RIGHT = 20;
    private static final int MARGIN_TOP = 40;
    private static final int MARGIN_BOTTOM = 40;

    /**
     * Non-null only while registered; unregisterActivityLaunchReceiver resets it to null, which
     * makes repeated register and unregister calls no-ops.
     */
    private ActivityLaunchReceiver mActivityLaunchReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        logger.debug("[PIP][%s] onCreate", TAG);
        super.onCreate();
        // The handler and hide runnable are created before anything can call scheduleAutoHide or
        // cancelAutoHide, which both skip their work while either is still null.
        mHandler = new Handler(Looper.getMainLooper());

        // Initialize the runnable for hiding controls
        mHideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        };

        // The service registers itself with the helper and reports the start here, before any
        // window exists; the window and SurfaceView only appear later in onStartCommand.
        mFloatingWindowHelper = FloatingWindowHelper.getInstance();
        if (mFloatingWindowHelper != null) {
            mFloatingWindowHelper.setService(this);
            mFloatingWindowHelper.onStartService();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug("[PIP][%s] onStartCommand", TAG);

        // A sticky restart brings no intent. It and missing extras fall back to a 16:9 ratio at
        // (300, 300). initUI clamps that position to the margins anyway.
        if (intent == null) intent = new Intent();
        initUI(intent.getFloatExtra(INTENT_EXTRA_KEY_ASPECT_RATIO, 16f/9f),
                intent.getIntExtra(INTENT_EXTRA_KEY_X_POS, 300),
                intent.getIntExtra(INTENT_EXTRA_KEY_Y_POS, 300));

        // mSurfaceView is still null here when overlay permission is missing, because initUI then
        // inflates no view.
        mFloatingWindowHelper.setSurfaceView(mSurfaceView);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        logger.debug("[PIP][%s] onDestroy", TAG);

        // Teardown order: the receiver goes first, then the pending auto-hide is dropped so it
        // cannot run against a removed view, then the window view is removed, with removal errors
        // only logged so onStopService is still reached.
        super.onDestroy();
        unregisterActivityLaunchReceiver();
        // Remove any pending auto-hide callbacks
        if (mHandler != null && mHideControlsRunnable != null) {
            mHandler.removeCallbacks(mHideControlsRunnable);
        }
        if (mSmallWindowView != null) {
            try {
                mWindowManager.removeView(mSmallWindowView);
            } catch (Exception e) {
                logger.error("[PIP][%s] Error removing view: %s", TAG, e.getMessage());
            }
        }
        mFloatingWindowHelper.onStopService();
    }

    /**
     * Builds the overlay window once: sets up layout params, sizes and places the window, then
     * inflates and attaches the view and wires all button listeners. If overlay permission is
     * missing, only the params are prepared and no view or listeners exist.
     */
    private void initUI(float aspectRatio, int pxX, int pxY) {

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        mLayoutParams = new WindowManager.LayoutParams();
        // Android O and later need TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
        // older versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.START | Gravity.TOP;
        // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL lets touches
        // outside the window reach the windows behind it.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // 初始化布局的宽高为其所需空间大小
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int maxWindowWidth = screenWidth - MARGIN_LEFT - MARGIN_RIGHT; // 屏幕宽度，限定可拖动的区域范围
        int maxWindowHeight = screenHeight - MARGIN_TOP - MARGIN_BOTTOM;

        boolean isPortrait = screenHeight > screenWidth; // 是否为竖屏
        // Example on a 1080x2400 portrait screen with ratio 16:9: the drawable area is 1040x2320,
        // so the window becomes 1040 wide and (int)(1040/1.778)=585 high.
        int[] windowSize = calculateWindowDimensionsWithNewLogic(aspectRatio, maxWindowWidth, maxWindowHeight, isPortrait);
        int width = windowSize[0];
        int height = windowSize[1];

        // 确保宽度和高度有效
        mLayoutParams.width = Math.max(1, width);
        mLayoutParams.height = Math.max(1, height);

        // 设置浮窗位置，确保在屏幕范围内（考虑到边距限制）
        mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(pxX, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
        mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(pxY, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));

        // Without overlay permission nothing is inflated, so mSmallWindowView and all control
        // fields stay null, and the later null checks throughout the class guard against that.
        if (Settings.canDrawOverlays(this)) {
            mSmallWindowView = LayoutInflater.from(this).inflate(R.layout.floating_window_layout, null);
            // The touch listener goes on the root view, and it is also the view later passed to
            // updateViewLayout during drags and animations.
            mSmallWindowView.setOnTouchListener(new FloatingOnTouchListener());
            mWindowManager.addView(mSmallWindowView, mLayoutParams);

            // 获取所有视图组件
            mSurfaceView = mSmallWindowView.findViewById(R.id.surface_view);
            mControlOverlay = mSmallWindowView.findViewById(R.id.control_overlay);
            mPlayBtn = mSmallWindowView.findViewById(R.id.play_btn);
            mPauseBtn = mSmallWindowView.findViewById(R.id.pause_btn);
            mProgressContainer = mSmallWindowView.findViewById(R.id.progress_container);
            mProgressBar = mSmallWindowView.findViewById(R.id.progress_bar);
            mCloseBtn = mSmallWindowView.findViewById(R.id.close_btn);
            mNewWindowBtn = mSmallWindowView.findViewById(R.id.new_window_btn);

            // Initialize control states (after all views are initialized)
            hideControls();

            // Closing unregisters the receiver, calls the helper's close and close-click hooks,
            // then stops the service, which leads to onDestroy removing the window.
            mCloseBtn.setOnClickListener(v -> {
                logger.debug("[PIP][%s] Close button clicked", TAG);
                unregisterActivityLaunchReceiver();
                if (mFloatingWindowHelper != null) {
                    mFloatingWindowHelper.closeFloatingWindow(FloatingWindowService.this);
                    mFloatingWindowHelper.onClickFloatingWindowCloseBtn(FloatingWindowService.this);
                }
                stopSelf();
            });

            // Play and pause only report the click through the helper; the buttons switch only
            // when updatePlaybackState is called back. Restarting the auto-hide timer keeps the
            // controls up for another AUTO_HIDE_DELAY.
            mPlayBtn.setOnClickListener(v -> {
                logger.debug("[PIP][%s] Play button clicked", TAG);

                mFloatingWindowHelper.triggerCustomBtnClickEvent(FloatingWindowService.this, "play", null);
                scheduleAutoHide();
            });

            mPauseBtn.setOnClickListener(v -> {
                logger.debug("[PIP][%s] Pause button clicked", TAG);
                mFloatingWindowHelper.triggerCustomBtnClickEvent(FloatingWindowService.this, "pause", null);
                scheduleAutoHide();
            });

            // Restores the full app. If the app is already in the foreground, the helper's close
            // and restore hooks are called and the service stops at once. Otherwise the launcher
            // activity is started and this branch does not call stopSelf; the receiver registered
            // just before stops the service once ACTION_STOP_PIP_SERVICE is broadcast.
            mNewWindowBtn.setOnClickListener(v -> {
                logger.debug("[PIP][%s] New window button clicked", TAG);

                try {
                    // Check if app is already in foreground
                    if (isAppRunningInForeground()) {
                        logger.debug("[PIP][%s] App is already running in foreground, stopping service", TAG);
                        unregisterActivityLaunchReceiver();
                        if (mFloatingWindowHelper != null) {
                            mFloatingWindowHelper.closeFloatingWindow(FloatingWindowService.this);
                            mFloatingWindowHelper.onClickFloatingWindowRestoreBtn(FloatingWindowService.this);
                        }
                        stopSelf();
                        return;
                    } else {
                        // Launch the app's main activity
                        String packageName = getPackageName();
                        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                        if (intent != null) {
                            logger.debug("[PIP][%s] Launching app with intent: %s", TAG, intent);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            registerActivityLaunchReceiver();
                            startActivity(intent);
                        } else {
                            logger.error("[PIP][%s] Could not create launch intent for package: %s", TAG, packageName);
                        }
                    }
                    // Reached only on the launch path, after the activity start or the
                    // failed-intent log; the foreground path returned earlier.
                    if (mFloatingWindowHelper != null) {
                        mFloatingWindowHelper.closeFloatingWindow(FloatingWindowService.this);
                    }
                } catch (Exception e) {
                    logger.error("[PIP][%s] Error launching app: %s", TAG, e.getMessage());
                }
                scheduleAutoHide();
            });

            // Add click listener to control overlay background
            mControlOverlay.setOnClickListener(v -> {
                logger.debug("[PIP][%s] Control overlay background clicked", TAG);
                scheduleAutoHide();
            });
        }
    }

    /**
     * Registered only once per service instance thanks to the null check.
     */
    private void registerActivityLaunchReceiver() {
        if (mActivityLaunchReceiver == null) {
            mActivityLaunchReceiver = new ActivityLaunchReceiver();
            IntentFilter filter = new IntentFilter(ACTION_STOP_PIP_SERVICE);
            // Android 13 (API 33) 及以上版本使用带标记的注册方法
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the receiver must declare its export state;
                // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to it.
                registerReceiver(mActivityLaunchReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                // 旧版本保持原逻辑
                registerReceiver(mActivityLaunchReceiver, filter);
            }
            logger.debug("[PIP][%s] ActivityLaunchReceiver registered", TAG);
        }
    }

    /**
     * An IllegalArgumentException means the system no longer holds the receiver; the field is then
     * left non-null and the error only logged.
     */
    private void unregisterActivityLaunchReceiver() {
        if (mActivityLaunchReceiver != null) {
            try {
                unregisterReceiver(mActivityLaunchReceiver);
                mActivityLaunchReceiver = null;
                logger.debug("[PIP][%s] ActivityLaunchReceiver unregistered", TAG);
            } catch (IllegalArgumentException e) {
                logger.error("[PIP][%s] Receiver not registered: %s", TAG, e.getMessage());
            }
        }
    }


    /**
     * Inner class so it can call stopSelf and unregister through the enclosing service.
     */
    private class ActivityLaunchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("[PIP][%s] Received broadcast to stop PIP service", TAG);
            // stopSelf runs before unregistering; onDestroy's own unregister call later finds the
            // field already null and does nothing.
            if (ACTION_STOP_PIP_SERVICE.equals(intent.getAction())) {
                stopSelf();
                unregisterActivityLaunchReceiver();
            }
        }
    }

    /**
     * 在画中画模式下更新播放状态。
     *
     * 该方法切换播放/暂停按钮的可见性。
     *
     * @param isPlaying 播放状态，true表示正在播放，false表示已暂停
     */
    public void updatePlaybackState(boolean isPlaying) {
        // The state is always saved, even while controls are hidden, so showControls later applies
        // the latest playing state through updatePlaybackButtonVisibility.
        mHandler.post(() -> {
            mIsPlaying = isPlaying;
            updatePlaybackButtonVisibility();
        });
    }

    /**
     * 在画中画模式下更新播放进度信息。
     *
     * 该方法显示进度容器，并更新进度条。
     *
     * @param currentTime 当前时间
     * @param duration 视频总长度
     */
    public void updateProgress(int currentTime, int duration) {
        // Posting keeps the view updates on the main thread; the progress container is made
        // visible on every update, independently of the control overlay.
        mHandler.post(() -> {
            mCurrentTime = currentTime;
            mDuration = duration;
            if (mProgressContainer != null) {
                // 始终显示进度容器
                mProgressContainer.setVisibility(View.VISIBLE);
            }
            updateProgress();
        });
    }

    /**
     * Null until initUI has inflated the window with overlay permission granted.
     */
    public SurfaceView getCurrentSurfaceView() {
        return mSurfaceView;
    }

    /**
     * Percentage from 0 to 100 for the progress bar: currentTime 30 of duration 120 gives
     * (int)(3000.0/120) = 25. A duration of 0 or less leaves the bar unchanged, which also avoids
     * dividing by zero.
     */
    private void updateProgress() {
        if (mDuration > 0) {
            final int progress = (int)((mCurrentTime * 100.0f) / mDuration);
            if (mProgressBar != null) {
                mProgressBar.setProgress(progress);
            }
        }
    }

    /**
     * Called from a single tap on the window, outside the control overlay area.
     */
    private void toggleControlsVisibility() {
        if (mControlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Shows the overlay, syncs the play/pause buttons to mIsPlaying and starts the hide countdown.
     * The flag must be set first because updatePlaybackButtonVisibility returns early while it is
     * false.
     */
    private void showControls() {
        mControlsVisible = true;
        logger.debug("[PIP][%s] Showing controls", TAG);

        if (mControlOverlay != null) {
            mControlOverlay.setVisibility(View.VISIBLE);
        }

        updatePlaybackButtonVisibility();
        scheduleAutoHide();
    }

    /**
     * Also cancels any pending hide, so a manual hide leaves no timer queued.
     */
    private void hideControls() {
        mControlsVisible = false;
        logger.debug("[PIP][%s] Hiding controls", TAG);

        if (mControlOverlay != null) {
            mControlOverlay.setVisibility(View.GONE);
        }

        // Cancel any scheduled auto-hide
        cancelAutoHide();
    }

    /**
     * Exactly one of the play and pause buttons is visible at a time: pause while playing, play
     * while paused.
     */
    private void updatePlaybackButtonVisibility() {
        if (!mControlsVisible) {
            return; // Only update if controls are visible
        }

        if (mIsPlaying) {
            // Playing state - show pause button, hide play button
            if (mPlayBtn != null) {
                mPlayBtn.setVisibility(View.GONE);
            }
            if (mPauseBtn != null) {
                mPauseBtn.setVisibility(View.VISIBLE);
            }
        } else {
            // Paused state - show play button, hide pause button
            if (mPlayBtn != null) {
                mPlayBtn.setVisibility(View.VISIBLE);
            }
            if (mPauseBtn != null) {
                mPauseBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancel-then-post keeps at most one hide runnable queued, so repeated calls push the hide
     * time forward instead of stacking callbacks.
     */
    private void scheduleAutoHide() {
        cancelAutoHide();
        if (mHandler != null && mHideControlsRunnable != null) {
            mHandler.postDelayed(mHideControlsRunnable, AUTO_HIDE_DELAY);
        }
    }

    private void cancelAutoHide() {
        if (mHandler != null && mHideControlsRunnable != null) {
            mHandler.removeCallbacks(mHideControlsRunnable);
        }
    }


    /**
     * 检查应用是否在前台运行
     * @return 如果应用在前台运行返回true，否则返回false
     */
    private boolean isAppRunningInForeground() {
        // Returns true only if some running process has the same name as this package and reports
        // IMPORTANCE_FOREGROUND; a missing ActivityManager or a null process list counts as not in
        // the foreground.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        String packageName = getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    logger.debug("[PIP][%s] App is running in foreground: %s", TAG, packageName);
                    return true;
                }
            }
        }
        logger.debug("[PIP][%s] App is not running in foreground: %s", TAG, packageName);
        return false;
    }

    /**
     * 根据新的比例和容器移动新的窗口大小并更新位置
     *
     * @param newAspectRatio 新的宽高比 (宽度/高度)
     */
    public void updateWindowConfig(float newAspectRatio) {
        // Resizes to the new ratio but keeps the current position, only clamped again so the
        // resized window stays inside the margins.
        updateWindowConfigInternal(newAspectRatio, null, null);
    }

    /**
     * 根据新的比例和容器移动新的窗口大小并更新位置
     *
     * @param newAspectRatio 新的宽高比 (宽度/高度)
     * @param newX 新的X坐标
     * @param newY 新的Y坐标
     */
    public void updateWindowConfig(float newAspectRatio, int newX, int newY) {
        // Resizes to the new ratio and moves to (newX, newY), clamped into the margins after the
        // new size is known.
        updateWindowConfigInternal(newAspectRatio, newX, newY);
    }

    /**
     * 内部方法，处理窗口配置更新的通用逻辑
     *
     * @param newAspectRatio 新的宽高比 (宽度/高度)
     * @param newX 新的X坐标，如果为null则不更新位置
     * @param newY 新的Y坐标，如果为null则不更新位置
     */
    private void updateWindowConfigInternal(float newAspectRatio, Integer newX, Integer newY) {
        // 检查窗口是否已初始化
        if (mWindowManager == null || mLayoutParams == null || mSmallWindowView == null) {
            // These checks run on the caller's thread; the resize itself is posted to the main
            // handler, so the window changes after this method returns.
            logger.error("[PIP][%s] updateWindowConfig: Window not initialized", TAG);
            return;
        }

        // 使用 Handler 在主线程中执行UI更新
        mHandler.post(() -> {
            try {
                // 获取屏幕尺寸
                DisplayMetrics dm = new DisplayMetrics();
                mWindowManager.getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;

                // 计算可用空间（考虑边距）
                int maxWindowWidth = screenWidth - MARGIN_LEFT - MARGIN_RIGHT;
                int maxWindowHeight = screenHeight - MARGIN_TOP - MARGIN_BOTTOM;

                // 计算新的窗口尺寸
                boolean isPortrait = screenHeight > screenWidth;
                // Sizing follows the same rules as in initUI, but with the screen metrics read
                // now, so a rotation since startup is taken into account.
                int[] windowSize = calculateWindowDimensionsWithNewLogic(newAspectRatio, maxWindowWidth, maxWindowHeight, isPortrait);
                int newWidth = windowSize[0];
                int newHeight = windowSize[1];

                // 更新布局参数
                mLayoutParams.width = Math.max(1, newWidth);
                mLayoutParams.height = Math.max(1, newHeight);

                // 更新位置 - 如果提供了新坐标则使用，而不是保持原位置
                updateWindowPosition(screenWidth, screenHeight, newX, newY);

                // 应用新的布局参数
                mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);

                // 更新SurfaceView的布局参数
                updateSurfaceViewLayout();

                // The log marks it as a "config" update only when both coordinates were given;
                // updateWindowPosition likewise needs both to move the window.
                String updateType = (newX != null && newY != null) ? "config" : "aspect ratio";
                logger.debug("[PIP][%s] Window %s updated: aspectRatio=%f, x=%d, y=%d, width=%d, height=%d",
                           TAG, updateType, newAspectRatio, mLayoutParams.x, mLayoutParams.y, mLayoutParams.width, mLayoutParams.height);
            } catch (Exception e) {
                logger.error("[PIP][%s] Error updating window config: %s", TAG, e.getMessage());
            }
        });
    }

    /**
     * 根据宽高比和边界计算窗口尺寸
     *
     * @param aspectRatio 宽高比 (宽度/高度)
     * @param maxWidth 最大允许宽度
     * @param maxHeight 最大允许高度
     * @param isPortrait 是否为竖屏
     * @return 包含宽度和高度的数组 [width, height]
     */
    private int[] calculateWindowDimensions(float aspectRatio, int maxWidth, int maxHeight, boolean isPortrait) {
        int width, height;

        // 根据宽高比和屏幕方向确定基准边
        int baseLength = isPortrait ? maxWidth : maxHeight;

        if (aspectRatio >= 1.0f) {
            // 宽度为基准
            width = baseLength;
            height = (int) (baseLength / aspectRatio);

            // 竖屏时宽度不超过最大宽度
            if (isPortrait && width > maxWidth) {
                width = maxWidth;
                height = (int) (maxWidth / aspectRatio);
            }

            // 如果计算的高度超过最大高度，则调整
            if (!isPortrait && height > maxHeight) {
                height = maxHeight;
                width = (int) (maxHeight * aspectRatio);
            }
        } else {
            // 高度为基准
            height = baseLength;
            width = (int) (baseLength * aspectRatio);

            // 横屏应该以高度为基准
            if (!isPortrait && height > maxHeight) {
                height = maxHeight;
                width = (int) (maxHeight * aspectRatio);
            }

            // 如果计算的宽度超过最大宽度，则调整
            if (isPortrait && width > maxWidth) {
                width = maxWidth;
                height = (int) (maxWidth / aspectRatio);
            }
        }

        logger.debug("[PIP][%s] calculateWindowDimensions result: width=%d, height=%d", TAG, width, height);
        return new int[]{width, height};
    }

    /**
     * Picks a size that fits the ratio inside maxWidth x maxHeight, shrinking along the ratio when
     * the first choice overflows. Video that matches the screen orientation (tall on portrait,
     * wide on landscape) starts from half of the screen's shorter side; otherwise it fills the
     * full width (portrait) or full height (landscape).
     */
    private int[] calculateWindowDimensionsWithNewLogic(float aspectRatio, int maxWidth, int maxHeight, boolean isPortrait) {
        int width, height;

        logger.debug("[PIP][%s] calculateWindowDimensionsWithNewLogic: aspectRatio=%f, isPortrait=%b", TAG, aspectRatio, isPortrait);

        // Tall video: on a 2360x1000 landscape drawable area, ratio 9:16 gives height 1000 and
        // width (int)(1000*0.5625)=562. On a 1040x2320 portrait area it gives width 520 and height
        // (int)(520/0.5625)=924.
        if (aspectRatio < 1.0f) {
                if (!isPortrait) {
                    height = maxHeight;
                    width = (int)(height * aspectRatio);
                    if (width > maxWidth) {
                        width = maxWidth;
                        height = (int)(width / aspectRatio);
                    }
                } else {
                    width = maxWidth / 2;
                    height = (int)(width / aspectRatio);
                    if (height > maxHeight) {
                        height = maxHeight;
                        width = (int)(height * aspectRatio);
                    }
                }
        } else {
            // Wide video on landscape: a 2360x1000 area with ratio 16:9 gives height 500 and width
            // (int)(500*1.778)=888. On portrait the width fills the area, for example 1040x585.
            if (!isPortrait) {
                height = maxHeight / 2;
                width = (int)(height * aspectRatio);
                if (width > maxWidth) {
                    width = maxWidth;
                    height = (int)(width / aspectRatio);
                }
            } else {
                width = maxWidth;
                height = (int)(width / aspectRatio);
                if (height > maxHeight) {
                    height = maxHeight;
                    width = (int)(height * aspectRatio);
                }
            }
        }
        return new int[]{width, height};
    }

    /**
     * 更新窗口位置
     *
     * @param screenWidth 屏幕宽度
     * @param screenHeight 屏幕高度
     * @param newX 新的X坐标，如果为null则保持原位置
     * @param newY 新的Y坐标，如果为null则保持原位置
     */
    private void updateWindowPosition(int screenWidth, int screenHeight, Integer newX, Integer newY) {
        // Both coordinates must be non-null to move; with either one null, the current position is
        // clamped again, so a window that grew is pulled back inside the margins.
        if (newX != null && newY != null) {
            // 使用提供的新坐标，并确保在屏幕范围内
            mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(newX, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
            mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(newY, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
        } else {
            // 保持原位置，只确保在屏幕范围内
            mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(mLayoutParams.x, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
            mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
        }
    }

    /**
     * 更新SurfaceView的布局参数
     */
    private void updateSurfaceViewLayout() {
        // The SurfaceView is sized to match the whole window, so the video surface follows every
        // resize that goes through updateWindowConfig.
        if (mSurfaceView != null) {
            ViewGroup.LayoutParams surfaceLayoutParams = mSurfaceView.getLayoutParams();
            if (surfaceLayoutParams != null) {
                surfaceLayoutParams.width = mLayoutParams.width;
                surfaceLayoutParams.height = mLayoutParams.height;
                mSurfaceView.setLayoutParams(surfaceLayoutParams);
                mSurfaceView.requestLayout();
            }
        }
    }

    /**
     * Turns touches on the window into gestures. A single finger drags, two fingers pinch-zoom, a
     * quick tap toggles the controls, and a second DOWN within DOUBLE_CLICK_TIME_DELTA resizes the
     * window and moves it to a corner. Releasing after a drag or zoom snaps the window to the
     * nearer side edge.
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        /**
         * MODE_DRAG is set on each DOWN, MODE_ZOOM only when a second finger lands far enough
         * away, and any UP or POINTER_UP returns to MODE_NONE, so the remaining finger does not
         * drag after a pinch.
         */
        private static final int MODE_NONE = 0;
        private static final int MODE_DRAG = 1;
        private static final int MODE_ZOOM = 2;

        /**
         * Raw screen coordinates of the previous event; drag deltas are measured from here, not
         * from the DOWN point.
         */
        private int x;
        private int y;
        private int mode = MODE_NONE;
        private int downX; // Store initial down X position
        private int downY; // Store initial down Y position
        /**
         * Refreshed by updateScreenMetrics on every DOWN, so bounds used mid-gesture come from the
         * screen size at the start of that gesture.
         */
        private DisplayMetrics displayMetrics = new DisplayMetrics();
        private int screenWidth;
        private int screenHeight;
        // Drawable area, considering margins
        private int drawableWidth;
        private int drawableHeight;

        private boolean isPortraitScreen;

        // 触摸相关变量
        private int touchSlop; // 系统定义的滑动阈值
        /**
         * Set once movement passes touchSlop or on any zoom move; on release it decides between
         * snapping to an edge and treating the touch as a tap.
         */
        private boolean isDragging; // 拖拽状态标记

        // 双击检测相关变量
        private long lastClickTime = 0;
        /**
         * Milliseconds between two DOWN events that count as a double tap; measured DOWN to DOWN,
         * not UP to DOWN.
         */
        private static final long DOUBLE_CLICK_TIME_DELTA = 200;
        private boolean justHandledDoubleClick = false;

        // 动画相关变量
        private boolean isDoubleClickAnimating = false;

        /**
         * Finger distance from the previous zoom step; each zoom move scales by newDist/oldDist
         * and then replaces it, so scaling builds up in small steps.
         */
        private float oldDist = 1f; // Distance between two fingers for zooming

        // Store aspect ratio and initial dimensions for allowed scaling logic
        private float initialAspectRatio;
        /**
         * Captured on DOWN so zoom limits and double-tap sizes keep the window's ratio from the
         * start of the gesture, even after integer rounding during resizing.
         */
        private int initialWidth;
        private int initialHeight;

        public FloatingOnTouchListener() {
            // The system touch slop in pixels, scaled for screen density; movements within it
            // still count as a tap.
            touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
            isDragging = false;
        }

        /**
         * Drawable sizes subtract the margins, matching the bounds used in initUI.
         */
        private void updateScreenMetrics() {
            mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
            drawableWidth = screenWidth - MARGIN_LEFT - MARGIN_RIGHT;
            drawableHeight = screenHeight - MARGIN_TOP - MARGIN_BOTTOM;
            isPortraitScreen = screenHeight > screenWidth;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The unmasked action is compared here, which matches only the first finger going
            // down.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                updateScreenMetrics(); // Update metrics at the start of touch/gesture
            }

            // 如果正在播放动画，禁止拖动
            if (isDoubleClickAnimating) {
                // While the double-tap animation runs, every event is consumed and ignored; a DOWN
                // also clears the mode so no later MOVE drags.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mode = MODE_NONE;
                }
                return true;
            }

            // 检查是否在控制面板区域内
            if (mControlsVisible && mControlOverlay != null) {
                float touchX = event.getX();
                float touchY = event.getY();

                // 检查是否在控制面板范围内
                boolean isOnControlButton = (touchX >= 0 && touchX <= mControlOverlay.getWidth() &&
                        touchY >= 0 && touchY <= mControlOverlay.getHeight());

                // While controls are shown, touches inside the overlay's bounds (measured from the
                // window's top-left) are returned unhandled so the listener does not treat them as
                // drags or taps.
                if (isOnControlButton) {
                    return false; // 不处理控制面板区域内的触摸事件
                }
            }

            // Masking drops the pointer index bits so POINTER_DOWN and POINTER_UP match for any
            // finger.
            int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;

            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN: {
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    downX = x;
                    downY = y;

                    mode = MODE_DRAG;
                    // The ratio and size of this moment become the references for zoom limits and
                    // double-tap sizing during the rest of the gesture.
                    initialAspectRatio = (float) mLayoutParams.width / mLayoutParams.height;
                    initialWidth = mLayoutParams.width;
                    initialHeight = mLayoutParams.height;

                    // Reset double-click flag on a new DOWN event sequence
                    justHandledDoubleClick = false;

                    // A DOWN within 200 ms of the previous DOWN resizes at once. The first tap of
                    // the pair already toggled the controls on its own UP; the flag only stops the
                    // second tap from toggling them back.
                    long clickTime = System.currentTimeMillis();
                    if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                        handleDoubleClick(view);
                        justHandledDoubleClick = true; // Mark that double-click was handled
                    }
                    lastClickTime = clickTime;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Drag needs exactly one pointer and zoom at least two, so a leftover finger
                    // in the wrong mode moves nothing.
                    if (mode == MODE_DRAG && event.getPointerCount() == 1) {
                        handleDragMove(view, event);
                    } else if (mode == MODE_ZOOM && event.getPointerCount() >= 2) {
                        handleZoomMove(view, event);
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Zoom starts only when the fingers are more than 10 px apart, which also
                    // keeps later scale ratios away from tiny or zero divisors.
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        mode = MODE_ZOOM;
                    }
                    justHandledDoubleClick = false; // Reset flag if multi-touch interaction starts
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    // After a drag the window snaps to the nearer side. On POINTER_UP the pointer
                    // count is still 2 or more, so a snap there needs wasZooming.
                    boolean wasZooming = (mode == MODE_ZOOM);
                    mode = MODE_NONE; // Reset mode

                    if (isDragging) {
                        isDragging = false; // Finished dragging
                        if (event.getPointerCount() == 1 || wasZooming) {
                            animateSnapToEdge(view);
                        }
                    } else if (event.getPointerCount() == 1 && actionMasked == MotionEvent.ACTION_UP) { // Only consider ACTION_UP for pointer 1
                       // Check for single tap (not dragging) ONLY IF it wasn't just handled as a double-click
                        if (Math.abs(event.getRawX() - downX) < touchSlop && Math.abs(event.getRawY() - downY) < touchSlop) {
                             // A tap counts only if the finger moved less than touchSlop on both
                             // axes since DOWN and no double tap was handled in this sequence; it
                             // toggles the controls and reports the click to the helper.
                             if (!justHandledDoubleClick) {
                                logger.debug("[PIP][%s] Single tap detected, toggling controls", TAG);
                                toggleControlsVisibility();
                                mFloatingWindowHelper.onClickFloatingWindow(FloatingWindowService.this);

                             } else {
                                logger.debug("[PIP][%s] Single tap ignored due to recent double click", TAG);
                             }
                        }
                    }
                    // Do not reset justHandledDoubleClick here; it should persist until a new DOWN or POINTER_DOWN
                    break;
                }
            }
            return true;
        }

        private void handleDragMove(View view, MotionEvent event) {
            // Raw coordinates are screen-based, so the window moving under the finger does not
            // distort the deltas.
            int nowX = (int) event.getRawX();
            int nowY = (int) event.getRawY();

            // Check if movement exceeds touch slop to start dragging
            if (!isDragging && (Math.abs(nowX - downX) > touchSlop || Math.abs(nowY - downY) > touchSlop)) {
                // The motion made before crossing the slop is dropped, because x and y keep
                // following the finger; the window moves only by the distance travelled after
                // dragging starts.
                isDragging = true;
                // If we start dragging, it's not a double tap sequence anymore for this interaction
                justHandledDoubleClick = false;
            }

            if (isDragging) {
                // Example: previous raw (500,800), now (530,790) moves the window 30 right and 10
                // up.
                int movedX = nowX - x;
                int movedY = nowY - y;

                mLayoutParams.x += movedX;
                mLayoutParams.y += movedY;

                // Constrain Y-axis ONLY during drag
                mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));

                // Only y is clamped during the drag; x may leave the margins until
                // animateSnapToEdge moves it back on release.
                mWindowManager.updateViewLayout(view, mLayoutParams);
            }

            // Always update x and y for the next move event's calculation,
            // whether dragging or not (as updateViewLayout changes the position)
            // If not dragging, these values will be used again if slop is exceeded.
            x = nowX;
            // Updated even before dragging starts, which is why the motion under the slop never
            // reaches the window.
            y = nowY;
        }

        private void handleZoomMove(View view, MotionEvent event) {
            // A distance of 10 px or less, including the 0 spacing returns for fewer than two
            // pointers, skips resizing for this event.
            float newDist = spacing(event);
            // Only resize if there's a significant change in distance
            if (newDist > 10f) {
                // Midpoint of the two fingers in window-local coordinates, turned into screen
                // coordinates by adding the window position, so it can act as a fixed anchor.
                float centerX = (event.getX(0) + event.getX(1)) / 2;
                float centerY = (event.getY(0) + event.getY(1)) / 2;

                // Calculate center point in screen coordinates before zoom
                float absCenterX = mLayoutParams.x + centerX;
                float absCenterY = mLayoutParams.y + centerY;

                // Example: fingers going from 200 to 220 px apart give scale 1.1, so a 400 px wide
                // window asks for 440.
                float scale = newDist / oldDist;

                int currentWidth = mLayoutParams.width;
                int currentHeight = mLayoutParams.height;

                int newScaledWidth = (int)(currentWidth * scale);

                int maxAllowedWidth, maxAllowedHeight, minAllowedWidth, minAllowedHeight;

                // Size limits depend on whether the video's orientation matches the screen. If it
                // matches, the maximum is half the drawable short side and the minimum a quarter
                // of it; if not, the maximum fills the drawable height (portrait) or width
                // (landscape) and the minimum is a third of the drawable height. Each result
                // shrinks along the ratio when it overflows the other side.
                if (initialAspectRatio < 1) { // Vertical video (e.g., 9:16)
                    if (isPortraitScreen) { // Vertical screen
                        maxAllowedWidth = drawableWidth / 2;
                        maxAllowedHeight = (int)(maxAllowedWidth / initialAspectRatio);
                        if (maxAllowedHeight > drawableHeight) { // If exceeds, use full drawable height
                            maxAllowedHeight = drawableHeight;
                            maxAllowedWidth = (int)(maxAllowedHeight * initialAspectRatio);
                        }
                        minAllowedWidth = drawableWidth / 4;
                        minAllowedHeight = (int)(minAllowedWidth / initialAspectRatio);
                    } else { // Landscape screen
                        maxAllowedHeight = drawableHeight;
                        maxAllowedWidth = (int)(maxAllowedHeight * initialAspectRatio);
                        if (maxAllowedWidth > drawableWidth) { // If exceeds, use full drawable width
                            maxAllowedWidth = drawableWidth;
                            maxAllowedHeight = (int)(maxAllowedWidth / initialAspectRatio);
                        }
                        minAllowedHeight = drawableHeight / 3;
                        minAllowedWidth = (int)(minAllowedHeight * initialAspectRatio);
                    }
                } else { // Horizontal video (e.g., 16:9, 4:3, 1:1)
                    if (!isPortraitScreen) { // Landscape screen
                        maxAllowedWidth = drawableWidth / 2;
                        maxAllowedHeight = (int)(maxAllowedWidth / initialAspectRatio);
                        if (maxAllowedHeight > drawableHeight) { // If exceeds, use full drawable height
                            maxAllowedHeight = drawableHeight;
                            maxAllowedWidth = (int)(maxAllowedHeight * initialAspectRatio);
                        }
                        minAllowedWidth = drawableWidth / 4;
                        minAllowedHeight = (int)(minAllowedWidth / initialAspectRatio);
                    } else { // Vertical screen
                        maxAllowedHeight = drawableHeight;
                        maxAllowedWidth = (int)(maxAllowedHeight * initialAspectRatio);
                        if (maxAllowedWidth > drawableWidth) { // If exceeds, use full drawable width
                            maxAllowedWidth = drawableWidth;
                            maxAllowedHeight = (int)(maxAllowedWidth / initialAspectRatio);
                        }
                        minAllowedHeight = drawableHeight / 3;
                        minAllowedWidth = (int)(minAllowedHeight * initialAspectRatio);
                    }
                }

                // Ensure min sizes are at least 1px
                minAllowedWidth = Math.max(1, minAllowedWidth);
                // Keeps the width and height at least 1 so later divisions and layout params never
                // reach zero.
                minAllowedHeight = Math.max(1, minAllowedHeight);

                int targetWidth = newScaledWidth;
                int targetHeight;

                // Enforce limits and aspect ratio
                if (scale < 1.0f) { // Zooming out (shrinking)
                    // When shrinking, the window is held at the minimum size; when growing (the
                    // other branch), at the maximum. In both cases the height is rebuilt from the
                    // width and the ratio captured at DOWN, and the width is recomputed if the
                    // height breaks its limit.
                    targetWidth = Math.max(minAllowedWidth, targetWidth);
                    // Recalculate height to maintain aspect ratio based on potentially new targetWidth
                    targetHeight = (int)(targetWidth / initialAspectRatio);
                    // Then ensure this new targetHeight also meets min requirements (recalculate width if so)
                    if (targetHeight < minAllowedHeight) {
                        targetHeight = minAllowedHeight;
                        targetWidth = (int)(targetHeight * initialAspectRatio);
                    }
                } else { // Zooming in (growing)
                    targetWidth = Math.min(maxAllowedWidth, targetWidth);
                    // Recalculate height to maintain aspect ratio based on potentially new targetWidth
                    targetHeight = (int)(targetWidth / initialAspectRatio);
                    // Then ensure this new targetHeight also meets max requirements (recalculate width if so)
                    if (targetHeight > maxAllowedHeight) {
                        targetHeight = maxAllowedHeight;
                        targetWidth = (int)(targetHeight * initialAspectRatio);
                    }
                }

                // Final safety clamp for width against limits
                targetWidth = Math.min(maxAllowedWidth, targetWidth);
                // Last clamp on width alone; the height is then rebuilt from the width once more,
                // so the limits on width win over those on height.
                targetWidth = Math.max(minAllowedWidth, targetWidth);

                // Recalculate height based on final clamped width to ensure aspect ratio
                int finalTargetHeight = (int)(targetWidth / initialAspectRatio);

                // Calculate new position to keep the pinch center consistent
                mLayoutParams.x = (int) (absCenterX - (centerX * targetWidth / (float)currentWidth));
                // Keeps the pinch midpoint fixed on screen. Example: window x=200, centerX=100,
                // width 400→440 gives anchor 300 and new x = 300 - 100*440/400 = 190.
                mLayoutParams.y = (int) (absCenterY - (centerY * finalTargetHeight / (float)currentHeight));

                mLayoutParams.width = targetWidth;
                mLayoutParams.height = finalTargetHeight;

                // After zoom, check and constrain position
                mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
                // After the zoom, y is held inside the vertical margins, but x only inside the
                // full screen width; the edge snap on release then moves it back to a side margin.
                mLayoutParams.x = Math.max(0, Math.min(mLayoutParams.x, screenWidth - mLayoutParams.width));

                if (mSurfaceView != null) {
                    ViewGroup.LayoutParams surfaceLayoutParams = mSurfaceView.getLayoutParams();
                    if (surfaceLayoutParams != null) {
                        surfaceLayoutParams.width = mLayoutParams.width;
                        surfaceLayoutParams.height = mLayoutParams.height;
                        mSurfaceView.setLayoutParams(surfaceLayoutParams);
                    }
                }

                mWindowManager.updateViewLayout(view, mLayoutParams);
                // Stored only after a real resize, so a skipped small-distance event still
                // measures from the last applied distance.
                oldDist = newDist; // Update oldDist for the next incremental zoom
            }
            // During zoom, we are also effectively "dragging" or adjusting position/size
            isDragging = true;
        }

        private float spacing(MotionEvent event) {
            // Returns 0 when only one pointer remains, which handleZoomMove treats as too small to
            // act on.
            if (event.getPointerCount() < 2) return 0; // Safety check

            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * Switches between a large and a medium size for the video ratio, then animates the window
         * to the screen corner nearest its old position. The new size is applied at once; only the
         * position moves over 200 ms.
         */
        private void handleDoubleClick(View view) {
            logger.debug("[PIP][%s] Double tap detected, resizing window", TAG);

            int originalX = mLayoutParams.x;
            int originalY = mLayoutParams.y;
            int originalWidth = mLayoutParams.width;
            int originalHeight = mLayoutParams.height;

            // --- Calculate target sizes ---
            int maxWidth, maxHeight, mediumWidth, mediumHeight, smallWidth, smallHeight;
            float targetAspectRatio = initialAspectRatio; // Use the video's aspect ratio

            // Large and medium follow the same orientation rules as
            // calculateWindowDimensionsWithNewLogic, with medium taking half the large size's
            // leading side. Example on a 1040x2320 portrait area at 16:9: large 1040x585, medium
            // 520x292.
            if (targetAspectRatio < 1.0f) {
                if (!isPortraitScreen) {
                    maxHeight = drawableHeight;
                    maxWidth = (int)(maxHeight * targetAspectRatio);

                    mediumHeight = maxHeight / 2;
                    mediumWidth = (int)(mediumHeight * targetAspectRatio);
                } else {
                    maxWidth = drawableWidth / 2;
                    maxHeight = (int)(maxWidth / targetAspectRatio);

                    mediumWidth = maxWidth / 2;
                    mediumHeight = (int)(mediumWidth / targetAspectRatio);
                }
            } else {
                if (!isPortraitScreen) {
                    maxHeight = drawableHeight / 2;
                    maxWidth = (int)(maxHeight * targetAspectRatio);

                    mediumHeight = maxHeight / 2;
                    mediumWidth = (int)(mediumHeight * targetAspectRatio);
                } else {
                    maxWidth = drawableWidth;
                    maxHeight = (int)(maxWidth / targetAspectRatio);
                    mediumWidth = maxWidth / 2;
                    mediumHeight = (int)(mediumWidth / targetAspectRatio);
                }
            }

            // Large and medium are then shrunk along the ratio to fit the drawable area, width
            // first, then height.
            if (maxWidth > drawableWidth) {
                maxWidth = drawableWidth;
                maxHeight = (int) (maxWidth / targetAspectRatio);
            }
            if (maxHeight > drawableHeight) {
                maxHeight = drawableHeight;
                maxWidth = (int) (maxHeight * targetAspectRatio);
            }

            if (mediumWidth > drawableWidth) {
                mediumWidth = drawableWidth;
                mediumHeight = (int) (mediumWidth / targetAspectRatio);
            }
            if (mediumHeight > drawableHeight) {
                mediumHeight = drawableHeight;
                mediumWidth = (int) (mediumHeight * targetAspectRatio);
            }

            // The midpoint between large and medium is the threshold: with 1040x585 and 520x292 it
            // is 780x438.
            smallWidth = (maxWidth + mediumWidth) / 2;
            smallHeight = (maxHeight + mediumHeight) / 2;

            // 根据当前窗口大小选择新的目标尺寸
            int newTargetWidth, newTargetHeight;
            // A window no bigger than the threshold on both sides grows to the large size, and any
            // other window shrinks to medium, so repeated double taps alternate between the two.
            if (originalWidth <= smallWidth && originalHeight <= smallHeight) {
                newTargetWidth = maxWidth;
                newTargetHeight = maxHeight;
            } else {
                newTargetWidth = mediumWidth;
                newTargetHeight = mediumHeight;
            }

            // The chosen size is clamped to the drawable area again, then kept at 1x1 or more.
            if (newTargetWidth > drawableWidth) {
                newTargetWidth = drawableWidth;
                newTargetHeight = (int) (newTargetWidth / targetAspectRatio);
            }
            if (newTargetHeight > drawableHeight) {
                newTargetHeight = drawableHeight;
                newTargetWidth = (int) (newTargetHeight * targetAspectRatio);
            }

            // FINAL CHECK: Ensure final dimensions are at least 1x1
            newTargetWidth = Math.max(1, newTargetWidth);
            newTargetHeight = Math.max(1, newTargetHeight);

            logger.debug("[PIP][%s] handleDoubleClick: aspectRatio=%f, isPortrait=%b, currentSize=%dx%d, maxSize=%dx%d, smallSize=%dx%d, targetSize=%dx%d",
                    TAG, targetAspectRatio, isPortraitScreen, originalWidth, originalHeight, maxWidth, maxHeight, mediumWidth, mediumHeight, newTargetWidth, newTargetHeight);

            // The window and surface are resized now, before the position animation starts, and
            // the view is updated only while it is still attached to the window.
            mLayoutParams.width = newTargetWidth;
            mLayoutParams.height = newTargetHeight;

            if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);

                if (mSurfaceView != null) {
                    ViewGroup.LayoutParams surfaceLayoutParams = mSurfaceView.getLayoutParams();
                    if (surfaceLayoutParams != null) {
                        surfaceLayoutParams.width = newTargetWidth;
                        surfaceLayoutParams.height = newTargetHeight;
                        mSurfaceView.setLayoutParams(surfaceLayoutParams);
                        mSurfaceView.requestLayout();
                    }
                }
            }

            // 计算目标位置（按照期望的坐标系统）
            int targetX, targetY;

            // 检查当前窗口是否位于屏幕中心的上方 / 左侧
            boolean isAboveCenter = originalY < (screenHeight - MARGIN_BOTTOM - MARGIN_TOP)/2 - originalHeight/2 + MARGIN_TOP;
            // Each test compares the old position with where the old-size window would sit if
            // centred in the margin area. Example: y=300 with height 585 against 2320/2 - 292 + 40
            // = 908 is above centre; x=20 with width 1040 against 520-520+20 = 20 is not left of
            // it, so the top-right corner is chosen.
            boolean isLeftOfCenter = originalX < (screenWidth -MARGIN_LEFT - MARGIN_RIGHT)/2 - originalWidth/2 + MARGIN_LEFT;

            // 根据窗口所在位置移动到四个角中的一个
            if (isLeftOfCenter && isAboveCenter) {
                // 选择左上角
                targetX = MARGIN_LEFT;
                targetY = MARGIN_TOP;
            } else if (isLeftOfCenter && !isAboveCenter) {
                // 选择左下角
                targetX = MARGIN_LEFT;
                targetY = screenHeight - newTargetHeight - MARGIN_BOTTOM;
            } else if (!isLeftOfCenter && isAboveCenter) {
                // 选择右上角
                targetX = screenWidth - newTargetWidth - MARGIN_RIGHT;
                targetY = MARGIN_TOP;
            } else {
                // 选择右下角
                targetX = screenWidth - newTargetWidth - MARGIN_RIGHT;
                targetY = screenHeight- newTargetHeight - MARGIN_BOTTOM;
            }

            // 确保目标位置在屏幕范围内（限制出现／拖动区域）
            final int constrainedTargetX = Math.max(MARGIN_LEFT, Math.min(targetX, screenWidth - newTargetWidth - MARGIN_RIGHT));
            // Clamped again so a new size larger than the space between the margins still starts
            // at the left or top margin.
            final int constrainedTargetY = Math.max(MARGIN_TOP, Math.min(targetY, screenHeight - newTargetHeight - MARGIN_BOTTOM));
            
            // Animate position changes
            ValueAnimator xAnimator = ValueAnimator.ofInt(originalX, constrainedTargetX);
            // The two 200 ms animators run together from the old top-left to the corner; each
            // frame writes one coordinate to the shared params and pushes them to the window.
            xAnimator.setDuration(200);
            xAnimator.addUpdateListener(animation -> {
                mLayoutParams.x = (Integer) animation.getAnimatedValue();
                mWindowManager.updateViewLayout(view, mLayoutParams);
            });

            ValueAnimator yAnimator = ValueAnimator.ofInt(originalY, constrainedTargetY);
            yAnimator.setDuration(200);
            yAnimator.addUpdateListener(animation -> {
                mLayoutParams.y = (Integer) animation.getAnimatedValue();
                mWindowManager.updateViewLayout(view, mLayoutParams);
            });

            // The start and end callbacks set and clear isDoubleClickAnimating, which makes
            // onTouch ignore touches during the move.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(xAnimator, yAnimator);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isDoubleClickAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The end position is written directly once more, so the window lands exactly
                    // on the corner whatever the last animated frame set.
                    isDoubleClickAnimating = false;
                    // 确保最终位置准确
                    mLayoutParams.x = constrainedTargetX;
                    mLayoutParams.y = constrainedTargetY;
                    
                    if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                        mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    isDoubleClickAnimating = false;
                }
            });
            animatorSet.start();
        }

        /**
         * Moves the window horizontally to the left or right margin, whichever side of the
         * screen's middle its centre lies on; y is left unchanged.
         */
        private void animateSnapToEdge(View view) {
            int currentWidth = mLayoutParams.width;
            int currentX = mLayoutParams.x;
            // Assuming Y-axis is already constrained by handleDragMove or handleZoomMove
            int viewCenterX = currentX + currentWidth / 2;

            int targetX;
            // Example on a 1080 px wide screen: width 520 at x=100 has centre 360 < 540, so it
            // goes to x=20; at x=540 its centre 800 maps to 1080-520-20 = 540, already in place.
            if (viewCenterX < screenWidth / 2) {
                targetX = MARGIN_LEFT;
            } else {
                targetX = screenWidth - currentWidth - MARGIN_RIGHT;
            }

            // Ensure targetX is not the current X to avoid unnecessary animation
            if (currentX == targetX) {
                // No animation is started when the window already sits at its target edge.
                return; // Already at an edge
            }

            // 200 ms animation of x only; width and target are captured at the start, so a resize
            // during the animation is not taken into account.
            ValueAnimator animator = ValueAnimator.ofInt(currentX, targetX);
            animator.setDuration(200);
            animator.addUpdateListener(animation -> {
                mLayoutParams.x = (Integer) animation.getAnimatedValue();
                // Boundary check during animation
                if (mLayoutParams.x < 0) mLayoutParams.x = 0;
                // Each frame is clamped to the full screen width, so no frame places the window
                // partly off screen.
                if (mLayoutParams.x + currentWidth > screenWidth) mLayoutParams.x = screenWidth - currentWidth;
                // Y position should remain as it was from the drag

                try {
                    // 检查视图是否仍然附加到窗口
                    if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                        // The window token check skips updates once the view has been detached,
                        // for example after the service removed it in onDestroy.
                        mWindowManager.updateViewLayout(view, mLayoutParams);
                    }
                } catch (IllegalArgumentException e) {
                    logger.warn("[PIP][%s] animateSnapToEdge: View not attached? %s", TAG, e.getMessage());
                    // If the window manager rejects the view, the animation is cancelled so later
                    // frames do not keep failing.
                    if (animation.isRunning()) {
                        animation.cancel();
                    }
                }
            });
            animator.start();
        }
    }
}
