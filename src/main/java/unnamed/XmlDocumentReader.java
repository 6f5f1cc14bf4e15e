package unnamed;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Xml document that keeps track of the index of its root element
 */
public final class XmlDocumentReader extends Node
{
	private int rootIndex = -1;

	public final void addChild(int whereToInsert, int eleType, Object obj)
	{
		// An element is the root; inserting any other node at or before the root shifts its index
		// by one.
		if(eleType == ELEMENT)
		{
			rootIndex = whereToInsert;
		}
		else if(rootIndex >= whereToInsert)
		{
			rootIndex++;
		}
		super.addChild(whereToInsert, eleType, obj);
	}

	/**
	 * Parses xml document from the given parser,starting at the current position
	 */
	public final void parse(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// Parser must be at the start-document event; parsing must end at end-document.
		parser.require(XmlPullParser.START_DOCUMENT, null, null);
		parser.nextToken();
		parser.getProperty("http://xmlpull.org/v1/doc/properties.html#xmldecl-standalone");
		super.parse(parser);
		if(parser.getEventType() != XmlPullParser.END_DOCUMENT)
			throw new RuntimeException("Document end expected!");
		else
			return;
	}

	/**
	 * Returns the root element
	 */
	public final Element getRootElement()
	{
		if(rootIndex == -1)
			throw new RuntimeException("Document has no root element!");
		else
			return (Element)getChild(rootIndex);
	}
}
