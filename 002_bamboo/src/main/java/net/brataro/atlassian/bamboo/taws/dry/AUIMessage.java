/*
 * Builds an HTML message block styled with AUI CSS classes. The message type supplies default
 * message and icon classes, and explicit setters can override them. A list of paragraphs is
 * rendered below an optional title. Setters return the instance, so calls can be chained before
 * asHtml renders the current state. The title and plain-text paragraphs are HTML-escaped when
 * rendered, while paragraphs added as HTML are inserted as given.
 */
package net.brataro.atlassian.bamboo.taws.dry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class AUIMessage {
	public static enum Type {
		/**
		 * GENERIC has an empty message class, so after trimming the rendered div carries only
		 * "aui-message".
		 */
		GENERIC("", "icon-generic"),
		HINT("hint", "icon-hint"),
		SUCCESS("success", "icon-success"),
		WARNING("warning", "icon-warning"),
		ERROR("error", "icon-error")
		;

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

	private final Type type;
	/**
	 * Both overrides stay null until their setters are called, and while null the getters fall
	 * back to the type's classes.
	 */
	private String messageClass;
	private String iconClass;
	
	private String title = "";
	
	/**
	 * isHtml decides, in asHtml, whether the paragraph text is escaped or written as markup.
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
	 * Paragraphs render in insertion order, one p element each.
	 */
	private final List<MessageParagraph> message = new ArrayList<MessageParagraph>();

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
		// The message passed to this constructor is stored as plain text, so it is escaped when
		// rendered.
		this.message.add(new MessageParagraph(message, /*isHtml*/false));
	}

	public Type getType() {
		return type;
	}
	
	/**
	 * Passing null to setMessageClass restores the type's default class.
	 */
	public String getMessageClass() {
		if (null != messageClass)
			return messageClass;
		else return type.getMessageClass();
	}
	
	public AUIMessage setMessageClass(String messageClass) {
		this.messageClass = messageClass;
		return this;
	}
	
	public String getIconClass() {
		if (null != iconClass)
			return iconClass;
		else return type.getIconClass();
	}

	public AUIMessage setIconClass(String iconClass) {
		this.iconClass = iconClass;
		return this;
	}

	public String getTitle() {
		return title;
	}
	
	public AUIMessage setTitle(String title) {
		this.title = title;
		return this;
	}
	
	public List<MessageParagraph> getMessage() {
		return message;
	}
	
	/**
	 * Clears every earlier paragraph, HTML ones included, then adds a single plain-text paragraph.
	 */
	public AUIMessage setMessage(String message) {
		this.message.clear();
		return addMessageParagraph(message);
	}
	
	public AUIMessage addMessageParagraph(String messageParagraph) {
		message.add(new MessageParagraph(messageParagraph, false));
		return this;
	}

	public AUIMessage addMessageParagraphHtml(String messageParagraphHtml) {
		message.add(new MessageParagraph(messageParagraphHtml, true));
		return this;
	}

	public String asHtml() {
		StringBuilder html = new StringBuilder();
		String messageClasses = "aui-message " + getMessageClass();
		// The trim removes the trailing space left by an empty class, e.g. GENERIC gives
		// class="aui-message" rather than "aui-message ".
		html.append("<div class=\"" + messageClasses.trim() + "\">\n");
        html.append("  <p class=\"title\">\n");
        html.append("    <span class=\"aui-icon " + getIconClass() + "\"></span>\n");
        // An empty title omits the strong element, leaving only the icon span inside the title
        // paragraph.
        if (!getTitle().isEmpty())
        	html.append("    <strong>" + StringEscapeUtils.escapeHtml(getTitle()) + "</strong>\n");
        html.append("  </p>\n");
        for (MessageParagraph messageParagram : getMessage()) {
        	String paragraph;
        	// HTML paragraphs bypass escaping, so any markup they contain reaches the page
        	// unchanged.
        	if (messageParagram.isHtml)
        		paragraph = messageParagram.paragraph;
        	else paragraph = StringEscapeUtils.escapeHtml(messageParagram.paragraph);
        	html.append("  <p>" + paragraph + "</p>\n");
	    }
		html.append("</div>\n");
		
		return html.toString();
	}
}
