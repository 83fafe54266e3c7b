/*
 * Loads every security XML file from the grpc folder under the configuration path into the shared
 * SecurityContext. parse checks each matching file against the XSD in the same folder and then
 * reads it again. On that second read it hands services blocks to ServiceElement and regexes
 * blocks to RegexElement, and both add their results to the context. The context is marked
 * successful only after all files pass. The first checked failure stops the loop and is logged,
 * and anything already added from earlier files stays in the context.
 */
package com.zoho.grpc.authorization.parser;

import com.zoho.grpc.authorization.SecurityContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.stax.StAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class SecurityFileParser {

	private static final Logger LOGGER = Logger.getLogger(SecurityFileParser.class.getName());
	private static final String GRPC_CONF_DIR = "grpc";
	private static final String XML_EXTN = ".xml";
	private static final String SECURITY_FILE_PREFIX = "grpc-security";
	private static final String GRPC_SECURITY_XSD = "grpc-security.xsd";
	private static final String SERVICES_TAG_NAME = "services";
	private static final String REGEXES_TAG_NAME = "regexes";

	private SecurityContext context;
	private String confPath;

	public SecurityFileParser(SecurityContext context, String confPath) {
		this.context = context;
		this.confPath = confPath;
	}

	/**
	 * An empty folder still reaches markSuccessful with nothing added. Unchecked exceptions, such
	 * as a NumberFormatException from a non-numeric limit attribute, are not caught here and
	 * propagate to the caller.
	 */
	public void parse() {
		Path dir = Paths.get(confPath, GRPC_CONF_DIR);
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		// Do not resolve external entities in the security files
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, getFilterStream())){
			Schema schema = schemaFactory.newSchema(Paths.get(confPath, GRPC_CONF_DIR, GRPC_SECURITY_XSD).toFile());
			Validator validator = schema.newValidator();
			for(Path entry: stream){
				XMLEventReader reader = null;
				try {
					// Validation consumes its own reader, so the file is opened a second time to
					// fill the context. A file that fails the schema never reaches the context.
					validateXmlFileWithXsd(xmlInputFactory, validator, entry);
					reader = fillServices(xmlInputFactory, entry);
				} finally {
					if(reader != null) {
						reader.close();
					}
				}
			}
		}
		catch (IOException | XMLStreamException | ParseException | SAXException ex) {
			LOGGER.log(Level.WARNING, "Failed to parse security files", ex);
			return;
		}
		context.markSuccessful();
	}

	private void validateXmlFileWithXsd(XMLInputFactory xmlInputFactory, Validator validator, Path path)
			throws IOException, SAXException, XMLStreamException {
		FileInputStream in = new FileInputStream(path.toString());
		XMLEventReader xmlEventReader = xmlInputFactory
				.createXMLEventReader(in);
		try {
			validator.validate(new StAXSource(xmlEventReader));
		} finally {
			// Closing the reader leaves its stream open.
			xmlEventReader.close();
			in.close();
		} 
	}

	/**
	 * Only start tags named services or regexes are acted on, and each delegate consumes events
	 * through its block's closing tag. Either block may come first, since params resolve regexes
	 * only when read later. The input stream is closed here, while the reader is returned so parse
	 * can close it.
	 */
	private XMLEventReader fillServices(XMLInputFactory xmlInputFactory, Path entry)
			throws XMLStreamException, IOException, ParseException {
		FileInputStream in = new FileInputStream(entry.toFile());
		XMLEventReader reader = xmlInputFactory.createXMLEventReader(in);
		try {
			while(reader.hasNext()) {
				XMLEvent nextEvent = reader.nextEvent();
				if(nextEvent.isStartElement()) {
					StartElement startElement = nextEvent.asStartElement();
					String elementName = startElement.getName().getLocalPart();
					if(elementName.equals(SERVICES_TAG_NAME)) {
						LOGGER.log(Level.FINE, "Found services element. Transferring the code to parse services");
						ServiceElement serviceReader = new ServiceElement(context);
						serviceReader.parse(reader);
					}
					if(elementName.equals(REGEXES_TAG_NAME)) {
						LOGGER.log(Level.FINE, "Found regexes element. Transferring the code to parse regexes");
						RegexElement regexesReader = new RegexElement(context);
						regexesReader.parse(reader);
					}
				}
			}
		} finally {
			in.close();
		}
		return reader;
	}

	/**
	 * Matches on the file name alone and is case-sensitive: grpc-security-users.xml is accepted,
	 * while the grpc-security.xsd schema beside it is not.
	 */
	private DirectoryStream.Filter<Path> getFilterStream(){
		return new DirectoryStream.Filter<Path>() {
			@Override
			public boolean accept(Path file) throws IOException {
				LOGGER.log(Level.FINE, "Scanning file {0} for security property file", file);
				String fileName = file.getFileName().toString();
				return fileName.startsWith(SECURITY_FILE_PREFIX) && fileName.endsWith(XML_EXTN);
			}
		};
	}

}
