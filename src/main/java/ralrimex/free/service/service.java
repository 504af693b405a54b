/*
 * Runs downloads in the background as a bound Android service, driven by the stored download list.
 * Clients bind through MyBinder and switch downloading with toggle_indowload or stop_dowload; the
 * stato_change that follows either shows the ongoing notification and calls checkother, or cancels
 * it and sets termina on every downloader thread. checkother starts a downloader_main thread that,
 * under the service lock, starts one downloader per row in the download state until the connection
 * count is reached. Connectivity broadcasts and the CheckSpace polling thread can switch
 * downloading off, and unbinding stops the service only while not downloading. The list down and
 * the flag indowload are shared by the main thread, the executor, scheduler threads and
 * downloaders, so the methods that walk down synchronize on the service.
 */
package ralrimex.free.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ralrimex.free.MainActivity;
import ralrimex.free.R;
import ralrimex.free.general.fileinfo;
import ralrimex.free.general.utility;
import ralrimex.free.hosts.ddlstorage;
import ralrimex.free.hosts.easybytez;
import ralrimex.free.hosts.generalhost;
import ralrimex.free.hosts.http;
import ralrimex.free.hosts.netload;
import ralrimex.free.hosts.rapidshare;
import ralrimex.free.hosts.rapigator;
import ralrimex.free.hosts.uploaded;

