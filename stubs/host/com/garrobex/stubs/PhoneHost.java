package com.garrobex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;

import com.garrobex.blelib.BLEHandlerSingleton;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Stand-in for the phone that hosts the app. Under Robolectric it starts the app the way a phone
 * does: the Application from the manifest, install-time permissions granted, Bluetooth on, the
 * app's services created by the system and handed to bindService, then the launcher activity. It
 * keeps the back stack (started activities open, finished ones close and hand their result to the
 * starter), answers permission requests with "Allow", and runs a script of user steps from the
 * file named by the system property "script", one step a line:
 * <pre>
 * tap ID | longtap ID | type ID|dialog TEXT (\n for a new line; dialog: its first text field) | menu [ID|home] [N] (no ID: list the items; N: taps in a row)
 * button positive|negative|neutral | back | wait MS | tapitem LIST POS | longtapitem LIST POS
 * notification [open] (lists the app's notifications; open: taps the latest)
 * swipe ID|screen left|right|up|down | swipe LIST POS left|right (across that row) | slide ID VALUE (a seek bar)
 * press ID | release ID (a finger stays on the view until released)
 * result ok|canceled|CODE [KEY=VALUE...] | crash | launch (taps the app's icon once it is closed) | # comment
 * </pre>
 * ID is a resource id name ("android:list" for android's); LIST "dialog" is an open dialog's list.
 * Other lines go to the handlers that other stand-ins register with addStepHandler. After the
 * start and after each step it prints what the screen shows. Without a script it prints the
 * first screen after the splash. As a test's @Rule, it closes the app's screens and services
 * when the test ends, so that their timers do not run on into the next test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PhoneHost extends ExternalResource {

	/** Stand-ins in this package that register their script steps when loaded (if present). */
	static final String[] STAND_INS = {"BleDeviceStandIn", "LogServer", "FirmwareServer"};
	static final List<Predicate<String>> stepHandlers = new CopyOnWriteArrayList<>();

	/** Takes script lines the host does not know; the handler returns true when the line was its own. */
	public static void addStepHandler(Predicate<String> handler) {
		stepHandlers.add(handler);
	}

	/** A step the phone cannot do (no such view, no dialog...): reported, and the run goes on. */
	static class Refused extends RuntimeException {
		Refused(String message) {
			super(message);
		}
	}

	/** One screen of the back stack: an activity of the app, or (act null) another app's screen. */
	static class Screen {
		ActivityController<? extends Activity> ctl;
		Activity act;
		Intent intent;
		int requestCode = -1;
		Activity starter;
		boolean resumed, stopped;
	}

	final List<Screen> stack = new ArrayList<>();
	/** Every screen and service opened in this test, by any phone: closed when it ends. */
	static final List<Screen> opened = new ArrayList<>();
	static final List<ServiceController<? extends Service>> services = new ArrayList<>();
	Application app;
	/** Any activity opened so far: its shadow reads the activities the system was asked to start. */
	Activity lastActivity;
	int toastsShown;

	@Test
	public void run() throws Exception {
		start();
		String script = System.getProperty("script", "");
		if (script.isEmpty()) return;
		for (String line : Files.readAllLines(Paths.get(script))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			try {
				act(line);
			} catch (Refused e) {
				System.out.println("  (phone: " + e.getMessage() + ")");
			} catch (Exception | LinkageError | AssertionError e) {
				crash(e);
			}
			show();
		}
	}

	/** For a test: runs the steps (a step the phone refuses fails it) and returns what the screen shows then, toasts included. */
	public String steps(String... lines) throws Exception {
		int toasts = toastsShown;
		for (String line : lines) act(line.trim());
		StringBuilder out = new StringBuilder(render());
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (int i = toasts; i < shown.size(); i++) {
			out.append("  toast: ").append(q(ReflectionHelpers.getField(Shadow.extract(shown.get(i)), "text"))).append('\n');
		}
		toastsShown = shown.size();
		return out.toString();
	}

	/** Lets the app end its "process" (System.exit) without ending the JVM this phone runs in. */
	static final SecurityManager PROCESS_END = new SecurityManager() {
		@Override
		public void checkPermission(java.security.Permission p) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("process ended");
		}
	};

	/** One step and the frame after it; when the app ends its process, its screens are gone. */
	void act(String line) throws Exception {
		System.setSecurityManager(PROCESS_END);
		try {
			step(line.split("\\s+"), line);
			tick(FRAME);
		} catch (SecurityException e) {
			if (!"process ended".equals(e.getMessage())) throw e;
			System.out.println("  (phone: the app ended its process)");
			stack.clear();
		} finally {
			System.setSecurityManager(null);
		}
	}

	/** Starts the phone and the app, up to the screen after the splash. */
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A new process: no LIBHandler yet (Robolectric keeps static fields from one test to the next).
		ReflectionHelpers.setStaticField(BLEHandlerSingleton.class, "sInstance", null);
		for (String name : STAND_INS) {
			try {
				Class.forName(PhoneHost.class.getPackage().getName() + "." + name);
			} catch (ClassNotFoundException e) {
				// that stand-in is not part of this build
			}
		}
		boot();
	}

	void boot() throws Exception {
		PackageManager pm = app.getPackageManager();
		String pkg = app.getPackageName();
		String[] asked = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions;
		for (String p : asked == null ? new String[0] : asked) {
			if (!RUNTIME.contains(p.replace("android.permission.", ""))) shadowOf(app).grantPermissions(p);
		}
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The system creates a service for its first bind and hands its binder to the connection.
		ServiceInfo[] declared = pm.getPackageInfo(pkg, PackageManager.GET_SERVICES).services;
		for (ServiceInfo si : declared == null ? new ServiceInfo[0] : declared) {
			ServiceController<? extends Service> sc = Robolectric.buildService(Class.forName(si.name).asSubclass(Service.class)).create();
			services.add(sc);
			Service svc = sc.get();
			ComponentName cn = new ComponentName(pkg, si.name);
			shadowOf(app).setComponentNameAndServiceForBindService(cn, svc.onBind(new Intent().setComponent(cn)));
		}
		// Time runs only as the script says: animation frames do not move the clock on their own.
		ShadowChoreographer.setPaused(true);
		open(pm.getLaunchIntentForPackage(pkg), -1);
		tick(FRAME);
		// The launcher's first screens (the splash) close by themselves: wait for them, 10 s at most,
		// printing the screen each time it changes.
		String shown = show();
		for (int t = 0; stack.size() > 1 && t < 10000; t += 10) {
			tick(10);
			if (!render().equals(shown)) shown = show();
		}
	}

	static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS",
			PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
			PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
	/** The platform's runtime ("dangerous") permissions; the others come with the install. */
	static final Set<String> RUNTIME = new HashSet<>(Arrays.asList(("READ_CALENDAR WRITE_CALENDAR CAMERA READ_CONTACTS"
			+ " WRITE_CONTACTS GET_ACCOUNTS ACCESS_FINE_LOCATION ACCESS_COARSE_LOCATION ACCESS_BACKGROUND_LOCATION"
			+ " RECORD_AUDIO READ_PHONE_STATE READ_PHONE_NUMBERS CALL_PHONE ANSWER_PHONE_CALLS READ_CALL_LOG"
			+ " WRITE_CALL_LOG ADD_VOICEMAIL USE_SIP BODY_SENSORS ACTIVITY_RECOGNITION SEND_SMS RECEIVE_SMS READ_SMS"
			+ " RECEIVE_WAP_PUSH RECEIVE_MMS READ_EXTERNAL_STORAGE WRITE_EXTERNAL_STORAGE ACCESS_MEDIA_LOCATION"
			+ " BLUETOOTH_SCAN BLUETOOTH_CONNECT BLUETOOTH_ADVERTISE UWB_RANGING NEARBY_WIFI_DEVICES"
			+ " POST_NOTIFICATIONS READ_MEDIA_IMAGES READ_MEDIA_VIDEO READ_MEDIA_AUDIO").split(" ")));

	// ---- the phone between steps

	/** Runs what is due on the main thread and does what the system does in answer, until calm. */
	void settle() {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!openStarted() && !closeFinished()) return;
		}
	}

	/** A user's step takes at least a frame, so the screen is laid out anew before it is read. */
	static final long FRAME = 20;

	void tick(long ms) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
		Thread.sleep(1); // lets the app's own threads move on too
	}

	boolean openStarted() {
		if (lastActivity == null) return false;
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		for (ShadowActivity.IntentForResult r; (r = shadowOf(lastActivity).getNextStartedActivityForResult()) != null; ) {
			started.add(0, r);
		}
		for (ShadowActivity.IntentForResult r : started) open(r.intent, r.requestCode);
		return !started.isEmpty();
	}

	/** Opens a started activity over the top screen; another app's screen is only named. */
	void open(Intent intent, int requestCode) {
		Screen s = new Screen(), below = top();
		s.intent = intent;
		s.requestCode = requestCode;
		s.starter = below == null ? null : below.act;
		ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
		String cls = intent.getComponent() != null ? intent.getComponent().getClassName()
				: ri != null && ri.activityInfo != null ? ri.activityInfo.name : null;
		stack.add(s);
		if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
			// The system's permission dialog: the user taps Allow for each permission asked.
			String[] names = intent.getStringArrayExtra(PERMISSION_NAMES);
			System.out.println("  (phone: asks for " + String.join(", ", names) + "; the user taps Allow)");
			if (below != null) pause(below);
			shadowOf(app).grantPermissions(names);
			close(s, Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, names)
					.putExtra(PERMISSION_RESULTS, new int[names.length])); // all PERMISSION_GRANTED (0)
			return;
		}
		if (cls == null || !cls.startsWith("com.garrobex.")) {
			System.out.println("  (phone: opens another app's screen for " + intent + ")");
			if (below != null) stop(below);
			return;
		}
		if (below != null) pause(below);
		try {
			s.ctl = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		s.act = lastActivity = s.ctl.get();
		opened.add(s);
		s.resumed = true;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME)); // the new screen is drawn before the user touches it
		if (below != null && !s.act.getWindow().isFloating()) stop(below);
	}

	boolean closeFinished() {
		for (Screen s : new ArrayList<>(stack)) {
			if (s.act != null && s.act.isFinishing()) {
				close(s, shadowOf(s.act).getResultCode(), shadowOf(s.act).getResultIntent());
				return true;
			}
		}
		return false;
	}

	/** Closes a screen; the one below comes back and gets the result first, as on a phone. */
	void close(Screen s, int resultCode, Intent data) {
		boolean wasTop = s == top();
		pause(s);
		stack.remove(s);
		Screen t = top();
		if (wasTop && t != null) start(t);
		boolean starterOpen = false;
		for (Screen o : stack) starterOpen |= o.act != null && o.act == s.starter;
		if (s.requestCode >= 0 && starterOpen) shadowOf(s.starter).receiveResult(s.intent, resultCode, data);
		if (wasTop && t != null) resume(t);
		if (s.ctl != null) {
			stop(s);
			s.ctl.destroy();
		}
	}

	/** The test is over: what is still open closes, also the screens of an ended "process". */
	@Override
	protected void after() {
		System.setSecurityManager(PROCESS_END);
		try {
			for (int i = opened.size() - 1; i >= 0; i--) {
				Screen s = opened.get(i);
				try {
					if (!s.act.isDestroyed()) {
						stop(s);
						s.ctl.destroy();
					}
				} catch (SecurityException e) {
					// the app ends its process as its last screen closes
				}
			}
			for (ServiceController<? extends Service> sc : services) sc.destroy();
		} finally {
			System.setSecurityManager(null);
		}
		opened.clear();
		services.clear();
		stack.clear();
	}

	static void pause(Screen s) {
		if (s.ctl != null && s.resumed) s.ctl.pause();
		s.resumed = false;
	}

	static void stop(Screen s) {
		pause(s);
		if (s.ctl != null && !s.stopped) s.ctl.stop();
		s.stopped = true;
	}

	static void start(Screen s) {
		if (s.ctl != null && s.stopped) s.ctl.restart();
		s.stopped = false;
	}

	static void resume(Screen s) {
		start(s);
		if (s.ctl != null && !s.resumed) s.ctl.resume();
		s.resumed = true;
	}

	Screen top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public Activity activity() {
		Screen s = top();
		if (s == null || s.act == null) throw new Refused("no screen of this app is open");
		return s.act;
	}

	/** The dialog the top activity shows, if any. */
	public Dialog dialog() {
		Screen s = top();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0 && s != null && s.act != null; i--) {
			Context c = shown.get(i).getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
			if (shown.get(i).isShowing() && c == s.act) return shown.get(i);
		}
		return null;
	}

	/**
	 * An exception the app leaves uncaught goes to the thread's handler, as on a phone; when the
	 * handler ends the process, its screens are gone and a screen it started comes up on its own.
	 */
	void crash(Throwable e) {
		System.out.println("  the app crashed: " + e);
		for (StackTraceElement f : e.getStackTrace()) {
			if (f.getClassName().startsWith("com.garrobex.") && !f.getClassName().startsWith("com.garrobex.stubs.")) {
				System.out.println("    at " + f);
			}
		}
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		try {
			if (h == null) throw new UnsupportedOperationException();
			System.setSecurityManager(PROCESS_END);
		} catch (UnsupportedOperationException x) {
			throw new AssertionError("the app crashed", e);
		}
		try {
			h.uncaughtException(Thread.currentThread(), e);
		} catch (SecurityException x) {
			// the handler ended the process
		} finally {
			System.setSecurityManager(null);
		}
		stack.clear();
		settle();
	}

	// ---- the steps

	void step(String[] w, String line) throws Exception {
		switch (w[0]) {
			case "tap": view(arg(w, 1)).performClick(); break;
			case "longtap": view(arg(w, 1)).performLongClick(); break;
			case "type": {
				View v = arg(w, 1).equals("dialog") && dialog() != null ? edit(dialog().getWindow().getDecorView()) : view(w[1]);
				if (!(v instanceof TextView)) throw new Refused(w[1] + " takes no text");
				v.requestFocus();
				String[] t = line.split("\\s+", 3);
				((TextView) v).setText(t.length > 2 ? t[2].replace("\\n", "\n").replace("\\r", "\r") : "");
				break;
			}
			case "menu": // N taps in quick succession, within one step (as the home icon's 4 taps in 2 s)
				for (int n = w.length > 2 ? Integer.parseInt(w[2]) : 1; n > 0; n--) menu(w.length > 1 ? w[1] : null);
				break;
			case "button": button(arg(w, 1)); break;
			case "back": back(); break;
			case "wait":
				for (long t = 0, ms = Long.parseLong(arg(w, 1)); t < ms; t += 10) tick(Math.min(10, ms - t));
				break;
			case "tapitem": case "longtapitem": item(w[0].equals("tapitem"), arg(w, 1), Integer.parseInt(arg(w, 2))); break;
			case "swipe": swipe(arg(w, 1), w.length > 3 ? Integer.parseInt(w[2]) : -1, arg(w, w.length > 3 ? 3 : 2)); break;
			case "slide": {
				View v = view(arg(w, 1));
				if (!(v instanceof android.widget.SeekBar)) throw new Refused(w[1] + " is no seek bar");
				((android.widget.SeekBar) v).setProgress(Integer.parseInt(arg(w, 2)));
				break;
			}
			case "press": case "release": {
				View v = view(arg(w, 1));
				MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), w[0].equals("press")
						? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0);
				v.dispatchTouchEvent(e);
				e.recycle();
				break;
			}
			case "result": result(w); break;
			case "notification": notification(w.length > 1 && w[1].equals("open")); break;
			case "launch": if (!stack.isEmpty()) throw new Refused("the app is open"); boot(); break;
			case "crash": crash(new IllegalStateException("an uncaught exception on the main thread (crash step)")); break;
			default:
				for (Predicate<String> h : stepHandlers) if (h.test(line)) return;
				throw new Refused("unknown step " + w[0]);
		}
	}

	/** The status bar: prints the app's notifications; open taps the latest one (its content intent). */
	void notification(boolean open) throws Exception {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		if (all.isEmpty()) System.out.println("  notification: none");
		for (Notification n : all) {
			System.out.println("  notification: " + q(n.extras.getCharSequence(Notification.EXTRA_TITLE)) + " " + q(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		if (!open) return;
		if (all.isEmpty() || all.get(all.size() - 1).contentIntent == null) throw new Refused("no notification to open");
		all.get(all.size() - 1).contentIntent.send();
	}

	/** The first shown text field under v (a dialog's field may have no id). */
	static EditText edit(View v) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = edit(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	static String arg(String[] w, int i) {
		if (i >= w.length) throw new Refused(w[0] + " needs more words");
		return w[i];
	}

	/** A shown view by id name, in the open dialog if there is one, else in the top activity. */
	View view(String name) {
		Activity a = activity();
		Dialog d = dialog();
		View v = find(d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView(), idOf(name));
		if (v == null) throw new Refused("no visible view " + name + (d != null ? " in the dialog" : ""));
		if (!v.isEnabled()) throw new Refused(name + " is disabled");
		return v;
	}

	static View find(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v.getId() == id) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), id);
			if (f != null) return f;
		}
		return null;
	}

	int idOf(String name) {
		Resources r = app.getResources();
		int id = name.startsWith("android:") ? r.getIdentifier(name.substring(8), "id", "android")
				: r.getIdentifier(name, "id", app.getPackageName());
		if (id == 0) throw new Refused("no id named " + name);
		return id;
	}

	String nameOf(int id) {
		if (id == View.NO_ID) return null;
		try {
			Resources r = app.getResources();
			return (r.getResourcePackageName(id).equals("android") ? "android:" : "") + r.getResourceEntryName(id);
		} catch (Resources.NotFoundException e) {
			return null; // an id made at run time
		}
	}

	void menu(String name) {
		Activity a = activity();
		if (dialog() != null) throw new Refused("a dialog is open");
		Menu m = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		if (name == null) {
			listMenu(m, "  menu: ");
			return;
		}
		MenuItem item = name.equals("home") ? m.add(Menu.NONE, android.R.id.home, 0, "Navigate up") : m.findItem(idOf(name));
		if (item == null || !item.isVisible() || !item.isEnabled()) throw new Refused("the menu shows no " + name);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	void listMenu(Menu m, String in) {
		for (int i = 0; i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			if (!it.isVisible()) continue;
			System.out.println(in + nameOf(it.getItemId()) + " " + q(it.getTitle()) + (it.isCheckable() ? it.isChecked() ? " [x]" : " [ ]" : ""));
			if (it.hasSubMenu()) listMenu(it.getSubMenu(), in + "  ");
		}
	}

	void button(String which) {
		Dialog d = dialog();
		int b = which.equals("positive") ? DialogInterface.BUTTON_POSITIVE : which.equals("negative")
				? DialogInterface.BUTTON_NEGATIVE : which.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : 0;
		Button v = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(b)
				: d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(b) : null;
		if (v == null || !v.isShown()) throw new Refused(d == null ? "no dialog is open" : "the dialog has no " + which + " button");
		v.performClick();
	}

	void back() {
		Screen s = top();
		Dialog d = dialog();
		if (s == null) throw new Refused("the app is closed");
		if (d != null) d.onBackPressed();
		else if (s.act == null) close(s, Activity.RESULT_CANCELED, null);
		else s.act.onBackPressed();
	}

	void item(boolean tap, String list, int pos) {
		Dialog d = dialog();
		View v = !list.equals("dialog") ? view(list) : d instanceof androidx.appcompat.app.AlertDialog
				? ((androidx.appcompat.app.AlertDialog) d).getListView()
				: d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView() : null;
		if (!(v instanceof AdapterView)) throw new Refused(list + " is no list");
		AdapterView<?> av = (AdapterView<?>) v;
		if (pos < 0 || pos >= av.getCount()) throw new Refused(list + " has no row " + pos);
		View row = row(av, pos);
		long id = av.getItemIdAtPosition(pos);
		if (av instanceof Spinner) ((Spinner) av).setSelection(pos);
		else if (tap && row.hasOnClickListeners()) row.performClick(); // a row with its own listener takes the touch
		else if (tap) {
			// the finger's touch reaches the list's touch listener first (the list itself leaves the click to the step)
			for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}) {
				MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), a, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
				av.dispatchTouchEvent(e);
				e.recycle();
			}
			av.performItemClick(row, pos, id);
		}
		else if (av.getOnItemLongClickListener() != null) av.getOnItemLongClickListener().onItemLongClick(av, row, pos, id);
		else row.performLongClick();
	}

	static View row(AdapterView<?> av, int pos) {
		int i = pos - av.getFirstVisiblePosition();
		return i >= 0 && i < av.getChildCount() ? av.getChildAt(i) : av.getAdapter().getView(pos, null, av);
	}

	/** A finger moves across the view (or the whole screen, or a list's row) in 100 ms. */
	void swipe(String target, int row, String dir) {
		Activity a = activity();
		Dialog d = dialog();
		View v = !target.equals("screen") ? view(target) : (d != null ? d.getWindow() : a.getWindow()).getDecorView();
		float w = v.getWidth(), h = v.getHeight(), x0 = w / 2, y0 = h / 2, x1 = x0, y1 = y0;
		switch (dir) {
			case "left": x0 = w * 0.85f; x1 = w * 0.15f; break;
			case "right": x0 = w * 0.15f; x1 = w * 0.85f; break;
			case "up": y0 = h * 0.85f; y1 = h * 0.15f; break;
			case "down": y0 = h * 0.15f; y1 = h * 0.85f; break;
			default: throw new Refused("swipe goes left, right, up or down");
		}
		if (row >= 0) {
			if (!(v instanceof AdapterView) || row >= ((AdapterView<?>) v).getCount()) throw new Refused(target + " has no row " + row);
			View r = row((AdapterView<?>) v, row);
			y0 = y1 = r.getTop() + r.getHeight() / 2f;
		}
		long t0 = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++) {
			MotionEvent e = MotionEvent.obtain(t0, SystemClock.uptimeMillis(), actions[i], x0 + (x1 - x0) * i / 2, y0 + (y1 - y0) * i / 2, 0);
			if (!target.equals("screen")) v.dispatchTouchEvent(e);
			else if (d != null) d.dispatchTouchEvent(e);
			else a.dispatchTouchEvent(e);
			e.recycle();
			if (i < 2) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	void result(String[] w) {
		Screen s = top();
		if (s == null) throw new Refused("the app is closed");
		String c = arg(w, 1);
		int code = c.equals("ok") ? Activity.RESULT_OK : c.equals("canceled") ? Activity.RESULT_CANCELED : Integer.parseInt(c);
		Intent data = new Intent();
		for (int i = 2; i < w.length; i++) {
			int eq = w[i].indexOf('=');
			if (eq > 0) data.putExtra(w[i].substring(0, eq), w[i].substring(eq + 1));
		}
		if (s.act == null) close(s, code, data);
		else {
			s.act.setResult(code, data);
			s.act.finish();
		}
	}

	// ---- what the screen shows

	/** Prints the screen and the toasts shown since the last print; returns the screen. */
	String show() {
		String screen = render();
		StringBuilder out = new StringBuilder(screen);
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			out.append("  toast: ").append(q(ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"))).append('\n');
		}
		System.out.print(out);
		return screen;
	}

	String render() {
		Screen s = top();
		StringBuilder out = new StringBuilder();
		if (s == null) out.append("== the app is closed\n");
		else if (s.act == null) out.append("== another app's screen: ").append(s.intent).append('\n');
		else {
			out.append("== ").append(s.act.getClass().getSimpleName()).append('\n');
			walk(s.act.getWindow().getDecorView(), "  ", out);
			Dialog d = dialog();
			if (d != null) {
				out.append("  dialog:\n");
				walk(d.getWindow().getDecorView(), "    ", out);
			}
		}
		return out.toString();
	}

	void walk(View v, String in, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		String name = nameOf(v.getId()), what = describe(v);
		if (what != null) out.append(in).append(name == null ? "" : name + ": ").append(what).append('\n');
		if (v instanceof AdapterView && !(v instanceof Spinner)) {
			AdapterView<?> av = (AdapterView<?>) v;
			int n = av.getCount(), from = Math.max(0, n - 40);
			if (from > 0) out.append(in).append("  ... ").append(from).append(" rows before\n");
			for (int i = from; i < n; i++) {
				StringBuilder row = new StringBuilder();
				rowTexts(row(av, i), row);
				out.append(in).append("  [").append(i).append("]").append(row).append('\n');
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), in, out);
		}
	}

	void rowTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		String what = v instanceof ViewGroup ? null : describe(v), name = nameOf(v.getId());
		if (what != null) out.append(' ').append(name == null ? "" : name + "=").append(what);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) rowTexts(((ViewGroup) v).getChildAt(i), out);
	}

	/** What a view shows, or null for views that show nothing of their own (layouts, decoration). */
	static String describe(View v) {
		String s = null;
		if (v instanceof CompoundButton) {
			s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + q(((TextView) v).getText());
		} else if (v instanceof EditText) {
			EditText e = (EditText) v;
			s = q(e.getText()) + (e.getText().length() == 0 && e.getHint() != null ? " (hint " + q(e.getHint()) + ")" : "");
		} else if (v instanceof TextView) {
			if (((TextView) v).getText().length() > 0 || v.getId() != View.NO_ID) s = q(((TextView) v).getText());
		} else if (v instanceof Spinner) {
			s = "choice " + q(String.valueOf(((Spinner) v).getSelectedItem()));
		} else if (v instanceof AdapterView) {
			s = ((AdapterView<?>) v).getCount() + " rows";
		} else if (v instanceof ProgressBar) {
			ProgressBar p = (ProgressBar) v;
			s = p.isIndeterminate() ? "busy" : "progress " + p.getProgress() + "/" + p.getMax();
		} else if (v.getId() != View.NO_ID && (v instanceof ImageView || v.isClickable())) {
			s = "(" + v.getClass().getSimpleName() + ")";
		}
		return s != null && !v.isEnabled() ? s + " (disabled)" : s;
	}

	static String q(Object text) {
		return "\"" + String.valueOf(text).replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}
}
