// Stand-in, kept in stubs/, for the Android system's part that Robolectric leaves out: it runs the
// app's services, answers permission and settings screens, decodes media and gives the device
// mounted storage and a phone radio. With AppHost it is the app's start command; it is not a test.
package com.cyrevik.zad_ssaim.host;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrevik.zad_ssaim.Audio24927;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the launcher screen Audio24927 and does the device's part around it. Each command acts on
 * the screen and then prints what it shows: title, rows, status line, open dialogs and menus, new
 * toasts, started activities and the broadcasts sent.
 */
@DoNotInstrument
public class AndroidHost {
    /** The port of the web host and radio that the app's track arrays name on 127.0.0.1. */
    public static final int SERVER_PORT = 18927;
    /** The plain duration the media decoder gives every file. */
    public static final int TRACK_MILLIS = 3000;
    private static final long QUIET_NANOS = 300_000_000L;
    private static final long SETTLE_NANOS = 20_000_000_000L;

    private final PrintStream out;
    private final Application app;
    private final ShadowApplication shadowApp;
    private final File webFolder;
    private ActivityController<Audio24927> controller;
    private StandInServer server;
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<String, int[]> serviceIds = new HashMap<>();
    private final Set<String> startedServices = new HashSet<>();
    private final Map<ServiceConnection, Intent> bindings = new LinkedHashMap<>();
    /** Robolectric also lists each bound intent as started; those are not starts. */
    private final Set<Intent> bindIntents = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final Map<MediaPlayer, HttpURLConnection> streams = new HashMap<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private int nextStartId;
    private int broadcastsShown;
    private int toastsShown;
    private ContextMenu contextMenu;
    private final List<ShadowActivity.IntentForResult> openForResult = new ArrayList<>();
    private final StringBuilder printed = new StringBuilder();

    public AndroidHost(PrintStream out, File webFolder) {
        this.out = out;
        this.webFolder = webFolder;
        this.app = RuntimeEnvironment.getApplication();
        this.shadowApp = shadowOf(app);
    }