public class service extends Service
{
    private final IBinder mBinder = new MyBinder();
    private LocalBroadcastManager mLocalBroadcastManager = null;
    private BroadcastReceiver receiver;
    /**
     * Speed cap from the options; limitvelocita divides by it as block units per second, so it
     * only applies when above zero.
     */
    private long speedvalue;
    /**
     * Free and total bytes on the download path, refreshed by each checkspace call that reaches
     * the StatFs step.
     */
    public long free_s=0;
    public long total=0;
    private boolean speedlimit;
    /**
     * Single id shared by the ongoing download notification, so each notify replaces the previous
     * one and cancel removes it.
     */
    private static final int not_indownload = 0;
    /**
     * Created at class load, so it posts to the looper of the thread that loaded the class; it
     * carries the delayed stop and every stato_change.
     */
    public static Handler mainHandler = new Handler();
    private NotificationManager mNM;
    /**
     * Master switch read by the scheduler, CheckSpace and connection_change; when false, no new
     * downloader is started.
     */
    boolean indowload=false;
    private downloader_main download=null;
    /**
     * Started downloader threads, created lazily by the scheduler or startdownload and pruned by
     * removeTerminated; entries stay after they end until that pruning runs.
     */
    ArrayList<downloader> down=null;
    private CheckSpace checkSpace;
    /**
     * The next five fields hold the free-space settings loaded by changespacesetting and read by
     * checkspace.
     */
    boolean checkspace;
    boolean checkstop;
    short dim;
    String path;
    long bytes;
    public double velocitatotale=0;
    NotificationCompat.Builder  notification=null;
    /**
     * Highest percentage already shown; reset to 0 each time the notification is rebuilt.
     */
    int last_p=0;
    /**
     * Hands same-process clients this very service instance, so they call its public methods
     * directly.
     */
    public class MyBinder extends Binder
    {
        public service getService() 
        {
            return service.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
    public void stopall()
    {
        // Stops only while not downloading; the 500 ms delay clears notifications and ends the
        // service after pending main-thread posts.
        if (!indowload)
        {
            mainHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mNM.cancelAll();
                    stopSelf();
                }}, 500);	
        }
    }
    public boolean get_indowload()
    {
        return indowload;
    }
    public void stop_dowload()
    {
        // The flag changes at once on the caller's thread, while the broadcast and notification
        // work runs later on mainHandler.
        indowload=false;
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                stato_change();
            }
        });	
    }
    public void toggle_indowload()
    {
        // Not idempotent: two quick calls restore the old value, though two stato_change runs
        // still follow.
        indowload=!indowload;
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                stato_change();
            }
        });	

    }
    /**
     * Returns the host only of a live, non-terminating downloader whose host matches both link and
     * id and already has its down data; otherwise null.
     */
    public synchronized generalhost getDetail(String id_download,String link)
    {
        if (down!=null)
        {
            int max=down.size();
            for (int i=0;i < max ;i++)
            {
                downloader a=down.get(i);
                if (a!=null)
                {
                    Thread.State state=a.getState();
                    if (state!=Thread.State.TERMINATED)
                    {
                        if (a.termina==false && a.host!=null && a.host.getLink().equals(link)&& a.host.id_download.equals(id_download)  )
                        {
                            if ( a.host.down!=null)
                            {
                                return a.host;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }
    final static  ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    protected synchronized void stato_change()
    {
        // The UI is told first, in both states, before notifications or threads are touched.
        Intent send = new Intent("stato_change");
        mLocalBroadcastManager.sendBroadcast(send);
        if (indowload)
        {
            showNotificationinDownolad();
            checkother();
        }
        else
        {
            // Switching off only sets termina; each thread has to notice the flag and end itself,
            // and list entries remain until removeTerminated.
            mNM.cancel(not_indownload);
            if (down!=null)
            {
                int max=down.size();
                for(int i=0;i<max;i++)
                {
                    downloader a=down.get(i);
                    a.termina=true;
                }
            }
        }
    }
    /**
     * Matches rows by link alone, so the same link in two groups counts as one running download.
     */
    public synchronized boolean isinDownload(Bundle b)
    {
        if (down!=null)
        {
            int max=down.size();
            for (int i=0;i<max;i++)
            {

                downloader a=down.get(i);
                if (a.down.getString("link").equals(b.getString("link")) && a.getState()!=Thread.State.TERMINATED && a.termina==false)
                {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Counts threads still alive and not told to stop; the scheduler compares this against the
     * connection count after every start.
     */
    public synchronized int getcurrentdown()
    {
        if (down!=null)
        {
            int ret=0;
            int max=down.size();
            for (int i=0;i<max;i++)
            {
                downloader ss=down.get(i);
                Thread.State state=ss.getState();
                if (state!=Thread.State.TERMINATED && ss.termina==false)
                {
                    ret+=1;
                }
            }
            utility.info("AVVIO getcurrentdown: " + ret);
            return ret;

        }
        return 0;
    }
    public boolean onUnbind(Intent intent)
    {
        // Unbinding triggers stopall, which does nothing while a download is on.
        stopall();
        return super.onUnbind(intent);
    }
    
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        utility.info("servizio onStartCommand");
        // Not sticky: if the system kills the process, the service is not recreated on its own.
        return Service.START_NOT_STICKY;
    }
    public void setspeedlimit()
    {
        speedlimit=utility.options_get_speedlimit(this);
        speedvalue=utility.options_get_speedvalue(this);
    }
    @SuppressLint("NewApi")
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        utility.info("onTaskRemoved");
        stopSelf();
    }
    public void onCreate()
    {
        super.onCreate();
        utility.info("inizio servizio");
        // Settings load before CheckSpace starts, because that thread reads checkspace, path and
        // the size fields on its first pass.
        changespacesetting();
        setspeedlimit();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // mNM must be set here, before any stato_change or setprogress can reach it.
        mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancelAll();
        checkSpace=new CheckSpace();
        (new Thread(checkSpace)).start();
        receiver=new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                connection_change();
            }
        };
        // One receiver is registered for two filters, so either a connectivity or a wifi state
        // change runs connection_change.
        registerReceiver(receiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(receiver,new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }
    private void connection_change()
    {
        Intent send=new Intent("connection_change");
        mLocalBroadcastManager.sendBroadcast(send);

        //se sono in download e la connessione non e' consentita, interrompo
        if (indowload)
        {
            if (checkwifi()==false)
            {
                toggle_indowload();
            }
        }
    }
    boolean checkwifi()
    {
        // True when on wifi or when the wifi-only option is off; only a false result turns
        // downloading off.
        return (utility.testwifi(this) || !utility.options_get_checkwifi(this));
    }
    public void setprogress(String name,int p)
    {
        // Progress only moves forward: with last_p 40, a call with 40 or 35 is ignored and 41
        // updates the notification.
        if (notification!=null && last_p < p)
        {
            last_p=p;
            notification.setProgress(100,p,false);
            notification.setContentText(name  + " - " + getString(R.string.downloadinprogress));
            notification.setContentInfo(new StringBuilder().append(p).append("%").toString());
            Notification not = notification.build();
            not.flags |= Notification.FLAG_ONGOING_EVENT;
            mNM.notify(not_indownload, not);
        }

    }
    /**
     * Builds a new builder each time downloading starts, so progress restarts at 0 and tapping
     * opens MainActivity with CLEAR_TOP.
     */
    private void showNotificationinDownolad()
    {
        last_p=0;
        notification = new NotificationCompat.Builder(this);
        notification.setContentText(getString(R.string.downloadinprogress));
        notification.setContentTitle(utility.getTitle( !utility.IsPaidVersionInstalled(this), this));
        notification.setSmallIcon(R.drawable.ic_launcher);
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,i, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setContentIntent(contentIntent);
        Notification not = notification.build();
        not.flags |= Notification.FLAG_ONGOING_EVENT;
        mNM.notify(null,not_indownload, not);
    }

    public synchronized void onDestroy()
    {

        // The receiver registered in onCreate is removed first, so no connection_change runs
        // during teardown.
        unregisterReceiver(receiver);
        if (mNM!=null)
        {
            mNM.cancelAll();
        }
        // Clearing the flag first keeps CheckSpace from calling stop_dowload while the service
        // goes down.
        indowload=false;
        utility.info("fine servizio");
        if (checkSpace!=null)
        {
            // The polling loop ends after its current 2 s sleep.
            checkSpace.continua=false;	
        }
        if (down!=null)
        {
            int max=down.size();
            for (int i=0;i<max;i++)
            {
                downloader item=down.get(i);
                item.termina=true;
            }	
        }
        super.onDestroy();
    }
    public void changecred()
    {
        if (mLocalBroadcastManager!=null)
        {
            Intent i = new Intent("changecred");
            mLocalBroadcastManager.sendBroadcast(i);	
        }
    }
    /**
     * Marks the user's downloads for deletion but terminates every downloader; if onCreate has not
     * run, nothing happens.
     */
    public synchronized void deletecred(String userId)
    {
        if (mLocalBroadcastManager!=null)
        {
            //segno da cancellare i download dell'utente e termino tutti i download
            if (down!=null)
            {
                int max=down.size();
                for (int i=0;i<max;i++)
                {
                    downloader item=down.get(i);
                    if (item.acc.getString("id_user").equals(userId))
                    {
                        item.delete=true;	
                    }
                    item.termina=true;
                }	
            }
            Intent i = new Intent("changecred");
            mLocalBroadcastManager.sendBroadcast(i);	
        }

    }
    public void changewifisetting()
    {
        connection_change();
    }
    public void changeconnectionsetting()
    {
        //ricontrollo solo i prossimi eventuali download
        checkother();
    }
    public void changetimeoutsetting()
    {
    }
    public void changespacesetting()
    {
        // Called from onCreate and from the setting handlers, so CheckSpace sees new values on its
        // next pass.
        checkspace= utility.options_get_checkspace(this);
        checkstop=utility.options_get_checkstop(this);
        bytes=utility.options_get_minspace(this);
        dim=utility.options_get_minspacedim(this);
        path=utility.options_get_path_down(this);
    }
    public void changeminspacesetting()
    {
        changespacesetting();
    }
    public void changepath()
    {
        path=utility.options_get_path_down(this);
    }
    /**
     * Any exception is logged, and res then keeps its earlier contents, so the return value
     * reflects its previous offline flag.
     */
    public boolean testfile(String url,Bundle acc,fileinfo res,String cookie)
    {
        try
        {
            generalhost a=getHost(url, acc,null);
            a.check(cookie);
            res.set(a.file);
            res.cookie=a.cookie;
        }
        catch (Exception ex)
        {
            utility.errore(ex);		
        }
        return res.offline==false;

    }
    public generalhost getHost(Bundle down,Bundle acc)
    {
        // The row's link is the url and the row itself is handed to the host object.
        return getHost(down.getString("link"),acc,down);
    }
    private generalhost getHost(String url,Bundle acc,Bundle down)
    {
        generalhost a;
        // id_sito picks the host class; unknown ids fall back to http, like sito_http.
        String sito=acc.getString("id_sito");
        //percorso vero del file
        if (url==null)
        {
            // With no url given, the link stored in acc is used instead.
            url=acc.getString("link");	
        }
        if (sito.equals(utility.sito_http))
        {
            a=new http(acc,down,url,this);
        }
        else if (sito.equals(utility.sito_ddlstorage))
        {
            a=new ddlstorage(acc,down,url,this);
        }
        else if (sito.equals(utility.sito_rapidshare))
        {
            a=new rapidshare(acc,down,url,this);
        }
        else if (sito.equals(utility.sito_netload))
        {
            a=new netload(acc,down,url,this);
        }
        else if (sito.equals(utility.sito_uploadedto))
        {
            a=new uploaded(acc,down,url,this);
        }
        else if (sito.equals(utility.sito_rapigator))
        {
            a=new rapigator(acc,down,url,this);
        }
        else if (sito.equals(utility.sito_easybytez))
        {
            a=new easybytez(acc,down,url,this);
        }
        else
        {
            a=new http(acc,down,url,this);
        }
        return a;	
    }
    /**
     * Runs on the shared executor and reports through a checkUte broadcast; "reason" stays false
     * when the check throws.
     */
    public void checkUte(String sito,String user,String password)
    {
        taskExecutor.execute(new Runnable()
        {
            public void run()
            {
                Bundle p=new Bundle();
                p.putString("id_sito", sito);
                p.putString("user", user);
                p.putString("password", password);
                generalhost a=getHost(null,p,null);
                boolean ret=false;
                try
                {
                    ret=a.controllo_utenza();
                }
                catch (Exception ex)
                {
                    utility.errore(ex);
                }
                if (mLocalBroadcastManager!=null)
                {
                    Intent i = new Intent("checkUte");
                    i.putExtra("reason",ret );
                    mLocalBroadcastManager.sendBroadcast(i);
                }	
            }
        });	
    }
    public void changedownloads()
    {
        if (mLocalBroadcastManager!=null)
        {
            Intent i = new Intent("changedownload");
            mLocalBroadcastManager.sendBroadcast(i);	
            // After telling the UI, the scheduler runs again so new or changed rows can start.
            checkother();
        }
    }
    public void removeTerminated()
    {
        // This runs on the shared single-thread executor, so it is serialized with checkUte; the
        // lock on the service keeps the other threads that read down from seeing it shrink.
        taskExecutor.execute(new Runnable()
        {
            public void run()
            {
                synchronized (service.this)
                {
                if (down!=null)
                {
                    // Size is reread each pass, and i-- after a removal keeps the shifted element:
                    // removing index 2 moves the next entry to 2, and i-- then i++ checks 2 again.
                    for (int i=0;i < down.size();i++)
                    {

                        if (i>=0 && i<down.size())
                        {
                            downloader a=down.get(i);

                            if (a!=null)
                            {
                                Thread.State state=a.getState();
                                if (state==Thread.State.TERMINATED || a.termina==true )
                                {
                                    down.remove(i);
                                    i--;

                                }
                            }
                        }
                    }
                }
                }
            }
        });
    }
    public void updateDownload(String link,String id_download)
    {
        if (mLocalBroadcastManager!=null)
        {
            // Tells the UI that one row changed, keyed by link and download id.
            Intent i = new Intent("updateDownload");
            i.putExtra( "link" , link);
            i.putExtra( utility.id_download , id_download);
            mLocalBroadcastManager.sendBroadcast( i );
        }
    }
    public void checkother()
    {
        // Each call starts a new scheduling thread; the field keeps only the latest one. It reads
        // the rows itself, under the lock.
        download=new downloader_main(null);
        // When called from stato_change, which already holds the lock, the new thread waits until
        // that call returns.
        download.start();
    }
    class downloader_main extends Thread
    {
        ArrayList<Bundle> downloads;
        public downloader_main(ArrayList<Bundle> downloads)
        {
            this.downloads=downloads;
        }
        public void run()
        {
            // One scheduler at a time, on the rows as they are now: two at once, or one with rows
            // read before a download ended, started the same row twice.
            synchronized (service.this)
            {
            // The rows are reread from storage on every run, not taken from the constructor
            // argument.
            downloads=utility.getdownloads(service.this);
            if (downloads!=null)
            {
                if (indowload)
                {
                    int max=downloads.size();
                    int maxcon=utility.options_get_max_con(service.this, !utility.IsPaidVersionInstalled(service.this));
                    utility.info("AVVIO maxcon: " + maxcon);
                    // With maxcon 3 and three running, the outer check passes but the inner check
                    // returns at once, so at most maxcon threads run after a pass.
                    if (getcurrentdown() <= maxcon)
                    {
                        for (int i=0;i<max;i++)
                        {
                            if (down==null)
                            {
                                down=new ArrayList<downloader>();	
                            }
                            Bundle gruppo=downloads.get(i);
                            ArrayList<Bundle> d=gruppo.getParcelableArrayList("dettaglio");
                            int max2=d.size();
                            for (int m=0;m<max2;m++)
                            {
                                if (getcurrentdown() >= maxcon)
                                {
                                    // This early return also skips the idle check and
                                    // removeTerminated below.
                                    return;
                                }
                                Bundle b=d.get(m);

                                // The state is stored as the decimal text of the int constant, so
                                // it is compared as a string.
                                if (b.getString("stato").equals(Integer.toString(utility.stato_download)))
                                {
                                    if (isinDownload(b)==false)
                                    {
                                        downloader a=new downloader(b,gruppo,service.this);
                                        a.start();	
                                        down.add(a);
                                    }
                                }
                            }	
                        }	
                    }
                    // When no thread survived the pass, downloading switches off, which posts
                    // stato_change and clears the notification.
                    if (indowload && getcurrentdown()==0)
                    {
                        //nessun download attivo: fermo lo scaricamento
                        toggle_indowload();
                    }
                    // Queued on the executor; it takes the lock only after this run releases it.
                    removeTerminated();
                }
            }
            }
        }
    }
    /**
     * Sums speeds of live downloaders and stores each one back into its host's vel field as a side
     * effect.
     */
    public synchronized Double getVelocitaMain()
    {
        double vel=0;
        generalhost aa;
        if (down!=null)
    {
        int max=down.size();
        for (int i=0;i<max;i++)
    {
        downloader ss=down.get(i);
    if (ss.getState()!=Thread.State.TERMINATED && ss.termina==false)
    {
        aa =ss.host;
        if (aa!=null)
    {
        aa.vel=getVelocita(aa);
        vel+=aa.vel;
    }
    }
    }	
    }
        return vel;
    }
    public double getVelocita(generalhost s_detail)
    {
        double vel=0;
        if (s_detail!=null && s_detail.start_time!=null)
    {
        // Elapsed milliseconds since the window start; the division below uses whole seconds:
        // 5,000,000 new bytes over 2,500 ms gives 5,000,000 / 2 = 2,500,000 per second.
        long s=(new Date().getTime()-s_detail.start_time.getTime());
        if (s >0)
    {
        vel=(double)(s_detail.fatto-s_detail.init_fatto)/(s/1000);
        // Under 1000 ms the divisor is 0 and the result is infinite (or NaN with no new bytes), so
        // any value above 1 TiB per second, or NaN, is replaced by the last stored vel.
        if (vel > (1024L*1024*1024*1024) || Double.isNaN(vel))
    {
        vel=s_detail.vel;
    }
        else
    {
        //aggiorno la velocita ogni 30 secondi
        if (s>30*1000)
    {
        // After 30 s the window restarts from the current byte count, so the speed reflects
        // roughly the last 30 s.
        s_detail.init_fatto=s_detail.fatto;	
        s_detail.start_time=new Date();
    }
    }
    }
    }
        return vel;
    }

    /**
     * Called by each downloader after a block: while the limit is on, the block waits the time it
     * takes at this download's share of the stored speed, longer when the total speed vel is
     * already above it, so the downloads together stay near speedvalue.
     */
    public void limitvelocita(int buffer_lenght,double vel)
    {
        // Nothing waits when the limit is off, no positive cap is set, or the block is empty.
        if (!speedlimit || speedvalue<=0 || buffer_lenght<=0)
        {
            return;
        }
        try
        {
            // Example: block 8192, two downloads, cap 102400 gives 8192*1000*2/102400 = 160 ms;
            // with total speed 204800 the wait doubles to 320 ms.
            long wait=buffer_lenght*1000L*Math.max(1,getcurrentdown())/speedvalue;
            if (vel>speedvalue)
            {
                wait=(long)(wait*vel/speedvalue);
            }
            // Sleeps the calling downloader thread, not the service; an interrupt is only logged.
            Thread.sleep(wait);
        }
        catch (Exception ex)
        {
            utility.errore(ex);
        }
    }
    /**
     * Flags every downloader of the group; the threads end themselves.
     */
    public synchronized void stopgroup(String id_download)
    {
        if (down!=null)
    {
        int max=down.size();
        for (int i=0;i<max;i++)
    {
        downloader item=down.get(i);
    if (item.down.getString("id_download").equals(id_download))
    {
        item.termina=true;	
    }
    }	
    }
    }
    /**
     * Starts only the first matching row not already running, and only while downloading is on;
     * unlike the scheduler it checks no connection count.
     */
    public synchronized void startdownload(String id_download,String link)
    {
        ArrayList<Bundle> downloads=utility.getdownloads(this);
        if (downloads!=null)
    {
        if (indowload)
    {
        int max=downloads.size();
        for (int i=0;i<max;i++)
    {
                            if (down==null)
    {
        down=new ArrayList<downloader>();	
    }
        Bundle gruppo=downloads.get(i);
        ArrayList<Bundle> d=gruppo.getParcelableArrayList("dettaglio");
        int max2=d.size();
        for (int m=0;m<max2;m++)
    {
        Bundle b=d.get(m);
        if (b.getString("stato").equals(Integer.toString(utility.stato_download)) && b.getString("id_download").equals(id_download) && b.getString("link").equals(link)  )
    {
        if (isinDownload(b)==false)
    {
        downloader a=new downloader(b,gruppo,this);
        a.start();	
        down.add(a);
        return;
    }
    }
    }	
    }
    }
    }
    }
    /**
     * Stops only the first downloader matching both id and link.
     */
    public synchronized void stopdetail(String id_download,String link)
    {
        if (down!=null)
    {
        int max=down.size();
        for (int i=0;i<max;i++)
    {

        downloader item=down.get(i);
        if (item.down.getString("id_download").equals(id_download) && item.down.getString("link").equals(link) )
    {
        item.termina=true;	
        return;
    }
    }	
    }
    }
    /**
     * Returns false only when both space options are on and free space is below the minimum; any
     * other case gives true.
     */
    @SuppressLint("NewApi")
    public boolean checkspace()
    {
        if (checkspace && checkstop)
    {
        long bytes_o;
        // dim 2 means GiB, anything else MiB: 500 with dim 1 gives 524,288,000 bytes.
        if (dim==2)
    {
        bytes_o=bytes*1024*1024*1024;
    }
        else
    {
        bytes_o=bytes*1024*1024;
    }
        StatFs stat = new StatFs(path);
    if (android.os.Build.VERSION.SDK_INT < 18)
    {
        // Before API 18 only the int getters exist; each is cast to long before multiplying to
        // avoid overflow on large volumes.
        free_s=(long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
        total=(long)stat.getBlockCount() * (long)stat.getBlockSize();
    }
    else
    {
        free_s=stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        total=stat.getBlockCountLong() * stat.getBlockSizeLong();
    }
    if (free_s < bytes_o)
    {
        return false; 
    }
    }
        return true; 
    }
    /**
     * Polls every 2 s while continua holds; an exception is logged and the loop keeps running.
     */
    class CheckSpace extends Thread
    {
        boolean continua=true;
        public void run()
        {
            while (continua)
    {
        try
    {
        if (indowload)
    {
        if (checkspace()==false)
    {
        utility.info("SPAZIO INSUFFICIENTE");
        // Stops all downloads through the same path as the UI, so the notification is cleared and
        // the threads are flagged.
        stop_dowload();
    }	
    }
        Thread.sleep(2000);	
    }
        catch (Exception ex)
    {
        utility.errore(ex);
    }
    }
    }
    }
    /**
     * True when another live downloader's host already has a file with the same name as a's; hosts
     * without file data never match.
     */
    public synchronized boolean checknome(generalhost a)
    {
    if (down!=null)
    {
    int max=down.size();
    for (int i=0;i<max;i++)
    {
    downloader s=down.get(i);
    if (s!=null && s.host!=null)
{
    if (!s.host.equals(a))
{
    if (s.getState()!=Thread.State.TERMINATED)
    {
    if (s.host.file!=null && a.file!=null && s.host.file.nome.equals(a.file.nome))
    {
    return true;
    }
    }
}
}
    }
    }



    return false;
    }
}
