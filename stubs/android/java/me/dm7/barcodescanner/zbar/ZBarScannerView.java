// Stand-in for the project: replaces ZBarScannerView (the ZBar library's native code cannot run on the host).
// No camera: a scanned code is handed in through handleScan(String).
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /** Delivers a scanned code to the handler while the camera is started. */
    public void handleScan(String contents) {
        if (cameraStarted && resultHandler != null) {
            Result result = new Result();
            result.setContents(contents);
            resultHandler.handleResult(result);
        }
    }
}
