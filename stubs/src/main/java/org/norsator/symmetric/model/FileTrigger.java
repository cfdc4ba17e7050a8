// Stand-in for the host engine's data type: a file trigger (which folder's files are captured), as stored in the file_trigger table
package org.norsator.symmetric.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class FileTrigger implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String triggerId;
    protected String baseDir;
    protected boolean recurse = true;
    protected String includesFiles;
    protected String excludesFiles;
    protected boolean syncOnCreate = true;
    protected boolean syncOnModified = true;
    protected boolean syncOnDelete = true;
    protected boolean syncOnCtlFile;
    protected boolean deleteAfterSync;
    protected String beforeCopyScript;
    protected String afterCopyScript;
    protected String channelId = "filesync";
    protected String reloadChannelId = "filesync_reload";
    protected String description;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public FileTrigger() {
    }

    public FileTrigger(String baseDir, boolean recurse, String includesFiles, String excludesFiles) {
        this.baseDir = baseDir;
        this.recurse = recurse;
        this.includesFiles = includesFiles;
        this.excludesFiles = excludesFiles;
    }

    private static String[] patterns(String csv) {
        List<String> list = new ArrayList<>();
        if (csv != null) {
            for (String pattern : csv.split(",")) {
                if (!pattern.trim().isEmpty()) {
                    list.add(pattern.trim());
                }
            }
        }
        return list.toArray(new String[0]);
    }

    /** A filter that accepts the files the include patterns name (all when none) and not those the exclude patterns name. */
    public IOFileFilter createIOFileFilter() {
        String[] includes = patterns(includesFiles);
        String[] excludes = patterns(excludesFiles);
        IOFileFilter filter = includes.length > 0 ? WildcardFileFilter.builder().setWildcards(includes).get()
                : TrueFileFilter.INSTANCE;
        if (excludes.length > 0) {
            filter = FileFilterUtils.and(filter,
                    FileFilterUtils.notFileFilter(WildcardFileFilter.builder().setWildcards(excludes).get()));
        }
        return filter;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileTrigger && Objects.equals(triggerId, ((FileTrigger) o).triggerId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(triggerId);
    }

    @Override
    public String toString() {
        return triggerId;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public boolean isRecurse() {
        return recurse;
    }

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    public String getIncludesFiles() {
        return includesFiles;
    }

    public void setIncludesFiles(String includesFiles) {
        this.includesFiles = includesFiles;
    }

    public String getExcludesFiles() {
        return excludesFiles;
    }

    public void setExcludesFiles(String excludesFiles) {
        this.excludesFiles = excludesFiles;
    }

    public boolean isSyncOnCreate() {
        return syncOnCreate;
    }

    public void setSyncOnCreate(boolean syncOnCreate) {
        this.syncOnCreate = syncOnCreate;
    }

    public boolean isSyncOnModified() {
        return syncOnModified;
    }

    public void setSyncOnModified(boolean syncOnModified) {
        this.syncOnModified = syncOnModified;
    }

    public boolean isSyncOnDelete() {
        return syncOnDelete;
    }

    public void setSyncOnDelete(boolean syncOnDelete) {
        this.syncOnDelete = syncOnDelete;
    }

    public boolean isSyncOnCtlFile() {
        return syncOnCtlFile;
    }

    public void setSyncOnCtlFile(boolean syncOnCtlFile) {
        this.syncOnCtlFile = syncOnCtlFile;
    }

    public boolean isDeleteAfterSync() {
        return deleteAfterSync;
    }

    public void setDeleteAfterSync(boolean deleteAfterSync) {
        this.deleteAfterSync = deleteAfterSync;
    }

    public String getBeforeCopyScript() {
        return beforeCopyScript;
    }

    public void setBeforeCopyScript(String beforeCopyScript) {
        this.beforeCopyScript = beforeCopyScript;
    }

    public String getAfterCopyScript() {
        return afterCopyScript;
    }

    public void setAfterCopyScript(String afterCopyScript) {
        this.afterCopyScript = afterCopyScript;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getReloadChannelId() {
        return reloadChannelId;
    }

    public void setReloadChannelId(String reloadChannelId) {
        this.reloadChannelId = reloadChannelId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
