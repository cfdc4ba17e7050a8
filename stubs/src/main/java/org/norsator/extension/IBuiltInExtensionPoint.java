// Stand-in for the host engine's marker of extension points that come with the product itself.
package org.norsator.extension;

public interface IBuiltInExtensionPoint extends IExtensionPoint {
}
