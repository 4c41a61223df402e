package com.midavex.rainbow2.stubs;

/*
 * Stands in for the SMTP server the feedback mail goes to: GreenMail (a served mail server
 * package) listening for SMTP over SSL on 127.0.0.1:465, with the app's sender account. The
 * stubs/hosts setting points the app's mail host name here. This JVM is made to trust GreenMail's
 * own certificate through its default SSL context; the app's MailSender is left unchanged.
 */

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.midavex.rainbow2.Rainbow2Application;

import java.io.InputStream;
import java.security.KeyStore;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MailServerStandIn {
	private final GreenMail mail;

	public MailServerStandIn() throws Exception {
		trustGreenMail();
		mail = new GreenMail(new ServerSetup(Integer.parseInt(Rainbow2Application.EMAIL_SERVER_PORT), "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		mail.setUser(Rainbow2Application.EMAIL_FROM_ADDRESS, Rainbow2Application.EMAIL_USERNAME, Rainbow2Application.EMAIL_PASSWORD);
		mail.start();
	}

	public MimeMessage[] received() {
		return mail.getReceivedMessages();
	}

	public void stop() {
		mail.stop();
	}

	private static void trustGreenMail() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = GreenMail.class.getClassLoader().getResourceAsStream("greenmail.p12")) {
			store.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(context);
	}
}
