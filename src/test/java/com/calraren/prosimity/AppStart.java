package com.calraren.prosimity;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calraren.prosimity.views.ImportActivity;
import com.calraren.prosimity.views.SplashActivity;

/**
 * README's start command: launches SplashActivity as the launcher does, with the stand-in servers
 * up and a location fix, and prints what the screen shows. With -Dmember=NAME it signs that member
 * of the stand-in LinkedIn in and prints the main screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		String member = System.getProperty("member", "");
		Activity screen;
		if (member.isEmpty()) {
			screen = Host.splash();
		} else {
			Intent next = Host.signIn(member);
			screen = Robolectric.buildActivity(ImportActivity.class, next).setup().get();
			Host.idle(3000);
			// follows the screens the app goes on to (the tutorial, then the main screen)
			for (int hop = 0; hop < 3 && (next = shadowOf(Host.app()).getNextStartedActivity()) != null; hop++) {
				screen = Robolectric.buildActivity(classOf(next), next).setup().get();
				Host.idle(3000);
			}
		}
		System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
		print(screen.getWindow().getDecorView(), "");
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": "
					+ ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
