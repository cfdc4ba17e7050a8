/*
 * Registers a conflict rule named OLDER_WINS whose resolve command is a BeanShell snippet. The
 * snippet clears processFile when the existing target file is older than the incoming snapshot, so
 * the older copy is kept. It relies on the script context defining targetFile and processFile.
 */
package com.norsator.symmetric.file;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.file.IFileConflictResolver;
import org.norsator.symmetric.model.FileSnapshot;

public class FileConflictOlderWinsResolver implements IFileConflictResolver, IBuiltInExtensionPoint {
    @Override
    public String getName() {
        return "OLDER_WINS";
    }

    @Override
    public String getResolveCommand(FileSnapshot snapshot) {
        StringBuilder beanShellScript = new StringBuilder("");
        // The L suffix makes the embedded time a long literal. Example: snapshot time 1000 and
        // target time 900 gives 900 < 1000, so processing is skipped and the older target stays.
        beanShellScript.append("  if (targetFile.lastModified() < ").append(snapshot.getFileModifiedTime()).append("L) {\n");
        beanShellScript.append("      processFile = false;\n");
        beanShellScript.append("}\n");

        return beanShellScript.toString();
    }
}
