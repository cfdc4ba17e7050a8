// Stand-in for the Ace editor add-on's mode enum (de.f0rce:ace): the languages the console's editors are set to.
package de.f0rce.ace.enums;

public enum AceMode {
    java, sql, xml
}
