// Stand-in for the host engine's data type: the state of one captured file (name, folder, size, checksum, last change), as stored in the file_snapshot table
package org.norsator.symmetric.model;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import org.apache.commons.io.FileUtils;

public class FileSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String triggerId;
    protected String routerId;
    protected String channelId;
    protected String reloadChannelId;
    protected String relativeDir;
    protected String fileName;
    protected LastEventType lastEventType;
    protected long crc32Checksum;
    protected long oldCrc32Checksum;
    protected long fileSize;
    protected long oldFileSize;
    protected long fileModifiedTime;
    protected long oldLastModified;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;
    protected Date createTime;

    /** What last happened to the file: created, modified or deleted. */
    public enum LastEventType {
        CREATE("C"), MODIFY("M"), DELETE("D");

        private final String code;

        LastEventType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static LastEventType fromCode(String code) {
            for (LastEventType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }

    public FileSnapshot() {
    }

    /** A snapshot of a file found under the file trigger's base folder; the checksum is read when asked for. */
    public FileSnapshot(FileTriggerRouter fileTriggerRouter, File file, LastEventType lastEventType, boolean useCrc) {
        FileTrigger fileTrigger = fileTriggerRouter.getFileTrigger();
        this.triggerId = fileTrigger.getTriggerId();
        this.routerId = fileTriggerRouter.getRouterId();
        this.channelId = fileTrigger.getChannelId();
        this.reloadChannelId = fileTrigger.getReloadChannelId();
        this.lastEventType = lastEventType;
        this.fileName = file.getName();
        this.relativeDir = relativeDir(fileTrigger.getBaseDir(), file);
        if (lastEventType != LastEventType.DELETE) {
            this.fileSize = file.length();
            this.fileModifiedTime = file.lastModified();
            if (useCrc && file.isFile()) {
                try {
                    this.crc32Checksum = FileUtils.checksumCRC32(file);
                } catch (IOException e) {
                    this.crc32Checksum = -1;
                }
            }
        }
        this.createTime = new Date();
        this.lastUpdateTime = this.createTime;
    }

    private static String relativeDir(String baseDir, File file) {
        String parent = file.getParent() == null ? "" : file.getParent().replace('\\', '/');
        String base = baseDir == null ? "" : baseDir.replace('\\', '/');
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (!base.isEmpty() && parent.startsWith(base)) {
            parent = parent.substring(base.length());
        }
        while (parent.startsWith("/")) {
            parent = parent.substring(1);
        }
        return parent.isEmpty() ? "." : parent;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileSnapshot)) {
            return false;
        }
        FileSnapshot other = (FileSnapshot) o;
        return Objects.equals(triggerId, other.triggerId) && Objects.equals(routerId, other.routerId)
                && Objects.equals(relativeDir, other.relativeDir) && Objects.equals(fileName, other.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(triggerId, routerId, relativeDir, fileName);
    }

    @Override
    public String toString() {
        return relativeDir + "/" + fileName;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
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

    public String getRelativeDir() {
        return relativeDir;
    }

    public void setRelativeDir(String relativeDir) {
        this.relativeDir = relativeDir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public LastEventType getLastEventType() {
        return lastEventType;
    }

    public void setLastEventType(LastEventType lastEventType) {
        this.lastEventType = lastEventType;
    }

    public long getCrc32Checksum() {
        return crc32Checksum;
    }

    public void setCrc32Checksum(long crc32Checksum) {
        this.crc32Checksum = crc32Checksum;
    }

    public long getOldCrc32Checksum() {
        return oldCrc32Checksum;
    }

    public void setOldCrc32Checksum(long oldCrc32Checksum) {
        this.oldCrc32Checksum = oldCrc32Checksum;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getOldFileSize() {
        return oldFileSize;
    }

    public void setOldFileSize(long oldFileSize) {
        this.oldFileSize = oldFileSize;
    }

    public long getFileModifiedTime() {
        return fileModifiedTime;
    }

    public void setFileModifiedTime(long fileModifiedTime) {
        this.fileModifiedTime = fileModifiedTime;
    }

    public long getOldLastModified() {
        return oldLastModified;
    }

    public void setOldLastModified(long oldLastModified) {
        this.oldLastModified = oldLastModified;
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

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
