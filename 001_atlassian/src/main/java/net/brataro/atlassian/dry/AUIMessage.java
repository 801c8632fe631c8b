/*
 * Builds an AUI message box as an HTML fragment: a type supplies default CSS message and icon
 * classes, optional overrides replace them, and a title plus an ordered list of paragraphs is
 * collected through chainable setters. asHtml walks that state once, turning the message class
 * into an "aui-message-" class, escaping the title and plain paragraphs, and inserting paragraphs
 * added as HTML unchanged.
 */
package net.brataro.atlassian.dry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class represents the common AUI message element. It is most commonly used for feedback by plugins.
 * The message class and icon class can be set explicitly instead of using the defaults that come with the type.
 *
 */
public class AUIMessage {
	/**
	 * Each constant pairs a message class suffix with an icon class; GENERIC has an empty message
	 * class, so its box carries only the base "aui-message" class.
	 */
	public static enum Type {
		GENERIC("", "icon-generic"), 
		HINT("hint", "icon-hint"), 
		SUCCESS("success", "icon-success"), 
		WARNING("warning", "icon-warning"), 
		ERROR("error", "icon-error");

		private String messageClass;
		private String iconClass;

		private Type(String messageClass, String iconClass) {
			this.messageClass = messageClass;
			this.iconClass = iconClass;
		}

		public String getMessageClass() {
			return messageClass;
		}

		public String getIconClass() {
			return iconClass;
		}
	}

	/**
	 * One paragraph of body text; isHtml decides in asHtml whether the text is escaped or written
	 * verbatim.
	 */
	private class MessageParagraph {
		public String paragraph;
		public boolean isHtml;

		public MessageParagraph(String paragraph, boolean isHtml) {
			this.paragraph = paragraph;
			this.isHtml = isHtml;
		}
	}

	/**
	 * This is a raw AUI type. The full AUI message class (prefixed with
	 * 'aui-message-') is built by createFullAUIMessageClass()
	 */
	private final Type type;
	/**
	 * Null until set; while null the getters fall back to the type's defaults.
	 */
	private String messageClass;
	private String iconClass;
	private String title = "";
	private final List<MessageParagraph> message = new ArrayList<>();

	public AUIMessage() {
		this(Type.GENERIC);
	}

	public AUIMessage(Type type) {
		this.type = type;
	}

	public AUIMessage(Type type, String title) {
		this(type);
		this.title = title;
	}

	public AUIMessage(Type type, String title, String message) {
		this(type, title);
		this.message.add(new MessageParagraph(message, false));
	}

	public Type getType() {
		return this.type;
	}

	/**
	 * Returns the override whenever one was set, even an empty one, otherwise the type's default.
	 */
	public String getMessageClass() {
		if (null != messageClass) {
			return messageClass;
		}

		return type.getMessageClass();
	}
	
	private String createFullAUIMessageClass() {
		String basicClass = getMessageClass();
		
		// Blank covers the GENERIC empty string and a blank override, so no bare "aui-message-"
		// prefix is emitted.
		if (StringUtils.isBlank(basicClass)) {
			return "";
		}
		
		return "aui-message-" + basicClass;
	}

	public AUIMessage setMessageClass(final String messageClass) {
		this.messageClass = messageClass;
		return this;
	}

	public String getIconClass() {
		if (null != iconClass) {
			return iconClass;
		}

		return type.getIconClass();
	}

	public AUIMessage setIconClass(final String iconClass) {
		this.iconClass = iconClass;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public AUIMessage setTitle(final String title) {
		this.title = title;
		return this;
	}

	public List<MessageParagraph> getMessage() {
		return message;
	}

	/**
	 * Replaces all earlier paragraphs with a single plain-text one.
	 */
	public AUIMessage setMessage(final String message) {
		this.message.clear();
		return this.addMessageParagraph(message);
	}

	public AUIMessage addMessageParagraph(final String messageParagraph) {
		this.message.add(new MessageParagraph(messageParagraph, false));
		return this;
	}

	public AUIMessage addMessageParagraphHtml(final String messageParagraphHtml) {
		this.message.add(new MessageParagraph(messageParagraphHtml, true));
		return this;
	}

	public String asHtml() {
		final StringBuilder html = new StringBuilder();

		// Example: WARNING gives "aui-message aui-message-warning"; GENERIC gives "aui-message "
		// which trim reduces to "aui-message".
		final String messageClasses = "aui-message " + createFullAUIMessageClass();
		html.append("<div class=\"" + messageClasses.trim() + "\">\n");
		// The title paragraph is always written; the strong element appears only for a non-empty
		// title.
		html.append("  <p class=\"title\">\n");

		if (!getTitle().isEmpty()) {
			html.append("    <strong>" + StringEscapeUtils.escapeHtml4(getTitle()) + "</strong>\n");
		}
		html.append("  </p>\n");
		
		for (final MessageParagraph messageParagraph : getMessage()) {
			
			String paragraph;
			
			if ( messageParagraph.isHtml) {
				paragraph = messageParagraph.paragraph;
			} else {
				paragraph = StringEscapeUtils.escapeHtml4(messageParagraph.paragraph);
			}
			
			html.append("  <p>" + paragraph + "</p>\n");
		}

		html.append("</div>\n");

		return html.toString();
	}
}
