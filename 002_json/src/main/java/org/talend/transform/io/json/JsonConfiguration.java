/*
 * Exposes JSON reading and writing options by reading each one straight from a JsonRepConfig held
 * for the object's whole life, so every getter reflects that single config.
 */
package org.talend.transform.io.json;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.config.JsonRepConfig;

public class JsonConfiguration implements RepConfiguration {
	
	private final JsonRepConfig _avscConfig;
	
	/**
	 * With no argument, the config comes from the builder's defaults.
	 */
	public JsonConfiguration(){
		_avscConfig = JsonRepConfig.newBuilder().build();
	}

	/**
	 * Keeps the given reference as is, so later changes to that JsonRepConfig show through the
	 * getters.
	 */
	public JsonConfiguration(JsonRepConfig avscConfig){
		_avscConfig = avscConfig;
	}
	
	public boolean isMatching() {
		return _avscConfig.getMatching();
	}


	public String encoding() {
		return _avscConfig.getEncoding();
	}

	public boolean isWriterDisableArrayWrapping() {
		return _avscConfig.getWriterDisableArrayWrapping();
	}

	public boolean isWriterForceArrayWrapping() {
		return _avscConfig.getWriterForceArrayWrapping();
	}

	public boolean isWriterPrettyPrint() {
		return _avscConfig.getWriterPrettyPrint();
	}
	
	public int getWriterIndentCount() {
		return _avscConfig.getWriterIndentCount();
	}
	
	public int getWriterBufferCapacity() {
		return _avscConfig.getWriterBufferCapacity();
	}
	
	public boolean isWriterBackwardCompatible() {
		return _avscConfig.getWriterBackwardCompatible();
	}

	public boolean isReaderRequiresLocationTracking(){
		return _avscConfig.getReaderRequiresLocationTracking();
	}
}
