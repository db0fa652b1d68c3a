/*
 * Drives the servers page of MainActivity, TransferActivity and QrActivity under Robolectric.
 * Views are found by visible text or content description through TestSupport and clicked, and the
 * tests then check Store contents, the intents started for results, dialogs and toasts. Each test
 * prepares the store through TestSupport.freshStore before launching an activity, so the page
 * renders that data. Work that finishes off the main thread (preview, import, server tests, QR
 * decoding) is awaited with TestSupport.until and a millisecond timeout rather than asserted at
 * once.
 */
package ir.brironex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import ir.brironex.android.core.CoreRuntime;
import ir.brironex.android.core.Store;
import ir.brironex.android.core.TransferCodec;
import ir.brironex.android.ui.MainActivity;
import ir.brironex.android.ui.QrActivity;
import ir.brironex.android.ui.TransferActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * Builds a fully set-up MainActivity and clicks the view described as "سرورها" to show the
     * servers page that most tests start from.
     */
    private MainActivity serversPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.described(activity.getWindow().getDecorView(), "سرورها").performClick();
        return activity;
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void listSelectFavouriteAndDelete() throws Exception {
        Store store = TestSupport.freshStore();
        TestSupport.add(store, TestSupport.vless(443, "First"), TestSupport.vless(8443, "Second"));
        MainActivity activity = serversPage();
        assertNotNull(TestSupport.find(screen(activity), "First"));
        // A plain tap on a row makes that profile the selected one in the store.
        TestSupport.find(screen(activity), "Second").performClick();
        assertEquals("Second", store.selected().name);

        // Item 0 of the long-press menu marks the profile as a favourite. The row is then
        // relabelled with a star prefix, and the flag is still set when read back through a newly
        // obtained store.
        TestSupport.find(screen(activity), "Second").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNotNull(TestSupport.find(screen(activity), "★ Second"));
        assertTrue(TestSupport.freshStore().selected().favorite);

        // A new activity is built so the list is rendered again before deleting. Item 2 of the
        // same long-press menu removes "First", leaving one profile.
        activity = serversPage();
        TestSupport.find(screen(activity), "First").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertNull(TestSupport.find(screen(activity), "First"));
        assertEquals(1, Store.get(activity).snapshot().size());
    }

    @Test
    public void clipboardImportGoesThroughTransferPreview() throws Exception {
        Store store = TestSupport.freshStore();
        MainActivity activity = serversPage();
        // With an empty clipboard the button starts nothing; only after text is placed on the
        // clipboard does it open TransferActivity for a result.
        TestSupport.described(screen(activity), "از کلیپ‌بورد").performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        String links = TestSupport.vless(443, "One") + "\n" + TestSupport.vless(444, "Two");
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("links", links));
        TestSupport.described(screen(activity), "از کلیپ‌بورد").performClick();
        Intent transfer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TransferActivity.class.getName(), transfer.getComponent().getClassName());
        // The clipboard text is passed unchanged as the "text" extra, and TransferActivity does
        // the parsing.
        assertEquals(links, transfer.getStringExtra("text"));

        TransferActivity receive = Robolectric.buildActivity(TransferActivity.class, transfer).setup().get();
        // The preview runs off the main thread, so the test waits for its dialog and then confirms
        // with the positive button.
        TestSupport.find(screen(receive), "بررسی و پیش‌نمایش").performClick();
        TestSupport.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.until(() -> store.snapshot().size() == 2, 5000);
        // Delivering the result back to MainActivity, even as RESULT_CANCELED, is followed by the
        // new "Two" row appearing on its list.
        shadowOf(activity).receiveResult(transfer, Activity.RESULT_CANCELED, null);
        assertNotNull(TestSupport.find(screen(activity), "Two"));
    }

    @Test
    public void qrScannerReturnsTheTextOfACameraFrame() throws Exception {
        TestSupport.freshStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QrActivity> controller = Robolectric.buildActivity(QrActivity.class).setup();
        QrActivity scanner = controller.get();
        // The scanner keeps its camera in a private field, read by reflection, so the fake frame
        // can match its preview size.
        Field field = QrActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = TestSupport.vless(443, "Scanned");
        // The QR code is square, with its side equal to the shorter preview dimension so it fits
        // in the frame.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(size.width, size.height), Math.min(size.width, size.height));
        // Frame size for a YUV preview: width×height luma bytes plus half as many chroma bytes.
        // For example, 640×480 gives 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, and the luma loop below then overwrites the first width×height
        // bytes.
        java.util.Arrays.fill(frame, (byte) 128);
        // Offsets that centre the matrix; pixels outside it are treated as light.
        int left = (size.width - matrix.getWidth()) / 2, top = (size.height - matrix.getHeight()) / 2;
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) {
                int mx = x - left, my = y - top;
                boolean dark = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight() && matrix.get(mx, my);
                // Only the luma plane is written: dark modules become 0 and everything else 255.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        ShadowCamera shadow = shadowOf(camera);
        // Hands the frame to the activity's preview callback, which decodes it and finishes with
        // the text as a RESULT_OK extra.
        shadow.invokePreviewCallback(frame);
        TestSupport.until(scanner::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(text, shadowOf(scanner).getResultIntent().getStringExtra("text"));
    }

    @Test
    public void qrButtonOpensTransferWithTheScannedText() throws Exception {
        TestSupport.freshStore();
        MainActivity activity = serversPage();
        TestSupport.described(screen(activity), "اسکن QR").performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QrActivity.class.getName(), scan.getComponent().getClassName());
        // A scan result is passed straight to TransferActivity as its "text" extra, without being
        // parsed here.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("text", "brironex://import?v=1&data=x"));
        Intent transfer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TransferActivity.class.getName(), transfer.getComponent().getClassName());
        assertEquals("brironex://import?v=1&data=x", transfer.getStringExtra("text"));
    }

    @Test
    public void testingServersShowsEachResultAndRefusesWhileTheEngineIsBusy() throws Exception {
        Store store = TestSupport.freshStore();
        // The local SOCKS port and both servers use free ports with nothing listening, so every
        // server test gets no answer.
        store.prefs.edit().putInt("socksPort", TestSupport.freePort()).commit();
        TestSupport.add(store, TestSupport.vless(TestSupport.freePort(), "Quiet"), TestSupport.vless(TestSupport.freePort(), "Still"));
        MainActivity activity = serversPage();
        TestSupport.find(screen(activity), "تست سرورها").performClick();
        // Waits up to 20 s for the summary saying no server responded; each row, such as "Still",
        // then ends with the no-response label.
        TestSupport.until(() -> TestSupport.find(screen(activity), "هیچ سروری پاسخ نداد") != null, 20000);
        assertTrue(TestSupport.find(screen(activity), "Still").getText().toString().endsWith("بدون پاسخ"));

        // Holding the runtime lease makes the engine look busy, so a second run shows the "another
        // test or connection is running" toast. The lease is released so it is not left held.
        CoreRuntime.LEASE.acquire();
        TestSupport.find(screen(activity), "تست سرورها").performClick();
        TestSupport.until(() -> "تست یا اتصال دیگری در جریان است".equals(ShadowToast.getTextOfLatestToast()), 5000);
        CoreRuntime.LEASE.release();
    }

    @Test
    public void sendPageLinkDecodesToTheChosenSources() throws Exception {
        Store store = TestSupport.freshStore();
        TestSupport.add(store, TestSupport.vless(443, "One"), TestSupport.vless(444, "Two"));
        MainActivity activity = serversPage();
        TestSupport.find(screen(activity), "QR Sync").performClick();
        // "QR Sync" opens TransferActivity for a result, and the test builds that activity from
        // the started intent.
        TransferActivity send = Robolectric.buildActivity(TransferActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        TestSupport.find(screen(send), "One").performClick();
        TestSupport.find(screen(send), "Two").performClick();
        TestSupport.find(screen(send), "آماده‌کردن موارد انتخاب‌شده").performClick();
        // After both rows are selected and prepared, item 1 of the dialog puts a link on the
        // clipboard, which is then decoded with TransferCodec.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String link = send.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        TransferCodec.Envelope envelope = TransferCodec.decode(link);
        assertEquals(2, envelope.sources.size());
        assertEquals("One", envelope.sources.get(0).name);
        // Sources keep the list order: the first carries the profile name, and the second's value
        // is the raw link of the second stored profile.
        assertEquals(store.snapshot().get(1).raw, envelope.sources.get(1).value);
    }

    @Test
    public void scanResultReachesTheReceivePageAfterRecreation() throws Exception {
        TestSupport.freshStore();
        ActivityController<TransferActivity> controller = Robolectric.buildActivity(TransferActivity.class).setup();
        TestSupport.find(screen(controller.get()), "دریافت").performClick();
        TestSupport.find(screen(controller.get()), "اسکن QR").performClick();
        // The request code is taken before recreation so the result can be delivered to the new
        // instance as if the scanner had returned.
        int request = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;
        controller.recreate();
        String text = TestSupport.vless(443, "Scanned");
        shadowOf(controller.get()).callOnActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("text", text));
        // The scanned text reaches the receive page of the recreated activity, so the page and its
        // input survive recreation.
        assertNotNull(TestSupport.find(screen(controller.get()), text));
    }

    @Test
    public void importLinksAndSharesOpenTransfer() {
        // Checks the manifest's filters: import links and plain-text or JSON shares all resolve to
        // TransferActivity.
        android.content.pm.PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent[] intents = {new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("brironex://import?v=1&data=x")),
                new Intent(Intent.ACTION_SEND).setType("text/plain"), new Intent(Intent.ACTION_SEND).setType("application/json")};
        for (Intent intent : intents)
            assertEquals(TransferActivity.class.getName(), manager.resolveActivity(intent, 0).activityInfo.name);
    }
}
