/*
 * Stores staged data in a file that is optionally encrypted through the security service and
 * gzipped at a set level. createReader wraps the file in a cipher stream, then gzip, then a UTF-8
 * reader. createWriter passes matching ciphers and the level to EnhancedThresholdFileWriter. Both
 * sides must use the same securityService and compressionLevel, or the file cannot be read back.
 */
package com.norsator.symmetric.stage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.stage.StagedResource;
import org.norsator.symmetric.io.stage.StagingManager;

public class EnhancedStagedResource extends org.norsator.symmetric.io.stage.StagedResource {
	
    protected ISecurityService securityService;

    /**
     * The writer sets this on its gzip deflater, so it must be 0 to 9 or -1.
     */
    protected int compressionLevel;

    public EnhancedStagedResource(File directory, String path, StagingManager manager, ISecurityService securityService, int compressionLevel) {
        super(directory, path, manager);
        this.securityService = securityService;
        this.compressionLevel = compressionLevel;
    }
    
    /**
     * Unwraps in reverse of the writer: the file bytes are decrypted first, then gunzipped.
     */
    protected BufferedReader createReader() throws IOException {
        InputStream fileIn = new FileInputStream(file);
        // fileIn is kept apart from the wrapped stream so the raw file handle can still be closed
        // if a later wrapper fails.
        InputStream in = fileIn;
        try {
        Cipher readCipher = null;
        // A null securityService means the file is stored unencrypted.
        if (securityService != null) {
        	
        	try {
				readCipher = securityService.getCipher(Cipher.DECRYPT_MODE);
			} catch (Exception ex) {
				// Wrapping as RuntimeException still lets the catch below close fileIn before
				// rethrowing.
				throw new RuntimeException("Unable to initialize cipher", ex);
			}
            in = new CipherInputStream(in, readCipher);
        }
        // Only 0 (NO_COMPRESSION) skips gzip. DEFAULT_COMPRESSION (-1) still gzips.
        if (compressionLevel != Deflater.NO_COMPRESSION) {
            in = new GZIPInputStream(in);
        }
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8.name()));
        } catch (IOException | RuntimeException ex) {
            // GZIPInputStream reads the header when it is built, so a wrong key or an unzipped
            // file fails here and the open file would otherwise leak.
            fileIn.close();
            throw ex;
        }
    }

    protected BufferedWriter createWriter(long threshold) {
        // The writer gets both ciphers so it can read back what it wrote to the file.
        Cipher readCipher = null;	
    	Cipher writeCipher = null;
    	if (securityService != null) {
	    	try {
				readCipher = securityService.getCipher(Cipher.DECRYPT_MODE);
	    		writeCipher = securityService.getCipher(Cipher.ENCRYPT_MODE);
			} catch (Exception ex) {
				throw new RuntimeException("Unable to initialize cipher", ex);
			}
    	}
        // memoryBuffer is shared with the writer, which keeps text there until the threshold is
        // passed.
        return new BufferedWriter(new EnhancedThresholdFileWriter(threshold, memoryBuffer, file, readCipher, writeCipher, compressionLevel));
    }
}
