package no.dranorix.ocean.sima.runtime.service;

import io.grpc.Context;
import io.grpc.Metadata;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Constant {

	/**
	 * This key stores the id of the current execution while executing
	 * the job.
	 */
	public static final Context.Key<String> TRACE_ID_CTX_KEY = Context.key("executionId");
	
	
	/**
	 * Carries the execution id in gRPC call headers, using the same "executionId" name as the
	 * context key above.
	 */
	public static final Metadata.Key<String> EXECUTION_ID_METADATA_KEY 
	        = Metadata.Key.of("executionId", Metadata.ASCII_STRING_MARSHALLER);
	
	public static final Marker RUNTIME_CLIENT = MarkerFactory.getMarker("runtimeclient");
	
}
