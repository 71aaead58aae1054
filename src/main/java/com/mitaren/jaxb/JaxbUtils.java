package com.mitaren.jaxb;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Creates JAXB unmarshallers and marshallers.
 */
public class JaxbUtils {

	/**
	 * An unmarshaller for documents whose root is rootClass; the object factory's package is
	 * known to it as well.
	 */
	public static Unmarshaller getNewUnmarshaller(Class<?> rootClass, Object objectFactory) throws JAXBException {
		return JAXBContext.newInstance(rootClass, objectFactory.getClass()).createUnmarshaller();
	}

	/** A marshaller writing indented UTF-8 XML for documents whose root is rootClass. */
	public static Marshaller getNewMarshaller(Class<?> rootClass) throws JAXBException {
		Marshaller marshaller = JAXBContext.newInstance(rootClass).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		return marshaller;
	}
}
