package com.norsator.symmetric.console.ui.screen.design;

import java.util.Date;

/**
 * Base of the objects drawn on the design diagram: each has an id that the diagram's script uses
 * to name its element.
 */
public abstract class AbstractObject {

    protected String id;

    protected Date createTime;

    protected String createBy;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

}
