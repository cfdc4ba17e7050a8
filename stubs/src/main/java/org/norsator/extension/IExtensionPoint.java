// Stand-in for the host engine's marker of classes its extension service loads and hands out by type.
package org.norsator.extension;

public interface IExtensionPoint {
}
