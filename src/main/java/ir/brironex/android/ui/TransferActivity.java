/*
 * Moves subscriptions and configuration text between devices as QR codes, links, shared text or
 * saved files, and imports such transfers back into the Store. render rebuilds the whole screen
 * from the receive flag and builds either the send page or the receive page. The send page gathers
 * Store groups and profiles into options, packs the ticked ones into a TransferCodec.Envelope and
 * offers QR, link or file output. The receive page collects text from the scanner, an image, a
 * file, the clipboard or an incoming intent into receiveText, and previewImport decodes it and
 * imports it after confirmation. Blocking work runs in order on the single io thread and posts
 * results back with runOnUiThread, while request codes 31 to 34 link each startActivityForResult
 * call to its branch in onActivityResult.
 */
package ir.brironex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import ir.brironex.android.core.Profile;
import ir.brironex.android.core.Store;
import ir.brironex.android.core.TransferCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * All screen state lives in these fields, and the views they point to are replaced whenever render
 * runs.
 */
public final class TransferActivity extends Activity {
  /**
   * root and body are rebuilt on every render. receive chooses the page and survives recreation
   * through onSaveInstanceState.
   */
  private Store store; private Palette palette; private LinearLayout root, body; private boolean receive;
  /**
   * selected holds positions in options rather than the sources themselves, so both are cleared
   * together at the start of sendPage. Otherwise an old position could point at a different
   * source.
   */
  private final List<TransferCodec.Source> options = new ArrayList<>(); private final Set<Integer> selected = new HashSet<>();
  /**
   * receiveText is created anew by each receive render, so callbacks read the field to reach the
   * box currently on screen.
   */
  private CheckBox includeSettings; private TransferCodec.Envelope lastExport; private EditText receiveText;
  /**
   * The single-thread executor runs reads, decodes and saves one at a time in submission order.
   * outputFile keeps the last prepared file text until the save location comes back in
   * onActivityResult.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor(); private String outputFile = "";

  /**
   * Returns the Persian or the English string, as Language decides.
   */
  private String tr(String fa, String en){return Language.tr(fa, en);}
  /**
   * The screen opens on the receive page when it was on it before being recreated, or when
   * launched with the receive flag, a text extra, a data URI or a share. Light colours are used
   * unless the system night mode is on. Any setup failure shows a toast and closes the activity.
   */
  @Override public void onCreate(Bundle saved){super.onCreate(saved); Language.load(this); try{store=Store.get(this); boolean light=(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES; palette=new Palette(store.prefs,light); receive=(saved!=null&&saved.getBoolean("receive"))||getIntent().getBooleanExtra("receive",false)||getIntent().hasExtra("text")||getIntent().getData()!=null||Intent.ACTION_SEND.equals(getIntent().getAction()); render(); handle(getIntent());}catch(Exception error){Toast.makeText(this,tr("انتقال باز نشد","Cannot open transfer"),Toast.LENGTH_LONG).show(); finish();}}
  /**
   * A later intent always opens the receive page before handle runs. setIntent makes getIntent
   * return the new intent from then on.
   */
  @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent); setIntent(intent); receive=true; render(); handle(intent);}
  /**
   * Saves the current page so onCreate reopens the same tab after recreation.
   */
  @Override protected void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);out.putBoolean("receive",receive);}
  /**
   * shutdownNow interrupts the running job and drops any queued jobs that have not started.
   */
  @Override public void onDestroy(){io.shutdownNow();super.onDestroy();}
  /**
   * Checks sources in this order: the "text" extra, then the data URI, then a shared EXTRA_TEXT. A
   * content URI is read as a file and ends the method, while any other URI is taken as text. When
   * text is found, the receive page is rebuilt before the box is filled, because receiveText
   * exists only on that page. A share with no text falls back to reading EXTRA_STREAM as a file.
   */
  private void handle(Intent intent){String incoming=intent.getStringExtra("text"); if(incoming==null&&intent.getData()!=null){if("content".equals(intent.getData().getScheme())){readFile(intent.getData()); return;} incoming=intent.getDataString();} if(incoming==null&&Intent.ACTION_SEND.equals(intent.getAction())) incoming=intent.getStringExtra(Intent.EXTRA_TEXT); if(incoming!=null){receive=true;render();receiveText.setText(incoming);} else if(Intent.ACTION_SEND.equals(intent.getAction())){Uri uri=intent.getParcelableExtra(Intent.EXTRA_STREAM); if(uri!=null)readFile(uri);}}
  LinearLayout column(){LinearLayout layout=new LinearLayout(this);layout.setOrientation(LinearLayout.VERTICAL);return layout;}
  /**
   * -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Text direction and alignment follow
   * Language.english: left-to-right and left for English, right-to-left and right for Persian.
   */
  TextView label(String text,int sp,int tint){TextView view=new TextView(this);view.setText(text);view.setTextSize(sp);view.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));view.setTextDirection(Language.english?View.TEXT_DIRECTION_LTR:View.TEXT_DIRECTION_RTL);view.setTextColor(tint);view.setGravity(Language.english?Gravity.LEFT:Gravity.RIGHT);return view;}
  /**
   * Draws a full-width, centred accent label on a card-coloured rounded background with a 1dp
   * border, and adds 6dp above and below it.
   */
  void button(LinearLayout parent,String text,Runnable action){TextView view=label(text,14,palette.accent);view.setGravity(Gravity.CENTER);view.setPadding(dp(12),dp(12),dp(12),dp(12));GradientDrawable drawable=new GradientDrawable();drawable.setColor(palette.card);drawable.setCornerRadius(dp(14));drawable.setStroke(dp(1),palette.line);view.setBackground(drawable);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.setMargins(0,dp(6),0,dp(6));parent.addView(view,params);view.setOnClickListener(item->action.run());}
  /**
   * Converts dp to pixels and rounds the result. For example, at density 2.75, dp(12) is 12 × 2.75
   * = 33 px.
   */
  int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}

  /**
   * Rebuilds the whole tree and replaces the content view, so any text typed on the old page is
   * lost. Each tab sets receive and calls render again. The scroll area has height 0 and weight 1,
   * so it fills the space between the tabs and the Back button.
   */
  void render(){root=column();root.setPadding(dp(22),dp(16),dp(22),dp(12));root.setBackgroundColor(palette.bg);root.setFitsSystemWindows(true);setContentView(root);root.addView(label("QR Sync · Brironex",24,palette.ink));root.addView(label(tr("گوشی ⇄ ویندوز؛ انتقال انتخابی، حتی روی دو اینترنت متفاوت","Android ⇄ Windows. Selected transfers across different networks."),12,palette.muted));LinearLayout tabs=new LinearLayout(this);tabs.setOrientation(LinearLayout.HORIZONTAL);TextView send=label(tr("ارسال","Send"),16,receive?palette.muted:palette.accent);TextView get=label(tr("دریافت","Receive"),16,receive?palette.accent:palette.muted);send.setGravity(Gravity.CENTER);get.setGravity(Gravity.CENTER);send.setPadding(10,dp(18),10,dp(18));get.setPadding(10,dp(18),10,dp(18));tabs.addView(send,new LinearLayout.LayoutParams(0,-2,1));tabs.addView(get,new LinearLayout.LayoutParams(0,-2,1));send.setOnClickListener(item->{receive=false;render();});get.setOnClickListener(item->{receive=true;render();});root.addView(tabs);ScrollView scroll=new ScrollView(this);body=column();scroll.addView(body,new FrameLayout.LayoutParams(-1,-2));root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));if(receive)receivePage();else sendPage();button(root,tr("بازگشت","Back"),this::finish);}

  /**
   * Inside the store lock, a group with a URL becomes one "subscription" source carrying that URL.
   * A group without a URL joins the raw text of the profiles whose group equals its id, one per
   * line, and becomes one "configs" source if that text is not empty. Each profile from snapshot
   * is then added again as its own source, so a profile in a URL-less group appears twice. If a
   * step fails, the sources added so far stay and a toast is shown.
   */
  void sendPage(){options.clear();selected.clear();try{synchronized(store){for(JSONObject group:store.groups){String url=group.optString("url");if(!url.isEmpty())options.add(new TransferCodec.Source("subscription",group.optString("name"),url));else{StringBuilder block=new StringBuilder();for(Profile profile:store.profiles)if(profile.group.equals(group.optString("id"))){if(block.length()>0)block.append('\n');block.append(profile.raw);}if(block.length()>0)options.add(new TransferCodec.Source("configs",group.optString("name"),block.toString()));}}}for(Profile profile:store.snapshot())options.add(new TransferCodec.Source("configs",profile.name,profile.raw));}catch(Exception error){message(tr("بعضی منابع قابل انتقال نبودند","Some sources could not be prepared"));}
    body.addView(label(tr("هیچ موردی خودکار انتخاب نمی‌شود. اشتراک، آدرس اصلی را می‌فرستد؛ کانفیگ، خودِ متن را.","Nothing is selected automatically. A subscription sends its original URL; a configuration sends its exact content."),12,palette.muted));
    // refresh rebuilds the checkboxes for names that contain the query, ignoring case; an empty
    // query shows every source. Each checkbox keeps its position in options, so selections survive
    // filtering. Prepare copies selected into a TreeSet so sources keep list order. An empty
    // selection throws on purpose, which triggers the warning toast. The three prefs flags are
    // added only when the settings box is ticked, and the file text is built at this point.
    EditText search=new EditText(this);search.setHint(tr("جستجوی اشتراک یا کانفیگ","Search subscriptions or configurations"));search.setTextColor(palette.ink);search.setHintTextColor(palette.muted);body.addView(search);LinearLayout listBox=column();body.addView(listBox);Runnable refresh=()->{listBox.removeAllViews();String query=search.getText().toString().toLowerCase(Locale.ROOT);for(int index=0;index<options.size();index++){TransferCodec.Source source=options.get(index);if(!source.name.toLowerCase(Locale.ROOT).contains(query))continue;CheckBox check=new CheckBox(this);check.setText((source.kind.equals("subscription")?tr("اشتراک: ","Subscription: "):tr("کانفیگ / گروه: ","Config / group: "))+source.name);check.setTextColor(palette.ink);check.setButtonTintList(ColorStateList.valueOf(palette.accent));check.setChecked(selected.contains(index));int current=index;check.setOnCheckedChangeListener((button,checked)->{if(checked)selected.add(current);else selected.remove(current);});listBox.addView(check);}};refresh.run();search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence value,int start,int count,int after){}public void onTextChanged(CharSequence value,int start,int before,int count){refresh.run();}public void afterTextChanged(Editable value){}});includeSettings=new CheckBox(this);includeSettings.setText(tr("تنظیمات مشترک هم ارسال شوند (اختیاری)","Include shared settings (optional)"));includeSettings.setTextColor(palette.ink);includeSettings.setChecked(false);body.addView(includeSettings);button(body,tr("آماده‌کردن موارد انتخاب‌شده","Prepare selected items"),()->{try{TransferCodec.Envelope envelope=new TransferCodec.Envelope();for(Integer index:new TreeSet<>(selected))envelope.sources.add(options.get(index));if(envelope.sources.isEmpty())throw new IOException();if(includeSettings.isChecked())envelope.features.put("blockAds",store.prefs.getBoolean("ads",false)).put("blockAdultContent",store.prefs.getBoolean("adult",false)).put("routeIranDirect",store.prefs.getBoolean("iran",false));lastExport=envelope;outputFile=TransferCodec.file(envelope);showExport(envelope);}catch(Exception error){message(tr("حداقل یک مورد معتبر انتخاب کن","Select at least one valid item"));}});body.addView(label(tr("داده انتقال رمزنگاری نشده است؛ QR و فایل را فقط به دستگاه مورد اعتماد بده.","Transfer data is not encrypted. Share its QR or file only with a trusted device."),12,palette.muted));}

  /**
   * The raw value itself becomes the link when there is exactly one source, no features, and that
   * source is either a subscription or a single profile. Otherwise TransferCodec.link builds the
   * link, and an IOException leaves it null, so only the save choice remains. With a link, the
   * choices are numbered 0 to 3 and 3 means save. Without one, the single choice is 0 and the null
   * link sends it to saveFile.
   */
  void showExport(TransferCodec.Envelope envelope) throws Exception{String link=null;if(envelope.sources.size()==1&&envelope.features.length()==0&&(envelope.sources.get(0).kind.equals("subscription")||envelope.sources.get(0).profiles.size()==1))link=envelope.sources.get(0).value;else try{link=TransferCodec.link(envelope);}catch(IOException ignored){}List<String> choices=new ArrayList<>();if(link!=null){choices.add(tr("نمایش QR","Show QR"));choices.add(tr("کپی لینک","Copy link"));choices.add(tr("اشتراک‌گذاری لینک","Share link"));}choices.add(tr("ذخیره فایل Brironex","Save Brironex file"));String finalLink=link;new AlertDialog.Builder(this).setTitle(tr("ارسال به Brironex ویندوز یا گوشی","Send to Brironex on Windows or Android")).setItems(choices.toArray(new String[0]),(dialog,which)->{if(finalLink==null||which==3)saveFile();else if(which==0)showQr(finalLink);else if(which==1){getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Brironex transfer",finalLink));message(tr("کپی شد","Copied"));}else startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,finalLink),"Brironex"));}).setNegativeButton(tr("بستن","Close"),null).show();}
  /**
   * The size is measured in UTF-8 bytes, so non-Latin text counts for more. Text over MAX_QR goes
   * to saving a file instead. The 700 × 700 code uses error correction level M and a 2-module
   * margin. The pixel array of 490000 = 700 × 700 entries is filled row by row with opaque black
   * or white.
   */
  void showQr(String text){if(text.getBytes(StandardCharsets.UTF_8).length>TransferCodec.MAX_QR){message(tr("این بسته برای QR بزرگ است؛ فایل Brironex را ذخیره و منتقل کن","Too large for QR. Save and transfer a Brironex file."));saveFile();return;}try{Map<EncodeHintType,Object> hints=new EnumMap<>(EncodeHintType.class);hints.put(EncodeHintType.ERROR_CORRECTION,ErrorCorrectionLevel.M);hints.put(EncodeHintType.CHARACTER_SET,"UTF-8");hints.put(EncodeHintType.MARGIN,2);BitMatrix matrix=new MultiFormatWriter().encode(text,BarcodeFormat.QR_CODE,700,700,hints);Bitmap bitmap=Bitmap.createBitmap(700,700,Bitmap.Config.ARGB_8888);int[] pixels=new int[490000];for(int y=0;y<700;y++)for(int x=0;x<700;x++)pixels[y*700+x]=matrix.get(x,y)?0xff000000:0xffffffff;bitmap.setPixels(pixels,0,700,0,0,700,700);ImageView view=new ImageView(this);view.setImageBitmap(bitmap);view.setAdjustViewBounds(true);view.setPadding(dp(18),dp(18),dp(18),dp(18));new AlertDialog.Builder(this).setTitle(tr("در Brironex مقصد اسکن کن","Scan inside Brironex on the receiving device")).setView(view).setPositiveButton(tr("تمام","Done"),null).show();}catch(Exception error){message(tr("QR ساخته نشد؛ از فایل استفاده کن","Cannot create QR; use a file"));}}
  /**
   * Asks the user for a save location under request code 33. onActivityResult then writes
   * outputFile to the returned URI.
   */
  void saveFile(){startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,"Brironex-transfer.brironex"),33);}

  /**
   * Scanner, image and file pickers return under codes 31, 34 and 32. Pasting uses only the first
   * clip item, turned into text, and does nothing when the clipboard is empty. A preview reads the
   * box's current text.
   */
  void receivePage(){body.addView(label(tr("اسکن در Brironex، چسباندن لینک یا ورود فایل؛ پیش از افزودن همه موارد را می‌بینی.","Scan in Brironex, paste a link or import a file. Review everything before adding."),12,palette.muted));button(body,tr("اسکن QR از Brironex ویندوز / گوشی","Scan QR from Brironex Windows / Android"),()->startActivityForResult(new Intent(this,QrActivity.class),31));button(body,tr("خواندن QR از تصویر","Read QR from image"),()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),34));button(body,tr("ورود فایل .brironex / JSON","Import .brironex / JSON file"),()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),32));receiveText=new EditText(this);receiveText.setTextSize(13);receiveText.setPadding(dp(12),dp(12),dp(12),dp(12));receiveText.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));receiveText.setMinLines(4);receiveText.setMaxLines(5);receiveText.setGravity(Gravity.TOP);receiveText.setTextColor(palette.ink);receiveText.setHintTextColor(palette.muted);receiveText.setHint(tr("لینک، بسته Brironex یا متن کانفیگ‌ها را اینجا بچسبان","Paste a link, Brironex transfer or configuration text"));receiveText.setTextDirection(View.TEXT_DIRECTION_LTR);body.addView(receiveText);button(body,tr("چسباندن از کلیپ‌بورد","Paste from clipboard"),()->{ClipboardManager clipboard=getSystemService(ClipboardManager.class);if(clipboard.hasPrimaryClip())receiveText.setText(clipboard.getPrimaryClip().getItemAt(0).coerceToText(this));});button(body,tr("بررسی و پیش‌نمایش","Validate & preview"),()->previewImport(receiveText.getText().toString()));body.addView(label(tr("ساب فیلتر است؟ متن کانفیگ‌ها را از پنل کپی و اینجا وارد کن. لینک ساب را هم جدا ذخیره کن تا بعداً تازه‌سازی شود.","Subscription blocked? Copy configurations from the provider panel and paste them here. Save the original subscription URL separately for later refresh."),12,palette.muted));}
  /**
   * Runs off the UI thread. If decoding fails, text that starts with "brironex:" or "{" is treated
   * as a broken package and reported as invalid. Any other text is wrapped as one "configs" source
   * of pasted configurations. The confirm button re-checks that the input box still holds exactly
   * the previewed text, so a summary never imports content the user has since edited.
   */
  void previewImport(String text){io.execute(()->{try{TransferCodec.Envelope envelope;try{envelope=TransferCodec.decode(text);}catch(Exception failure){if(text.trim().startsWith("brironex:")||text.trim().startsWith("{"))throw failure;envelope=new TransferCodec.Envelope();envelope.sources.add(new TransferCodec.Source("configs",tr("کانفیگ‌های کپی‌شده","Pasted configurations"),text));}final TransferCodec.Envelope finalEnvelope=envelope;StringBuilder summary=new StringBuilder();int subscriptions=0,configs=0;for(TransferCodec.Source source:envelope.sources){if(source.kind.equals("subscription"))subscriptions++;else configs+=source.profiles.size();summary.append(source.kind.equals("subscription")?tr("اشتراک: ","Subscription: "):tr("گروه: ","Group: ")).append(source.name.isEmpty()?"—":source.name).append('\n');}summary.insert(0,subscriptions+tr(" اشتراک، "," subscriptions, ")+configs+tr(" کانفیگ\n\n"," configurations\n\n"));runOnUiThread(()->{LinearLayout box=column();box.setPadding(dp(22),dp(8),dp(22),dp(8));box.addView(label(summary.toString(),14,palette.ink));CheckBox settings=new CheckBox(this);settings.setText(tr("تنظیمات مشترک هم اعمال شوند (اختیاری)","Apply shared settings (optional)"));settings.setTextColor(palette.ink);settings.setChecked(false);settings.setEnabled(finalEnvelope.features.length()>0);box.addView(settings);box.addView(label(tr("ورود، افزایشی است؛ VPN و اطلاعات قبلی تغییر نمی‌کنند. تنظیمات پشتیبانی‌نشده فعال نمی‌شوند.","Import adds data. It does not change the active VPN or delete existing profiles. Unsupported settings are not enabled."),11,palette.muted));new AlertDialog.Builder(this).setTitle(tr("پیش‌نمایش انتقال","Transfer preview")).setView(box).setPositiveButton(tr("تأیید و افزودن","Confirm & add"),(dialog,which)->{try{if(!receiveText.getText().toString().equals(text))throw new IOException("INPUT_CHANGED");message(store.importTransfer(finalEnvelope,settings.isChecked())+tr(" مورد اضافه شد؛ برای تازه‌سازی ساب به اشتراک‌ها برو"," items added; refresh subscriptions when online"));}catch(Exception error){message(tr("ورود انجام نشد؛ بسته یا متن را دوباره بررسی کن","Import failed; review the package and try again"));}}).setNegativeButton(tr("انصراف","Cancel"),null).show();});}catch(Exception error){runOnUiThread(()->message(tr("بسته معتبر نیست یا نسخه و اندازه پشتیبانی نمی‌شود","Invalid transfer, unsupported version or size limit exceeded")));}});}
  /**
   * Reads the stream through TransferCodec.read with the MAX_JSON limit and turns the bytes into
   * UTF-8 text. Back on the UI thread it opens the receive page and fills the box, without
   * starting a preview.
   */
  void readFile(Uri uri){io.execute(()->{try(InputStream stream=getContentResolver().openInputStream(uri)){String text=TransferCodec.utf8(TransferCodec.read(stream,TransferCodec.MAX_JSON));runOnUiThread(()->{receive=true;render();receiveText.setText(text);});}catch(Exception error){runOnUiThread(()->message(tr("فایل خوانده نشد یا بزرگ است","Cannot read file or size limit exceeded")));}});}
  /**
   * A bounds-only first pass reads the image size without decoding pixels. The sample size then
   * doubles until the longest side divided by it is at most 1600. For a 4000 px side, 4000 and
   * 2000 are too large and 1000 fits, so the sample is 4. A null bitmap or a failed QR decode
   * shows the same toast.
   */
  void readImage(Uri uri){io.execute(()->{try{BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;try(InputStream stream=getContentResolver().openInputStream(uri)){BitmapFactory.decodeStream(stream,null,bounds);}int sample=1,largest=Math.max(bounds.outWidth,bounds.outHeight);while(largest/sample>1600)sample*=2;BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=sample;Bitmap bitmap;try(InputStream stream=getContentResolver().openInputStream(uri)){bitmap=BitmapFactory.decodeStream(stream,null,options);}if(bitmap==null)throw new IOException();int[] pixels=new int[bitmap.getWidth()*bitmap.getHeight()];bitmap.getPixels(pixels,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());Result result=new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(),bitmap.getHeight(),pixels))));bitmap.recycle();runOnUiThread(()->receiveText.setText(result.getText()));}catch(Exception error){runOnUiThread(()->message(tr("QR معتبری در تصویر پیدا نشد","No valid QR found in the image")));}});}
  /**
   * Cancelled results and results without data are ignored. For code 33, outputFile is copied into
   * a local before the background write, so a later Prepare cannot change what gets written to
   * this document.
   */
  @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(resultCode!=RESULT_OK||data==null)return;if(requestCode==31)receiveText.setText(data.getStringExtra("text"));else if(requestCode==32&&data.getData()!=null)readFile(data.getData());else if(requestCode==34&&data.getData()!=null)readImage(data.getData());else if(requestCode==33&&data.getData()!=null){String output=outputFile;io.execute(()->{try(OutputStream stream=getContentResolver().openOutputStream(data.getData())){stream.write(output.getBytes(StandardCharsets.UTF_8));runOnUiThread(()->message(tr("فایل ذخیره شد؛ خصوصی نگه دار","File saved; keep it private")));}catch(Exception error){runOnUiThread(()->message(tr("فایل ذخیره نشد","Could not save file")));}});}}
  /**
   * Every status and error message on this screen goes through this long toast.
   */
  void message(String text){Toast.makeText(this,text,Toast.LENGTH_LONG).show();}
}
