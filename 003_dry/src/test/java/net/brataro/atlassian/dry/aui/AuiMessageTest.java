package net.brataro.atlassian.dry.aui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AuiMessageTest {

	@Test
	public void rendersEscapedTextAndRawHtmlParagraphs() {
		AuiMessage message = new AuiMessage(AuiMessage.Type.WARNING, "Mind <this>", "a < b")
				.addMessageParagraphHtml("<em>raw</em>");
		assertEquals("<div class=\"aui-message warning\">\n  <p class=\"title\">\n    <span class=\"aui-icon icon-warning\"></span>\n"
				+ "    <strong>Mind &lt;this&gt;</strong>\n  </p>\n  <p>a &lt; b</p>\n  <p><em>raw</em></p>\n</div>\n", message.asHtml());
	}

	@Test
	public void genericMessageWithoutTitleTakesOverriddenClasses() {
		AuiMessage message = new AuiMessage().setMessageClass("info").setIconClass("icon-info").setMessage("x");
		assertEquals("<div class=\"aui-message info\">\n  <p class=\"title\">\n    <span class=\"aui-icon icon-info\"></span>\n  </p>\n"
				+ "  <p>x</p>\n</div>\n", message.asHtml());
	}
}
