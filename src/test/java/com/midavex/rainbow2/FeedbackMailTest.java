/*
 * Drives the feedback screen end to end. Each test opens Settings, taps its suggestion row and
 * builds SuggestionActivity from the intent that tap started, then fills the contact and content
 * fields and taps send. Sending runs a real mail exchange off the main thread. Waiting therefore
 * means idling the main looper in a loop until a toast appears, and MailServerStandIn reports what
 * arrived. The server and the database helper are shut down after every test, so each test starts
 * with an empty inbox.
 */
package com.midavex.rainbow2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.midavex.rainbow2.stubs.MailServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import javax.mail.internet.MimeMessage;

/**
 * Job 7: feedback mail from Settings through MailSender over SSL to the mail server stand-in. The
 * JDK's own SSL provider serves here: GreenMail's server socket asks for cipher suites that
 * Robolectric's Conscrypt refuses.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FeedbackMailTest {
	/**
	 * Created before each test and stopped after it; one test stops it early so that the send
	 * fails.
	 */
	private MailServerStandIn mail;
	private SuggestionActivity activity;
	private EditText content, contact;

	@Before
	public void openSuggestion() throws Exception {
		mail = new MailServerStandIn();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_layout_suggestion).performClick();
		// The activity is built from the exact intent the suggestion row started, so it receives
		// whatever extras Settings put there.
		activity = Robolectric.buildActivity(SuggestionActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		content = (EditText) activity.findViewById(R.id.et_suggestion_content);
		contact = (EditText) activity.findViewById(R.id.et_suggestion_contract);
	}

	@After
	public void close() {
		mail.stop();
		// Releases the application's database helper so that it is not left open into the next
		// test.
		Rainbow2Application.getInstance().closeHelper();
	}

	/**
	 * Resets toasts first so that an older message can't pass as the answer. It then taps send and
	 * returns the latest toast text, or null if none showed within 400 rounds of about 50 ms each,
	 * roughly 20 s.
	 */
	private String send() throws Exception {
		ShadowToast.reset();
		activity.findViewById(R.id.btn_send).performClick();
		for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
			// Idling runs the callbacks that the sending thread posted back to the main thread;
			// without it no toast would ever appear.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void feedbackIsMailedAndFieldsCleared() throws Exception {
		contact.setText("parent@home.example");
		content.setText("More songs please");
		ShadowToast.reset();
		activity.findViewById(R.id.btn_send).performClick();
		// Checked before any idling, so the callback that dismisses the waiting dialog cannot have
		// run yet.
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(activity.getString(R.string.send_email_ok), ShadowToast.getTextOfLatestToast());
		MimeMessage[] received = mail.received();
		assertEquals(1, received.length);
		assertEquals(activity.getString(R.string.desc_for_title1), received[0].getSubject());
		assertEquals(Rainbow2Application.EMAIL_TO_ADDRESS, received[0].getAllRecipients()[0].toString());
		// The body is the content, then two fixed strings, then the contact address. CRLF line
		// endings from the mail transport are turned into plain newlines before comparing.
		assertEquals("More songs please" + activity.getString(R.string.mail_lalala) + activity.getString(R.string.mail_constact)
				+ "parent@home.example", ((String) received[0].getContent()).replace("\r\n", "\n"));
		// Both fields are emptied only on success; in the unreachable-server test the contact text
		// stays.
		assertEquals("", contact.getText().toString());
		assertEquals("", content.getText().toString());
	}

	@Test
	public void badInputIsRefusedBeforeSending() throws Exception {
		contact.setText("not an address");
		content.setText("Hello");
		assertEquals(activity.getString(R.string.invalid_email_address), send());
		contact.setText("parent@home.example");
		content.setText("");
		assertEquals(activity.getString(R.string.input_content), send());
		// 250 'a' characters are set but the field keeps 200, so the field caps input at 200. The
		// hint toast comes from that overflow alone, with no tap on send.
		content.setText(new String(new char[250]).replace('\0', 'a'));
		assertEquals(200, content.getText().length());
		assertEquals(activity.getString(R.string.send_email_content_hint), ShadowToast.getTextOfLatestToast());
		// None of the three refused attempts reached the server.
		assertEquals(0, mail.received().length);
	}

	@Test
	public void unreachableMailServerShowsTheError() throws Exception {
		// Stopping the server before sending makes the connection fail, which should give the
		// error toast and keep the typed fields.
		mail.stop();
		contact.setText("parent@home.example");
		content.setText("Hello");
		assertEquals(activity.getString(R.string.send_email_error), send());
		assertEquals("parent@home.example", contact.getText().toString());
	}
}
