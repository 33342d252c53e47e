/*
 * Declares how the picture-in-picture overlay is driven. Callers open it with a Config and extra
 * data, close it, update its Config or ask for overlay permission. The Listener set through
 * setEventListener hears open results, closes, surface changes and clicks on the window and its
 * buttons.
 */
package com.volcengine.VolcApiEngine.pip;

import android.content.Context;
import android.view.SurfaceView;

import java.util.Map;

/**
 * Opens and drives the picture-in-picture overlay window.
 */
public interface IFloatingWindowHelper {
    void setEventListener(Listener eventListener);

    void openFloatingWindow(Context context, Config config, Map<String, Object> extraData);

    void closeFloatingWindow(Context context);

    void requestOverlayPermission(Context context);

    Config getConfig();

    boolean updateConfig(Config config);

    Map<String, Object> getExtraData();

    boolean isOpen();

    class Config {
        /**
         * Width over height: in the tests 16/9 gives a 280x157 window.
         */
        public float aspectRatio;
        public int x;
        public int y;

        public Config() {
        }

        public Config(float aspectRatio, int x, int y) {
            this.aspectRatio = aspectRatio;
            this.x = x;
            this.y = y;
        }
    }

    interface Listener {
        void onOpenFloatingWindowResult(int errorCode, Map<String, Object> resultData);

        void onCloseFloatingWindow(Map<String, Object> resultData);

        void onWindowViewUpdate(SurfaceView windowView);

        void onClickFloatingWindow(Context context);

        void onClickFloatingWindowCloseBtn(Context context);

        void onClickFloatingWindowRestoreBtn(Context context);

        void onCustomBtnClick(Context context, String btnName, Map<String, Object> params);

        /**
         * Whether a missing overlay permission leads to the permission screen.
         */
        default boolean onRequestOverlayPermission() {
            return true;
        }
    }
}
