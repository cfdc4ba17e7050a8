package com.norsator.symmetric.util;

import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.service.IConsoleUserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Holds the console role hierarchy as a map of role id to parent role id.
 */
public class RoleHierarchyUtils {

    /**
     * Maps each role id to its parent role id, or null for a top-level role. Filled once at
     * construction, so later role changes are not seen.
     */
    private Map<String, String> roleHierarchy = new HashMap<String, String>();

    public RoleHierarchyUtils(IConsoleUserService consoleUserService) {
        for (ConsoleRole role : consoleUserService.findConsoleRoles()) {
            roleHierarchy.put(role.getRoleId(), role.getParentRoleId());
        }
    }

    /**
     * Linear scan over all roles, made on every call.
     */
    public boolean hasChildren(String roleId) {
        for (Map.Entry<String, String> entry : roleHierarchy.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equals(roleId)) {
                return true;
            }
        }
        return false;
    }

    public String getParentRoleId(String roleId) {
        return roleHierarchy.get(roleId);
    }

    public boolean hasNullParent(String roleId) {
        // Also true for an unknown role id, because get returns null for it.
        return roleHierarchy.get(roleId) == null ? true : false;
    }

    /**
     * A role is hierarchical if it has a parent or at least one child.
     */
    public boolean isHierarchical(String roleId) {
        return roleHierarchy.get(roleId) != null || hasChildren(roleId);
    }

    public List<String> getRoleIds() {
        List<String> roleIds = new ArrayList<>();
        for (String role : roleHierarchy.keySet()) {
            roleIds.add(role);
        }
        return roleIds;
    }

    /**
     * Roles that have neither a parent nor any child.
     */
    public List<String> getNonHierarchicalRoleIds() {
        List<String> nonHierarchicalRoleIds = new ArrayList<>();
        for (String role : roleHierarchy.keySet()) {
            if (roleHierarchy.get(role) == null && !hasChildren(role)) {
                nonHierarchicalRoleIds.add(role);
            }
        }
        return nonHierarchicalRoleIds;
    }

    /**
     * Walks each role's ancestor chain and adds the role once, on the first ancestor that equals
     * roleId, so grandchildren are included. For example, with C under B under A, the descendants
     * of A are B and C. A role is never its own descendant.
     */
    public List<String> getDescendantRoleIds(String roleId) {
        List<String> descendantRoleIds = new ArrayList<>();
        for (String roleIdToCompare : roleHierarchy.keySet()) {
            // Save this initial value because we'll be checking hierarchy status
            // by matching all possible parent roles to the given role, as many
            // levels up a role can exist.
            // Saving the value of the first roleId here and not resetting it
            // allows us to add only one instance of the comparator to
            // descendants if it has been matched in roleHierarchy
            String roleIdToCompareCopy = roleIdToCompare;
            while (roleIdToCompare != null) {
                // We need to capture the parent of this given role
                // This also reassigns roleIdToCompare for further comparison if
                // we are looking at an element matched in parent roles
                roleIdToCompare = roleHierarchy.get(roleIdToCompare);
                if (roleIdToCompare != null && roleIdToCompare.equals(roleId)) {
                    descendantRoleIds.add(roleIdToCompareCopy);
                    break;
                }
            }
        }
        return descendantRoleIds;
    }

}
