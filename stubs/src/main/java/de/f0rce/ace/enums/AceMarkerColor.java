// Stand-in for the Ace editor add-on's marker colour enum (de.f0rce:ace).
package de.f0rce.ace.enums;

public enum AceMarkerColor {
    red
}
