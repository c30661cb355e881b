package com.calraren.prosimity;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.calraren.prosimity.views.ImportActivity;

@RunWith(RobolectricTestRunner.class)
public class J01StartTest {

	@Test
	public void signedInUserGoesOnToTheTimeline() {
		Intent next = Host.signIn("alice");
		assertTrue(next.getBooleanExtra("gotoTimeline", false));
		assertFalse(Host.app().getSharedPreferences().getString("web_access_token", "").isEmpty());
		ImportActivity main = Host.start(ImportActivity.class, next);
		Host.idle(1000);
		assertFalse(main.isFinishing());
	}
}
