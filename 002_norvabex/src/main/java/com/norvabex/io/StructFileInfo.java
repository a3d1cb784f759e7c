/*
 * Builds a file tree node around a FileInfo, with an optional parent link and a lazily created
 * child list. A parent that is null or not a directory is dropped, so the node becomes a root.
 * Child-list methods synchronize on the node; addChild first creates a small ArrayList, while
 * setChildren first creates a CopyOnWriteArrayList and then clears and refills whichever list
 * exists.
 */
package com.norvabex.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StructFileInfo {

    private final FileInfo fileInfo;
    private List<StructFileInfo> children;
    private final StructFileInfo parent;

    public StructFileInfo(FileInfo fileInfo, StructFileInfo parent) {
	this.fileInfo = fileInfo;
	if (parent != null && parent.isDirectory()) {
	    this.parent = parent;
	} else {
	    this.parent = null;
	}
    }

    public synchronized void addChild(StructFileInfo child) {
	if (children == null) {
	    children = new ArrayList<>(2);
	}
	children.add(child);
    }

    public FileInfo fileInfo() {
	return fileInfo;
    }

    public synchronized List<StructFileInfo> getChildren() {
	// Returns the live list, not a copy, so callers see later additions; before any child is added
	// it is an immutable empty list.
	return children != null ? children : Collections.emptyList();
    }

    public StructFileInfo getParent() {
	return parent;
    }

    public boolean isDirectory() {
	return fileInfo.isDirectory();
    }

    public String name() {
	return fileInfo.name();
    }
    
    public synchronized void setChildren(List<StructFileInfo> children) {
        if (this.children == null) {
            this.children = new CopyOnWriteArrayList<>();
        }
        this.children.clear();
        this.children.addAll(children);
    }

    @Override
    public synchronized String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append(fileInfo.toString());
	if (parent != null) {
	    sb.append(" parent=" + parent.name());
	}
	if (children != null && !children.isEmpty()) {
	    sb.append(" [");
	    for (StructFileInfo child : children) {
		sb.append(child.name());
		sb.append(", ");
	    }
	    // Remove last separator
	    sb = new StringBuilder(sb.substring(0, sb.length() - 2));
	    sb.append("]");
	}
	return sb.toString();
    }

}
