/*
 * Runs the app as one activity around a WebView that shows bundled HTML pages from assets, or a
 * device's own web page, and acts as the native side of those pages. Page scripts call
 * WebAppInterface, whose methods change shared fields and post messages to mHandler; the handler
 * runs on the main thread, pushes results back by loading javascript: URLs and saves settings to
 * the default SharedPreferences. ViewClient.onPageFinished works out which page loaded by matching
 * its URL against HTML_PATH, sets viewMode, fills the page from stored state and starts UDP
 * discovery when the list page appears. sendUDP runs on a background thread, broadcasts a request,
 * parses replies into udpData and hands them over with MESSAGE_UDP_END. The devices picked on the
 * list page (selDevice, selDeviceType, viewDeviceIdx) then drive menu navigation and the XML GET
 * and POST requests.
 */
package rensalix.glconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Every screen is a page in webview, and viewMode records which page last finished loading, so
 * back handling, the menu and mHandler can branch on it.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity {

    private static final String[] MODE_PATH = {"normal", "normal", "agriculture"};
    /**
     * Indexed by the view constants below, so position n must stay the page for view value n.
     * Entries stop at index 12; viewHelp, viewPrivacy and viewGl240Gl840 have none and are
     * recognised in onPageFinished by other URL tests. Each name is used as a regex tail there, so
     * its dot matches any character.
     */
    private static final String[] HTML_PATH = {"top.html", "list.html", "control.html", "custom.html", "lang.html", "support.html", "manual_add.html",
                                               "digital.html", "graph.html", "option.html", "history.html", "line_color.html", "plot.html" };

    /**
     * Value before any page has finished loading; backFunc and changeActionBar have no case for
     * it.
     */
    static final int viewNone	    = -1;
    static final int viewTop		=  0;
    static final int viewList		=  1;
    static final int viewControl	=  2;
    static final int viewCustom	    =  3;
    static final int viewLang		=  4;
    static final int viewSupport	=  5;
    static final int viewManualAdd	=  6;
    static final int viewDigital	=  7;
    static final int viewGraph		=  8;
    static final int viewOption	    =  9;
    static final int viewHistory	= 10;
    static final int viewLineColor	= 11;
    static final int viewProt	    = 12;
    static final int viewHelp	    = 13;
    static final int viewPrivacy	= 14;

    /**
     * Set when a non-asset page finishes while the current selected device is of type
     * MDL_TYPE_ETC, that is, while the device's own web page is shown.
     */
    static final int viewGl240Gl840 = 30;

    /**
     * Saved under "AppMode". APP_MODE_FIRST is the default when nothing is saved, and while it
     * holds the top page is told to call showDialog() each time it loads.
     */
    public static final int APP_MODE_FIRST = 0;
    public static final int APP_MODE_NORMAL = 1;
    public static final int APP_MODE_AGRI = 2;

    /**
     * Values for Message.what; handleMessage switches on them, so each must stay distinct.
     * MESSAGE_TIMEOUT is 0xFF and MESSAGE_AMODE_CHANGE is 0.
     */
    private static final int MESSAGE_XML_POST = 100;
    private static final int MESSAGE_XML_GET = 200;
    private static final int MESSAGE_TIMEOUT = 0xFF;
    private static final int MESSAGE_LIST_SET = 0x01;
    private static final int MESSAGE_UDP_END = 0x02;
    private static final int MESSAGE_DEVICE_CONNECT = 0x03;
    private static final int MESSAGE_MANUAL_ADD = 0x04;
    private static final int MESSAGE_MANUAL_DEL = 0x05;
    private static final int MESSAGE_ADDR_CHANGE = 0x06;
    private static final int MESSAGE_AMODE_CHANGE = 0x00;
    private static final int MESSAGE_MAILITEM_CHANGE = 0x07;
    private static final int MESSAGE_CHANGE_LANG = 0x08;

    private static final int MESSAGE_CUSTOM_CHANGE = 0x09;
    private static final int MESSAGE_COLOR_CHANGE = 0x0A;
    private static final int MESSAGE_PLOT_CHANGE = 0x0B;

    /**
     * Offsets into a discovery reply as read by sendUDP and its helpers: four address bytes at 92,
     * a zero-terminated model string at 28, a host name at 76, a user name at 120 and two
     * big-endian 16-bit sensor ids at 116 and 118. All lie inside the 1024-byte receive buffer.
     */
    public static final int UDP_IPADDR_IDX      = 92;
    public static final int UDP_IPADDR_LEN      = 4;
    public static final int UDP_MODEL_IDX       = 28;
    public static final int UDP_MODEL_LEN       = 16;
    public static final int UDP_HOST_IDX        = 76;
    public static final int UDP_HOST_LEN        = 16;
    public static final int UDP_NAME_IDX        = 120;
    public static final int UDP_NAME_LEN        = 32;
    public static final int UDP_SENS1_IDX       = 116;
    public static final int UDP_SENS2_IDX       = 118;

    /**
     * Position in CMD where the four oldIp bytes are copied before each broadcast; it shares the
     * number 28 with UDP_MODEL_IDX but indexes the request, not the reply.
     */
    public static final int OLD_IP_IDX          = 28;

    /**
     * Used as both the local port the discovery socket binds to and the destination port of the
     * broadcast.
     */
    public static final int UDPPORT = 8023;

    public static final int MDL_TYPE_100 = 0;
    public static final int MDL_TYPE_ETC = 1;

    /**
     * Default returned for string settings that were never saved. readLang treats it as no chosen
     * language, and initApp drops manual entries whose name or address equals it.
     */
    public static final String SAVE_DATA_NON = "Non Data";
    /**
     * At most one GET and one POST task are tracked; abortHttpTask cancels and clears them on
     * every page start and before each new request.
     */
    public GetTask mGetTLSTask;
    public PostTask mPostRenesasTask;

    /**
     * 60000 ms, that is 60 s: how long webWaitDialog may stay up for a loading device page before
     * TimeOutThread posts MESSAGE_TIMEOUT.
     */
    private static final long TIME_OUT_MS = 60000;
    /**
     * Static, but rebuilt in each onCreate so they are bound to the current activity.
     */
    private static ProgressDialog webWaitDialog;
    private static ProgressDialog udpWaitDialog;
    private Locale myLocale;

    /**
     * Static so it survives activity recreation; onPageFinished starts a new discovery thread only
     * when this is null or TERMINATED, so reloading the list page while a search runs does not
     * start a second one.
     */
    private static Thread udpmuliticastThread = null;

    private WebView webview;
    /**
     * Last URL reported by onPageFinished; saved with the instance state and reloaded on restore.
     */
    private String backUrl;
    // discovery request; bytes 28-31 carry the previously used device IP
    private byte[] CMD = {   'G','R','A','P','H','T','E','C','-','R','D',
            0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00,
            0x01,0x00,0x00,0x00, 0x01,0x00,0x00,0x00,
            0x03,0x00,0x00,0x00, 0x00,
    };

    /**
     * Written only in onPageFinished, so while a new page is still loading it still names the
     * previous page.
     */
    private int viewMode = viewNone;
    public int appMode;
    private TimeOutThread dlgTimeoutThread = null;

    /**
     * Holds the "ip:port" strings the list page reports through setSelectDevice, and selDeviceType
     * holds the matching MDL_TYPE_* at the same index. Both are cleared whenever list.html
     * finishes loading, and by a timeout on the list page.
     */
    private ArrayList<String> selDevice = new ArrayList<String>();
    private ArrayList<Integer> selDeviceType = new ArrayList<Integer>();
    /**
     * Filled by sendUDP on the discovery thread and read by mHandler only after MESSAGE_UDP_END
     * arrives.
     */
    private ArrayList<UdpData> udpData = new ArrayList<UdpData>();

    /**
     * User-added devices, in the order the pages list them; delManualDevice removes by that
     * position, and only the first 10 are written back to preferences.
     */
    private ArrayList<ManualAddData> ManualData = new ArrayList<>();

    /**
     * Index into selDevice of the device now shown; used for the menu counter and for the URL of
     * XML requests.
     */
    private int viewDeviceIdx = 0;
    private boolean isDemo = false;
    /**
     * Copied into CMD before each broadcast; set from the page by setOldIp and zeroed by
     * checkIpOldClear on the pages listed there.
     */
    private byte[] oldIp = { 0, 0, 0, 0 };
    public CustomState customSt = new CustomState();
    public MailSettingData mailSetting = new MailSettingData();

    private Menu mMenu = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.w( "Event", "onSaveInstanceState EVENT_ST");
        if(webview != null){
            outState.putString("url", backUrl);
            outState.putStringArrayList("selDevice", selDevice);
            outState.putIntegerArrayList("selDeviceType", selDeviceType);
            outState.putInt("viewDeviceIdx", viewDeviceIdx);
            outState.putBoolean("isDemo", isDemo);
            outState.putByteArray("oldIp", oldIp);
        }
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.w( "Event", "onRestoreInstanceState EVENT_ST");
        if (webview != null) {
            webview.loadUrl(savedInstanceState.getString("url"));
            backUrl = savedInstanceState.getString("url");
            selDevice = savedInstanceState.getStringArrayList("selDevice");
            selDeviceType = savedInstanceState.getIntegerArrayList("selDeviceType");
            viewDeviceIdx = savedInstanceState.getInt("viewDeviceIdx");
            isDemo = savedInstanceState.getBoolean("isDemo");
            oldIp = savedInstanceState.getByteArray("oldIp");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onStop() {
        Log.w( "Event", "onStop");
        super.onStop();
        if (webWaitDialog != null && webWaitDialog.isShowing()) {
            webWaitDialog.dismiss();
        }
        if (udpWaitDialog != null && udpWaitDialog.isShowing()) {
            udpWaitDialog.dismiss();
        }
    }
    @Override
    protected void onDestroy() {
        Log.w( "Event", "onDestroy EVENT_ST");

        setVisible(false);


        webview.stopLoading();
        webview.setWebChromeClient(null);
        webview.setWebViewClient(null);
        webview.destroy();
        webview = null;

        udpmuliticastThread = null;

        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w( "Event", "onCreate EVENT_ST");
        super.onCreate(savedInstanceState);
        // readLang fills myLocale from the saved code, and changeLang then installs it as the
        // default locale and resource configuration.
        readLang();
        changeLang(myLocale.getLanguage());

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(false);
        }
        setContentView(R.layout.activity_main);

        webview = findViewById(R.id.webView1);
        // Cache, form data, history and, just below, all cookies are cleared each time the
        // activity is created, so each session starts with no stored web state.
        webview.clearCache(true);
        webview.clearFormData();
        webview.clearHistory();
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);

        CookieManager.getInstance().removeAllCookie();
        webview.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach WebAppInterface under the name "Android". Its methods are called on a
        // WebView background thread rather than the main thread, which is why the ones that touch
        // the page or the dialogs hand work to mHandler.
        webview.addJavascriptInterface(new WebAppInterface(this), "Android");

        webWaitDialog = new ProgressDialog(this);
        udpWaitDialog = new ProgressDialog(this);
        webWaitDialog.setMessage(getResString(R.string.wait_msg));
        udpWaitDialog.setMessage(getResString(R.string.search_msg));
        webWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        udpWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Neither dialog can be dismissed with back; only mHandler, onPageFinished and onStop
        // close them.
        webWaitDialog.setCancelable(false);
        udpWaitDialog.setCancelable(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the WebView's pages be inspected with remote debugging tools on API 19 and
            // later.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webview.setWebViewClient(new ViewClient());

        initApp();

        if (savedInstanceState == null) {
            webview.loadUrl("file:///android_asset/html/" + MODE_PATH[appMode] + "/" + HTML_PATH[viewTop]);
        }
    }
    private void readLang() {
        // Maps the four saved codes to locales; SAVE_DATA_NON or any other value falls back to the
        // device default.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = pref.getString("Lang", SAVE_DATA_NON);

        if (lang.equals("ja")) {
            myLocale = Locale.JAPANESE;
        } else if (lang.equals("en")) {
            myLocale = Locale.ENGLISH;
        } else if (lang.equals("fr")) {
            myLocale = Locale.FRENCH;
        } else if (lang.equals("de")) {
            myLocale = Locale.GERMAN;
        } else {
            myLocale = Locale.getDefault();
        }
    }
    /**
     * Fills appMode, ManualData, mailSetting and customSt from the default preferences; only read
     * here, once per activity creation.
     */
    private void initApp() {
        int i;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);


        appMode = pref.getInt("AppMode", MainActivity.APP_MODE_FIRST);

        // Manual devices sit in ten slots with zero-based keys Mdev0 to Mdev9. A slot is kept only
        // if both its name and address were saved, so empty slots are skipped and the list closes
        // up; the mode may still be SAVE_DATA_NON.
        for (i = 0; i < 10; i++) {
            ManualAddData tmp = new ManualAddData();
            tmp.userName = pref.getString("Mdev" + String.valueOf(i) + "_Name", SAVE_DATA_NON);
            tmp.ip = pref.getString("Mdev" + String.valueOf(i) + "_Addr", SAVE_DATA_NON);
            tmp.mode = pref.getString("Mdev" + String.valueOf(i) + "_Mode", SAVE_DATA_NON);
            if (!tmp.userName.equals(SAVE_DATA_NON) && !tmp.ip.equals(SAVE_DATA_NON))
                ManualData.add(tmp);
        }

        // Mail keys are one-based, Mail1 to Mail3, while mailData is zero-based. Each slot gets a
        // fresh MailAddrData, so after this no slot is null; a slot with no saved address keeps
        // chk false and addr "" even if its check flag was saved.
        for (i = 0; i < 3; i++) {
            MailAddrData tmp = new MailAddrData();
            mailSetting.mailData[i] = new MailAddrData();
            tmp.chk = pref.getBoolean("Mail" + String.valueOf(i + 1) + "_Chk", false);
            tmp.addr = pref.getString("Mail" + String.valueOf(i + 1) + "_Addr", SAVE_DATA_NON);
            if (!tmp.addr.equals(SAVE_DATA_NON)) {
                mailSetting.mailData[i].chk = tmp.chk;
                mailSetting.mailData[i].addr = tmp.addr;
            }
        }
        mailSetting.setItemIdx = pref.getInt("setItemIdx", 0);
        mailSetting.deviceIdx = pref.getInt("deviceIdx", 0);
        mailSetting.recIdx = pref.getInt("recIdx", 0);
        mailSetting.sampIdx = pref.getInt("sampIdx", 0);
        mailSetting.alarmIdx = pref.getInt("alarmIdx", 0);
        mailSetting.retMailIdx = pref.getInt("retMailIdx", 0);

        // Keys are one-based (Cust_Col1, Cust_Plot1). Unsaved colours default to their index, 0 to
        // 9, and unsaved plots to index modulo 4, so the plot at index 5 defaults to 1.
        for (i = 0; i < customSt.lineCol.length; i++) {
            customSt.lineCol[i] = pref.getInt("Cust_Col" + String.valueOf(i + 1), i);
        }
        for (i = 0; i < customSt.plot.length; i++) {
            customSt.plot[i] = pref.getInt("Cust_Plot" + String.valueOf(i + 1), i % 4);
        }

        customSt.lineBold = pref.getInt("Line_Bold", 0);
        customSt.fontSz = pref.getInt("Font_Sz", 0);
        customSt.theme = pref.getInt("Theme", 0);
        customSt.move = pref.getInt("Move", 0);
    }
    public static String constructUrlPrefix(String ipAddress, String port) {
        StringBuilder sb = new StringBuilder();

        if (!ipAddress.startsWith("http://")) {
            sb.append("http://");
        }

        sb.append(ipAddress);

        if (null != port && !"".equals(port.trim())) {
            sb.append(":").append(port);
        }
        return sb.toString();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final Resources res;
        boolean consumed = false;

        res = getResources();

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backFunc() == false) {
                new AlertDialog.Builder(this)
                        .setTitle(res.getString(R.string.end_title))
                        .setMessage(res.getString(R.string.end_msg))
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity.this.finish();
                                    }
                                })
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                })
                        .show();
            }
            consumed = true;
        }
        return consumed;
    }
    /**
     * A code not listed leaves myLocale as it was, unlike readLang, which falls back to the device
     * default. The locale then becomes the process default and is pushed into the resource
     * configuration, so later getString calls use it.
     */
    private void changeLang(String lang) {
        if (lang.equals("ja")) {
            myLocale = Locale.JAPANESE;
        } else if (lang.equals("en")) {
            myLocale = Locale.ENGLISH;
        } else if (lang.equals("fr")) {
            myLocale = Locale.FRENCH;
        } else if (lang.equals("de")) {
            myLocale = Locale.GERMAN;
        }

        Log.w( "Lang Function", myLocale.getLanguage());

        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        this.getResources().updateConfiguration(config, null);
    }
    private String getResString(int id) {
        return getResources().getString(id);
    }
    // escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String str) {
        if (str == null) return null;
        return str.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }
    /**
     * Runs on udpmuliticastThread. If the socket cannot be set up, or the broadcast address cannot
     * be resolved, it posts MESSAGE_UDP_END at once so the search dialog still closes.
     */
    private void sendUDP() {

        // Used below to skip datagrams whose source is this phone's own Wi-Fi address.
        String myAddr = getMyAddress(MainActivity.this);

        DatagramSocket udpSocket;
        DatagramPacket packet;
        try {
            udpSocket = new DatagramSocket(UDPPORT);
            udpSocket.setBroadcast(true);
            // A receive that waits 1000 ms without data throws SocketTimeoutException, an
            // IOException; it is caught at the round level and ends that round.
            udpSocket.setSoTimeout(1000);

            CMD[OLD_IP_IDX] = oldIp[0];
            CMD[OLD_IP_IDX + 1] = oldIp[1];
            CMD[OLD_IP_IDX + 2] = oldIp[2];
            CMD[OLD_IP_IDX + 3] = oldIp[3];

            packet = new DatagramPacket(CMD, CMD.length, getBroadcastAddress(MainActivity.this), UDPPORT);
        } catch (SocketException e) {
            mHandler.sendEmptyMessage(MESSAGE_UDP_END);
            return;
        } catch (IOException e) {
            mHandler.sendEmptyMessage(MESSAGE_UDP_END);
            return;
        }


        byte[] receiveBuffer = new byte[1024];
        DatagramPacket receivePacket;

        receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

        udpData.clear();
        // Six rounds, each sending the request and then reading up to 30 datagrams; a round ends
        // after 30 datagrams or after the first second of silence. With no replies that is six
        // timeouts, about 6 s. Devices answering in several rounds are merged afterwards by
        // removeDupUdpList.
        for (int loop = 0; loop < 6; loop++) {
            try {
                udpSocket.send(packet);

                int count = 0;
                do {
                    udpSocket.receive(receivePacket);

                    // InetAddress.toString gives "host/address", with an empty host part here, so
                    // removing "/" leaves the dotted address for the comparison with myAddr.
                    String tmpIp = receivePacket.getAddress().toString();
                    tmpIp = tmpIp.replaceAll("/", "");

                    if (tmpIp.equals(myAddr)) {
                        // In a do-while, continue jumps to the condition, so skipped datagrams
                        // still count toward the 30.
                        continue;
                    } else {
                        String modelType = GetNameFromUdpRecieve(receiveBuffer);

                        if (modelType.equals("GL100")) {
                            RecieveUdpGl100(receiveBuffer);
                        } else if (modelType.equals("GL240") || modelType.equals("GL840")) {
                            RecieveUdpGl240(receiveBuffer);
                        } else {
                            continue;
                        }
                    }
                } while(++count < 30);
            } catch (SocketException e) {
            } catch (IOException e) {
            }
        }

        if(udpSocket!=null) {
            udpSocket.close();
        }

        // Duplicates are removed before the hand-off, so mHandler only reads the finished list.
        removeDupUdpList();
        Message msg = mHandler.obtainMessage(MESSAGE_UDP_END);
        mHandler.sendMessage(msg);
    }
    /**
     * Keeps the first entry for each ip string, which already ends in ":80". j runs downward so a
     * removal does not shift entries not yet checked, and size() is read again on each pass. For
     * ips [A, B, A, A], i = 0 removes index 3 then 2, giving [A, B].
     */
    private void removeDupUdpList() {
        int i, j;

        for (i = 0;i < udpData.size()-1;i++) {
            for (j = udpData.size()-1;j > i;j--){
                if (udpData.get(j).ip.equals(udpData.get(i).ip)) {
                    udpData.remove(j);
                }
            }
        }
    }
    /**
     * Reads the model string from bytes 28 to 43 one byte at a time and stops at the first zero
     * byte; with no zero it returns all 16 characters, and a zero at 28 returns "", which matches
     * neither known model and is skipped.
     */
    private String GetNameFromUdpRecieve(byte[] receiveBuffer) {
        String retData = "";
        int i;

        for (i = UDP_MODEL_IDX; i < UDP_MODEL_IDX + UDP_MODEL_LEN; i++) {
            if (receiveBuffer[i] == 0) break;

            retData += new String(receiveBuffer, i, 1);
        }

        return retData;
    }
    /**
     * Each address byte is masked with 0xff so it prints as 0 to 255 rather than negative: byte
     * -64 becomes 192. The name comes from up to 32 bytes at 120, or "No Name" if the first is
     * zero. Sensor ids are big-endian, so bytes 0x01 0x05 give 261.
     */
    private void RecieveUdpGl100(byte[] receiveBuffer) {
        int i;


        UdpData tmp = new UdpData();
        tmp.ip = (receiveBuffer[UDP_IPADDR_IDX + 0] & 0xff) + "." + (receiveBuffer[UDP_IPADDR_IDX + 1] & 0xff) + "." + (receiveBuffer[UDP_IPADDR_IDX + 2] & 0xff) + "." + (receiveBuffer[UDP_IPADDR_IDX + 3] & 0xff);
        tmp.ip += ":80";
        for (i = UDP_NAME_IDX; i < (UDP_NAME_IDX + UDP_NAME_LEN); i++) {
            if (receiveBuffer[i] == 0) break;
            tmp.userName += new String(receiveBuffer, i, 1);
        }
        if (tmp.userName.length() == 0) { tmp.userName = "No Name"; }
        tmp.sensId1 = ((receiveBuffer[UDP_SENS1_IDX] & 0xFF) << 8) | (receiveBuffer[UDP_SENS1_IDX + 1] & 0xFF);
        tmp.sensId2 = ((receiveBuffer[UDP_SENS2_IDX] & 0xFF) << 8) | (receiveBuffer[UDP_SENS2_IDX + 1] & 0xFF);
        tmp.modelType = MDL_TYPE_100;

        Log.w("debug", "-----UDP -> MDL_TYPE_100");

        // In agriculture mode only devices whose first sensor id is 1, 5 or 6 are listed; others
        // are dropped without notice. In other modes every device is added.
        if(appMode == APP_MODE_AGRI) {
            // only sensors usable in agriculture mode are listed
            switch (tmp.sensId1) {
                case 1:
                case 5:
                case 6:
                    udpData.add(tmp);
                    break;
            }
        }else {
            udpData.add(tmp);
        }
    }
    /**
     * Takes its name from the 16-byte host field at 76, which may stay empty. The fixed ids 0x55
     * and 0xAA are the pair makeUdpManualList also sends for manual entries with mode "1", so the
     * list page receives the same ids for both. These devices are never filtered by appMode.
     */
    private void RecieveUdpGl240(byte[] receiveBuffer) {
        int i;


        UdpData tmp = new UdpData();
        tmp.ip = (receiveBuffer[UDP_IPADDR_IDX + 0] & 0xff) + "." + (receiveBuffer[UDP_IPADDR_IDX + 1] & 0xff) + "." + (receiveBuffer[UDP_IPADDR_IDX + 2] & 0xff) + "." + (receiveBuffer[UDP_IPADDR_IDX + 3] & 0xff);
        tmp.ip += ":80";
        for (i = UDP_HOST_IDX; i < (UDP_HOST_IDX + UDP_HOST_LEN); i++){
            if (receiveBuffer[i] == 0) break;
            tmp.userName += new String(receiveBuffer, i, 1);
        }
        if (tmp.userName.length() == 0) { tmp.userName = ""; }
        tmp.sensId1 = 0x55;
        tmp.sensId2 = 0xAA;
        tmp.modelType = MDL_TYPE_ETC;
        Log.w("debug", "-----UDP -> MDL_TYPE_ETC");

        udpData.add(tmp);
    }
    /**
     * Writes all ten slots: list entries first, the rest reset to SAVE_DATA_NON so a deleted
     * device does not come back on the next initApp. Entries past the tenth are not saved. commit
     * writes synchronously on the calling thread.
     */
    private void saveManualAddData() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();

        for (int i = 0; i < 10; i++) {
            if (i < ManualData.size()) {
                editor.putString("Mdev"+ String.valueOf(i) + "_Name", ManualData.get(i).userName);
                editor.putString("Mdev" + String.valueOf(i) + "_Addr", ManualData.get(i).ip);
                editor.putString("Mdev" + String.valueOf(i)+ "_Mode", ManualData.get(i).mode );
            } else {
                editor.putString("Mdev"+ String.valueOf(i) + "_Name", SAVE_DATA_NON);
                editor.putString("Mdev" + String.valueOf(i) + "_Addr", SAVE_DATA_NON);
                editor.putString("Mdev" + String.valueOf(i) + "_Mode", SAVE_DATA_NON );
            }
        }
        editor.commit();
    }

    /**
     * idx is one-based, as the page sends it: keys Mail1 to Mail3 map to mailData[0] to [2], so
     * idx must be 1 to 3.
     */
    private void saveMailAddrData(int idx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("Mail" + String.valueOf(idx) + "_Chk", mailSetting.mailData[idx - 1].chk);
        editor.putString("Mail" + String.valueOf(idx) + "_Addr", mailSetting.mailData[idx - 1].addr);

        editor.commit();
    }
    private void saveMailItemData() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("setItemIdx",     mailSetting.setItemIdx);
        editor.putInt("deviceIdx",      mailSetting.deviceIdx);
        editor.putInt("recIdx",         mailSetting.recIdx);
        editor.putInt("sampIdx",        mailSetting.sampIdx);
        editor.putInt("alarmIdx",       mailSetting.alarmIdx);
        editor.putInt("retMailIdx",     mailSetting.retMailIdx);

        editor.commit();
    }
    /**
     * Only the four scalar settings; colours and plots have their own savers, so each handler case
     * rewrites just the group that changed.
     */
    private void saveCustomData() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("Line_Bold", customSt.lineBold);
        editor.putInt("Font_Sz", customSt.fontSz);
        editor.putInt("Theme", customSt.theme);
        editor.putInt("Move", customSt.move);
        editor.commit();
    }
    private void saveColorData() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();

        for (int i = 0; i < customSt.lineCol.length; i++) {
            editor.putInt("Cust_Col" + String.valueOf(i + 1), customSt.lineCol[i]);
        }
        editor.commit();
    }
    private void savePlotData() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();

        for (int i = 0; i < customSt.plot.length; i++) {
            editor.putInt("Cust_Plot" + String.valueOf(i + 1), customSt.plot[i]);
        }
        editor.commit();
    }
    private void saveAppMode() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("AppMode", appMode);
        editor.commit();
    }
    /**
     * The GET task is cancelled whenever it exists. The POST task is cancelled and dropped only
     * when RUNNING or FINISHED; one still PENDING is left in place. cancel(true) also interrupts a
     * running worker.
     */
    public void abortHttpTask() {
        Log.w("debug", "--------abortHttpTask--------");

        if (mGetTLSTask != null) {
            mGetTLSTask.cancel(true);
            mGetTLSTask = null;
        }
        if (mPostRenesasTask != null && (mPostRenesasTask.getStatus().equals(AsyncTask.Status.RUNNING) ||
                mPostRenesasTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            mPostRenesasTask.cancel(true);
            mPostRenesasTask = null;
        }
    }
    /**
     * Runs after each page load. On these pages oldIp is zeroed, so the next broadcast carries
     * zeros in its four address bytes; on the list, manual-add, device, option and history pages
     * it keeps its value.
     */
    private void checkIpOldClear() {
        switch (viewMode) {
            case MainActivity.viewLang:
            case MainActivity.viewSupport:
            case MainActivity.viewHelp:
            case MainActivity.viewPrivacy:
            case MainActivity.viewTop:
            case MainActivity.viewControl:
            case MainActivity.viewCustom:
            case MainActivity.viewLineColor:
            case MainActivity.viewProt:
                oldIp[0] = 0;
                oldIp[1] = 0;
                oldIp[2] = 0;
                oldIp[3] = 0;
            default:
                break;
        }
    }
    /**
     * Sends each manual device to the list page through the same setUdpList used for discovered
     * ones. Mode "1" maps to ids 0x55/0xAA, like RecieveUdpGl240, and any other mode to 0/0. The
     * last argument is the mode string, where discovered entries pass their numeric modelType.
     */
    private void makeUdpManualList() {
        String jsFunc;

        int i;
        int sensId1 = 0;
        int sensId2 = 0;

        for (i = 0; i < ManualData.size(); i++) {
            String modeStr = ManualData.get(i).mode;
            if (modeStr.equals("1")) {
                sensId1 = 0x55;
                sensId2 = 0xAA;
            } else {
                sensId1 = 0;
                sensId2 = 0;
            }
            jsFunc = "javascript:window.setUdpList('" + escapeJs(ManualData.get(i).userName) + "', '" + sensId1 + "', '" + sensId2 + "', '" + escapeJs(ManualData.get(i).ip) + "', '" + ManualData.get(i).mode + "')";
            webview.loadUrl(jsFunc);
        }
    }
    /**
     * One setHistoryList call per manual device, in list order, so page positions match ManualData
     * indices for delManualDevice.
     */
    private void makeManualList() {
        String jsFunc;

        int i;

        for (i = 0; i < ManualData.size(); i++) {
            jsFunc = "javascript:window.setHistoryList('" + escapeJs(ManualData.get(i).userName) + "', '" + escapeJs(ManualData.get(i).ip) + "', '" + ManualData.get(i).mode + "')";
            webview.loadUrl(jsFunc);
        }
    }
    /**
     * chk is written as a bare JavaScript true or false, while the slot number (1 to 3) and
     * address go in as quoted strings.
     */
    private void makeMailAddr() {
        String jsFunc;

        for (int i = 0; i < mailSetting.mailData.length; i++) {
            jsFunc = "javascript:window.setMailData('" + String.valueOf(i + 1) + "', " + mailSetting.mailData[i].chk + ", '" + escapeJs(mailSetting.mailData[i].addr) + "')";
            webview.loadUrl(jsFunc);
        }
    }
    /**
     * The six indexes go in as bare numbers, in the order setMailItem receives them.
     */
    private void makeMailItem() {
        String jsFunc;
        jsFunc = "javascript:setMailItem(" + mailSetting.setItemIdx + ", " + mailSetting.deviceIdx + ", " + mailSetting.recIdx + ", " + mailSetting.sampIdx + ", " + mailSetting.alarmIdx + ", " + mailSetting.retMailIdx + ")";
        webview.loadUrl(jsFunc);
    }
    /**
     * Called after every page load and relies on mMenu from onCreateOptionsMenu. The up arrow
     * shows on every page but the top one. Titles are read from resources again so a language
     * change shows. On device pages the counter shows "(1/1)" in demo mode, else viewDeviceIdx+1
     * over the number selected: the second of three shows "(2/3)".
     */
    private void changeActionBar() {
        if (getSupportActionBar() != null) {
            if (viewMode == viewTop) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        mMenu.findItem(R.id.action_refresh).setTitle(getResString(R.string.action_refresh));
        mMenu.findItem(R.id.action_backmodel).setTitle(getResString(R.string.action_backmodel));
        mMenu.findItem(R.id.action_nextmodel).setTitle(getResString(R.string.action_nextmodel));

        switch (viewMode) {
            case MainActivity.viewTop:
            case MainActivity.viewControl:
            case MainActivity.viewCustom:
            case MainActivity.viewLang:
            case MainActivity.viewSupport:
            case MainActivity.viewManualAdd:
            case MainActivity.viewLineColor:
            case MainActivity.viewProt:
            case MainActivity.viewHelp:
            case MainActivity.viewPrivacy:
                mMenu.findItem(R.id.action_refresh).setVisible(false);
                mMenu.findItem(R.id.action_backmodel).setVisible(false);
                mMenu.findItem(R.id.action_modelCount).setVisible(false);
                mMenu.findItem(R.id.action_nextmodel).setVisible(false);
                break;
            case MainActivity.viewList:
                mMenu.findItem(R.id.action_refresh).setVisible(true);
                mMenu.findItem(R.id.action_backmodel).setVisible(false);
                mMenu.findItem(R.id.action_modelCount).setVisible(false);
                mMenu.findItem(R.id.action_nextmodel).setVisible(false);
                break;
            case MainActivity.viewDigital:
            case MainActivity.viewGraph:
            case MainActivity.viewOption:
            case MainActivity.viewHistory:
            case MainActivity.viewGl240Gl840:
                String cntStr = "(1/1)";
                if (isDemo == false) cntStr = "(" + String.valueOf(viewDeviceIdx + 1) + "/" + String.valueOf(selDevice.size()) + ")";
                mMenu.findItem(R.id.action_refresh).setVisible(false);
                mMenu.findItem(R.id.action_backmodel).setVisible(true);
                mMenu.findItem(R.id.action_modelCount).setVisible(true);
                mMenu.findItem(R.id.action_nextmodel).setVisible(true);
                mMenu.findItem(R.id.action_modelCount).setTitle(cntStr);
                break;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        mMenu = menu;
        return true;
    }
    /**
     * Returns false only on the top page, letting onKeyDown offer to exit. Other known pages load
     * their parent: top for first-level pages, list for device, option, history and manual-add
     * pages, custom for colour and plot pages, support for help and privacy. viewNone does nothing
     * and returns true.
     */
    private boolean backFunc() {
        Boolean ret = true;

        switch (viewMode) {
            case MainActivity.viewTop:
                ret = false;
                break;

            case MainActivity.viewList:
            case MainActivity.viewControl:
            case MainActivity.viewCustom:
            case MainActivity.viewLang:
            case MainActivity.viewSupport:
                webview.loadUrl("file:///android_asset/html/" + MODE_PATH[appMode] + "/" + HTML_PATH[viewTop]);
                break;

            case MainActivity.viewGl240Gl840:
            case MainActivity.viewDigital:
            case MainActivity.viewGraph:
            case MainActivity.viewHistory:
            case MainActivity.viewOption:
            case MainActivity.viewManualAdd:
                webview.loadUrl("file:///android_asset/html/" + MODE_PATH[appMode] + "/" + HTML_PATH[viewList]);
                break;

            case MainActivity.viewLineColor:
            case MainActivity.viewProt:
                webview.loadUrl("file:///android_asset/html/" + MODE_PATH[appMode] + "/" + HTML_PATH[viewCustom]);
                break;

            case MainActivity.viewHelp:
            case MainActivity.viewPrivacy:
                webview.loadUrl("file:///android_asset/html/" + MODE_PATH[appMode] + "/" + HTML_PATH[viewSupport]);
                break;

            default:
                break;
        }
        return ret;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == android.R.id.home) {
            backFunc();
        }else if (id == R.id.action_refresh) {
            webview.loadUrl("file:///android_asset/html/" + MODE_PATH[appMode] + "/" + HTML_PATH[viewList]);
        }else if (id == R.id.action_backmodel){
            String addr;
            if (2 <= selDevice.size()) {
                // Adding the size before the modulo keeps the index non-negative: with three
                // devices, index 0 goes to (0 - 1 + 3) % 3 = 2. A MDL_TYPE_100 device reloads
                // digital.html, which fetches data for the new viewDeviceIdx; other types open the
                // device's own page. With one device the page just reloads.
                viewDeviceIdx = (viewDeviceIdx - 1 + selDevice.size()) % selDevice.size();

                if (selDeviceType.get(viewDeviceIdx) == MDL_TYPE_100) {
                    addr = "file:///android_asset/html/" + MODE_PATH[appMode] + "/" + HTML_PATH[viewDigital];
                } else {
                    addr = "http://" + selDevice.get(viewDeviceIdx);
                }
                webview.loadUrl(addr);
            } else if (1 == selDevice.size()) {
                webview.reload();
            }
        }else if (id == R.id.action_nextmodel){
            String addr;
            if (2 <= selDevice.size()) {
                // Wraps forward: with three devices, index 2 goes to (2 + 1) % 3 = 0.
                viewDeviceIdx = (viewDeviceIdx + 1) % selDevice.size();
                if (selDeviceType.get(viewDeviceIdx) == MDL_TYPE_100) {
                    addr = "file:///android_asset/html/" + MODE_PATH[appMode] + "/" + HTML_PATH[viewDigital];
                } else {
                    addr = "http://" + selDevice.get(viewDeviceIdx);
                }
                webview.loadUrl(addr);
            } else if (1 == selDevice.size()) {
                webview.reload();
            }
        }
        return super.onOptionsItemSelected(item);
    }
    public String getMyAddress(Context context) {
        String strIp = "0.0.0.0";
        try{
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo   wifiInfo   = wifiManager.getConnectionInfo();
            int        ip         = wifiInfo.getIpAddress();

            strIp = ((ip >> 0) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF );

        }catch(Exception e){

        }

        return strIp;
    }
    /**
     * A "BroadcastAddr" preference, if set, is resolved with InetAddress.getByName and used
     * instead; otherwise the target is 255.255.255.255. A name that cannot be resolved throws
     * UnknownHostException, an IOException that sendUDP catches.
     */
    public InetAddress getBroadcastAddress(Context context) throws IOException {
        byte[] quads = new byte[4];

        for (int k = 0; k < 4; k++)
            quads[k] = (byte) 0xFF;
        String addr = PreferenceManager.getDefaultSharedPreferences(context).getString("BroadcastAddr", null);
        if (addr != null) return InetAddress.getByName(addr);
        return InetAddress.getByAddress(quads);
    }
    /**
     * tag and dat are inserted as given, one element on its own line inside a fixed root element;
     * makeXml("a", "1") yields the root wrapping "<a>1</a>".
     */
    public String makeXml(String tag, String dat) {
        return "<renesas_tla>\n<" + tag + ">" + dat + "</" + tag + ">\n</renesas_tla>";
    }
    /**
     * Its methods change ManualData, selDevice, mailSetting, customSt and oldIp directly on the
     * JavaScript thread, then post to mHandler whenever the page must be updated or the change
     * saved.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
        /**
         * md travels as arg1; the handler saves it and loads the top page of the matching mode
         * folder.
         */
        @JavascriptInterface
        public void setAppMode(int md) {
            Message msg = mHandler.obtainMessage(MESSAGE_AMODE_CHANGE, md, 0);
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void changeLang(String lang) {
            Message msg = mHandler.obtainMessage(MESSAGE_CHANGE_LANG, lang);
            mHandler.sendMessage(msg);
        }
        /**
         * Appended at once without a limit; the handler then shows it on the page and saves the
         * first ten entries.
         */
        @JavascriptInterface
        public void addManualDevice(String name, String addr, String mode) {
            ManualAddData tmp = new ManualAddData();

            tmp.userName = name;
            tmp.ip = addr;
            tmp.mode = mode;

            ManualData.add(tmp);
            Log.w("debug", name + ", " + addr + ", " + mode);
            Message msg = mHandler.obtainMessage(MESSAGE_MANUAL_ADD, tmp);
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void delManualDevice(String idxstr) {
            int idx = Integer.parseInt(idxstr);

            ManualData.remove(idx);
            Message msg = mHandler.obtainMessage(MESSAGE_MANUAL_DEL, null);
            mHandler.sendMessage(msg);
        }


        @JavascriptInterface
        public void setSelectDevice(String addr, String mdl) {
            selDevice.add(addr);
            selDeviceType.add(Integer.parseInt(mdl));
        }

        @JavascriptInterface
        public void startDemo() {
            String addr;

            isDemo = true;
            addr = "file:///android_asset/html/" + MODE_PATH[appMode] + "/" + HTML_PATH[viewDigital];
            Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_CONNECT, addr);
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void endListCheck() {
            String addr;

            if(selDevice.size() == 0) return;

            viewDeviceIdx = 0;
            isDemo = false;

            if (selDeviceType.get(viewDeviceIdx) == MDL_TYPE_100) {
                addr = "file:///android_asset/html/" + MODE_PATH[appMode] + "/" + HTML_PATH[viewDigital];
            } else {
                addr = "http://" + selDevice.get(viewDeviceIdx);
            }
            Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_CONNECT, addr);
            mHandler.sendMessage(msg);
        }


        @JavascriptInterface
        public void setMailAddr(int idx, boolean chk, String addr) {
            mailSetting.mailData[idx - 1].chk = chk;
            mailSetting.mailData[idx - 1].addr = addr;

            Message msg = mHandler.obtainMessage(MESSAGE_ADDR_CHANGE, idx, 0);
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void setMailItem(int itemIdx, String deviceIdx, String recIdx, String sampIdx, String alarmIdx, String retMailIdx) {
            mailSetting.setItemIdx = itemIdx;
            mailSetting.deviceIdx = Integer.parseInt(deviceIdx);
            mailSetting.recIdx = Integer.parseInt(recIdx);
            mailSetting.sampIdx = Integer.parseInt(sampIdx);
            mailSetting.alarmIdx = Integer.parseInt(alarmIdx);
            mailSetting.retMailIdx = Integer.parseInt(retMailIdx);

            Message msg = mHandler.obtainMessage(MESSAGE_MAILITEM_CHANGE);
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void sendMail(String sub, String body) {
            String[] arAddr = new String[3];

            for(int i = 0; i < mailSetting.mailData.length; i++) {
                if (mailSetting.mailData[i].chk) {
                    arAddr[i] = mailSetting.mailData[i].addr;
                }
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, arAddr);
            intent.putExtra(Intent.EXTRA_SUBJECT, sub);
            intent.putExtra(Intent.EXTRA_TEXT, body);

            if(intent != null) {
                startActivityForResult(intent, 0);
            }
        }



        @JavascriptInterface
        public void changeCustom(String id, int idx) {
            if (id.equals("line")) {
                customSt.lineBold = idx;
            } else if (id.equals("size")) {
                customSt.fontSz = idx;
            } else if (id.equals("theme")) {
                customSt.theme = idx;
            } else if (id.equals("div")) {
                customSt.move = idx;
            }
            Message msg = mHandler.obtainMessage(MESSAGE_CUSTOM_CHANGE, id);
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void changeColor(String id, int col) {
            String tmp = id.replace("color", "");
            int ch = Integer.parseInt(tmp) - 1;
            customSt.lineCol[ch] = col;

            Message msg = mHandler.obtainMessage(MESSAGE_COLOR_CHANGE, ch, 0);
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void changePlot(String id, int idx) {
            int ch = 0;

            if (id.equals("prot1")) {
                ch = 0;
            } else if (id.equals("prot2")) {
                ch = 1;
            } else if (id.equals("prot3")) {
                ch = 2;
            } else if (id.equals("prot4")) {
                ch = 3;
            } else if (id.equals("prot5")) {
                ch = 4;
            } else if (id.equals("prot6")) {
                ch = 5;
            } else if (id.equals("prot7")) {
                ch = 6;
            } else if (id.equals("prot8")) {
                ch = 7;
            } else if (id.equals("prot9")) {
                ch = 8;
            } else if (id.equals("prot10")) {
                ch = 9;
            }

            customSt.plot[ch] = idx;
            Message msg = mHandler.obtainMessage(MESSAGE_PLOT_CHANGE, ch, 0);
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void setOldIp(String ipAddr)
        {
            String[] tmp = ipAddr.split("\\.");

            oldIp[0] = (byte)Integer.parseInt(tmp[0]);
            oldIp[1] = (byte)Integer.parseInt(tmp[1]);
            oldIp[2] = (byte)Integer.parseInt(tmp[2]);
            oldIp[3] = (byte)Integer.parseInt(tmp[3]);
        }

        @JavascriptInterface
        public void xmlPost (String tag, final String dat) {
            if (selDevice.size() == 0) return;

            abortHttpTask();
            String[] spt = selDevice.get(viewDeviceIdx).split(":");
            String strPostUrl = constructUrlPrefix(spt[0], spt[1]);
            strPostUrl += "/table.xml";
            Log.w("debug", "--------xmlPost(" + tag + ", " + dat + ")");
            String xmlToPost = makeXml(tag, dat);

            mPostRenesasTask = new PostTask(strPostUrl, new RestTaskCallback() {

                @Override
                public void onTaskComplete(RestResult result) {
                    Log.w("debug", "--------PostTask -> onTaskComplete");
                    Message msg  = mHandler.obtainMessage(MESSAGE_XML_POST, "OK");
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onTaskFailure(int responseCode) {
                    Log.w("debug", "--------PostTask -> onTaskFailure1");
                }

                @Override
                public void onTaskFailure(Throwable throwable) {
                    Log.w("debug", "--------PostTask -> onTaskFailure2");
                }

                @Override
                public void onPreRestCall() {
                }

            }, xmlToPost, "text/xml; charset=ISO-8859-1");
            mPostRenesasTask.execute("");
        }
        @JavascriptInterface
        public void xmlGet () {
            if (selDevice.size() == 0) return;
            abortHttpTask();


            Log.w("debug", "--------xmlGet()");

            String[] spt = selDevice.get(viewDeviceIdx).split(":");
            String strRestUrl = constructUrlPrefix(spt[0], spt[1]);
            strRestUrl += "/table.xml";

            mGetTLSTask = new GetTask(strRestUrl, new RestTaskCallback() {
                @Override
                public void onTaskFailure(int responseCode) {
                    Log.w("debug", "--------GetTask -> onTaskFailure1");
                    Message msg = mHandler.obtainMessage(MESSAGE_XML_GET, "");
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onTaskFailure(Throwable error) {
                    Log.w("debug", "--------GetTask -> onTaskFailure2");
                    Message msg = mHandler.obtainMessage(MESSAGE_XML_GET, "");
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onPreRestCall() {
                }

                @Override
                public void onTaskComplete(RestResult result) {
                    Log.w("debug", "--------GetTask -> onTaskComplete");
                    String ajaxResponse = result.getResponseBody();

                    Log.w("debug", "--------GetTask -> " + ajaxResponse);

                    Message msg = mHandler.obtainMessage(MESSAGE_XML_GET, ajaxResponse);
                    mHandler.sendMessage(msg);
                }
            });
            mGetTLSTask.execute("");
        }
    }
    /**
     * Created during activity construction on the main thread, so handleMessage runs there; every
     * WebView and dialog update requested by a background thread or page call passes through it.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            String addr;

            // After onDestroy webview is null, so late messages from discovery, HTTP tasks or the
            // timeout thread are dropped.
            if(webview == null)	return;

            switch (msg.what) {
                // Acts only while the wait dialog is still up. viewMode still names the page that
                // started the load, so a device page that timed out after being opened from the
                // list makes the list page run connectError() and clears the selection.
                case MESSAGE_TIMEOUT:
                    if (webWaitDialog.isShowing()) {
                        webWaitDialog.dismiss();
                        Toast.makeText(MainActivity.this, getResString(R.string.err_msg), Toast.LENGTH_SHORT).show();

                        if (viewMode == MainActivity.viewList) {
                            webview.loadUrl("javascript:connectError()");
                            selDevice.clear();
                            selDeviceType.clear();
                        }
                    }
                    break;

                case MESSAGE_AMODE_CHANGE:
                    // Loads the top page folder directly instead of through MODE_PATH; the result
                    // is the same, as modes 0 and 1 both use "normal".
                    appMode = msg.arg1;
                    saveAppMode();
                    if(appMode== APP_MODE_AGRI) {
                        webview.loadUrl("file:///android_asset/html/agriculture/" + HTML_PATH[viewTop]);
                    }else {
                        webview.loadUrl("file:///android_asset/html/normal/" + HTML_PATH[viewTop]);
                    }
                    break;

                case MESSAGE_UDP_END:
                    // One setUdpList call per discovered device, in udpData order after duplicates
                    // were removed, then the search dialog closes.
                    for (int i = 0; i < udpData.size(); i++) {
                        String jsFunc = "javascript:window.setUdpList('" + escapeJs(udpData.get(i).userName) + "', '" + udpData.get(i).sensId1 + "', '" + udpData.get(i).sensId2 + "', '" + udpData.get(i).ip + "', '" + udpData.get(i).modelType + "')";

                        webview.loadUrl(jsFunc);
                    }
                    udpWaitDialog.dismiss();
                    break;
                case MESSAGE_DEVICE_CONNECT:
                    addr = msg.obj.toString();
                    webview.loadUrl(addr);
                    break;
                case MESSAGE_MANUAL_ADD:
                    ManualAddData tmp = (ManualAddData)msg.obj;
                    String jsFunc = "javascript:window.setHistoryList('" + escapeJs(tmp.userName) + "', '" + escapeJs(tmp.ip) + "', '" + tmp.mode + "')";
                    webview.loadUrl(jsFunc);
                    saveManualAddData();
                    break;
                case MESSAGE_MANUAL_DEL:
                    makeManualList();
                    saveManualAddData();
                    break;
                case MESSAGE_ADDR_CHANGE:
                    saveMailAddrData(msg.arg1);
                    break;
                case MESSAGE_MAILITEM_CHANGE:
                    saveMailItemData();
                    break;
                case MESSAGE_CHANGE_LANG:
                    // Saves the code, applies the locale, then restarts the activity by finishing
                    // it and starting its own intent with animations suppressed. The new onCreate
                    // reads the saved "Lang" and opens the top page, since no instance state is
                    // passed on.
                    String lang = msg.obj.toString();

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = pref.edit();

                    editor.putString("Lang", lang);
                    editor.commit();
                    changeLang(lang);

                    Intent intent = getIntent();
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                    break;
                case MESSAGE_COLOR_CHANGE:
                    // ch is the zero-based index from changeColor; the page receives the one-based
                    // channel, so index 2 becomes setLineColor(3, colour).
                    int ch = msg.arg1;
                    webview.loadUrl("javascript:window.setLineColor(" + String.valueOf(ch + 1) + "," + String.valueOf(customSt.lineCol[ch]) + ")");
                    saveColorData();
                    break;
                case MESSAGE_PLOT_CHANGE:
                    int prt = msg.arg1;
                    webview.loadUrl("javascript:window.setPlot(" + String.valueOf(prt + 1) + "," + String.valueOf(customSt.plot[prt]) + ")");
                    savePlotData();
                    break;
                case MESSAGE_CUSTOM_CHANGE:
                    String id = (String)msg.obj;
                    if (id.equals("line")) {
                        webview.loadUrl("javascript:window.setLineText(" + String.valueOf(customSt.lineBold) + ")");
                    } else if (id.equals("size")) {
                        webview.loadUrl("javascript:window.setSizeText(" + String.valueOf(customSt.fontSz) + ")");
                    } else if (id.equals("theme")) {
                        webview.loadUrl("javascript:window.setThemeText(" + String.valueOf(customSt.theme) + ")");
                    } else if (id.equals("div")) {
                        webview.loadUrl("javascript:window.setWaveText(" + String.valueOf(customSt.move) + ")");
                    }
                    saveCustomData();
                    break;
                case MESSAGE_XML_POST:
                    // Only the POST success callback sends this message, always with "OK".
                    String state = (String)msg.obj;
                    webview.loadUrl("javascript:rcvExecPost('" + state + "')");
                    break;

                case MESSAGE_XML_GET:
                    // The response body is escaped so quotes and line breaks in the XML cannot end
                    // the quoted JavaScript argument.
                    String str = (String)msg.obj;
                    webview.loadUrl("javascript:rcvExecGet('" + escapeJs(str) + "')");
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Polls the clock without sleeping until TIME_OUT_MS has passed, posts MESSAGE_TIMEOUT once
     * and stops; cancel() clears loop so run ends without posting.
     */
    private class TimeOutThread extends Thread {
        private long startTime = 0;
        private boolean loop = true;

        public TimeOutThread() {

        }

        public void run() {
            startTime = System.currentTimeMillis();

            while (loop == true) {
                if (System.currentTimeMillis() - startTime >= TIME_OUT_MS) {
                    Message msg = mHandler.obtainMessage(MESSAGE_TIMEOUT);
                    mHandler.sendMessage(msg);
                    break;
                }
            }
        }
        public void cancel() {
            loop = false;
        }
    }
    public final class ViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.w("debug", "--------onPageStarted -> " + url);

            abortHttpTask();

            super.onPageStarted(view, url, favicon);
            if(!url.matches(".*android_asset.*")) {
                webWaitDialog.show();

                setTimeout();
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.w("debug", url);
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            webview.loadUrl("javascript:window.initText('" + myLocale.getLanguage() + "')");

            backUrl = webview.getUrl();

            if (url.matches(".*" + HTML_PATH[viewTop])) {
                if (appMode == APP_MODE_FIRST) {

                    webview.loadUrl("javascript:showDialog()");
                }
                viewMode =  viewTop;
            } else if (url.matches(".*" + HTML_PATH[viewList])) {
                viewMode =  viewList;

                selDevice.clear();
                selDeviceType.clear();

                // The search thread waits 1 s, then runs sendUDP, with the search dialog shown
                // until MESSAGE_UDP_END. Manual devices are pushed right away, so they reach the
                // page before any discovered device.
                if (udpmuliticastThread == null || udpmuliticastThread.getState() == Thread.State.TERMINATED) {
                    udpmuliticastThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sleep(1000);
                            sendUDP();
                        }
                        // Waits on the Runnable's own monitor, which nothing notifies, so it
                        // returns after msec; an interrupt ends the wait early without notice.
                        public synchronized void sleep(long msec) {
                            try {
                                wait(msec);
                            } catch (InterruptedException e) {
                            }
                        }
                    });
                    udpWaitDialog.show();
                    udpmuliticastThread.start();
                }
                makeUdpManualList();
            } else if (url.matches(".*" + HTML_PATH[viewControl])) {
                viewMode =  viewControl;
                makeMailAddr();
                makeMailItem();
            } else if (url.matches(".*" + HTML_PATH[viewCustom])) {
                viewMode =  viewCustom;

                webview.loadUrl("javascript:window.setLineText(" + String.valueOf(customSt.lineBold) + ")");
                webview.loadUrl("javascript:window.setSizeText(" + String.valueOf(customSt.fontSz) + ")");
                webview.loadUrl("javascript:window.setThemeText(" + String.valueOf(customSt.theme) + ")");
                webview.loadUrl("javascript:window.setWaveText(" + String.valueOf(customSt.move) + ")");
            } else if (url.matches(".*" + HTML_PATH[viewLang])) {
                viewMode =  viewLang;
                webview.loadUrl("javascript:window.selectLang('" + myLocale.getLanguage() + "')");
            } else if (url.matches(".*" + HTML_PATH[viewSupport])) {
                viewMode =  viewSupport;
            } else if (url.matches(".*" + HTML_PATH[viewManualAdd])) {
                viewMode =  viewManualAdd;
                makeManualList();
            } else if (url.matches(".*" + HTML_PATH[viewDigital])) {
                // The demo call is queued before the colour call, and JavaScript URLs run in the
                // order they are loaded.
                if (isDemo == true) webview.loadUrl("javascript:startDigitalDemo()");
                viewMode =  viewDigital;

                // The digital page gets the first eight line colours; the graph page below gets
                // all ten, plus line thickness, plots and division.
                webview.loadUrl("javascript:setDigitalColor(" + String.valueOf(customSt.lineCol[0]) + "," + String.valueOf(customSt.lineCol[1]) + "," + String.valueOf(customSt.lineCol[2]) + "," + String.valueOf(customSt.lineCol[3]) + "," + String.valueOf(customSt.lineCol[4]) + "," + String.valueOf(customSt.lineCol[5]) + "," + String.valueOf(customSt.lineCol[6]) + "," + String.valueOf(customSt.lineCol[7]) + ")");
            } else if (url.matches(".*" + HTML_PATH[viewGraph])) {
                webview.loadUrl("javascript:setCustomThick(" + String.valueOf(customSt.lineBold) + ")");
                webview.loadUrl("javascript:setCustomColor(" + String.valueOf(customSt.lineCol[0]) + "," + String.valueOf(customSt.lineCol[1]) + "," + String.valueOf(customSt.lineCol[2]) + "," + String.valueOf(customSt.lineCol[3]) + "," + String.valueOf(customSt.lineCol[4]) + "," + String.valueOf(customSt.lineCol[5]) + "," + String.valueOf(customSt.lineCol[6]) + "," + String.valueOf(customSt.lineCol[7]) + "," + String.valueOf(customSt.lineCol[8]) + "," + String.valueOf(customSt.lineCol[9]) + ")");
                webview.loadUrl("javascript:setCustomPlot(" + String.valueOf(customSt.plot[0]) + "," + String.valueOf(customSt.plot[1]) + "," + String.valueOf(customSt.plot[2]) + "," + String.valueOf(customSt.plot[3]) + "," + String.valueOf(customSt.plot[4]) + "," + String.valueOf(customSt.plot[5]) + "," + String.valueOf(customSt.plot[6]) + "," + String.valueOf(customSt.plot[7]) + "," + String.valueOf(customSt.plot[8]) + "," + String.valueOf(customSt.plot[9]) + ")");
                webview.loadUrl("javascript:setCustomDiv(" + String.valueOf(customSt.move) + ")");

                if (isDemo == true) webview.loadUrl("javascript:startGraphDemo()");
                viewMode =  viewGraph;
            } else if (url.matches(".*" + HTML_PATH[viewOption])) {
                if (isDemo == true) webview.loadUrl("javascript:startOptionDemo()");
                viewMode =  viewOption;
            } else if (url.matches(".*" + HTML_PATH[viewHistory])) {
                viewMode =  viewHistory;
            } else if (url.matches(".*" + HTML_PATH[viewLineColor])) {
                viewMode =  viewLineColor;
                for (int i = 0; i < customSt.lineCol.length; i++) {
                    webview.loadUrl("javascript:window.setLineColor(" + String.valueOf(i + 1) + "," + String.valueOf(customSt.lineCol[i]) + ")");
                }
            } else if (url.matches(".*" + HTML_PATH[viewProt])) {
                viewMode =  viewProt;
                for (int i = 0; i < customSt.plot.length; i++) {
                    webview.loadUrl("javascript:window.setPlot(" + String.valueOf(i + 1) + "," + String.valueOf(customSt.plot[i]) + ")");
                }
            } else if (url.matches(".*Manual.*")) {
                viewMode =  viewHelp;
            } else if (url.matches(".*Privacy.*")){
                viewMode =  viewPrivacy;
            } else if (selDevice.size() > 0)   {
                if (selDeviceType.get(viewDeviceIdx) == MDL_TYPE_ETC) {
                    viewMode =  viewGl240Gl840;
                }
            }

            changeActionBar();
            checkIpOldClear();

            // The dialog is only shown in onPageStarted together with setTimeout, so when it is
            // showing a timeout thread exists to cancel.
            if (webWaitDialog.isShowing()) {
                webWaitDialog.dismiss();
                dlgTimeoutThread.cancel();
            }
        }

        /**
         * Each call starts a new thread and replaces the reference; a thread that was replaced can
         * still post MESSAGE_TIMEOUT later, which then acts only if the dialog is showing again.
         */
        public void setTimeout() {
            dlgTimeoutThread = new TimeOutThread();
            dlgTimeoutThread.start();
        }
    }
    /**
     * Ten line colours and ten plot settings, indexed 0 to 9 here but numbered 1 to 10 in
     * preference keys and page calls; the scalars are option indexes chosen on the custom page.
     */
    private class CustomState {
        int[] lineCol = new int[10];
        int lineBold = 0;

        int[] plot = new int[10];
        int fontSz = 0;

        int theme = 0;
        int move = 0;

    }
    /**
     * One mail slot; chk decides whether addr is used as a recipient by sendMail.
     */
    private class MailAddrData {
        boolean chk = false;
        String addr = "";
    }
    /**
     * mailData slots are null until initApp fills all three.
     */
    private class MailSettingData {
        MailAddrData[] mailData = new MailAddrData[3];

        int setItemIdx;

        int deviceIdx, recIdx, sampIdx, alarmIdx, retMailIdx;
    }
    /**
     * mode is kept as the page sent it; makeUdpManualList only tests it against "1".
     */
    private class ManualAddData {
        String ip = "";
        String userName = "";
        String mode = "";

    }
    /**
     * One discovered device: ip as "a.b.c.d:80", the name from the reply, two sensor ids and a
     * MDL_TYPE_* value.
     */
    private class UdpData {
        String ip = "";
        String userName = "";
        int sensId1 = 0;
        int sensId2 = 0;
        int modelType = 0;
    }
}
