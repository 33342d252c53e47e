/*
 * Moves one TTVideoEngine's video output between its on-screen SurfaceView or TextureView and a
 * floating window run by FloatingWindowHelper, as a process-wide singleton. setupPlayer records
 * the engine, the context and the on-screen view. startPictureInPicture sizes the window from the
 * video's aspect ratio, checks overlay permission and opens the window with mSwitchingToPip set;
 * the helper's listener then points the engine at the window surface on the first view update.
 * When the window closes, the listener moves output back to the on-screen view and drops the
 * "pip_manager" entry that setPlayerObserver registers on a PlayerMultiObserver to push play state
 * and progress into the window.
 */
package com.volcengine.reactnative.veplayer.pictureInpicture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.VideoEngineCallback;
import com.volcengine.VolcApiEngine.pip.FloatingWindowHelper;
import com.volcengine.VolcApiEngine.pip.IFloatingWindowHelper;
import com.volcengine.reactnative.veplayer.VePlayerHelper;
import com.volcengine.reactnative.veplayer.VeplayerView;
import com.volcengine.reactnative.veplayer.events.PlayerMultiObserver;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PictureInPictureManager {

    private static final String TAG = "PipManager";
    /**
     * Written only inside the synchronized getInstance; volatile makes the published instance
     * visible to other threads.
     */
    private static volatile PictureInPictureManager sInstance;
    private SurfaceView mSurfaceView;
    private TextureView mTextureView;
    /**
     * Holds "SurfaceView" or "TextureView" after a successful setupPlayer, and decides which view
     * field is used and how output is restored on close.
     */
    private String mViewKind;


    private TTVideoEngine mPlayer;
    private Context mContext;
    /**
     * Set when a window open is requested and cleared by the first onWindowViewUpdate that moves
     * the surface, or by stop or close, so later view updates do not re-bind the engine.
     */
    private boolean mSwitchingToPip = false;
    /**
     * Aspect ratio 1.7777778 (16/9) at position 0, 0 until a video size or setupConfig replaces
     * it; x and y are carried over whenever only the ratio is recomputed.
     */
    private IFloatingWindowHelper.Config mConfig = new IFloatingWindowHelper.Config(
        1.7777778F, 0, 0);

    private final FloatingWindowHelper mFloatingWindowHelper;
    private Listener mListener;

    private PlayerMultiObserver mPlayerObserver;

    /**
     * Callbacks for the host; every method has an empty default, so implementers override only
     * what they need.
     */
    public interface Listener {

        default void onStartPictureInPicture() {
        }


        default void onStopPictureInPicture() {
        }


        default void onError(int errorCode, Map<String, Object> resultData) {
        }


        default void onClickPictureInPicture() {
        }

        default void onClickPictureInPictureRestoreBtn(Context context) {
        }

        default void onClickPictureInPictureCloseBtn(Context context) {
        }
    }

    /**
     * The floating window listener is installed here, so window events are handled even before any
     * player is set up.
     */
    private PictureInPictureManager() {
        mFloatingWindowHelper = FloatingWindowHelper.getInstance();
        setupFloatingWindowListener();
    }


    public static synchronized PictureInPictureManager getInstance() {
        if (sInstance == null) {
            sInstance = new PictureInPictureManager();
        }
        return sInstance;
    }


    /**
     * The view kind and the view's class must agree: SurfaceView with a SurfaceView, TextureView
     * with a TextureView. Any other pairing throws IllegalArgumentException after the engine and
     * context are already stored, and a null view fails with NullPointerException in the log call.
     */
    public void setupPlayer(TTVideoEngine player, Context context, String viewKind, View surfaceView) {
        mPlayer = player;
        mContext = context;
        mViewKind = viewKind;


        if ("SurfaceView".equals(viewKind) && surfaceView instanceof SurfaceView) {
            mSurfaceView = (SurfaceView) surfaceView;
            mTextureView = null;
        } else if ("TextureView".equals(viewKind) && surfaceView instanceof TextureView) {
            mSurfaceView = null;
            mTextureView = (TextureView) surfaceView;

        }else{
            Log.e(TAG, "Invalid view type: " + surfaceView.getClass().getSimpleName());
            throw new IllegalArgumentException("Unsupported view type");
        }

        setupFloatingWindowListener();

    }


    public void setupConfig(float screenRatio, int x, int y) {
        mConfig = new IFloatingWindowHelper.Config(screenRatio, x, y);
    }


    public boolean isPictureInPictureSupported() {
        return FloatingWindowHelper.isPictureInPictureSupported();
    }


    /**
     * Recomputes the ratio from the current video first, so the window opens with the video's
     * shape rather than the last stored one.
     */
    public boolean startPictureInPicture() {

        setFloatingWindowSize();
        return startPictureInPicture(mConfig);
    }

    /**
     * With no player the config is left alone. With a player, a 1920x1080 video gives 1920/1080 =
     * 1.7777778 and a 720x1280 portrait video gives 0.5625, while widths or heights of zero or
     * less fall back to 1.7777778.
     */
    public void setFloatingWindowSize() {
        if (mPlayer != null) {
            int videoWidth = mPlayer.getVideoWidth();
            int videoHeight = mPlayer.getVideoHeight();
            float screenRatio = 1.7777778F; // 默认值

            if (videoWidth > 0 && videoHeight > 0) {
                screenRatio = (float) videoWidth / videoHeight;
                Log.d(TAG, "Video dimensions: " + videoWidth + "x" + videoHeight + ", aspect ratio: " + screenRatio);
            } else {
                Log.w(TAG, "Invalid video dimensions, using default aspect ratio");
            }


            this.setupConfig(screenRatio, mConfig.x, mConfig.y);
        }
    }


    /**
     * Returns true when a window is already open or an open request was sent, and false when there
     * is no player or overlay permission is missing; the outcome of an open arrives later in
     * onOpenFloatingWindowResult.
     */
    public boolean startPictureInPicture(IFloatingWindowHelper.Config config) {
        Log.d(TAG, "Starting picture-in-picture mode");

        if (mPlayer == null) {
            Log.e(TAG, "Cannot start PIP: player is null");
            return false;
        }

        // With a window already up, the engine is pointed at the existing window surface and the
        // window's play state and ratio are refreshed instead of opening a second window; this
        // branch uses mConfig, not the config argument.
        if (mFloatingWindowHelper.isOpen()) {
            Log.d(TAG, "PIP already active, reconnecting current player");
            // 获取当前的窗口视图并重新连接播放器
            SurfaceView currentWindowView = mFloatingWindowHelper.getCurrentSurfaceView();
            if (currentWindowView != null && mPlayer != null) {
                Log.d(TAG, "Setting PIP SurfaceView to current player");
                mPlayer.setSurfaceHolder(currentWindowView.getHolder());


                // This class treats playback state 1 as playing wherever it syncs the window's
                // play button.
                boolean isPlaying = (mPlayer.getPlaybackState() == 1);
                mFloatingWindowHelper.updatePlaybackState(isPlaying);
                mFloatingWindowHelper.updateConfig(mConfig.aspectRatio);
            }
            return true;
        }

        // Without overlay permission the helper is asked to request it, nothing opens, and this
        // call returns false without retrying.
        if (!Settings.canDrawOverlays(mContext)) {
            Log.d(TAG, "Requesting overlay permission");
            mFloatingWindowHelper.requestOverlayPermission(mContext);
            return false;
        }


        // Must be set before openFloatingWindow so that the view update that follows moves the
        // engine onto the window surface.
        mSwitchingToPip = true;


        Map<String, Object> params = new HashMap<>();

        mFloatingWindowHelper.openFloatingWindow(mContext, config, params);

        return true;
    }


    /**
     * Closes only when a window is open and a context exists, and leaves the engine's surface
     * alone; moving output back is done in onCloseFloatingWindow.
     */
    public void stopPictureInPicture() {
        Log.d(TAG, "Stopping picture-in-picture mode");
        if (mFloatingWindowHelper.isOpen()) {
            if (mContext != null) {
                mFloatingWindowHelper.closeFloatingWindow(mContext);
            }
        }


        mSwitchingToPip = false;
    }


    public boolean isPictureInPictureActive() {
        return mFloatingWindowHelper.isOpen();
    }


    public void requestOverlayPermission(Context context) {
        mFloatingWindowHelper.requestOverlayPermission(context);
    }


    private void setupFloatingWindowListener() {
        //退出画中画时播放器切换到原来的窗口
        Log.d(TAG, "PIP:setupFloatingWindowListener");
        mFloatingWindowHelper.setEventListener(new IFloatingWindowHelper.Listener() {
            @Override
            public void onWindowViewUpdate(SurfaceView windowView) {
                Log.d(TAG, "onUpdateView called with new windowView");
                // Only the first view update after a start re-binds the engine; clearing the flag
                // makes later updates no-ops.
                if (mSwitchingToPip && mPlayer != null && windowView != null) {
                    Log.d(TAG, "Switching player to PIP surface");
                    mPlayer.setSurfaceHolder(windowView.getHolder());
                    mSwitchingToPip = false;
                }
            }

            @Override
            public void onOpenFloatingWindowResult(int errorCode, Map<String, Object> resultData) {
                // Error code 4 reopens through startPictureInPicture(mConfig) and returns early,
                // so the host listener hears nothing for that code.
                if (errorCode == 4) {
                    startPictureInPicture(mConfig);
                    return;
                }

                if (mListener != null) {
                    // On success the window's play button is synced to the engine's current state;
                    // mPlayer is dereferenced here, so a player must be set when a window opens
                    // successfully.
                    if (errorCode == 0) {
                        mListener.onStartPictureInPicture();


                        boolean isPlaying = (mPlayer.getPlaybackState() == 1);
                        if (mFloatingWindowHelper.isOpen()) {
                            mFloatingWindowHelper.updatePlaybackState(
                                isPlaying);
                        }

                    } else {
                        mListener.onError(errorCode, resultData);
                    }
                }
                Log.d(TAG, "PIP window opened");
            }

            @Override
            public void onClickFloatingWindow(Context context) {
                if (mListener != null) {
                    mListener.onClickPictureInPicture();
                }
            }

            @Override
            public void onClickFloatingWindowCloseBtn(Context context) {
                Log.d(TAG, "PIP close button clicked");
                if (mListener != null) {
                    mListener.onClickPictureInPictureCloseBtn(context);
                }
                // Closing from the window's button pauses playback in addition to notifying the
                // host.
                if (mPlayer != null) {
                    mPlayer.pause();
                }
            }


            // 点击恢复按钮回调
            @Override
            public void onClickFloatingWindowRestoreBtn(Context context) {
                Log.d(TAG, "PIP restore button clicked");
                if (mListener != null) {
                    mListener.onClickPictureInPictureRestoreBtn(context);
                }

            }

            // 自定义按钮点击回调（播放/暂停）
            @Override
            public void onCustomBtnClick(Context context, String btnName, Map<String, Object> params) {
                Log.d(TAG, "PIP custom button clicked: " + btnName);
                if (mPlayer != null) {
                    // Only the names "play" and "pause" act on the engine; other button names are
                    // just logged.
                    if ("play".equals(btnName)) {
                        Log.d(TAG, "Playing video from PIP");
                        mPlayer.play();

                    } else if ("pause".equals(btnName)) {
                        Log.d(TAG, "Pausing video from PIP");
                        mPlayer.pause();
                    }
                }

            }
            @Override
            public void onCloseFloatingWindow(Map<String, Object> resultData) {
                if (mListener != null) {
                    mListener.onStopPictureInPicture();
                }
                Log.d(TAG, "PIP window closed");
                mSwitchingToPip = false;

                // A SurfaceView's holder can be re-attached at once, with forceDraw called
                // afterward; a TextureView is restored later on the main looper because its
                // SurfaceTexture may not be usable yet.
                if (mPlayer != null) {
                    Log.d(TAG, "Switching player back to original surface");
                    if ("SurfaceView".equals(mViewKind) && mSurfaceView != null) {
                        mPlayer.setSurfaceHolder(mSurfaceView.getHolder());
                        mPlayer.forceDraw();

                    } else if (Objects.equals(mViewKind, "TextureView") && mTextureView !=null) {

                        scheduleTextureViewRestore();
                    }
                }

                // Removes the "pip_manager" entry so progress stops flowing to a closed window;
                // the observer reference is kept, so setPlayerObserver() can register again.
                clearPlayerObserver();
            }


        });
    }


    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Detaches the entry from the previous multi-observer first, so an earlier engine's events no
     * longer drive the window.
     */
    public void setPlayerObserver(PlayerMultiObserver observer) {
        if (mPlayerObserver != null) {
            mPlayerObserver.removeObserver("pip_manager");
            mPlayerObserver = null;
        }
        mPlayerObserver = observer;
        setPlayerObserver();
    }

    public PlayerMultiObserver getPlayerObserver() {
        return mPlayerObserver;
    }

    /**
     * Recomputes the ratio when the size changes, keeping x and y, and when a window is open also
     * pushes progress and the new ratio. Non-positive sizes leave the config unchanged.
     */
    private void updateVideoSize(TTVideoEngine engine) {
        int videoWidth = engine.getVideoWidth();
        int videoHeight = engine.getVideoHeight();
        if (videoWidth > 0 && videoHeight > 0) {
            float newRatio = (float) videoWidth / videoHeight;
            Log.d(TAG, "Video dimensions: " + videoWidth + "x" + videoHeight + ", aspect ratio: " + newRatio);
            // 更新配置
            this.setupConfig(newRatio, mConfig.x, mConfig.y);

            int duration = engine.getDuration();
            int currentPlaybackTime = engine.getCurrentPlaybackTime();

            if (mFloatingWindowHelper != null && mFloatingWindowHelper.isOpen()) {
                mFloatingWindowHelper.updateProgress(currentPlaybackTime, duration);
                mFloatingWindowHelper.updateConfig(mConfig.aspectRatio);
            }
        } else {
            Log.w(TAG, "Invalid video dimensions, using default aspect ratio");
        }
    }

    /**
     * Does nothing unless both a player and a multi-observer are set; registering under the fixed
     * key replaces any earlier entry instead of stacking a second one.
     */
    public void setPlayerObserver() {
        if (mPlayer == null) {
            Log.w(TAG, "Player is null, cannot set observer");
            return;
        }

        if (mPlayerObserver == null) {
            Log.w(TAG, "PlayerObserver is null, cannot set observer");
            return;
        }

        // 添加观察者
        mPlayerObserver.addObserverForCallback("pip_manager", new VideoEngineCallback() {
            @Override
            public void onPlaybackStateChanged(TTVideoEngine engine, int playbackState) {

                boolean isPlaying = (playbackState == 1);
                int duration = engine.getDuration();
                int currentPlaybackTime = engine.getCurrentPlaybackTime();

                // All window updates are guarded by isOpen, so engine events while no window is
                // shown change nothing.
                if (mFloatingWindowHelper != null && mFloatingWindowHelper.isOpen()) {
                    // 更新播放状态
                    mFloatingWindowHelper.updatePlaybackState(isPlaying);
                    // 更新进度
                    mFloatingWindowHelper.updateProgress(currentPlaybackTime, duration);
                }

            }

            @Override
            public void onVideoSizeChanged(TTVideoEngine engine, int width, int height) {
                updateVideoSize(engine);
            }

            @Override
            public void onPrepared(TTVideoEngine engine) {

                int duration = engine.getDuration();
                int currentPlaybackTime = engine.getCurrentPlaybackTime();

                // 更新进度
                if (mFloatingWindowHelper != null && mFloatingWindowHelper.isOpen()) {
                    mFloatingWindowHelper.updateProgress(currentPlaybackTime, duration);
                }
            }

            @Override
            public void onCurrentPlaybackTimeUpdate(TTVideoEngine engine, int currentPlaybackTime) {
                int duration = engine.getDuration();

                // 更新进度
                if (mFloatingWindowHelper != null && mFloatingWindowHelper.isOpen()) {
                    mFloatingWindowHelper.updateProgress(currentPlaybackTime, duration);
                }
            }
        });

    }

    /**
     * Applies only when the TextureView sits inside a VeplayerView; any exception is logged and
     * reported as false, so the caller falls back to binding the SurfaceTexture directly.
     */
    private boolean tryRestoreViaVePlayerHelper() {
        try {
            if ( mTextureView.getParent() instanceof VeplayerView ) {
                VePlayerHelper.engineBindView(mPlayer, mTextureView);
                Log.d(TAG, "Successfully restored via VePlayerHelper");
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to restore via VePlayerHelper: " + e.getMessage());
        }
        return false;
    }

    private void scheduleTextureViewRestore() {
        // Runs one restore attempt 100 ms later on the main looper; if that attempt finds no
        // usable SurfaceTexture, nothing is tried again.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                retryRestoreTextureViewSurface();
            }
        }, 100);
    }

    private void retryRestoreTextureViewSurface() {
        // Either field may have been cleared during the delay, in which case nothing is restored.
        if (mPlayer == null || mTextureView == null) return;

        if (tryRestoreViaVePlayerHelper()) {
            return;
        }

        SurfaceTexture currentSurface = mTextureView.getSurfaceTexture();
        if (currentSurface == null) {
            Log.w(TAG, "SurfaceTexture still null after delay");
            return;
        }

        // isReleased exists only from API 26, so older devices skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (currentSurface.isReleased()) {
                Log.w(TAG, "SurfaceTexture still released after delay");
                return;
            }
        }

        try {
            // Wraps the TextureView's SurfaceTexture in a new Surface and hands it to the engine;
            // failures are logged, not thrown.
            mPlayer.setSurface(new Surface(currentSurface));
            mPlayer.forceDraw();
            Log.d(TAG, "Successfully restored TextureView surface after delay");
        } catch (Exception e) {
            Log.e(TAG, "Failed to restore surface after delay: " + e.getMessage(), e);
        }
    }

    private void clearPlayerObserver() {
        if (mPlayerObserver != null) {
            mPlayerObserver.removeObserver("pip_manager");
        }

    }
}
