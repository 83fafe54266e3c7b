/*
 * Base class holding the SecurityContext that element parsers share.
 */
package com.zoho.grpc.authorization.parser;

import com.zoho.grpc.authorization.SecurityContext;

public class ElementContext {

	protected SecurityContext context;

}
