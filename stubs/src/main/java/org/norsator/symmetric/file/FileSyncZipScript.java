// Stand-in for the host engine's file sync: the script that goes into a file sync zip and applies its files at the target; subclasses write it for their kind of target.
package org.norsator.symmetric.file;

public abstract class FileSyncZipScript {

    protected StringBuilder script = new StringBuilder();

    public StringBuilder getScript() {
        return script;
    }

    public abstract String getScriptFileName();

    public abstract void buildScriptStart(StringBuilder batchesInFile);

    public abstract void buildScriptEnd();
}
