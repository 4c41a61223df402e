package com.midavex.rainbow2.model;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSender {

	/**
	 * Sends a plain-text mail through the model's SMTP server. Blocks, so it must not run on the
	 * UI thread. With ssl the connection is SSL from the start (as on port 465), and the server's
	 * certificate chain is checked against the default trust store. Returns false on any failure.
	 */
	public boolean sendTextMail(MailSenderModel info, boolean ssl) {
		try {
			Properties p = new Properties();
			p.setProperty("mail.smtp.host", info.getMailServerHost());
			p.setProperty("mail.smtp.port", info.getMailServerPort());
			p.setProperty("mail.smtp.auth", info.isValidate() ? "true" : "false");
			p.setProperty("mail.smtp.connectiontimeout", "20000");
			p.setProperty("mail.smtp.timeout", "20000");
			if (ssl) {
				p.setProperty("mail.smtp.ssl.enable", "true");
			}
			Authenticator authenticator = null;
			if (info.isValidate()) {
				final String user = info.getUserName();
				final String password = info.getPassword();
				authenticator = new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(user, password);
					}
				};
			}
			Session session = Session.getInstance(p, authenticator);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(info.getFromAddress()));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(info.getToAddress()));
			message.setSubject(info.getSubject(), "UTF-8");
			message.setSentDate(new Date());
			message.setText(info.getContent(), "UTF-8");
			Transport.send(message);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
