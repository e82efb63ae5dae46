/*
 * Immutable name and directory flag for one entry listed by FileExplorerAdapter.
 */
package com.pelnenor.ncheck.ui.activity.util;

class FileItem {

    private final String name;
    private final boolean directory;

    public FileItem(String name, boolean isDirectory) {
        this.name = name;
        this.directory = isDirectory;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

}
