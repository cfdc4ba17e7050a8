// Stand-in for the host engine's extension service: the extension points the engine loaded, by type, and the extensions saved in its table.
package org.norsator.symmetric.service;

import java.util.List;

import org.norsator.symmetric.ext.ExtensionPointMetaData;
import org.norsator.symmetric.model.Extension;

public interface IExtensionService {

    <T> T getExtensionPoint(Class<T> extensionClass);

    <T> List<T> getExtensionPointList(Class<T> extensionClass);

    List<ExtensionPointMetaData> getExtensionPointMetaData();

    void addExtensionPoint(Object extension);

    void addExtensionPoint(String name, Object extension);

    void removeExtensionPoint(Object extension);

    List<Extension> getExtensions();

    void saveExtension(Extension extension);

    void saveExtensionAsCopy(Extension extension);

    void renameExtension(String oldId, Extension extension);

    void deleteExtension(String extensionId);

    Object getCompiledClass(String source) throws Exception;
}
