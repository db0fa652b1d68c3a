/*
 * Runs the device VPN. A start intent sets the shared phase to connecting, and a single worker
 * thread then leases the native core, starts it with a config built from the selected profile,
 * establishes the tun interface and hands its descriptor to the native tunnel, then checks
 * reachability through the local SOCKS port. Every start, stop, revoke, destroy and monitor
 * failure bumps a generation counter, and background work abandons itself once its captured token
 * no longer matches. The static phase, message and traffic fields are read by the UI and
 * QuickTile, and each change is broadcast. In best mode a tested server is chosen, and a failed
 * connection falls back to at most two more untried servers.
 */
package ir.brironex.android.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import ir.brironex.android.R;
import ir.brironex.android.core.ConfigBuilder;
import ir.brironex.android.core.CoreRuntime;
import ir.brironex.android.core.Profile;
import ir.brironex.android.core.QualityTester;
import ir.brironex.android.core.Store;
import ir.brironex.android.ui.Language;
import ir.brironex.android.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import tunnel.Tunnel;

public final class BrironexVpnService extends VpnService {
    public static final String CHANGED = "ir.brironex.android.STATE";
    public static final String STOP = "ir.brironex.android.STOP";
    public static final String BEST = "ir.brironex.android.BEST";
    /**
     * The phases used are idle, stopping, connecting, ready (tunnel up but proxy check not
     * passed), connected and error. They are volatile because the worker writes them while UI and
     * tile threads read them.
     */
    public static volatile String phase = "idle", message = "", diagnostic = "";
    /**
     * started holds the elapsedRealtime when the connection came up, and up and down hold the
     * native traffic totals; cleanup resets all three to 0.
     */
    public static volatile long started, up, down;
    /**
     * Holds the profile ids already tried in the current best-mode run, so fallback never retries
     * one.
     */
    private final Set<String> attempted = new HashSet<>();
    /**
     * Connect, cleanup and the monitor ticks all run on this one thread, so the plain fields below
     * are touched from only one thread.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    // Bumped on every start/stop so stale background work can tell it was superseded.
    private final AtomicInteger generation = new AtomicInteger();
    private ScheduledFuture<?> monitor;
    /**
     * detachedFd holds the raw tun descriptor between detaching it and handing it to native code,
     * so cleanup can close it if startTunnel throws.
     */
    private boolean coreLeased, nativeReady, bestMode; private int bestAttempts; private int detachedFd=-1;

