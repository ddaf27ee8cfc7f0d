package velrito;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an element's text out of a payload by a plain text search, so a payload that is not XML
 * (such as "quit") gives an empty string instead of an error.
 */
public class GrepElementTag {

	/**
	 * Answers the text inside the index-th element named tag (0 is the first), with or without a
	 * namespace prefix or attributes; "" where there is no such element.
	 */
	public String gettagvalue(String text, String tag, int index) {
		String name = "([\\w.-]+:)?" + Pattern.quote(tag);
		Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?(?<!/)>(.*?)</" + name + "\\s*>", Pattern.DOTALL).matcher(text);
		for (int i = 0; m.find(); i++) {
			if (i == index) return m.group(3);
		}
		return "";
	}
}
