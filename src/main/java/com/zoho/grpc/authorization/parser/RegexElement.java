/*
 * Reads the regex entries of a regexes block and registers them in the shared SecurityContext,
 * where ParamElement later looks them up by name.
 */
package com.zoho.grpc.authorization.parser;

import com.zoho.grpc.authorization.SecurityContext;

import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class RegexElement extends ElementContext{

	static final String TAG_NAME = "regex";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String VALUE_ATTRIBUTE = "value";

	private String name;
	private String value;


	public RegexElement(SecurityContext context) {
		this.context = context;
	}

	/**
	 * Starts just after the regexes start tag, and level counts open tags. For a single
	 * self-contained regex followed by the closing regexes tag, level goes 2, 1, 0, and the method
	 * returns after consuming that closing tag. Start tags other than regex are counted but
	 * otherwise ignored.
	 */
	public void parse(XMLEventReader reader) throws XMLStreamException, ParseException {
		int level=1;
		RegexElement regex = new RegexElement(this.context);
		do {
			XMLEvent event = reader.nextEvent();
			if(event.isCharacters() && event.asCharacters().isWhiteSpace()) {
				continue;
			}
			if(event.isStartElement()) {
				level++;
				StartElement start = event.asStartElement();
				if(start.getName().getLocalPart().equals(TAG_NAME)) {
					parseAttributes(regex, start);
					context.add(regex);
				}
			}
			else if(event.isEndElement()) {
				level--;
			}
		}while(level > 0);
	}

	/**
	 * Unknown attributes are skipped, and a missing name or value leaves that field null.
	 */
	private void parseAttributes(RegexElement regex, StartElement start) {
		Iterator<Attribute> attributes = start.getAttributes();
		while(attributes.hasNext()) {
			Attribute attr = attributes.next();
			switch(attr.getName().getLocalPart()) {
			case NAME_ATTRIBUTE:
				regex.name = attr.getValue();
				break;
			case VALUE_ATTRIBUTE:
				regex.value = attr.getValue();
				break;
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}
