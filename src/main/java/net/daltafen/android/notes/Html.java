package net.daltafen.android.notes;

import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts notes between HTML and styled text. android.text.Html does the work, but it reads
 * no font size back: a size span that it wrote is handed to the reader as a tag of its own.
 */
@SuppressWarnings("deprecation")
public class Html {

	private static final Pattern SPAN_TAG = Pattern.compile("<span([^>]*)>|</span>");
	private static final Pattern FONT_SIZE = Pattern.compile("font-size:(\\d+)px");
	private static final String SIZE_TAG = "dsize";

	public static String toHtml(Spanned text) {
		return android.text.Html.toHtml(text);
	}

	public static Spanned fromHtml(String source) {
		// Each size span becomes <dsizeN>...</dsizeN>, closing at its own </span>.
		StringBuffer html = new StringBuffer();
		Deque<String> closers = new ArrayDeque<>();
		Matcher tag = SPAN_TAG.matcher(source);
		while (tag.find()) {
			String replacement = tag.group();
			if (tag.group(1) != null) {
				Matcher size = FONT_SIZE.matcher(tag.group(1));
				if (size.find()) {
					replacement = "<" + SIZE_TAG + size.group(1) + ">";
					closers.push("</" + SIZE_TAG + size.group(1) + ">");
				} else {
					closers.push("</span>");
				}
			} else if (!closers.isEmpty()) {
				replacement = closers.pop();
			}
			tag.appendReplacement(html, Matcher.quoteReplacement(replacement));
		}
		tag.appendTail(html);
		return android.text.Html.fromHtml(html.toString(), null, Html::handleTag);
	}

	private static void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (!tag.startsWith(SIZE_TAG)) {
			return;
		}
		int size = Integer.parseInt(tag.substring(SIZE_TAG.length()));
		if (opening) {
			output.setSpan(new SizeMark(size), output.length(), output.length(), Spannable.SPAN_MARK_MARK);
			return;
		}
		SizeMark[] marks = output.getSpans(0, output.length(), SizeMark.class);
		for (int i = marks.length - 1; i >= 0; i--) {
			if (marks[i].size == size) {
				int start = output.getSpanStart(marks[i]);
				output.removeSpan(marks[i]);
				if (start < output.length()) {
					// The writer gives the size in dip, as CSS px are.
					output.setSpan(new AbsoluteSizeSpan(size, true), start, output.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				return;
			}
		}
	}

	private static class SizeMark {
		final int size;

		SizeMark(int size) {
			this.size = size;
		}
	}
}