    @Override public void onCreate(){super.onCreate(); Language.load(this);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("vpn-status-v3","Brironex connection",NotificationManager.IMPORTANCE_HIGH));
    }
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        // Setting QualityTester.cancelled aborts any running server test. The bumped token makes
        // connect give up, and the service goes idle and stops only if no newer start arrived
        // while cleanup ran.
        if(intent!=null&&STOP.equals(intent.getAction())){ QualityTester.cancelled=true; int token=generation.incrementAndGet(); state("stopping",""); worker.execute(()->{cleanup(); if(token==generation.get()){state("idle",""); finish();}}); return START_NOT_STICKY; }
        // A start while connecting, ready or connected is ignored, so repeated taps never begin a
        // second connection. Notification 11 is the disconnected alert posted by finish.
        if(!"connecting".equals(phase)&&!"connected".equals(phase)&&!"ready".equals(phase)){
            getSystemService(NotificationManager.class).cancel(11);
            startForeground(10,notification(Language.tr("در حال اتصال…","Connecting…")));
            int token=generation.incrementAndGet(); state("connecting",""); boolean best=intent!=null&&BEST.equals(intent.getAction()); worker.execute(()->{bestAttempts=0; attempted.clear(); bestMode=best; connect(token);});
        } return START_NOT_STICKY;
    }
    private void connect(int token){ try{
        // Cleanup runs first because connect recurses on fallback and must release the previous
        // attempt. External profiles are rejected only outside best mode, where the tester picks
        // another server.
        cleanup(); Store s=Store.get(this); Profile p=s.selected(); if(p==null)throw new IOException("ابتدا یک سرور اضافه کنید"); if(p.external()&&!bestMode)throw new IOException("External client required");
        // Only the first best-mode attempt runs the tester, which shows done/total progress in
        // notification 10. The winning profile is saved as the selection.
        if(bestMode&&bestAttempts==0){ p=QualityTester.test(this,s.snapshot(),s.prefs.getBoolean("speedFirst",false),(done,total,item)->getSystemService(NotificationManager.class).notify(10,notification(Language.tr("بررسی بهترین سرور ","Finding best server ")+done+"/"+total))); if(cancelled(token))return; if(p==null)throw new IOException("No verified server"); s.select(p); }
        // tryAcquire does not block, so a held lease fails fast with "Core busy". nativeReady is
        // set before Tunnel.start so cleanup stops the core even if start throws.
        if(bestMode){ attempted.add(p.id); bestAttempts++; } coreLeased=CoreRuntime.LEASE.tryAcquire(); if(!coreLeased)throw new IOException("Core busy"); CoreRuntime.initialize(this); nativeReady=true; Tunnel.start(ConfigBuilder.build(p,s.prefs).toString()); if(cancelled(token))return;
        VpnService.Builder b=new Builder().setSession(p.name).setMtu(1500).addAddress("10.0.0.2",32).addRoute("0.0.0.0",0).addDnsServer(s.prefs.getString("dns","1.1.1.1"));
        // The IPv6 default route captures IPv6 too. This app's own package is excluded from the
        // tunnel, and excluded apps that are not installed are skipped silently.
        b.addAddress("fd00:1:fd00:1::2",128).addRoute("::",0); b.addDisallowedApplication(getPackageName()); for(String app:s.prefs.getStringSet("excludedApps",Collections.emptySet()))try{b.addDisallowedApplication(app);}catch(PackageManager.NameNotFoundException ignored){}
        // establish returns null when VPN permission was not granted. detachedFd goes back to -1
        // after the handoff, so cleanup no longer closes a descriptor the native tunnel now uses.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)b.setMetered(false); b.setConfigureIntent(PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE)); ParcelFileDescriptor fd=b.establish(); if(fd==null)throw new IOException("مجوز VPN داده نشده است"); detachedFd=fd.detachFd(); Tunnel.startTunnel(detachedFd,"127.0.0.1",1500L,s.prefs.getInt("socksPort",ConfigBuilder.SOCKS_PORT)); detachedFd=-1; if(cancelled(token))return;
        // Outside best mode a failed proxy check still leaves the VPN up in the ready phase. In
        // best mode it throws, so the catch moves on to another server.
        state("ready",""); boolean proxyVerified=false; try{verifyProxy(s.prefs.getInt("socksPort",ConfigBuilder.SOCKS_PORT)); proxyVerified=true;}catch(Exception e){if(bestMode)throw e;} if(cancelled(token))return; started=SystemClock.elapsedRealtime(); state(proxyVerified?"connected":"ready",""); getSystemService(NotificationManager.class).notify(10,notification(p.name));
        // Ticks every second after a one-second delay and accepts either up/down or
        // uplink/downlink keys. Any failure bumps the generation, tears everything down and ends
        // in error.
        monitor=worker.scheduleWithFixedDelay(()->{try{if(!Tunnel.isRunning()||!Tunnel.isTunnelRunning())throw new IOException("موتور اتصال متوقف شد");JSONObject t=new JSONObject(Tunnel.traffic());up=t.optLong("up",t.optLong("uplink"));down=t.optLong("down",t.optLong("downlink"));sendBroadcast(new Intent(CHANGED).setPackage(getPackageName()));}catch(Throwable e){generation.incrementAndGet();cleanup();state("error","اتصال متوقف شد؛ دوباره تلاش کنید");finish();}},1,1,TimeUnit.SECONDS);
    }catch(Throwable e){ if((getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0)diagnostic=e.getClass().getName()+": "+e.getMessage(); cleanup();
        // In best-server mode, fall back to the next best tested server that was not tried yet.
        if(bestMode&&bestAttempts>0&&bestAttempts<3&&token==generation.get())try{Store s=Store.get(this);Profile next=s.snapshot().stream().filter(x->!attempted.contains(x.id)&&QualityTester.RESULTS.containsKey(x.id)&&QualityTester.RESULTS.get(x.id).valid()).min(Comparator.comparingDouble(x->QualityTester.RESULTS.get(x.id).score(s.prefs.getBoolean("speedFirst",false)))).orElse(null);if(next!=null){s.select(next);connect(token);return;}}catch(Exception ignored){}
        // Order matters here: SocketTimeoutException is tested before IOException because it is a
        // subclass. A stop during connect leaves the token stale, so no error is reported then.
        // With bestAttempts below 3, a best run tries at most three servers.
        if(token==generation.get()){state("error",e instanceof UnsatisfiedLinkError?"موتور اتصال برای معماری این دستگاه موجود نیست":"ARM_REQUIRED".equals(e.getMessage())?Language.tr("موتور اتصال برای این معماری موجود نیست","Connection engine requires an ARM device"):e instanceof SocketTimeoutException?"سرور پاسخ نداد":e instanceof IOException?"سرور در دسترس نیست یا تأیید اتصال ناموفق بود":"کانفیگ یا موتور اتصال خطا دارد");finish();} }
    }
    /**
     * Returns true, after releasing everything, once a newer start or stop has superseded this
     * token.
     */
    private boolean cancelled(int token){ if(token==generation.get())return false; cleanup(); return true; }
    /**
     * Each file is copied only if missing. It is written to a .tmp file and renamed, so an
     * interrupted copy is never taken as complete.
     */
    private void prepareAssets() throws IOException { File dir=new File(getFilesDir(),"core"); if(!dir.exists()&&!dir.mkdirs())throw new IOException("Storage unavailable"); for(String name:new String[]{"geoip.dat","geosite.dat"}){File target=new File(dir,name); if(!target.exists()){File temp=new File(dir,name+".tmp");try(InputStream in=getAssets().open(name);OutputStream out=new FileOutputStream(temp)){byte[]b=new byte[16*1024];for(int r;(r=in.read(b))!=-1;)out.write(b,0,r);}if(!temp.renameTo(target))throw new IOException("Cannot prepare assets");}}}
    /**
     * Redirects are off, so any 3xx answer counts as failure. Only an exact 204 through the local
     * SOCKS port within 10-second timeouts passes.
     */
    private static void verifyProxy(int port) throws Exception{ Proxy p=new Proxy(Proxy.Type.SOCKS,new InetSocketAddress("127.0.0.1",port)); HttpURLConnection c=(HttpURLConnection)new URL("https://www.gstatic.com/generate_204").openConnection(p); c.setConnectTimeout(10000); c.setReadTimeout(10000); c.setInstanceFollowRedirects(false); try{if(c.getResponseCode()!=204)throw new IOException("Connectivity verification failed");}finally{c.disconnect();} }
    /**
     * Native code is stopped only when this service both initialized it and holds the lease, so a
     * failed tryAcquire never stops a core another holder is using. The tunnel stops before the
     * core, and each step is safe to repeat.
     */
    private void cleanup(){ if(monitor!=null){monitor.cancel(false);monitor=null;} if(nativeReady&&coreLeased){try{Tunnel.stopTunnel();}catch(Throwable ignored){} try{Tunnel.stop();}catch(Throwable ignored){} } if(detachedFd>=0){try{ParcelFileDescriptor.adoptFd(detachedFd).close();}catch(IOException ignored){} detachedFd=-1;} if(coreLeased){coreLeased=false;CoreRuntime.LEASE.release();} started=up=down=0; }
    /**
     * The broadcast is limited to this package, and the tile is asked to re-read the phase.
     */
    private void state(String value,String msg){phase=value;message=Language.t(msg);sendBroadcast(new Intent(CHANGED).setPackage(getPackageName()));QuickTile.refresh(this);}
    /**
     * Removes the ongoing notification and, if statusAlerts is on, posts alert 11 whose tap
     * reopens the app with connect=true. Alert failures are ignored so stopSelf always runs.
     */
    private void finish(){ stopForeground(true); try{if(Store.get(this).prefs.getBoolean("statusAlerts",true)){PendingIntent open=PendingIntent.getActivity(this,2,new Intent(this,MainActivity.class).putExtra("connect",true),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);Notification.Builder x=Build.VERSION.SDK_INT>=26?new Notification.Builder(this,"vpn-status-v3"):new Notification.Builder(this);getSystemService(NotificationManager.class).notify(11,x.setSmallIcon(R.drawable.ic_notification).setContentTitle("Brironex").setContentText(phase.equals("error")?Language.tr("اتصال برقرار نشد","Connection failed"):Language.tr("اتصال قطع شد","Disconnected")).setContentIntent(open).setAutoCancel(true).addAction(new Notification.Action.Builder(Icon.createWithResource(this,R.drawable.ic_notification),Language.tr("اتصال","Connect"),open).build()).build());}}catch(Exception ignored){} stopSelf(); }
    /**
     * The notification is ongoing and alerts only once, so progress updates through id 10 stay
     * silent. The Disconnect action sends STOP to this service.
     */
    private Notification notification(String status){
        PendingIntent activity=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,BrironexVpnService.class).setAction(STOP),PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(this,"vpn-status-v3"):new Notification.Builder(this);
        return b.setSmallIcon(R.drawable.ic_notification).setContentTitle("Brironex VPN").setContentText(status).setContentIntent(activity).setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE).setShowWhen(false).setVisibility(Notification.VISIBILITY_PUBLIC).setStyle(new Notification.BigTextStyle().bigText(status + " · " + Language.tr("برای مدیریت اتصال بزنید","Tap to manage connection"))).addAction(new Notification.Action.Builder(Icon.createWithResource(this,R.drawable.ic_notification),Language.tr("قطع اتصال","Disconnect"),stop).build()).build();
    }
    /**
     * Runs when the system revokes VPN permission. Teardown is unconditional because no later
     * start should survive a revoke.
     */
    @Override public void onRevoke(){QualityTester.cancelled=true;generation.incrementAndGet();worker.execute(()->{cleanup();state("idle","");finish();});}
    /**
     * An error phase is kept so the UI can still show it. shutdown still lets the already-queued
     * cleanup task run.
     */
    @Override public void onDestroy(){QualityTester.cancelled=true;generation.incrementAndGet();worker.execute(()->{cleanup();if(!"error".equals(phase))state("idle","");});worker.shutdown();super.onDestroy();}
}
