/*
 * Threshold file writer whose on-disk form can be encrypted and gzip-compressed. The write stack
 * is file, cipher, gzip, then UTF-8 text, so data is compressed before it is encrypted; reading
 * unwinds the same layers in reverse. A null cipher skips encryption, and a compressionLevel of
 * Deflater.NO_COMPRESSION (0) skips gzip. Because one level governs both directions, a file must
 * be read with the same setting it was written with.
 */
package com.norsator.symmetric.stage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.norsator.symmetric.io.stage.ThresholdFileWriter;

/**
 * <p>
 * This extends functionality of the standard writer by the ability to write directly to the provided file if a threshold is met.
 *
 * @see ThresholdFileWriter
 */
public class EnhancedThresholdFileWriter extends ThresholdFileWriter {
	
    /**
     * Reading and writing use separate Cipher instances because each one is initialized for a
     * single mode.
     */
    protected Cipher readCipher;
    
    protected Cipher writeCipher;

    protected int compressionLevel;

    public EnhancedThresholdFileWriter(long threshold, StringBuilder buffer, File file, Cipher readCipher, Cipher writeCipher, int compressionLevel) {
        super(threshold, buffer, file);
        this.readCipher = readCipher;
        this.writeCipher = writeCipher;
        this.compressionLevel = compressionLevel;
    }

    protected BufferedWriter getWriter() throws IOException {
    	OutputStream out = new FileOutputStream(file);
        if (writeCipher != null) {
            out = new CipherOutputStream(out, writeCipher);
        }
    	if (compressionLevel != Deflater.NO_COMPRESSION) {        
    	    // GZIPOutputStream takes no level argument, so an anonymous subclass sets its
    	    // protected Deflater level in an instance initializer.
    	    out = new GZIPOutputStream(out) {{ def.setLevel(compressionLevel); }};
        }
        return new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // When no file exists, the content comes from the in-memory buffer instead.
        if (file != null && file.exists()) {
            InputStream in = new FileInputStream(file);
            if (readCipher != null) {
                in = new CipherInputStream(in, readCipher);
            }
            if (compressionLevel != Deflater.NO_COMPRESSION) {            
            	// GZIPInputStream reads the gzip header in its constructor, so a corrupt or
            	// wrongly decrypted header fails here, and the stream is closed before rethrowing
            	// so the file handle is released.
            	try {
            	    in = new GZIPInputStream(in);
            	} catch (IOException e) {
            	    in.close();
            	    throw e;
            	}
            }
            return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } else {
            return new BufferedReader(new StringReader(buffer.toString()));
        }
    }
}