    /**
     * Starts the stand-in server, sets up the device and opens the launcher screen.
     */
    public void start() throws IOException {
        server = StandInServer.start(SERVER_PORT, webFolder);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Writing system settings waits for the user's consent on the settings screen.
        ShadowAppOpsManager appOps = Shadow.extract(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ShadowMediaPlayer.setMediaInfoProvider(this::decode);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", new Bindings());
        launch();
    }

    public void stop() {
        for (HttpURLConnection stream : streams.values()) {
            stream.disconnect();
        }
        streams.clear();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public Audio24927 activity() {
        return controller.get();
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service != null ? type.cast(service.get()) : null;
    }

    private void launch() {
        controller = Robolectric.buildActivity(Audio24927.class).setup();
        settle();
    }

    /**
     * Runs one command, or several joined by "&amp;" in the same moment, and prints the screen
     * after them.
     *
     * @return what was printed
     */
    public String run(String line) {
        printed.setLength(0);
        print("> " + line.trim());
        for (String command : line.split("&")) {
            try {
                act(command.trim().split("\\s+"));
            } catch (RuntimeException e) {
                print("error: " + e);
            }
        }
        settle();
        show();
        return printed.toString();
    }

    private void act(String[] w) {
        Audio24927 activity = activity();
        if (!"context".equals(w[0])) {
            // Any other action closes an open context menu.
            contextMenu = null;
        }
        switch (w[0]) {
            case "show":
            case "":
                break;
            case "tap":
                row(Integer.parseInt(w[1])).performClick();
                break;
            case "click":
                activity.findViewById(id(w[1])).performClick();
                break;
            case "longpress":
                openContextMenu(Integer.parseInt(w[1]));
                break;
            case "context":
                pickContextItem(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "menu":
                optionsMenu(w.length > 1 ? w[1] : null);
                break;
            case "dialog":
                answerDialog(w[1]);
                break;
            case "permission":
                answerPermission("grant".equals(w[1]));
                break;
            case "settings":
                answerSettings("allow".equals(w[1]));
                break;
            case "rotate":
                rotate();
                break;
            case "leave":
                controller.userLeaving().pause().saveInstanceState(new Bundle()).stop();
                break;
            case "return":
                controller.restart().resume();
                break;
            case "relaunch":
                activity.finish();
                controller.pause().stop().destroy();
                settle();
                launch();
                break;
            case "wait":
                waitFor(Long.parseLong(w[1]));
                break;
            case "server":
                if ("stop".equals(w[1])) {
                    server.stop();
                    server = null;
                } else {
                    try {
                        server = StandInServer.start(SERVER_PORT, webFolder);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
                break;
            case "service":
                startService(w);
                break;
            case "radio":
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(
                        "off".equals(w[1]) ? TelephonyManager.PHONE_TYPE_NONE : TelephonyManager.PHONE_TYPE_GSM);
                break;
            case "storage":
                ShadowEnvironment.setExternalStorageState("off".equals(w[1]) ? Environment.MEDIA_REMOVED : Environment.MEDIA_MOUNTED);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    /**
     * Starts a service of the app with an action and extras given as key=value, as "am
     * startservice" does: true and false give booleans, whole numbers ints, the rest strings.
     */
    private void startService(String[] w) {
        Intent intent = new Intent(w[2]).setClassName(app, app.getPackageName() + "." + w[1]);
        for (int i = 3; i < w.length; i++) {
            String key = w[i].substring(0, w[i].indexOf('='));
            String value = w[i].substring(w[i].indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        app.startService(intent);
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no view id " + name);
        }
        return id;
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity().findViewById(id("recycler"));
    }

    /**
     * The row of the track list at this position, scrolled into view.
     */
    private View row(int position) {
        RecyclerView recycler = recycler();
        recycler.scrollToPosition(position);
        layout();
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new IllegalArgumentException("no row " + position);
        }
        return holder.itemView;
    }

    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity().getWindow().getDecorView();
        android.util.DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Builds the row's context menu as the window does on a long press.
     */
    private void openContextMenu(int position) {
        View row = row(position);
        Object menu = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.android.internal.view.menu.ContextMenuBuilder"),
                ReflectionHelpers.ClassParameter.from(Context.class, activity()));
        contextMenu = (ContextMenu) menu;
        row.createContextMenu(contextMenu);
    }

    private void pickContextItem(int group, int itemId) {
        if (contextMenu == null || contextMenu.findItem(itemId) == null) {
            openContextMenu(itemId);
        }
        MenuItem chosen = null;
        for (int i = 0; i < contextMenu.size(); i++) {
            MenuItem item = contextMenu.getItem(i);
            if (item.getGroupId() == group && item.getItemId() == itemId) {
                chosen = item;
            }
        }
        contextMenu = null;
        if (chosen == null) {
            throw new IllegalArgumentException("the context menu has no item " + group + " " + itemId);
        }
        activity().onContextItemSelected(chosen);
    }

    private Menu toolbarMenu() {
        return ((Toolbar) activity().findViewById(id("toolbar"))).getMenu();
    }

    /**
     * Opens the options menu, or picks its item with this id name.
     */
    private void optionsMenu(String name) {
        Menu menu = toolbarMenu();
        activity().onPrepareOptionsMenu(menu);
        if (name == null) {
            printMenu(menu, "  ");
            return;
        }
        MenuItem item = menu.findItem(id(name));
        if (item == null) {
            throw new IllegalArgumentException("the options menu has no item " + name);
        }
        if (item.hasSubMenu()) {
            printMenu(item.getSubMenu(), "  ");
        } else {
            menu.performIdentifierAction(item.getItemId(), 0);
        }
    }

    private void printMenu(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            String name = app.getResources().getResourceEntryName(item.getItemId());
            print(indent + name + ": " + item.getTitle() + (item.isChecked() ? " [checked]" : "")
                    + (MenuItemCompat.isActionViewExpanded(item) ? " [spinning]" : ""));
            if (item.hasSubMenu()) {
                printMenu(item.getSubMenu(), indent + "  ");
            }
        }
    }

    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        throw new IllegalStateException("no dialog is open");
    }

    private void answerDialog(String answer) {
        Dialog dialog = topDialog();
        if ("cancel".equals(answer)) {
            dialog.cancel();
            return;
        }
        int which = "positive".equals(answer) ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE;
        Button button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        if (button == null || button.getVisibility() != View.VISIBLE) {
            throw new IllegalStateException("the dialog has no " + answer + " button");
        }
        button.performClick();
    }

    /**
     * Answers the permission prompt the screen opened, as the system's prompt does; after a
     * denial the system asks the app to show its rationale first.
     */
    private void answerPermission(boolean grant) {
        ShadowActivity.IntentForResult request = openedForResult("android.content.pm.action.REQUEST_PERMISSIONS");
        String[] permissions = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[permissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowApp.grantPermissions(permissions);
        } else {
            shadowApp.denyPermissions(permissions);
            for (String permission : permissions) {
                // Every denial here is a plain denial, so the rationale flag is always set
                // afterwards; on Android it turns false once the user picks "don't ask again".
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
            }
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    /**
     * The last screen of this action that the app opened for a result and that is still open.
     */
    private ShadowActivity.IntentForResult openedForResult(String action) {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity()).getNextStartedActivityForResult()) != null) {
            openForResult.add(request);
        }
        for (int i = openForResult.size() - 1; i >= 0; i--) {
            if (action.equals(openForResult.get(i).intent.getAction())) {
                return openForResult.remove(i);
            }
        }
        throw new IllegalStateException("no " + action + " screen is open");
    }

    /**
     * Answers the write-settings screen the app opened for a result.
     */
    private void answerSettings(boolean allow) {
        ShadowActivity.IntentForResult request = openedForResult(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        if (allow) {
            shadowApp.grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        } else {
            shadowApp.denyPermissions(android.Manifest.permission.WRITE_SETTINGS);
        }
        shadowOf(activity()).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /**
     * Turns the display a quarter and recreates and shows the screen for the new orientation.
     */
    private void rotate() {
        android.view.Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = (display.getRotation() + 1) % 4;
        shadowOf(display).setRotation(rotation);
        Configuration config = new Configuration(app.getResources().getConfiguration());
        // Odd rotations are always landscape here, as on a device whose natural orientation is
        // portrait; on a landscape-first device Android reports the opposite.
        config.orientation = rotation % 2 == 1 ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config).visible();
    }

    /**
     * Lets the device's clock run on by this many milliseconds, with up to that much real time
     * (at most ten seconds) for background work.
     */
    public void waitFor(long millis) {
        long steps = Math.max(1, Math.min(millis, 10_000) / 10);
        for (long i = 0; i < steps; i++) {
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / steps + (i < millis % steps ? 1 : 0)));
            sleep(10);
        }
    }

    /**
     * Delivers intents and broadcasts and runs the main thread until nothing has happened for a
     * moment.
     */
    public void settle() {
        long start = System.nanoTime();
        long quietSince = start;
        while (System.nanoTime() - quietSince < QUIET_NANOS && System.nanoTime() - start < SETTLE_NANOS) {
            if (pump()) {
                quietSince = System.nanoTime();
            }
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return true when there was anything to do
     */
    private boolean pump() {
        boolean worked = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (!bindIntents.remove(intent)) {
                deliver(intent);
            }
            worked = true;
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            startedServices.remove(intent.getComponent().getClassName());
            worked |= release(intent.getComponent().getClassName());
        }
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            worked = true;
        }
        worked |= checkServices();
        checkStreams();
        return worked;
    }

    private ServiceController<? extends Service> serviceFor(ComponentName component) {
        ServiceController<? extends Service> service = services.get(component.getClassName());
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no service " + component.getClassName(), e);
            }
            services.put(component.getClassName(), service);
            serviceIds.put(component.getClassName(), new int[3]);
        }
        return service;
    }

    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        // Intents for another package, or without a component, are printed and dropped, while
        // Android would start another app's exported service.
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            print("service intent left undelivered: " + intent);
            return;
        }
        Service service = serviceFor(component).get();
        startedServices.add(component.getClassName());
        int startId = ++nextStartId;
        serviceIds.get(component.getClassName())[0] = startId;
        // The return value of onStartCommand is ignored, so sticky or redelivery modes have no
        // effect here, unlike Android, which uses them when it restarts a killed service.
        service.onStartCommand(intent, 0, startId);
    }

    /**
     * Ends the services that stopped themselves: stopSelf() at once, stopSelf(id) when id is the
     * last start, as the system does.
     */
    private boolean checkServices() {
        boolean worked = false;
        for (String name : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(name).get());
            if (!shadow.isStoppedBySelf()) {
                continue;
            }
            int[] ids = serviceIds.get(name);
            if (shadow.getStopSelfId() == ids[1] && shadow.getStopSelfResultId() == ids[2]) {
                // stopSelf() leaves the ids alone; give a concurrent stopSelf(id) time to write its id.
                sleep(5);
            }
            boolean stop = shadow.getStopSelfId() != ids[1] ? shadow.getStopSelfId() == ids[0]
                    : shadow.getStopSelfResultId() == ids[2] || shadow.getStopSelfResultId() == ids[0];
            ids[1] = shadow.getStopSelfId();
            ids[2] = shadow.getStopSelfResultId();
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            if (stop) {
                startedServices.remove(name);
                worked |= release(name);
            }
        }
        for (ServiceConnection connection : new ArrayList<>(bindings.keySet())) {
            if (!shadowApp.getBoundServiceConnections().contains(connection)) {
                Intent intent = bindings.remove(connection);
                worked |= release(intent.getComponent().getClassName());
            }
        }
        return worked;
    }

    /**
     * Destroys a service that is neither started nor bound.
     */
    private boolean release(String name) {
        if (startedServices.contains(name) || !services.containsKey(name)) {
            return false;
        }
        for (Intent bound : bindings.values()) {
            if (bound.getComponent().getClassName().equals(name)) {
                return false;
            }
        }
        ServiceController<? extends Service> service = services.remove(name);
        if (!(service.get() instanceof IntentService)) {
            // onUnbind is called before destroy on any service that is not an IntentService, even
            // one that was only started and never bound. Android calls onUnbind only after bound
            // clients have disconnected.
            service.get().onUnbind(new Intent().setComponent(new ComponentName(app, name)));
        }
        service.destroy();
        print("service destroyed: " + name.substring(name.lastIndexOf('.') + 1));
        return true;
    }

    /**
     * Hands each bindService() of the app the binder of the real service, created on first use.
     */
    private class Bindings extends HashMap<Object, Object> {
        @Override
        public Object getOrDefault(Object key, Object defaultValue) {
            Intent intent = ((Intent.FilterComparison) key).getIntent();
            ComponentName component = intent.getComponent();
            if (component == null || !app.getPackageName().equals(component.getPackageName())) {
                return super.getOrDefault(key, defaultValue);
            }
            Service service = serviceFor(component).get();
            // bindService() has just added the connection being bound.
            List<ServiceConnection> bound = shadowApp.getBoundServiceConnections();
            bindings.put(bound.get(bound.size() - 1), intent);
            bindIntents.add(intent);
            // onBind is called again for every bindService(), while Android calls it once per
            // intent and hands later clients the same binder.
            return ReflectionHelpers.callConstructor(
                    ReflectionHelpers.loadClass(getClass().getClassLoader(), ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper"),
                    ReflectionHelpers.ClassParameter.from(ComponentName.class, component),
                    ReflectionHelpers.ClassParameter.from(android.os.IBinder.class, service.onBind(intent)));
        }
    }

    /**
     * The media decoder: each source plays for a plain duration; a web address must answer, else
     * setDataSource() fails with the reason, and a live stream (no length) is listened to while its
     * player lives.
     */
    private ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        String location = ReflectionHelpers.getField(source, "dataSource");
        if (!location.startsWith("http://") && !location.startsWith("https://")) {
            // Assets and files are never decoded: each plays for 3000 ms, whereas Android's
            // MediaPlayer reads the length from the media itself.
            return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            if (connection.getContentLengthLong() >= 0) {
                connection.disconnect();
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
            streams.put(players.get(players.size() - 1), connection);
            InputStream in = connection.getInputStream();
            // The stream's bytes are only read and dropped on a daemon thread; no sound is
            // produced, as a real player would.
            Thread listener = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    while (in.read(buffer) != -1) {
                        // Decoded sound goes nowhere.
                    }
                } catch (IOException e) {
                    // The stream was closed.
                }
            }, "stream-listener");
            listener.setDaemon(true);
            listener.start();
            return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE / 2, 0);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("unable to open " + location + " (" + e.getMessage() + ")", e);
        }
    }

    /**
     * Hangs up the streams of players that were released.
     */
    private void checkStreams() {
        for (MediaPlayer player : new ArrayList<>(streams.keySet())) {
            // A stream is hung up only once its player reaches END after release(); on Android,
            // reset() also drops the player's data source.
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.END) {
                streams.remove(player).disconnect();
            }
        }
    }

    /**
     * Prints the screen and what happened since the last command.
     */
    public void show() {
        Audio24927 activity = activity();
        print("title: " + ((Toolbar) activity.findViewById(id("toolbar"))).getTitle());
        RecyclerView recycler = recycler();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        int count = adapter != null ? adapter.getItemCount() : 0;
        for (int i = 0; i < count; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            print("  " + i + " " + ((TextView) holder.itemView.findViewById(android.R.id.text1)).getText()
                    + (holder.itemView.isActivated() ? " [current]" : "") + (holder.itemView.isSelected() ? " [playing]" : ""));
        }
        CharSequence status = ((TextView) activity.findViewById(id("track_title"))).getText();
        print("status: " + status);
        print("time: " + ((TextView) activity.findViewById(id("time_current"))).getText()
                + (server != null ? "  radio listeners: " + server.getListeners() : "  server down"));
        if (contextMenu != null) {
            print("context menu: " + ReflectionHelpers.callInstanceMethod(contextMenu, "getHeaderTitle"));
            for (int i = 0; i < contextMenu.size(); i++) {
                MenuItem item = contextMenu.getItem(i);
                print("  context " + item.getGroupId() + " " + item.getItemId() + ": " + item.getTitle());
            }
        }
        for (Dialog dialog : new java.util.LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                List<String> texts = new ArrayList<>();
                collectTexts(dialog.getWindow().getDecorView(), texts);
                print("dialog: " + String.join(" | ", texts));
            }
        }
        List<Toast> toasts = shadowApp.getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            print("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        Intent started;
        while ((started = shadowApp.getNextStartedActivity()) != null) {
            print("activity started: " + describe(started));
        }
        List<Intent> broadcasts = shadowApp.getBroadcastIntents();
        String last = null;
        int repeats = 0;
        for (; broadcastsShown < broadcasts.size(); broadcastsShown++) {
            String line = describe(broadcasts.get(broadcastsShown));
            String action = broadcasts.get(broadcastsShown).getAction();
            if (action.equals(last) && action.endsWith("POSITION_CHANGED")) {
                repeats++;
                continue;
            }
            if (repeats > 0) {
                print("  (" + repeats + " more)");
            }
            repeats = 0;
            last = action;
            print("broadcast: " + line);
        }
        if (repeats > 0) {
            print("  (" + repeats + " more)");
        }
        out.flush();
    }

    /**
     * The visible texts of a window in order; buttons in brackets, list rows as items.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                texts.add("item " + adapter.getItem(i));
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(view instanceof Button ? "[" + text + "]" : text.toString().replace('\n', '/'));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() != null
                ? intent.getAction().replace("com.cyrevik.zad_ssaim.", "") : String.valueOf(intent.getComponent()));
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                        .append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value)
                                : value instanceof android.os.Parcelable && !(value instanceof com.cyrevik.zad_ssaim.AudioItem)
                                ? value.getClass().getSimpleName() : value);
            }
        }
        return text.toString();
    }

    private void print(String line) {
        out.println(line);
        printed.append(line).append('\n');
    }
}
