/*
 * Collects a suggestion text and a contact email and sends them as a plain-text mail through the
 * mail server settings held in Rainbow2Application. The send button checks that the contact
 * matches Patterns.EMAIL_ADDRESS and that the content is non-empty, then starts SendEmailTask with
 * the contact and content as its two arguments. The task shows a non-cancelable waiting dialog,
 * builds a MailSenderModel, picks the recipient by locale country, and clears both fields on
 * success.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midavex.rainbow2.model.MailSender;
import com.midavex.rainbow2.model.MailSenderModel;

public class SuggestionActivity extends Activity {

	private RelativeLayout rl;
	private TextView titleTv;
	private EditText et_content;
	private EditText et_contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggestion_main);
		initView();
	}

	private void initView() {
		rl = (RelativeLayout) findViewById(R.id.include_suggetion);
		titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
		titleTv.setText(getResources().getString(R.string.suggestion));
		et_content = (EditText) findViewById(R.id.et_suggestion_content);
		et_contact = (EditText) findViewById(R.id.et_suggestion_contract);
		et_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Limit the content to 200 characters
				int excess = s.length() - 200;
				// Example: a paste brings the text to 230 characters, so excess is 30 and
				// characters 200 to 230 are deleted. The delete fires afterTextChanged again, but
				// now the length is 200 and excess is 0, so it does not recurse further.
				if (excess > 0) {
					s.delete(s.length() - excess, s.length());
					Toast.makeText(
							SuggestionActivity.this,
							SuggestionActivity.this
									.getString(R.string.send_email_content_hint),
							Toast.LENGTH_LONG).show();
				}
			}

		});

		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String contact = et_contact.getText().toString();
				// The contact is checked first, so an invalid address is reported even when the
				// content is also empty.
				if (!Patterns.EMAIL_ADDRESS.matcher(contact).matches()) {
					Toast.makeText(SuggestionActivity.this,
							R.string.invalid_email_address, Toast.LENGTH_LONG)
							.show();
					return;
				}
				String content = et_content.getText().toString();
				// TextUtils.isEmpty is true only for a zero-length string, so whitespace-only
				// content passes.
				if (TextUtils.isEmpty(content)) {
					Toast.makeText(SuggestionActivity.this,
							R.string.input_content, Toast.LENGTH_LONG).show();
					return;
				}
				// The argument order matters: doInBackground reads strings[0] as the contact and
				// strings[1] as the content.
				new SendEmailTask().execute(contact, content);
			}
		});

	}


	public void close_page(View view) {
		finish();
	}

	class SendEmailTask extends AsyncTask<String, Integer, Boolean> {
		private Dialog dialog = new Dialog(SuggestionActivity.this,
				R.style.custom_dialog_no_dim);

		@Override
		protected void onPreExecute() {
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.waiting_loading_progress);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... strings) {

			MailSenderModel mailInfo = new MailSenderModel();
			mailInfo.setMailServerHost(Rainbow2Application.EMAIL_SERVER_HOST);
			mailInfo.setMailServerPort(Rainbow2Application.EMAIL_SERVER_PORT);
			mailInfo.setValidate(Rainbow2Application.EMAIL_VALIDATE);
			mailInfo.setUserName(Rainbow2Application.EMAIL_USERNAME);
			mailInfo.setPassword(Rainbow2Application.EMAIL_PASSWORD);
			mailInfo.setFromAddress(Rainbow2Application.EMAIL_FROM_ADDRESS);
			// A locale country of CN or TW selects the CN recipient. Every other country,
			// including an empty one, uses the default recipient.
			if (getResources().getConfiguration().locale.getCountry()
					.equals("CN")|| getResources().getConfiguration().locale.getCountry()
					.equals("TW")) {
				mailInfo.setToAddress(Rainbow2Application.EMAIL_TO_ADDRESS_CN);
			} else {
				mailInfo.setToAddress(Rainbow2Application.EMAIL_TO_ADDRESS);
			}
			mailInfo.setSubject(getString(R.string.desc_for_title1));
			// The body is the content, then two string resources, then the contact address.
			mailInfo.setContent(strings[1]
					+ getString(R.string.mail_lalala)
					+ getString(R.string.mail_constact) + strings[0]);
			MailSender mailSender = new MailSender();
			// The boolean returned by sendTextMail becomes the task result.
			return mailSender.sendTextMail(mailInfo, Rainbow2Application.SSL_MODE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Both fields are cleared only on success, so after a failure the user can retry
			// without retyping.
			if (result) {
				et_contact.setText("");
				et_content.setText("");
				Toast.makeText(SuggestionActivity.this, R.string.send_email_ok,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(SuggestionActivity.this, R.string.send_email_error,
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
