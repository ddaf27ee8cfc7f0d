/*
 * Checks gettagvalue on plain, prefixed and attributed elements, and on input with no match at the
 * index, a longer tag name, or no XML at all.
 */
package velrito;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GrepElementTagTest {

	final GrepElementTag tagvalue = new GrepElementTag();

	@Test
	public void readsTheElementAtTheIndexWithOrWithoutPrefixOrAttributes() {
		String xml = "<r><RequestNumber>A1</RequestNumber><x/><RequestNumber id=\"2\">B2</RequestNumber></r>";
		assertEquals("A1", tagvalue.gettagvalue(xml, "RequestNumber", 0));
		assertEquals("B2", tagvalue.gettagvalue(xml, "RequestNumber", 1));
		assertEquals("C3", tagvalue.gettagvalue("<ns2:Resp><ns2:RequestNumber>C3</ns2:RequestNumber></ns2:Resp>", "RequestNumber", 0));
	}

	@Test
	public void answersEmptyWhereThereIsNoSuchElement() {
		assertEquals("", tagvalue.gettagvalue("<r><RequestNumber>A1</RequestNumber></r>", "RequestNumber", 1));
		// RequestNumberX must not match RequestNumber, because the pattern needs whitespace or '>'
		// straight after the name.
		assertEquals("", tagvalue.gettagvalue("<r><RequestNumberX>A1</RequestNumberX></r>", "RequestNumber", 0));
		assertEquals("", tagvalue.gettagvalue("quit", "RequestNumber", 0));
	}
}
