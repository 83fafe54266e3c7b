/*
 * Reads the param children of one service element from a StAX event stream into a map keyed by
 * param name. parse loops over events and hands each start tag to parseStartElement, which builds
 * a new ParamElement sharing the same SecurityContext; the loop stops at the parent's closing tag.
 * Every parsed param gets the REGEX validation type. Its regex attribute is kept as a key and is
 * resolved through the context only when getRegex or toString is called.
 */
package com.zoho.grpc.authorization.parser;

import com.zoho.grpc.authorization.SecurityContext;
import com.zoho.grpc.authorization.validation.ValidationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class ParamElement extends ElementContext{

	private static final String TAG_NAME = "param";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String REGEX_ATTRIBUTE = "regex";

	private String name;
	private List<ValidationType> validations = new ArrayList<ValidationType>();
	private String regex;

	public ParamElement(SecurityContext ctx) {
		this.context = ctx;
	}
	
	/**
	 * Expects the reader to sit just after the parent's start tag and consumes events up to and
	 * including the parent's end tag. level rises on each start tag and falls on each closing
	 * param, so a param pair leaves it at 1 and the loop normally ends through the break. For
	 * example, a param with name id and regex num followed by the closing service tag yields a map
	 * holding only id.
	 */
	public Map<String, ParamElement> parse(XMLEventReader reader, String parentTagName) throws XMLStreamException, ParseException{
		int level=1;
		Map<String, ParamElement> paramElements = new HashMap<>();
		do {
			XMLEvent event = reader.nextEvent();
			if(event.isCharacters() && event.asCharacters().isWhiteSpace()) {
				continue;
			}
			if(event.isStartElement()) {
				level = parseStartElement(level, paramElements, event);
			}
			else if(event.isEndElement()) {
				EndElement end = event.asEndElement();
				String endTagName = end.getName().getLocalPart();
				if(endTagName.equals(TAG_NAME)) {
					level--;
				}
				if(endTagName.equals(parentTagName)) {
					break;
				}
			}
		}while(level > 0);
		return paramElements;
	}

	/**
	 * A param with the same name as an earlier one replaces it in the map. Any start tag other
	 * than param, or a param without a non-empty name and regex, fails the whole parse with
	 * ParseException.
	 */
	private int parseStartElement(int level, Map<String, ParamElement> paramElements, XMLEvent event)
			throws ParseException {
		level++;
		ParamElement param = new ParamElement(context);
		StartElement start = event.asStartElement();
		if(start.getName().getLocalPart().equals(TAG_NAME)) {
			Iterator<Attribute> attributes = start.getAttributes();
			while(attributes.hasNext()) {
				Attribute attr = attributes.next();
				switch(attr.getName().getLocalPart()) {
				case NAME_ATTRIBUTE:
					param.name = attr.getValue();
					break;
				case REGEX_ATTRIBUTE:
					param.regex = attr.getValue();
					break;
				}
			}
			if(param.name == null || param.name.isEmpty()) {
				throw new ParseException("Param element name is empty for service");
			}
			if(param.regex == null || param.regex.isEmpty()) {
				throw new ParseException("Param element with name "+param.name+" is not having any validation type for service");
			}
			param.validations.add(ValidationType.REGEX);
			paramElements.put(param.name, param);
		}
		else {
			throw new ParseException("Unknown element "+start.getName()+" inside service. Only param is allowed.");
		}
		return level;
	}

	@Override
	public String toString() {
		return "Param name: "+name+", "
				+ "Regex: "+regex+", "
				+ "Regex Value: "+context.getRegex(regex);
	}

	public String getName() {
		return name;
	}

	public List<ValidationType> getValidations() {
		return validations;
	}

	/**
	 * The lookup happens at call time, so the referenced regex may be registered in the context
	 * after this param was parsed.
	 */
	public String getRegex() {
		return context.getRegex(regex);
	}

}
