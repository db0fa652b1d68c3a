/*
 * Shows a square camera preview under an animated corner overlay and returns the first QR code it
 * decodes as the "text" extra of a RESULT_OK result. The camera needs both a live preview surface
 * and the camera permission, so open() is called from surfaceCreated, onResume and the permission
 * result, and returns early until both hold. Preview frames are copied one at a time and decoded
 * with ZXing on a single background thread. The volatile decoding and finished flags are shared
 * between the frame callback and that thread, and they decide which frames are taken.
 */
package ir.brironex.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * QR scanner using the framework Camera API and ZXing.
 * Camera frames are decoded on the device only.
 */
public final class QrActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
  private Camera camera;
  private SurfaceView preview;
  /**
   * True from the moment a frame is queued until its decode attempt ends, so frames arriving
   * meanwhile are dropped rather than queued.
   */
  private volatile boolean decoding;
  /**
   * Set once a code is decoded or the activity is destroyed, after which no further frame is
   * accepted.
   */
  private volatile boolean finished;
  /**
   * A single worker thread means decode attempts never overlap.
   */
  private final ExecutorService decoder = Executors.newSingleThreadExecutor();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Language.load(this);
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER);
    column.setBackgroundColor(MainActivity.BG);
    column.setPadding(24, 24, 24, 24);
    column.setFitsSystemWindows(true);

    TextView title = new TextView(this);
    title.setText(Language.tr("\u0627\u0633\u06a9\u0646 \u06a9\u0627\u0646\u0641\u06cc\u06af", "Scan configuration"));
    title.setTextSize(23);
    title.setTextColor(MainActivity.INK);
    title.setGravity(Gravity.CENTER);
    column.addView(title);

    TextView description = new TextView(this);
    description.setText(Language.tr("\u06a9\u062f QR \u0631\u0627 \u062f\u0631\u0648\u0646 \u0642\u0627\u0628 \u0642\u0631\u0627\u0631 \u062f\u0647\u06cc\u062f", "Place the QR code inside the frame"));
    description.setTextColor(MainActivity.MUTED);
    description.setGravity(Gravity.CENTER);
    description.setPadding(12, 18, 12, 24);
    column.addView(description);

    FrameLayout viewport = new FrameLayout(this);
    // Square viewport side in pixels: a 1080 px wide screen at density 3 gives min(1008, 900) =
    // 900.
    int size = Math.min(getResources().getDisplayMetrics().widthPixels - 72,
        (int) (getResources().getDisplayMetrics().density * 300f));
    preview = new SurfaceView(this);
    viewport.addView(preview, new FrameLayout.LayoutParams(-1, -1));
    ScannerFrame overlay = new ScannerFrame(this);
    viewport.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
    column.addView(viewport, new LinearLayout.LayoutParams(size, size));

    TextView privacy = new TextView(this);
    privacy.setText(Language.tr(
        "\u062a\u0635\u0648\u06cc\u0631 \u062f\u0648\u0631\u0628\u06cc\u0646 \u0641\u0642\u0637 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u067e\u0631\u062f\u0627\u0632\u0634 \u0645\u06cc\u200c\u0634\u0648\u062f",
        "Camera frames are processed only on your device"));
    privacy.setTextColor(MainActivity.MUTED);
    privacy.setGravity(Gravity.CENTER);
    privacy.setPadding(12, 24, 12, 24);
    column.addView(privacy);

    Button cancel = new Button(this);
    cancel.setText(Language.tr(Language.t("\u0627\u0646\u0635\u0631\u0627\u0641"), "Cancel"));
    cancel.setOnClickListener((view) -> finish());
    column.addView(cancel);
    setContentView(column);

    // Registered before the permission check, so once permission exists, surface creation alone is
    // enough to reach open().
    preview.getHolder().addCallback(this);
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
    }
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
    super.onRequestPermissionsResult(code, permissions, grants);
    // Only the first entry is checked because only the camera was requested; an empty array, as
    // from an interrupted request, counts as denial and closes the screen.
    if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
      open();
    } else {
      Toast.makeText(this,
          Language.t("\u0628\u062f\u0648\u0646 \u0645\u062c\u0648\u0632 \u062f\u0648\u0631\u0628\u06cc\u0646 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u0644\u06cc\u0646\u06a9 \u0631\u0627 \u0627\u0632 \u06a9\u0644\u06cc\u067e\u200c\u0628\u0648\u0631\u062f \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f"),
          Toast.LENGTH_LONG).show();
      finish();
    }
  }

  private void open() {
    // Prevents a second open and defers opening until the surface exists; a later caller retries.
    if (camera != null || !preview.getHolder().getSurface().isValid()) return;
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
    try {
      camera = Camera.open();
      Camera.Parameters parameters = camera.getParameters();
      if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
      // The first listed size is the fallback, and a size replaces it only if its width is in
      // 640–1280 and strictly closer to 960. For widths 1920, 1280, 640: 1280 (distance 320)
      // replaces 1920 (distance 960), and 640 ties at 320, so 1280 stays.
      Camera.Size chosen = sizes.get(0);
      for (Camera.Size size : sizes) {
        if (size.width >= 640 && size.width <= 1280 &&
            Math.abs(size.width - 960) < Math.abs(chosen.width - 960)) chosen = size;
      }
      parameters.setPreviewSize(chosen.width, chosen.height);
      camera.setParameters(parameters);
      // Rotates only the on-screen preview; the frame bytes keep the sensor's orientation.
      camera.setDisplayOrientation(90);
      camera.setPreviewDisplay(preview.getHolder());
      camera.setPreviewCallback(this);
      camera.startPreview();
    } catch (Exception error) {
      release();
      Toast.makeText(this, Language.t("\u062f\u0648\u0631\u0628\u06cc\u0646 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a"), Toast.LENGTH_LONG).show();
      finish();
    }
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    // Frames that fail this check are skipped without any work, and the worker is the only place
    // that clears the flag.
    if (decoding || finished) return;
    decoding = true;
    Camera.Size size = camera.getParameters().getPreviewSize();
    // The worker gets its own array, independent of the one passed to this callback.
    byte[] snapshot = data.clone();
    decoder.execute(() -> {
      try {
        // Crops a centred square from the luminance plane: for 1280x720, the side is 720 with the
        // left edge at 280 and the top at 0.
        int side = Math.min(size.width, size.height);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
            snapshot, size.width, size.height, (size.width - side) / 2, (size.height - side) / 2,
            side, side, false);
        MultiFormatReader reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        // Set before posting finish so frames arriving while the activity closes are skipped.
        finished = true;
        runOnUiThread(() -> {
          setResult(RESULT_OK, new Intent().putExtra("text", result.getText()));
          finish();
        });
      } catch (Exception ignored) {
        // Most frames contain no readable QR code.
      } finally {
        // Cleared on success and failure alike so the next frame can be taken.
        decoding = false;
      }
    });
  }

  private void release() {
    if (camera != null) {
      // The callback is detached first so no frame arrives during teardown; the null check keeps
      // repeated calls from onPause and surfaceDestroyed harmless.
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }

  @Override protected void onResume() { super.onResume(); if (preview != null) open(); }
  @Override protected void onPause() { release(); super.onPause(); }
  /**
   * finished stops new frames from being accepted, and shutdownNow interrupts any running decode
   * and discards queued ones.
   */
  @Override protected void onDestroy() { finished = true; decoder.shutdownNow(); super.onDestroy(); }
  @Override public void surfaceCreated(SurfaceHolder holder) { open(); }
  @Override public void surfaceDestroyed(SurfaceHolder holder) { release(); }
  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  private static final class ScannerFrame extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    ScannerFrame(Context context) {
      super(context);
    }

    @Override protected void onDraw(Canvas canvas) {
      float width = getWidth();
      float height = getHeight();
      // Each bracket arm is 16% of the width, for example 96 px on a 600 px view.
      float corner = width * 0.16f;
      paint.setColor(MainActivity.GOLD);
      paint.setStrokeWidth(5f);
      paint.setStyle(Paint.Style.STROKE);
      // Draws the top-left bracket four times, rotated by 0, 90, 180 and 270 degrees about the
      // centre; this lands on the four corners because the viewport is square.
      for (int rotation = 0; rotation < 4; rotation++) {
        canvas.save();
        canvas.rotate(rotation * 90f, width / 2f, height / 2f);
        canvas.drawLine(5f, 5f, 5f + corner, 5f, paint);
        canvas.drawLine(5f, 5f, 5f, 5f + corner, paint);
        canvas.restore();
      }
      paint.setStrokeWidth(2f);
      // The scan line moves from 20 to height−20 every 2400 ms; 1200 ms into a cycle it is at 20 +
      // 0.5·(height−40), the vertical centre, and at the end of a cycle it jumps back to the top.
      float line = 20f + ((SystemClock.uptimeMillis() % 2400) / 2400f) * (height - 40f);
      canvas.drawLine(15f, line, width - 15f, line, paint);
      // Requests another draw about every 32 ms, so the animation keeps running while the view is
      // shown.
      postInvalidateDelayed(32);
    }
  }
}
