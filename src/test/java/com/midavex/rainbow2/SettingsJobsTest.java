package com.midavex.rainbow2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/** Jobs 3, 4 (the switch), 5 and 19: language, music switch, about and tutorial videos. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	@After
	public void closeDatabase() {
		Rainbow2Application.getInstance().closeHelper();
	}

	private static Rainbow2Application app() {
		return Rainbow2Application.getInstance();
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void firstRunTakesTheLanguageOfTheCountry() {
		assertEquals(Rainbow2Application.TRADITIONAL_CHINESE, app().getLanguage());
		assertEquals(Locale.TRADITIONAL_CHINESE, app().getResources().getConfiguration().locale);
	}

	@Test
	public void chosenLanguageIsStoredAppliedAndSettingsRecreate() {
		assertEquals(Rainbow2Application.ENGLISH, app().getLanguage());
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		settings.get().findViewById(R.id.setting_layout_language).performClick();
		Intent open = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		SetLanguageActivity language = Robolectric.buildActivity(SetLanguageActivity.class, open).setup().get();
		assertTrue(((RadioButton) language.findViewById(R.id.setlanguage_english)).isChecked());

		((RadioButton) language.findViewById(R.id.setlanguage_french)).setChecked(true);
		assertEquals(Rainbow2Application.FRANCE, app().getLanguage());
		assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());
		SettingActivity before = settings.get();
		shadowOf(before).receiveResult(open, Activity.RESULT_OK, shadowOf(language).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(before.isDestroyed());
		assertNotSame(before, settings.get());
		TextView title = (TextView) settings.get().findViewById(R.id.include_setting)
				.findViewById(R.id.titlebar_textview_title);
		assertEquals("Paramètres", title.getText().toString());
	}

	@Test
	public void musicSwitchIsStored() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.music_checkBox).performClick();
		assertFalse(app().getPreferences().getBoolean(Rainbow2Application.MUSIC_ON, true));
		settings.findViewById(R.id.music_checkBox).performClick();
		assertTrue(app().getPreferences().getBoolean(Rainbow2Application.MUSIC_ON, false));
	}

	@Test
	public void aboutShowsTheManifestVersion() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_layout_aboutus).performClick();
		Intent open = shadowOf(settings).getNextStartedActivity();
		Activity about = Robolectric.buildActivity(AboutUsActivity.class, open).setup().get();
		assertTrue(((TextView) about.findViewById(R.id.tv_version)).getText().toString().endsWith(" 1.0"));
	}

	private static String[] tutorialLinks() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		int[] images = { R.id.tutorial_img_myrainbow, R.id.tutorial_img_myteeth, R.id.tutorial_img_brushing };
		String[] links = new String[images.length];
		for (int n = 0; n < images.length; n++) {
			tutorial.findViewById(images[n]).performClick();
			Intent video = shadowOf(tutorial).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, video.getAction());
			links[n] = video.getDataString();
		}
		return links;
	}

	@Test
	public void tutorialImagesOpenTheVideosOfTheLanguageOrFirstTheCountry() {
		app().setLanguage(Rainbow2Application.FRANCE);
		String[] french = tutorialLinks();
		assertEquals(3, new HashSet<>(Arrays.asList(french)).size());
		app().setLanguage(Rainbow2Application.SIMPLE_CHINESE);
		String[] chinese = tutorialLinks();
		for (int n = 0; n < 3; n++) {
			assertTrue(french[n].startsWith("https://www.youtube.com/"));
			assertTrue(chinese[n].startsWith("http://v.youku.com/"));
		}

		app().getPreferences().edit().remove(Rainbow2Application.PREFERENCE_LANGUAGE).commit();
		RuntimeEnvironment.setQualifiers("fr-rFR");
		assertArrayEquals(french, tutorialLinks());
	}
}
