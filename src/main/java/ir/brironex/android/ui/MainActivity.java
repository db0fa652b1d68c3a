/*
 * Builds the app's only screen in code and drives connecting, server management and settings from
 * it. onCreate loads the Store and a Palette, copies the palette into the public static colours,
 * renders, and registers a receiver for the service's CHANGED broadcast. On that broadcast,
 * refresh re-reads the service's static phase, messages, traffic counters and start time. render
 * throws away the previous view tree and builds the chosen page into body, so handlers that change
 * stored profiles or groups call render afterwards. Network, file and test work runs on the io
 * pool and posts results back with runOnUiThread; onDestroy shuts the pool down.
 */
package ir.brironex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ir.brironex.android.core.ConfigBuilder;
import ir.brironex.android.core.Profile;
import ir.brironex.android.core.QualityTester;
import ir.brironex.android.core.Store;
import ir.brironex.android.core.SubscriptionClient;
import ir.brironex.android.core.UpdatePolicy;
import ir.brironex.android.vpn.BrironexVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The start screen. The home, servers and settings pages are switched by the icons at the bottom;
 * views are built in code, and every page is rebuilt by render.
 */
public final class MainActivity extends Activity {
  /** Read by QrActivity: the original theme's colours until onCreate applies the palette. */
  public static int BG = 0xff140f08, INK = 0xfff2ece1, MUTED = 0xff9d9485, GOLD = 0xffffb52e;
  private static final String AUTHORITY = "ir.brironex.android.profiles";
  /**
   * Spinners show these by position and saveSettings maps the chosen position back into the array,
   * so the spinner entries must stay in this order; for example, position 3 of the appearance
   * spinner saves "dark".
   */
  private static final String[] MODES = {"theme", "system", "light", "dark"}, STRATEGIES = {"UseIPv4", "UseIP", "UseIPv6"};
  /**
   * body is the column that render creates each time and that card and button add to. page selects
   * what render builds, and any value other than "servers" or "settings" builds home.
   * pendingAction holds connect's action while the consent activity is open, until startVpn reads
   * it.
   */
  private Store store; private Palette palette; private LinearLayout body; private String page = "home"; private String pendingAction;
  /**
   * render nulls these and only home() (or servers() for progress) sets them again, so refresh
   * returns at once on other pages and test callbacks null-check progress.
   */
  private BrandView power; private TextView phase, status, traffic, server, usage, progress;
  /**
   * Each subscription fetch, profile export, quality test and update check gets its own thread
   * without queueing; shutdownNow in onDestroy interrupts whatever is still running.
   */
  private final ExecutorService io = Executors.newCachedThreadPool();
  /**
   * Registered in onCreate only after the store loads, which is why onDestroy unregisters only
   * when store is non-null.
   */
  private final BroadcastReceiver changed = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { refresh(); } };

  /**
   * The Persian text comes first and the English second; the choice follows the language that
   * Language.load read in onCreate.
   */
  private String tr(String fa, String en){return Language.tr(fa, en);}

  /**
   * Language.load runs before any text is built, so tr and the text direction in label follow the
   * saved language. If the Store can't be read, the activity finishes before it registers
   * anything.
   */
  @Override public void onCreate(Bundle saved){super.onCreate(saved); Language.load(this);
    try{store=Store.get(this);}catch(Exception error){message(tr("اطلاعات برنامه خوانده نشد","Cannot read the app's data")); finish(); return;}
    // light is true unless the system is in night mode; Palette gets it together with the stored
    // preferences. The static colours are overwritten before render, so QrActivity then sees the
    // chosen palette.
    boolean light=(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES;
    palette=new Palette(store.prefs,light); BG=palette.bg; INK=palette.ink; MUTED=palette.muted; GOLD=palette.accent; render();
    IntentFilter filter=new IntentFilter(BrironexVpnService.CHANGED);
    // From API 33 a runtime receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
    // keeps other apps from sending to it.
    if(Build.VERSION.SDK_INT>=33)registerReceiver(changed,filter,RECEIVER_NOT_EXPORTED);else registerReceiver(changed,filter);
    // The Connect action of the service's disconnect notification.
    if(getIntent().getBooleanExtra("connect",false))connect(null);
    // The update check starts last, after the screen exists, because its dialog needs a window.
    checkUpdate();}
  /**
   * Brings the home labels up to date when the screen returns, since the traffic counters and
   * elapsed time otherwise change only on a broadcast.
   */
  @Override protected void onResume(){super.onResume(); refresh();}
  @Override public void onDestroy(){if(store!=null)unregisterReceiver(changed); io.shutdownNow(); super.onDestroy();}

  LinearLayout column(){LinearLayout layout=new LinearLayout(this);layout.setOrientation(LinearLayout.VERTICAL);return layout;}
  /**
   * Full width with wrapped height; direction and gravity follow Language.english, so Persian text
   * is right-to-left and right-aligned.
   */
  TextView label(String text,int sp,int tint){TextView view=new TextView(this);view.setText(text);view.setTextSize(sp);view.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));view.setTextDirection(Language.english?View.TEXT_DIRECTION_LTR:View.TEXT_DIRECTION_RTL);view.setTextColor(tint);view.setGravity(Language.english?Gravity.LEFT:Gravity.RIGHT);return view;}
  /**
   * The label is added to body straight away, so card may only be called while a page builder is
   * filling the current column.
   */
  TextView card(String text,int fill,int stroke){TextView view=label(text,14,palette.ink);view.setPadding(dp(14),dp(10),dp(14),dp(10));GradientDrawable drawable=new GradientDrawable();drawable.setColor(fill);drawable.setCornerRadius(dp(14));drawable.setStroke(dp(1),stroke);view.setBackground(drawable);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.setMargins(0,dp(4),0,dp(4));view.setLayoutParams(params);body.addView(view);return view;}
  void button(String text,Runnable action){TextView view=card(text,palette.card,palette.line);view.setTextColor(palette.accent);view.setGravity(Gravity.CENTER);view.setOnClickListener(item->action.run());}
  /**
   * Each box has weight 1 and width 0, so the icons in a row share its width equally. The caption
   * doubles as the content description, which the tests use to find and click the icon.
   */
  void icon(LinearLayout parent,String type,String text,Runnable action){LinearLayout box=column();IconView icon=new IconView(this,type,palette.accent);box.addView(icon,new LinearLayout.LayoutParams(-1,dp(40)));TextView caption=label(text,11,palette.muted);caption.setGravity(Gravity.CENTER);box.addView(caption);box.setContentDescription(text);box.setOnClickListener(item->action.run());parent.addView(box,new LinearLayout.LayoutParams(0,-2,1));}
  /**
   * Example: at density 2.0, dp(14) = round(28.0) = 28 pixels.
   */
  int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}
  void message(String text){Toast.makeText(this,text,Toast.LENGTH_LONG).show();}
  /** Persian messages from the core; a detail after ": " is kept as it is. */
  static String explain(Exception error){String text=String.valueOf(error.getMessage()),whole=Language.t(text);int colon=text.indexOf(": ");return !whole.equals(text)||colon<0?whole:Language.t(text.substring(0,colon))+text.substring(colon);}
  /**
   * unit is the whole number of 1024-powers in bytes. For 1536 bytes, log(1536)/log(1024) ≈ 1.06,
   * so unit is 1, giving "1.5 KB" with letter 'K' (charAt(0)). Values under 1024 are printed as
   * plain bytes.
   */
  static String size(long bytes){if(bytes<1024)return bytes+" B";int unit=(int)(Math.log(bytes)/Math.log(1024));return String.format(Locale.US,"%.1f %sB",bytes/Math.pow(1024,unit),"KMGTPE".charAt(unit-1));}

  /** Rebuilds the whole screen for the current page; the home page's views exist only on it. */
  void render(){power=null;phase=status=traffic=server=usage=progress=null;LinearLayout root=column();root.setPadding(dp(22),dp(16),dp(22),dp(8));root.setBackgroundColor(palette.bg);root.setFitsSystemWindows(true);root.addView(label("Brironex",24,palette.ink));
    // A height of 0 with weight 1 lets the scroll view take all the space between the title and
    // the tab row.
    ScrollView scroll=new ScrollView(this);body=column();scroll.addView(body,new FrameLayout.LayoutParams(-1,-2));root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
    // The page builders add into the new body, so it must be created before this dispatch.
    if(page.equals("servers"))servers();else if(page.equals("settings"))settings();else home();
    LinearLayout tabs=new LinearLayout(this);String[][] pages={{"home","خانه","Home"},{"servers","سرورها","Servers"},{"settings","تنظیمات","Settings"}};
    // Tabs only change page and re-render. The refresh at the end fills the home labels and
    // returns at once on other pages.
    for(String[] item:pages)icon(tabs,item[0],tr(item[1],item[2]),()->{page=item[0];render();});root.addView(tabs);setContentView(root);refresh();}

  /**
   * The power view is 220dp tall, and a tap goes to toggle. Its content description "Connect" (in
   * Persian) is how ConnectTest finds it.
   */
  void home(){power=new BrandView(this,true);power.accent=palette.accent;power.surface=palette.card;power.ink=palette.ink;power.setContentDescription(tr("اتصال","Connect"));power.setOnClickListener(view->toggle());body.addView(power,new LinearLayout.LayoutParams(-1,dp(220)));
    // These start empty; refresh fills them right after render.
    phase=label("",22,palette.ink);status=label("",13,palette.muted);traffic=label("",13,palette.muted);server=label("",17,palette.ink);usage=label("",12,palette.muted);
    for(TextView view:new TextView[]{phase,status,traffic,server,usage}){view.setGravity(Gravity.CENTER);view.setPadding(0,dp(4),0,dp(4));body.addView(view);}
    // Passing BEST gives connect a non-null action, so even an external selected profile is not
    // handed off and the service chooses the server.
    LinearLayout actions=new LinearLayout(this);icon(actions,"bolt",tr("بهترین سرور","Best server"),()->connect(BrironexVpnService.BEST));body.addView(actions);}

  /** Shows the service's statics; called on its CHANGED broadcast. */
  void refresh(){if(phase==null)return;String state=BrironexVpnService.phase;power.busy=state.equals("connecting")||state.equals("stopping");power.connected=state.equals("connected");power.invalidate();
    // Any phase not listed, "idle" included, shows as Disconnected.
    switch(state){case "connecting":phase.setText(tr("در حال اتصال…","Connecting…"));break;case "ready":phase.setText(tr("آماده","Ready"));break;case "connected":phase.setText(tr("متصل","Connected"));break;case "stopping":phase.setText(tr("در حال قطع…","Disconnecting…"));break;case "error":phase.setText(tr("خطا","Error"));break;default:phase.setText(tr("قطع","Disconnected"));}
    // The newline is added only when both texts are non-empty; otherwise the one that is set, or
    // an empty string, is shown.
    String note=BrironexVpnService.message,diagnostic=BrironexVpnService.diagnostic;status.setText(diagnostic.isEmpty()?note:note.isEmpty()?diagnostic:note+"\n"+diagnostic);
    // A started value of 0 means no connection yet. Otherwise the elapsed seconds come from the
    // same elapsedRealtime clock the value is compared against.
    long seconds=BrironexVpnService.started==0?0:(SystemClock.elapsedRealtime()-BrironexVpnService.started)/1000;
    // Example: 3725 seconds gives 3725/3600=1, 3725/60%60=2 and 3725%60=5, shown as 01:02:05.
    traffic.setText("↑ "+size(BrironexVpnService.up)+"   ↓ "+size(BrironexVpnService.down)+"   "+String.format(Locale.US,"%02d:%02d:%02d",seconds/3600,seconds/60%60,seconds%60));
    Profile selected=store.selected();server.setText(selected==null?tr("هنوز سروری اضافه نشده","No server added yet"):selected.name);JSONObject group=store.activeGroup();usage.setText(group==null?"":usage(group));}

  /** A tap connects from idle or error and disconnects while connecting, ready or connected. */
  void toggle(){String state=BrironexVpnService.phase;if(state.equals("idle")||state.equals("error"))connect(null);else if(!state.equals("stopping"))startService(new Intent(this,BrironexVpnService.class).setAction(BrironexVpnService.STOP));}
  /** External profiles go to another app; otherwise the service starts once the VPN consent is given. */
  void connect(String action){Profile selected=store.selected();if(action==null&&selected!=null&&selected.external()){handOff(selected);return;}
    // VpnService.prepare returns null once consent has been given. Otherwise the consent activity
    // opens with code 40, and onActivityResult calls startVpn only on RESULT_OK. That is why
    // pendingAction is stored first.
    pendingAction=action;Intent consent=VpnService.prepare(this);if(consent!=null)startActivityForResult(consent,40);else startVpn();}
  /**
   * A null action means a plain connect with the selected profile. From API 26, a
   * background-capable start needs startForegroundService, and the service must then call
   * startForeground.
   */
  void startVpn(){Intent intent=new Intent(this,BrironexVpnService.class).setAction(pendingAction);if(Build.VERSION.SDK_INT>=26)startForegroundService(intent);else startService(intent);}
  /** The export file is written off the UI thread; an ssh profile goes on as its link. */
  void handOff(Profile profile){if(profile.protocol.equals("ssh")){view(new Intent(Intent.ACTION_VIEW,Uri.parse(profile.raw)));return;}
    // WireGuard profiles are exported as Brironex.conf and everything else as Brironex.ovpn. The
    // fixed name means each export overwrites the last one in cache/exports.
    String name=profile.protocol.equals("wireguard")?"Brironex.conf":"Brironex.ovpn";io.execute(()->{File exports=new File(getCacheDir(),"exports");exports.mkdirs();
      // On a write failure only the message is posted, and no view intent follows.
      try(OutputStream output=new FileOutputStream(new File(exports,name))){output.write(profile.raw.getBytes(StandardCharsets.UTF_8));}catch(Exception error){runOnUiThread(()->message(tr("پروفایل آماده نشد","Cannot prepare the profile")));return;}
      // The MIME type comes from the provider through getType; ConnectTest expects
      // application/x-openvpn-profile for the .ovpn file. The read grant lets the receiving app
      // open the link.
      Uri uri=Uri.parse("content://"+AUTHORITY+"/"+name);runOnUiThread(()->view(new Intent(Intent.ACTION_VIEW).setDataAndType(uri,getContentResolver().getType(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));});}
  void view(Intent intent){try{startActivity(intent);}catch(ActivityNotFoundException error){message(tr("برنامه‌ای برای این پروفایل نصب نیست","No installed app can open this profile"));}}

  /** Request codes: 40 is the VPN consent, 41 the QR scanner, 42 the transfer screen. */
  @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==40&&result==RESULT_OK)startVpn();else if(request==41&&result==RESULT_OK&&data!=null)openTransfer(data.getStringExtra("text"));else if(request==42)render();}
  /**
   * The text may be null, as it is for the QR Sync button, which opens the transfer screen
   * directly.
   */
  void openTransfer(String text){startActivityForResult(new Intent(this,TransferActivity.class).putExtra("text",text),42);}

  void servers(){LinearLayout actions=new LinearLayout(this);body.addView(actions);
    // Only the first clip item is read and coerced to text. A missing, empty or whitespace-only
    // clip shows a message instead of opening the transfer screen.
    icon(actions,"clipboard",tr("از کلیپ‌بورد","Clipboard"),()->{ClipboardManager clipboard=getSystemService(ClipboardManager.class);CharSequence text=clipboard.hasPrimaryClip()?clipboard.getPrimaryClip().getItemAt(0).coerceToText(this):null;if(text==null||text.toString().trim().isEmpty())message(tr("کلیپ‌بورد خالی است","The clipboard is empty"));else openTransfer(text.toString());});
    icon(actions,"qr",tr("اسکن QR","Scan QR"),()->startActivityForResult(new Intent(this,QrActivity.class),41));
    icon(actions,"plus",tr("افزودن اشتراک","Add subscription"),this::addSubscription);
    // Each source carries the group's stored id, so replaceGroup updates existing groups rather
    // than adding new ones.
    icon(actions,"refresh",tr("تازه‌سازی اشتراک‌ها","Refresh subscriptions"),()->{List<String[]> all=new ArrayList<>();for(JSONObject group:subscriptions())all.add(source(group));subscribe(all);});
    // progress is created here and written by testServers; it exists only while this page is
    // shown.
    button("QR Sync",()->startActivityForResult(new Intent(this,TransferActivity.class),42));button(tr("تست سرورها","Test servers"),this::testServers);progress=label("",12,palette.muted);body.addView(progress);
    // updated is a millisecond time; 0 or absent means the group was never fetched.
    for(JSONObject group:subscriptions()){long updated=group.optLong("updated");String line=usage(group);
      TextView row=card(Language.t(group.optString("name"))+(line.isEmpty()?"":"\n"+line)+"\n"+(updated>0?tr("به‌روزرسانی: ","Updated: ")+new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US).format(new Date(updated)):tr("هنوز دریافت نشده","Not fetched yet")),palette.card,palette.line);
      // A tap re-fetches only this subscription.
      row.setOnClickListener(view->subscribe(Collections.singletonList(source(group))));
      // A long press removes the group at once with no confirmation, then rebuilds the page.
      row.setOnLongClickListener(view->{try{store.removeGroup(group.optString("id"));render();}catch(Exception error){message(tr("حذف نشد","Cannot remove"));}return true;});}
    Profile selected=store.selected();
    // A positive latency is shown in ms. A profile the tester has a result for, but with no
    // latency, shows "no answer". An untested profile shows nothing.
    for(Profile profile:store.snapshot()){boolean chosen=selected!=null&&selected.id.equals(profile.id);String latency=profile.latency>0?" · "+profile.latency+" ms":QualityTester.RESULTS.containsKey(profile.id)?" · "+tr("بدون پاسخ","no answer"):"";
      // The selected profile gets an 18% accent tint and an accent border; other rows use the
      // plain card colours.
      TextView row=card((profile.favorite?"★ ":"")+profile.name+"\n"+profile.protocol+" · "+profile.host+":"+profile.port+latency,chosen?palette.tint(.18f):palette.card,chosen?palette.accent:palette.line);
      row.setOnClickListener(view->{store.select(profile);render();});row.setOnLongClickListener(view->{options(profile);return true;});}}
  /**
   * Item 0 toggles the favourite flag, item 1 copies the raw link and item 2 deletes the profile.
   */
  void options(Profile profile){new AlertDialog.Builder(this).setTitle(profile.name).setItems(new String[]{profile.favorite?tr("حذف از علاقه‌مندی‌ها","Remove from favourites"):tr("افزودن به علاقه‌مندی‌ها","Add to favourites"),tr("کپی لینک","Copy link"),tr("حذف","Delete")},(dialog,which)->{try{
      // Any choice, including copy, ends in render. An exception from save or remove shows "Cannot
      // save" and skips the render.
      if(which==0){profile.favorite=!profile.favorite;store.save();}else if(which==1){getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Brironex",profile.raw));message(tr("کپی شد","Copied"));}else store.remove(profile);render();}catch(Exception error){message(tr("ذخیره نشد","Cannot save"));}}).show();}
  /** The quality test runs off the UI thread; BUSY means another test or a connection holds the engine. */
  void testServers(){boolean speed=store.prefs.getBoolean("speedFirst",false);progress.setText(tr("در حال تست…","Testing…"));io.execute(()->{try{Profile best=QualityTester.test(this,store.snapshot(),speed,(done,total,item)->runOnUiThread(()->{if(progress!=null)progress.setText(done+"/"+total);}));
      // render builds a new progress label if the servers page is still open, so the result is
      // written after render. If the user left the page, progress is null and only the list
      // rebuild happens.
      runOnUiThread(()->{render();if(progress!=null)progress.setText(best==null?tr("هیچ سروری پاسخ نداد","No server answered"):tr("بهترین سرور: ","Best server: ")+best.name);});}
    catch(Exception error){runOnUiThread(()->message("BUSY".equals(error.getMessage())?tr("تست یا اتصال دیگری در جریان است","Another test or connection is using the engine"):tr("تست انجام نشد","The test failed")));}});}

  /**
   * Built in the order subscribe reads it: source[0] is the url, [1] the name and [2] the group
   * id.
   */
  static String[] source(JSONObject group){return new String[]{group.optString("url"),group.optString("name"),group.optString("id")};}
  /**
   * Only groups with a non-empty url count as subscriptions. The list is copied under the store's
   * monitor, so callers can iterate it after the lock is released.
   */
  List<JSONObject> subscriptions(){List<JSONObject> list=new ArrayList<>();synchronized(store){for(JSONObject group:store.groups)if(!group.optString("url").isEmpty())list.add(group);}return list;}
  /** Absent quota values are left out; expire is in seconds. */
  String usage(JSONObject group){List<String> parts=new ArrayList<>();if(group.has("upload"))parts.add("↑ "+size(group.optLong("upload")));if(group.has("download"))parts.add("↓ "+size(group.optLong("download")));if(group.has("total"))parts.add(tr("کل ","Total ")+size(group.optLong("total")));
    // Seconds are multiplied by 1000 to give Date milliseconds. With no quota values and no
    // expiry, the result is an empty string.
    if(group.optLong("expire")>0)parts.add(tr("انقضا ","Expires ")+new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date(group.optLong("expire")*1000)));return TextUtils.join(" · ",parts);}
  void addSubscription(){LinearLayout box=column();box.setPadding(dp(22),dp(8),dp(22),dp(8));EditText url=new EditText(this);url.setHint("https://…");url.setTextDirection(View.TEXT_DIRECTION_LTR);EditText name=new EditText(this);name.setHint(tr("نام (اختیاری)","Name (optional)"));box.addView(url);box.addView(name);
    // The url is trimmed but the name is not. The null id makes replaceGroup create a new group.
    new AlertDialog.Builder(this).setTitle(tr("افزودن اشتراک","Add subscription")).setView(box).setPositiveButton(tr("افزودن","Add"),(dialog,which)->subscribe(Collections.singletonList(new String[]{url.getText().toString().trim(),name.getText().toString(),null}))).setNegativeButton(tr("انصراف","Cancel"),null).show();}
  /** Each source is url, name and group id (null for a new one); fetched off the UI thread and stored with replaceGroup. */
  void subscribe(List<String[]> sources){io.execute(()->{String failure=null;int count=0;for(String[] source:sources)try{SubscriptionClient.Result result=SubscriptionClient.fetch(source[0],source[1],source[2]);store.replaceGroup(result.group,result.profiles);count+=result.profiles.size();}catch(Exception error){failure=explain(error);}
      // If any source failed, the last failure's message replaces the count, even when other
      // sources succeeded. With no failure, two sources of 10 and 5 profiles report "15
      // configurations received".
      String text=failure!=null?failure:count+tr(" کانفیگ دریافت شد"," configurations received");runOnUiThread(()->{render();message(text);});});}

  void settings(){String[][] switches={{"iran","مسیر مستقیم برای سایت‌های ایران","Route Iran directly"},{"ads","مسدودسازی تبلیغات","Block ads"},{"adult","مسدودسازی محتوای بزرگسال","Block adult content"},{"lan","پراکسی برای شبکه محلی","Proxy on the LAN"},{"speedFirst","رتبه‌بندی بر اساس سرعت","Rank servers by speed"},{"statusAlerts","اعلان قطع اتصال","Disconnect alerts"}};
    // Every switch defaults to false except statusAlerts, which defaults to true. Each change is
    // written at once with apply, without a save step.
    for(String[] item:switches){CheckBox box=new CheckBox(this);box.setText(tr(item[1],item[2]));box.setTextColor(palette.ink);box.setButtonTintList(ColorStateList.valueOf(palette.accent));box.setChecked(store.prefs.getBoolean(item[0],item[0].equals("statusAlerts")));box.setOnCheckedChangeListener((view,checked)->store.prefs.edit().putBoolean(item[0],checked).apply());body.addView(box);}
    // The language button writes the other language's code and recreates the activity, so
    // Language.load in onCreate rebuilds all text.
    button(tr("تنظیمات پیشرفته و ظاهر","Advanced settings and appearance"),this::settingsDialog);button(Language.english?"فارسی":"English",()->{store.prefs.edit().putString("language",Language.english?"fa":"en").apply();recreate();});}
  /**
   * A stored value missing from the list gives index -1, which is clamped to 0 so the first entry
   * is shown.
   */
  Spinner spinner(LinearLayout box,String title,String[] names,int selected){box.addView(label(title,12,palette.muted));Spinner view=new Spinner(this);ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,names);adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);view.setAdapter(adapter);view.setSelection(Math.max(0,selected));box.addView(view);return view;}
  EditText field(LinearLayout box,String title,String value){box.addView(label(title,12,palette.muted));EditText view=new EditText(this);view.setText(value);view.setTextDirection(View.TEXT_DIRECTION_LTR);box.addView(view);return view;}
  void settingsDialog(){SharedPreferences prefs=store.prefs;LinearLayout box=column();box.setPadding(dp(22),dp(8),dp(22),dp(8));
    // The spinner position is saved as Palette.KEYS[position], so the name list and KEYS must line
    // up.
    Spinner theme=spinner(box,tr("تم","Theme"),Language.english?Palette.EN:Palette.FA,Palette.index(prefs.getString("theme","original")));
    EditText dns=field(box,"DNS",prefs.getString("dns","1.1.1.1"));EditText bypass=field(box,tr("دامنه‌های مستقیم (هر خط یا با کاما)","Direct domains (one a line or comma separated)"),prefs.getString("bypass",""));
    // The SOCKS default comes from ConfigBuilder.SOCKS_PORT and the HTTP default is 10809; the
    // values are edited as text and checked by port on save.
    EditText socks=field(box,tr("پورت SOCKS","SOCKS port"),String.valueOf(prefs.getInt("socksPort",ConfigBuilder.SOCKS_PORT)));EditText http=field(box,tr("پورت HTTP","HTTP port"),String.valueOf(prefs.getInt("httpPort",10809)));
    Spinner mode=spinner(box,tr("حالت نمایش","Appearance"),new String[]{tr("رنگ‌های تم","Theme colours"),tr("سیستم","System"),tr("روشن","Light"),tr("تیره","Dark")},Arrays.asList(MODES).indexOf(prefs.getString("appearanceMode","theme")));
    Spinner strategy=spinner(box,tr("راهبرد DNS","DNS strategy"),STRATEGIES,Arrays.asList(STRATEGIES).indexOf(prefs.getString("dnsStrategy","UseIPv4")));
    EditText accent=field(box,tr("رنگ تأکید (#RRGGBB، خالی برای رنگ تم)","Accent (#RRGGBB, empty for the theme's)"),prefs.getString("accent",""));
    // A swatch click writes the low 24 bits as #RRGGBB; for example 0xffffb52e becomes "#FFB52E".
    // The value is only saved with the dialog.
    LinearLayout swatches=new LinearLayout(this);for(int i=0;i<Palette.KEYS.length;i++){int colour=Palette.accent(i);View swatch=new View(this);swatch.setBackgroundColor(colour);swatch.setOnClickListener(view->accent.setText(String.format("#%06X",colour&0xffffff)));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(24),1);params.setMargins(dp(2),dp(4),dp(2),dp(4));swatches.addView(swatch,params);}box.addView(swatches);
    // Stored packages are shown sorted, one per line, through a TreeSet.
    EditText apps=field(box,tr("برنامه‌های بیرون از VPN (نام بسته، هر خط یکی)","Apps outside the VPN (package names, one a line)"),TextUtils.join("\n",new TreeSet<>(prefs.getStringSet("excludedApps",Collections.emptySet()))));
    ScrollView scroll=new ScrollView(this);scroll.addView(box);
    // The positive button has a null listener here; the working one is attached on show so an
    // invalid input doesn't close the dialog.
    AlertDialog dialog=new AlertDialog.Builder(this).setTitle(tr("تنظیمات","Settings")).setView(scroll).setPositiveButton(tr("ذخیره","Save"),null).setNegativeButton(tr("انصراف","Cancel"),null).create();
    // The listener must be set before show, because getButton returns the button only once the
    // dialog is shown.
    dialog.setOnShowListener(new SettingsShowListener(this,dialog,theme,dns,bypass,socks,http,mode,strategy,accent,apps));dialog.show();}
  /** The settings dialog's show listener: its positive button saves only valid input, and the dialog stays open otherwise. */
  static void onSettingsShown(MainActivity activity,AlertDialog dialog,Spinner theme,EditText dns,EditText bypass,EditText socks,EditText http,Spinner mode,Spinner strategy,EditText accent,EditText apps,DialogInterface shown){
    // Setting the button's own click listener replaces AlertDialog's dismiss-on-click, so only
    // saveSettings decides when the dialog closes.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view->activity.saveSettings(dialog,theme,dns,bypass,socks,http,mode,strategy,accent,apps));}
  void saveSettings(AlertDialog dialog,Spinner theme,EditText dns,EditText bypass,EditText socks,EditText http,Spinner mode,Spinner strategy,EditText accent,EditText apps){
    // A port value of -1 marks invalid input. An empty colour counts as valid and means the
    // theme's own accent.
    int socksPort=port(socks),httpPort=port(http);String server=dns.getText().toString().trim(),colour=accent.getText().toString().trim();boolean colourValid=colour.isEmpty();
    // Color.parseColor throws IllegalArgumentException for text it can't parse, which leaves
    // colourValid false.
    try{if(!colourValid){Color.parseColor(colour);colourValid=true;}}catch(IllegalArgumentException ignored){}
    // Returning here leaves the dialog open with the user's input intact.
    if(socksPort<0||httpPort<0||server.isEmpty()||!colourValid){message(tr("پورت‌ها (۱ تا ۶۵۵۳۵)، DNS و رنگ را بررسی کن","Check the ports (1 to 65535), the DNS server and the accent colour"));return;}
    // Splitting on any whitespace lets newlines, spaces or tabs separate package names, and the
    // set merges duplicates.
    Set<String> excluded=new HashSet<>();for(String app:apps.getText().toString().split("\\s+"))if(!app.isEmpty())excluded.add(app);
    // All values go into one editor and one apply, so they are written together.
    store.prefs.edit().putString("theme",Palette.KEYS[theme.getSelectedItemPosition()]).putString("dns",server).putString("bypass",bypass.getText().toString().trim()).putInt("socksPort",socksPort).putInt("httpPort",httpPort)
        .putString("appearanceMode",MODES[mode.getSelectedItemPosition()]).putString("dnsStrategy",STRATEGIES[strategy.getSelectedItemPosition()]).putString("accent",colour).putStringSet("excludedApps",excluded).apply();
    // recreate reruns onCreate, which rebuilds the Palette and the screen from the new
    // preferences.
    dialog.dismiss();recreate();}
  /**
   * "8080" gives 8080; "0", "70000" and "abc" all give -1.
   */
  static int port(EditText field){try{int value=Integer.parseInt(field.getText().toString().trim());return value>=1&&value<=65535?value:-1;}catch(NumberFormatException error){return -1;}}

  /** A failed check, such as no network, shows nothing. Below the minimum the dialog can't be dismissed. */
  void checkUpdate(){io.execute(()->{try{UpdatePolicy policy=UpdatePolicy.fetch();@SuppressWarnings("deprecation") int version=getPackageManager().getPackageInfo(getPackageName(),0).versionCode;if(version>=policy.latest)return;boolean required=version<policy.minimum;
    // The check finishes later on another thread, so a closing activity gets no dialog.
    runOnUiThread(()->{if(isFinishing())return;AlertDialog dialog=new AlertDialog.Builder(this).setTitle(required?tr("به‌روزرسانی لازم است","Update required"):tr("نسخه جدید آماده است","Update available")).setMessage(Language.english?policy.notesEn:policy.notesFa).setPositiveButton(tr("دریافت","Download"),null).setCancelable(!required).create();
      if(!required)dialog.setButton(DialogInterface.BUTTON_NEGATIVE,tr("بعداً","Later"),(DialogInterface.OnClickListener)null);dialog.show();
      // The Download listener is set after show, because only then does getButton return the
      // button. A required dialog stays open after opening the link.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view->{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(policy.url)));if(!required)dialog.dismiss();});});}catch(Exception ignored){}});}
}
