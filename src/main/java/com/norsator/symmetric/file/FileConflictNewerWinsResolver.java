/*
 * Supplies the NEWER_WINS rule as generated code. The snippet sets processFile to false when the
 * target file was modified later than the snapshot's time, so the incoming file is skipped. Equal
 * times let it through.
 */
package com.norsator.symmetric.file;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.file.IFileConflictResolver;
import org.norsator.symmetric.model.FileSnapshot;

/**
 * Resolves file conflicts by always picking the newer file
 *
 */
public class FileConflictNewerWinsResolver implements IFileConflictResolver, IBuiltInExtensionPoint {

    @Override
    public String getName() {
        return "NEWER_WINS";
    }
    
    @Override
    public String getResolveCommand(FileSnapshot snapshot) {
        StringBuilder command =  new StringBuilder("  if (targetFile.lastModified() > ");
        // A time of 1000 yields "if (targetFile.lastModified() > 1000L)". The L suffix keeps the
        // literal a long.
        command.append(snapshot.getFileModifiedTime())
        .append("L) {\n")
        .append("      processFile = false;\n")
        .append("}\n");

        return command.toString();
    }

}
