// Stand-in for the host engine's data type: how changes travel over a node group link (push, wait for pull, route only).
package org.norsator.symmetric.model;

public enum NodeGroupLinkAction {

    P("push"), W("wait for pull"), R("route only");

    private final String description;

    NodeGroupLinkAction(String description) {
        this.description = description;
    }

    public String getShortName() {
        return name();
    }

    public String getDescription() {
        return description;
    }

    public static NodeGroupLinkAction fromCode(String code) {
        for (NodeGroupLinkAction action : values()) {
            if (action.name().equalsIgnoreCase(code)) {
                return action;
            }
        }
        return null;
    }
}
