/*
 * Builds an AUI message box as an HTML string. The type supplies default CSS classes, chained
 * setters override the title and the classes, and the body is an ordered list of paragraphs.
 * asHtml writes a div containing a title paragraph, with an icon and an optional escaped title,
 * followed by one p element per paragraph. Plain paragraphs are escaped with HTML4 entities, and
 * paragraphs added as HTML are inserted unchanged.
 */
package net.brataro.atlassian.dry.aui;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class AuiMessage {
	
	
	public static enum Type {
		/**
		 * GENERIC has an empty message class, so after the trim in asHtml its div class is just
		 * "aui-message".
		 */
		GENERIC ("", "icon-generic"),
		HINT ("hint", "icon-hint"),
		SUCCESS ("success", "icon-success"),
		WARNING ("warning", "icon-warning"),
		ERROR ("error", "icon-error");
		
		private String messageClass;
		private String iconClass;
		Type(String messageClass, String iconClass) {
			this.messageClass = messageClass;
			this.iconClass = iconClass;
		}
		
		public String getMessageClass() {
			return messageClass;
		}
		
		public String getIconClass() {
			return iconClass;
		}
	};
	
	private final Type type;
	/**
	 * Stays null until setMessageClass is called, and getMessageClass then falls back to the
	 * type's class; iconClass works the same way.
	 */
	private String messageClass;
	private String iconClass;
	private class MessageParagraph {
		public String paragraph;
		public boolean isHtml;
		public MessageParagraph(String paragraph, boolean isHtml) {
			this.paragraph = paragraph;
			this.isHtml = isHtml;
		}
	};
	/**
	 * Starts empty rather than null because asHtml calls isEmpty on the title, so setTitle must
	 * not be given null.
	 */
	private String title = "";
	private final List <MessageParagraph> message = new ArrayList<MessageParagraph>();
	
	
	public AuiMessage() {
		this(Type.GENERIC);
	}
	
	public AuiMessage(Type type) {
		this.type = type;
	}
	
	public AuiMessage(Type type, String title) {
		this(type);
		this.title = title;
	}
	
	public AuiMessage(Type type, String title, String message) {
		this(type, title);
		// The text is stored as a plain paragraph, so it is escaped when rendered.
		this.message.add(new MessageParagraph(message, false));
	}
	
	public Type getType() {
		return type;
	}
	
	public String getMessageClass() {
		if (null != messageClass) {
			return messageClass;
		}		
		return type.getMessageClass();
	}
	
	public AuiMessage setMessageClass(String messageClass) {
		this.messageClass = messageClass;
		return this;
	}
	
	public String getIconClass() {
		if (null != iconClass) {
			return iconClass;
		}
		return type.getIconClass();
	}
	
	public AuiMessage setIconClass(String iconClass) {
		this.iconClass = iconClass;
		return this;
	}
	
	
	public String getTitle() {
		return title;
	}
	
	public AuiMessage setTitle(String title) {
		this.title = title;
		return this;
	}
	
	public List <MessageParagraph> getMessage() {
		// Returns the live list, so changes a caller makes to it alter what asHtml renders.
		return message;
	}
	
	public AuiMessage setMessage(String message) {
		// Removes all earlier paragraphs, HTML ones included, and then adds the text as one plain
		// paragraph.
		this.message.clear(); 
		return addMessageParagraph(message);
	}
	
	public AuiMessage addMessageParagraph(String messageParagraph) {
		message.add(new MessageParagraph(messageParagraph, false));
		return this;
	}
	
	public AuiMessage addMessageParagraphHtml(String messageParagraphHtml) {
		// Inserted into the output without escaping, so the caller must supply well-formed markup.
		message.add(new MessageParagraph(messageParagraphHtml, true));
		return this;
	}
	
	public String asHtml() {
		//An example of AUI HTML:
		//<div class="aui-message success">
		//	<p class="title">
		//		<span class="aui-icon icon-success"></span>
		//		<strong>Success message title</strong>
		//	</p>
		//	<p>Here's a success message.</p>
		//</div>		
		
		StringBuilder html = new StringBuilder();
		
		String messageClasses = "aui-message " + getMessageClass();
		// The trim removes the trailing space left by an empty class; for example, GENERIC yields
		// class="aui-message".
		html.append("<div class=\"" + messageClasses.trim() + "\">\n");
		
		html.append("  <p class=\"title\">\n");
		html.append("    <span class=\"aui-icon " + getIconClass() + "\"></span>\n");
		// The strong element is left out for an empty title, but the title paragraph and its icon
		// span are still written.
		if (!getTitle().isEmpty()) {
			html.append("    <strong>" + StringEscapeUtils.escapeHtml4(getTitle()) + "</strong>\n");
		}
		html.append("  </p>\n");
		
		for (MessageParagraph messageParagraph : getMessage()) {
			String paragraph;
			if (messageParagraph.isHtml) {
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
