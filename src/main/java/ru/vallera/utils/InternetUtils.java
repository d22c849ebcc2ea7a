/*
 * Builds and sends one SMTP message per call, reading ServerSettings afresh each time. The
 * three-argument form passes no attachment to the four-argument form. That form checks the host,
 * sets the session properties, and adds login and STARTTLS only when a mail user is set. It then
 * sends either plain text or a two-part multipart with the file. Nothing is kept between calls.
 */
package ru.vallera.utils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;

/**
 * E-mails from the cash (a document as an attachment, the EDO identifier) through the mail server named in
 * viki_server.properties (mailHost, mailPort, mailFrom, and mailUser/mailPassword when it asks for a login).
 */
public final class InternetUtils {

	private InternetUtils() {
	}

	public static void sendEmail(String subject, String text, String email) throws MessagingException, IOException {
		sendEmail(subject, text, null, email);
	}

	/**
	 * Sends the text (and the file, when given) to the address; a missing mail server or a refusal throws with
	 * the reason.
	 */
	public static void sendEmail(String subject, String text, File attachment, String email) throws MessagingException, IOException {
		ServerSettings settings = SettingsManager.getSettings(ServerSettings.class);
		if (StringUtils.isBlank(settings.getMailHost())) {
			// Thrown before any session is built, so a blank host fails at once without a network
			// attempt.
			throw new MessagingException("Не задан почтовый сервер (mailHost)");
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", settings.getMailHost());
		props.put("mail.smtp.port", String.valueOf(settings.getMailPort()));
		// Both timeouts are in milliseconds (30 s), so an unreachable or silent server cannot
		// block the calling thread without limit.
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "30000");
		Authenticator authenticator = null;
		// A non-blank user alone turns on both authentication and STARTTLS; a server without login
		// gets neither.
		if (StringUtils.isNotBlank(settings.getMailUser())) {
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.starttls.enable", "true");
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(settings.getMailUser(), settings.getMailPassword());
				}
			};
		}
		MimeMessage message = new MimeMessage(Session.getInstance(props, authenticator));
		// mailFrom is preferred and mailUser is the fallback; when both are null no From is set
		// here.
		String from = StringUtils.defaultIfBlank(settings.getMailFrom(), settings.getMailUser());
		if (from != null) {
			message.setFrom(new InternetAddress(from));
		}
		// InternetAddress.parse takes a comma-separated list, so one string may name several
		// recipients; a malformed one throws a MessagingException.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email));
		message.setSubject(subject, "UTF-8");
		if (attachment == null) {
			message.setText(text, "UTF-8");
		} else {
			MimeBodyPart body = new MimeBodyPart();
			body.setText(text, "UTF-8");
			MimeBodyPart file = new MimeBodyPart();
			// attachFile reads the file from disk, which is where the declared IOException can
			// come from.
			file.attachFile(attachment);
			message.setContent(new MimeMultipart(body, file));
		}
		// Opens a connection with the session properties, sends and closes it; a server refusal
		// surfaces as a MessagingException.
		Transport.send(message);
	}
}
