// Stand-in for the host engine's data type: how a file that changed on both sides is resolved.
package org.norsator.symmetric.model;

public enum FileConflictStrategy {
    SOURCE_WINS, TARGET_WINS, MANUAL, NEWER_WINS, OLDER_WINS
}
