package com.obdaren.UconnectAccess;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the part of Android's activity stack for the tests and the start runner: launches LayoutGenerator as the
 * launcher does, starts each activity the app starts, and hands results back to the activity that asked for them.
 */
public class AppHost {

	private static class Entry {
		ActivityController<? extends Activity> controller;
		Entry requester;
		int requestCode;
		Intent intent;
	}

	private final List<Entry> stack = new ArrayList<Entry>();

	private static AppHost last;

	/** A test's end doesn't end the app's timers as a process's end would: the last run's broker connect timers are stopped. */
	private static AppHost fresh() {
		if (last != null) {
			for (Entry e : last.stack) {
				if (e.controller.get() instanceof LayoutGenerator) {
					for (String name : new String[] {"delayedConnect", "t"}) {
						try {
							java.lang.reflect.Field timer = LayoutGenerator.class.getDeclaredField(name);
							timer.setAccessible(true);
							if (timer.get(e.controller.get()) != null) {
								((java.util.Timer) timer.get(e.controller.get())).cancel();
							}
						} catch (ReflectiveOperationException ex) {
							throw new IllegalStateException(ex);
						}
					}
				}
			}
		}
		return last = new AppHost();
	}

	public static AppHost launch() {
		AppHost host = fresh();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LayoutGenerator.class);
		host.start(intent, null, -1);
		host.settle(200, () -> false);
		return host;
	}

	public static AppHost open(Intent intent) {
		AppHost host = fresh();
		host.start(intent, null, -1);
		host.settle(200, () -> false);
		return host;
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, Entry requester, int requestCode) {
		if (!stack.isEmpty()) {
			top().controller.pause().stop();
		}
		Entry entry = new Entry();
		entry.requester = requester;
		entry.requestCode = requestCode;
		entry.intent = intent;
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			entry.controller = Robolectric.buildActivity(type, intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		stack.add(entry);
		entry.controller.setup();
	}

	private Entry top() {
		return stack.get(stack.size() - 1);
	}

	public Activity activity() {
		return top().controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T activity(Class<T> type) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (type.isInstance(stack.get(i).controller.get())) {
				return (T) stack.get(i).controller.get();
			}
		}
		return null;
	}

	/** The person leaves the app and comes back to the top screen. */
	public void leaveAndReturn() {
		top().controller.pause().stop().restart().start().resume();
		settle(200, () -> false);
	}

	/** Runs the main looper, starts and finishes activities, until the condition holds or the time is out. */
	/** Turns the device: the top screen is recreated, as on a configuration change. */
	public void rotate() {
		top().controller.recreate();
	}

	public boolean settle(long millis, BooleanSupplier until) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = step();
			if (until.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!changed) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return false;
				}
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			}
		}
	}

	/** Types the name and password on the login screen and sends them. */
	public void logIn(String user, String password) {
		settle(2000, () -> activity() instanceof AuthLogin);
		((EditText) activity().findViewById(R.id.username)).setText(user);
		((EditText) activity().findViewById(R.id.pwdfield)).setText(password);
		activity().findViewById(R.id.loginbtn).performClick();
	}

	/** Waits (up to 20 s) for a screen or dialog showing the text. */
	public boolean waitForText(String text) {
		return settle(20000, () -> texts().contains(text));
	}

	private boolean step() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			if (e.controller.get().isFinishing()) {
				finish(e);
				changed = true;
			}
		}
		IntentForResult next;
		while (!stack.isEmpty() && (next = shadowOf(activity()).getNextStartedActivityForResult()) != null) {
			if (next.intent.getComponent() == null || !isActivity(next.intent)) {
				continue;
			}
			Entry requester = top();
			if (next.requestCode == 0 && next.intent.getComponent().getClassName().equals(AuthLogin.class.getName())) {
				requester = stack.get(0);
			}
			start(next.intent, requester, next.requestCode);
			changed = true;
		}
		return changed;
	}

	private boolean isActivity(Intent intent) {
		try {
			return Activity.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private void finish(Entry e) {
		boolean wasTop = e == top();
		stack.remove(e);
		Activity done = e.controller.get();
		e.controller.pause().stop().destroy();
		if (e.requester != null && e.requestCode >= 0 && stack.contains(e.requester)) {
			shadowOf(e.requester.controller.get()).callOnActivityResult(e.requestCode,
					shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		}
		if (wasTop && !stack.isEmpty() && !activity().isFinishing()) {
			top().controller.restart().start().resume();
		}
	}

	/** The texts a person sees: the visible views of the top screen and of the dialog showing over it. */
	public String texts() {
		StringBuilder out = new StringBuilder();
		if (!stack.isEmpty()) {
			collect(activity().getWindow().getDecorView(), out);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && !stack.isEmpty() && owner(dialog) == activity()) {
			collect(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	/** The activity a dialog was built on: its window dies with that activity's. */
	private static Context owner(Dialog dialog) {
		Context context = dialog.getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context;
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the top screen into a PNG file. */
	public void screenshot(File file) throws Exception {
		View decor = activity().getWindow().getDecorView();
		int width = 480;
		int height = 800;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
