/*
 * Supplies the NEWER_WINS conflict resolver. Its resolve command is a source fragment that sets
 * processFile to false when targetFile on disk was modified later than the snapshot's recorded
 * time.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.file.IFileConflictResolver;
import org.norsator.symmetric.model.FileSnapshot;

/**
 * Resolves a file based on which one was most recently modified.
 */
public class NewerWinsResolver implements IBuiltInExtensionPoint, IFileConflictResolver {

    @Override
    public String getName() {
        return "NEWER_WINS";
    }

    @Override
    public String getResolveCommand(FileSnapshot file) {
        StringBuilder s = new StringBuilder();
        s.append("  if (targetFile.lastModified() > ");
        // The time is written with an L suffix, so 1700000000000 becomes "1700000000000L" and a
        // millisecond value beyond int range reads as a long literal.
        s.append(file.getFileModifiedTime());
        s.append("L) {\n");
        s.append("      processFile = false;\n");
        s.append("}\n");
        return s.toString();
    }

}
