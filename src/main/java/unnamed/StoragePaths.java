/*
 * Builds the list of folders searched for ebooks: a default folder under the first file-system
 * root, followed by folders from the efs and mmc system properties when they are set. Also returns
 * fixed property and folder name strings.
 */
package unnamed;

import java.util.Enumeration;

public final class StoragePaths {
    public final String[] getSearchPaths() {
        String[] paths;
        int efsOnly = 0;
        String efsRoot = System.getProperty("contents.efs.miscellaneous");
        String mmcRoot = System.getProperty("contents.mmc.miscellaneous");
        String efsPath = efsRoot != null ? efsRoot + "/" : null;
        String mmcPath = mmcRoot != null ? mmcRoot + "/" : null;
        // The default root always takes slot 0. With both properties set the list is default, efs,
        // mmc; with one set it has two entries; with neither it holds only the default.
        if (efsPath == null || mmcPath == null) {
            if (efsPath != null) {
                efsOnly = 1;
            }
            if (efsOnly != 0) {
                paths = new String[2];
                paths[1] = efsPath;
            } else if (mmcPath != null) {
                paths = new String[2];
                paths[1] = mmcPath;
            } else {
                paths = new String[1];
            }
        } else {
            paths = new String[3];
            paths[1] = efsPath;
            paths[2] = mmcPath;
        }
        paths[0] = getDefaultRoot();
        return paths;
    }

    public final String getDefaultRoot() {
        Enumeration listRoots = FileStore.listRoots();
        String root = "";
        // With no roots the prefix stays empty, giving /MyStuff/ebooks/ alone.
        if (listRoots.hasMoreElements()) {
            root = (String) listRoots.nextElement();
        }
        return root + "/MyStuff/ebooks/";
    }

    public final String getImeiProperty() {
        return "device.imei";
    }

    public final String getEbooksFolder() {
        return "\"miscellaneous\\ebooks\"";
    }
}
