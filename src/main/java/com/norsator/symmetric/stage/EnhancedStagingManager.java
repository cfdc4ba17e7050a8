/*
 * Staging manager that chooses the staged resource type from two parameters read once at
 * construction, both defaulting to false. When both encryption and compression are off it creates
 * plain StagedResource objects. Otherwise it creates EnhancedStagedResource objects, handing them
 * the security service and compression level.
 */
package com.norsator.symmetric.stage;

import java.util.zip.Deflater;

import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.BatchStagingManager;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.StagedResource;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnhancedStagingManager extends BatchStagingManager {
	
	protected static final Logger log = LoggerFactory.getLogger(EnhancedStagingManager.class);

	protected boolean useCrypto, useCompression;

	protected ISecurityService securityService;
	
	protected int compressionLevel;

	public EnhancedStagingManager(ISymmetricEngine engine, String directory) {
		super(engine, directory);
		IParameterService parameterService = engine.getParameterService();
		useCrypto = parameterService.is("stream.to.file.encrypt.enabled", false);
		if (useCrypto) {
			// The security service is fetched only when encryption is on; otherwise it stays null
			// and is passed to the resource as null.
			this.securityService = engine.getSecurityService();
			log.info("Encrypted staging is enabled");
		}
		
		useCompression = parameterService.is("stream.to.file.compression.enabled", false);
		if (useCompression) {
			// The level defaults to Deflater.DEFAULT_COMPRESSION (-1). With compression off the
			// field stays 0, which equals Deflater.NO_COMPRESSION.
			this.compressionLevel = parameterService.getInt("stream.to.file.compression.level", Deflater.DEFAULT_COMPRESSION);
			log.info("Compressed staging is enabled");
		}
	}

    protected IStagedResource createStagedResource(String filePath) {
        // The plain resource is used only when neither option is enabled; enabling either one
        // switches every new resource to the enhanced type.
        if (!useCrypto && !useCompression) {
        	return new org.norsator.symmetric.io.stage.StagedResource(directory, filePath, this);
        } else {
        	return new EnhancedStagedResource(directory, filePath, this, securityService, compressionLevel);
        }
    }
}
