/*
 * Builds and sends MIME email through one lazily created, class-wide JavaMail Session, taken
 * either from configuration properties or from a JNDI lookup. Callers get an instance from
 * getEmail, which sets sender and subject. They then add recipients, body text and file
 * attachments, which are only collected in fields until send copies them onto the message. send
 * lays out a multipart/alternative body of plain then HTML text, nested inside multipart/mixed
 * when attachments exist, and hands it to Transport.
 */
package com.renvilia.jdk.mail;

import com.renvilia.jdk.io.File;
import com.renvilia.jdk.lang.ClassUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.jdk.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Email {

	private static final Logger	LOGGER								= Logger.get();
	
	static final String				SMTP_HOST_KEY					= "mail.smtp.host";
	/**
	 * Shared by every instance; set by initialize and used for each new MimeMessage.
	 */
	private static Session			sSession							= null;

	/**
	 * Synchronized so concurrent first calls build the session once; later calls return at once
	 * because sSession is non-null. With no JNDI path the branch depends on mail.smtp.user and
	 * mail.smtp.socketFactory.port. With no user, the session is unauthenticated and checked by
	 * one connect. With a user but no socket port, it connects with explicit host, port, user and
	 * password. With both set, credentials come from an Authenticator on demand and no connection
	 * is opened here.
	 */
	private static synchronized void initialize() {
		if (sSession == null) {
			try {
				Properties props = Configurator.getConfigurator().getProperties();
				String jndiPath = props.getProperty("mail.session.jndi.path");
				if (StringUtil.isEmpty(jndiPath)) {
					LOGGER.debug("Configuring mail session from properties file...");
					final String user = props.getProperty("mail.smtp.user");
					String socketPort = props.getProperty("mail.smtp.socketFactory.port");
					Transport transport = null;
					if (user == null) {
						// Session.getDefaultInstance returns the JVM-wide default session, so the
						// properties from the call that first creates it are the ones that stick.
						sSession = Session.getDefaultInstance(props);
						transport = sSession.getTransport("smtp");
						// Opens a test connection from the session properties alone and closes it
						// below, so initialization fails early if the server cannot be reached.
						transport.connect();
					}
					else if (socketPort == null) {
						sSession = Session.getDefaultInstance(props);
						transport = sSession.getTransport("smtp");
						String password = props.getProperty("mail.smtp.password");
						// mail.smtp.port must be present and numeric, otherwise parseInt throws
						// NumberFormatException, which the outer catch rethrows unchanged.
						transport.connect(props.getProperty("mail.smtp.host"), Integer.parseInt(props.getProperty("mail.smtp.port")), user, password);

					}
					else {
						sSession = Session.getDefaultInstance(props, new javax.mail.Authenticator() {
							@Override
							protected PasswordAuthentication getPasswordAuthentication() {
								// The password is read from the properties each time the session
								// asks for authentication, not captured at setup.
								return new PasswordAuthentication(user, props.getProperty("mail.smtp.password"));
							}
						});
					}
					if (transport != null) {
						transport.close();
					}
				}
				else {
					try {
						LOGGER.debug("Configuring mail session from jndi path [" + jndiPath + "].");
						Context initial = new InitialContext();
						// A resource of another type fails this cast and is reported with its path
						// below.
						sSession = (Session)initial.lookup(jndiPath);
					}
					catch (NamingException e) {
						throw new RuntimeException(String.format("Lookup of JNDI mail session with path [%s] failed.", jndiPath), e);

					}
					catch (ClassCastException e) {
						throw new RuntimeException(String.format("JDNI resource at path [%s] could not be cast to %s.", jndiPath, Session.class.getName()), e);
					}
				}

			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Maps each recipient kind to its address list on an Email and to the MimeMessage setter that
	 * applies it; send calls setRecipients on all four constants, so an empty list is applied as
	 * an empty array.
	 */
	public enum RecipientType {
		TO_RECIPIENT_TYPE {

			@Override
			void setRecipients(Email email) throws MessagingException {
				List<InternetAddress> list = getAddressContainer(email);
				email.mMessage.setRecipients(javax.mail.Message.RecipientType.TO, list.toArray(new InternetAddress[list.size()]));
			}

			@Override
			List<InternetAddress> getAddressContainer(Email email) {
				return email.mToRecipients;
			}

		}
		, CC_RECIPIENT_TYPE {

			@Override
			void setRecipients(Email email) throws MessagingException {
				List<InternetAddress> list = getAddressContainer(email);
				email.mMessage.setRecipients(javax.mail.Message.RecipientType.CC, list.toArray(new InternetAddress[list.size()]));
			}

			@Override
			List<InternetAddress> getAddressContainer(Email email) {
				return email.mCcRecipients;
			}

		}
		, BCC_RECIPIENT_TYPE {

			@Override
			void setRecipients(Email email) throws MessagingException {
				List<InternetAddress> list = getAddressContainer(email);
				email.mMessage.setRecipients(javax.mail.Message.RecipientType.BCC, list.toArray(new InternetAddress[list.size()]));
			}

			@Override
			List<InternetAddress> getAddressContainer(Email email) {
				return email.mBccRecipients;
			}

		}
		, REPLY_TO_RECIPIENT_TYPE {

			@Override
			void setRecipients(Email email) throws MessagingException {
				List<InternetAddress> list = getAddressContainer(email);
				// Reply-To is not a Message.RecipientType, so this constant uses setReplyTo
				// instead of setRecipients.
				email.mMessage.setReplyTo(list.toArray(new InternetAddress[list.size()]));
			}

			@Override
			List<InternetAddress> getAddressContainer(Email email) {
				return email.mReplyToRecipients;
			}

		};

		abstract void setRecipients(Email email) throws MessagingException;

		abstract List<InternetAddress> getAddressContainer(Email email);
	}

	/**
	 * Kept in insertion order; whether this list is empty decides if send wraps the body in
	 * multipart/mixed.
	 */
	private List<Attachment>			mAttachments				= new ArrayList<Attachment>();

	private List<InternetAddress>		mToRecipients				= new ArrayList<InternetAddress>();
	private List<InternetAddress>		mCcRecipients				= new ArrayList<InternetAddress>();
	private List<InternetAddress>		mBccRecipients			= new ArrayList<InternetAddress>();
	private List<InternetAddress>		mReplyToRecipients		= new ArrayList<InternetAddress>();

	private InternetAddress						mFromEmail;
	private MimeMessage								mMessage;
	/**
	 * Body contents by type; null means that alternative part is left out of the message.
	 */
	private String										mHtmlTextType				= null;
	private String										mPlainTextType				= null;

	/**
	 * A configuration property keyed by this class's fully qualified name selects a class to build
	 * reflectively. That class must be an Email subclass with an accessible no-argument
	 * constructor, or the failure surfaces as a MessagingException. Without the property, a plain
	 * Email is built.
	 */
	public static Email getEmail(String fromEmailAddress, String subject) throws MessagingException {
		String emailClassName = Configurator.getConfigurator().getProperty(Email.class.getName());
		if (emailClassName == null) {
			return new Email(fromEmailAddress, subject);
		}
		else {
			Email email;
			try {
				email = (Email)ClassUtil.forName(emailClassName).newInstance();
			}
			catch (Exception e) {
				throw new MessagingException("failed to instantiate exception class", e);
			}
			// The no-argument constructor leaves mMessage null, so setUpMessage must run before
			// anything else touches the message.
			email.setUpMessage(fromEmailAddress, subject);
			return email;
		}
	}

	/**
	 * For subclasses built by getEmail; it sets nothing, and setUpMessage does the setup
	 * afterwards.
	 */
	protected Email() {}

	private void setUpMessage(String fromEmailAddress, String subject) throws MessagingException {
		Email.initialize();
		mMessage = new MimeMessage(sSession);
		// InternetAddress parses the sender here, so a malformed address throws AddressException,
		// a MessagingException, at creation time.
		mFromEmail = new InternetAddress(fromEmailAddress);
		mMessage.setFrom(mFromEmail);
		// A null subject becomes an empty one; any other subject goes through
		// StringUtil.sanitizeForCRLF before becoming a header.
		mMessage.setSubject(subject == null ? "" : StringUtil.sanitizeForCRLF(subject));
	}

	/**
	 * Constructor for Email for simple text-only outgoing message.
	 * 
	 * @param fromEmailAddress
	 *          The email address of the sender. Not sanitized.
	 * @param subject
	 *          The subject of the email. Null is acceptable, presence of newlines could be problematic, and thus sanitized to avoid injection attacks.
	 * @throws MessagingException
	 */
	private Email(final String fromEmailAddress, String subject) throws MessagingException {
		// Performs the same steps as setUpMessage, so a change to message setup belongs in both.
		Email.initialize();
		mMessage = new MimeMessage(sSession);
		mFromEmail = new InternetAddress(fromEmailAddress);
		mMessage.setFrom(mFromEmail);

		mMessage.setSubject(subject == null ? "" : StringUtil.sanitizeForCRLF(subject));

	}

	/**
	 * Parses the address immediately, so a malformed one throws here rather than at send; the same
	 * address added twice is kept twice.
	 */
	public void addRecipient(String emailAddress, RecipientType recType) throws MessagingException {
		recType.getAddressContainer(this).add(new InternetAddress(emailAddress));
	}

	/**
	 * Returns the live list, not a copy, so adding to or clearing it changes what send applies.
	 */
	public List<InternetAddress> getRecipientsOfType(RecipientType recType) {
		return recType.getAddressContainer(this);
	}

	public void addAttachment(Attachment attachment) {
		mAttachments.add(attachment);
	}

	/**
	 * A second call for the same type replaces the earlier content; a null bodyType changes
	 * nothing.
	 */
	public void setBodyText(String content, BodyType bodyType) {
		if (bodyType == BodyType.PLAIN_TEXT_TYPE) {
			mPlainTextType = content;
		}
		else if (bodyType == BodyType.HTML_TEXT_TYPE) {
			mHtmlTextType = content;
		}
	}

	public enum BodyType {
		PLAIN_TEXT_TYPE {
			@Override
			BodyPart getBodyPart(String content) throws MessagingException {
				BodyPart bodyPart = new MimeBodyPart();
				bodyPart.setContent(content, "text/plain");
				return bodyPart;
			}
		}
		, HTML_TEXT_TYPE {
			@Override
			BodyPart getBodyPart(String content) throws MessagingException {
				BodyPart bodyPart = new MimeBodyPart();
				bodyPart.setContent(content, "text/html");
				return bodyPart;
			}
		};

		abstract BodyPart getBodyPart(String content) throws MessagingException;
	}

	/**
	 * Adapts a project File to an activation DataSource so JavaMail can stream the file when the
	 * message is written.
	 */
	public static class Attachment implements DataSource {
		private MimetypesFileTypeMap	mMimeFileTypeMap	= new MimetypesFileTypeMap();
		private File									mFile;

		public Attachment(File file) {
			this.mFile = file;
		}

		public MimetypesFileTypeMap getMimeFileTypeMap() {
			return mMimeFileTypeMap;
		}

		public BodyPart getBodyPart() throws MessagingException {
			BodyPart bodyPart = new MimeBodyPart();
			// The DataHandler reads through this object's getInputStream and getContentType, so
			// the file is read when the message is written, not here.
			bodyPart.setDataHandler(new DataHandler(this));
			bodyPart.setFileName(StringUtil.sanitizeForCRLF(mFile.getName()));
			return bodyPart;
		}

		@Override
		public String getContentType() {
			// MimetypesFileTypeMap picks the type from the file name's extension and falls back to
			// application/octet-stream for unknown ones.
			return mMimeFileTypeMap.getContentType(new java.io.File(mFile.getAbsolutePath()));
		}

		@Override
		public InputStream getInputStream() throws IOException {
			try {
				return mFile.getInputStream();
			}
			catch (File.InvalidFileException e) {
				// Converts the project's file exception into the IOException that the DataSource
				// contract allows.
				throw new IOException(e.getMessage(), e);
			}
		}

		@Override
		public String getName() {
			return mFile.getName();
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return null;
		}

	}

	/**
	 * Everything collected so far is written onto mMessage only here. Without attachments, the
	 * alternative multipart is the whole content. Otherwise it becomes the first part of a mixed
	 * multipart, followed by one part per attachment in insertion order.
	 */
	public void send() throws MessagingException {
		RecipientType.TO_RECIPIENT_TYPE.setRecipients(this);
		RecipientType.CC_RECIPIENT_TYPE.setRecipients(this);
		RecipientType.BCC_RECIPIENT_TYPE.setRecipients(this);
		RecipientType.REPLY_TO_RECIPIENT_TYPE.setRecipients(this);
		MimeMultipart multipart = new MimeMultipart("alternative");
		if (mPlainTextType != null) {
			// Plain text goes first because mail clients prefer the last alternative they can
			// render, so HTML wins where supported.
			multipart.addBodyPart(BodyType.PLAIN_TEXT_TYPE.getBodyPart(mPlainTextType));
		}
		if (mHtmlTextType != null) {
			multipart.addBodyPart(BodyType.HTML_TEXT_TYPE.getBodyPart(mHtmlTextType));
		}
		if (mAttachments.size() == 0) {
			mMessage.setContent(multipart);
		}
		else {
			Multipart mixed = new MimeMultipart("mixed");
			// A Multipart takes only body parts, so the alternative block is wrapped in its own
			// MimeBodyPart.
			MimeBodyPart container = new MimeBodyPart();
			container.setContent(multipart);
			mixed.addBodyPart(container);
			for (Attachment attachment : mAttachments) {
				mixed.addBodyPart(attachment.getBodyPart());
			}
			mMessage.setContent(mixed);
		}
		// saveChanges brings headers such as Content-Type in line with the new content before
		// sending.
		mMessage.saveChanges();
		// Transport.send uses the session that built mMessage, including any Authenticator set up
		// in initialize.
		Transport.send(mMessage);

	}
}
