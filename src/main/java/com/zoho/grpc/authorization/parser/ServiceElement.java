/*
 * Reads a services block into ServiceElement objects. Each object carries its name, a request
 * limit and window size, a RateLimiter built from them, and the params read by ParamElement. parse
 * fills one instance at a time, registers it in the shared SecurityContext and then starts a new
 * one. getParamValidators later turns the stored params into validator rules keyed by param name.
 */
package com.zoho.grpc.authorization.parser;

import com.zoho.grpc.authorization.RateLimiter;
import com.zoho.grpc.authorization.SecurityContext;
import com.zoho.grpc.authorization.validation.ParamValidatorRule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class ServiceElement extends ElementContext{

	static final String TAG_NAME = "service";
	static final String NAME_ATTRIBUTE = "name";
	private static final String REQUEST_LIMIT = "limit";
	private static final String WINDOW_SIZE = "window-size";
	private static final int DEFAULT_REQUEST_LIMIT = 1000;
	private static final long DEFAULT_WINDOWSIZE = 1;

	private String name;
	private String scopedServices;
	private Map<String, ParamElement> params;
	private int requestLimit;
	private long windowSize;
	private RateLimiter rateLimiter;

	public ServiceElement(SecurityContext context) {
		this.context = context;
	}

	/**
	 * Starts just after the services start tag. Every direct child at level 2, even one not named
	 * service, triggers ParamElement, which consumes events up to and including the closing
	 * service tag. The level-- below makes up for that end tag never reaching this loop. For
	 * example, a service named s with limit 50 and one param gives limit 50 and window 1, and the
	 * closing services tag then takes level to 0.
	 */
	public void parse(XMLEventReader reader) throws XMLStreamException, ParseException{
		int level=1;
		ServiceElement service = new ServiceElement(this.context);
		do {
			XMLEvent event = reader.nextEvent();
			if(event.isCharacters() && event.asCharacters().isWhiteSpace()) {
				continue;
			}
			if(event.isStartElement()) {
				level++;
				StartElement start = event.asStartElement();
				if(start.getName().getLocalPart().equals(TAG_NAME)) {
					parseAttributes(service, start);
				}
				// A direct child of <services>: read its params up to the closing service tag
				if(level == 2) {
					service.params = new ParamElement(context).parse(reader, "service");
					// A limit or window of 0, whether left out or written as 0, takes the default,
					// while negative values are kept.
					if(service.requestLimit == 0) {
						service.requestLimit = DEFAULT_REQUEST_LIMIT;
					}
					if(service.windowSize == 0) {
						service.windowSize = DEFAULT_WINDOWSIZE;
					}
					service.rateLimiter = new RateLimiter(service.requestLimit, service.windowSize);

					context.add(service);
					service = new ServiceElement(this.context);
					level--;
				}
			}
			else if(event.isEndElement()) {
				level--;
			}
		}while(level > 0);
	}

	/**
	 * Integer.valueOf and Long.valueOf throw NumberFormatException on non-numeric text, which
	 * escapes parse as an unchecked exception.
	 */
	private void parseAttributes(ServiceElement service, StartElement start) {
		Iterator<Attribute> attributes = start.getAttributes();
		while(attributes.hasNext()) {
			Attribute attr = attributes.next();
			switch(attr.getName().getLocalPart()) {
			case NAME_ATTRIBUTE:
				service.name = attr.getValue();
				break;
			case REQUEST_LIMIT:
				service.requestLimit = Integer.valueOf(attr.getValue());
				break;
			case WINDOW_SIZE:
				service.windowSize = Long.valueOf(attr.getValue());
				break;
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getScopedServices() {
		return scopedServices;
	}

	public Map<String, ParamElement> getParams() {
		return params;
	}

	public int getRequestLimit() {
		return requestLimit;
	}

	public long getWindowSize() {
		return windowSize;
	}

	public RateLimiter getRateLimiter() {
		return rateLimiter;
	}
	
	/**
	 * Builds a new unmodifiable map on each call, with one ParamValidatorRule per param.
	 */
	public Map<String, ParamValidatorRule> getParamValidators(){
		Map<String, ParamValidatorRule> paramValidators = new HashMap<>();
		for(Map.Entry<String, ParamElement> param: params.entrySet()) {
			paramValidators.put(param.getKey(), new ParamValidatorRule(param.getValue()));
		}
		return Collections.unmodifiableMap(paramValidators);
	}

}
