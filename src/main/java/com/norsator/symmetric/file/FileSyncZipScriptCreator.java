/*
 * Supplies a new CloudBeanShellFileSyncZipScript for every target node, bound to the engine
 * injected through setSymmetricEngine.
 */
package com.norsator.symmetric.file;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.file.FileSyncZipScript;
import org.norsator.symmetric.file.IFileSyncScriptCreator;

public class FileSyncZipScriptCreator implements IBuiltInExtensionPoint, IFileSyncScriptCreator, ISymmetricEngineAware {

    protected ISymmetricEngine engine;

    @Override
    public FileSyncZipScript create(String targetNode) {
        // The targetNode argument is ignored. setSymmetricEngine must run before this, or the
        // script is built with a null engine.
        return new CloudBeanShellFileSyncZipScript(engine);
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }
}
