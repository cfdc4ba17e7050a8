// Stand-in for the host engine's data type: an extension (Java or BeanShell code the engine loads as an extension point), as stored in the extension table
package org.norsator.symmetric.model;

import java.util.Date;
import java.util.Objects;

public class Extension implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String extensionId;
    protected String extensionType = EXTENSION_TYPE_JAVA;
    protected String interfaceName;
    protected String nodeGroupId = "ALL";
    protected boolean enabled = true;
    protected int extensionOrder = 1;
    protected String extensionText;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public static final String EXTENSION_TYPE_JAVA = "java";

    public static final String EXTENSION_TYPE_BSH = "bsh";

    public Extension() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Extension && Objects.equals(extensionId, ((Extension) o).extensionId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(extensionId);
    }

    @Override
    public String toString() {
        return extensionId;
    }

    public String getExtensionId() {
        return extensionId;
    }

    public void setExtensionId(String extensionId) {
        this.extensionId = extensionId;
    }

    public String getExtensionType() {
        return extensionType;
    }

    public void setExtensionType(String extensionType) {
        this.extensionType = extensionType;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getExtensionOrder() {
        return extensionOrder;
    }

    public void setExtensionOrder(int extensionOrder) {
        this.extensionOrder = extensionOrder;
    }

    public String getExtensionText() {
        return extensionText;
    }

    public void setExtensionText(String extensionText) {
        this.extensionText = extensionText;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
