package unnamed;

import java.util.Enumeration;

/**
 * Index 0 is always the default root; the property roots follow only when set.
 */
public final class StoragePaths {
    public final String[] getSearchPaths() {
        String[] strArr;
        int i = 0;
        String efsRoot = System.getProperty("contents.efs.miscellaneous");
        String mmcRoot = System.getProperty("contents.mmc.miscellaneous");
        String str3 = efsRoot != null ? efsRoot + "/" : null;
        String str4 = mmcRoot != null ? mmcRoot + "/" : null;
        if (str3 == null || str4 == null) {
            // When only efs is set it takes slot 1; when only mmc is set, mmc takes slot 1
            // instead.
            if (str3 != null) {
                i = 1;
            }
            if (i != 0) {
                strArr = new String[2];
                strArr[1] = str3;
            } else if (str4 != null) {
                strArr = new String[2];
                strArr[1] = str4;
            } else {
                strArr = new String[1];
            }
        } else {
            String[] strArr2 = new String[3];
            strArr2[1] = str3;
            strArr2[2] = str4;
            strArr = strArr2;
        }
        strArr[0] = getDefaultRoot();
        return strArr;
    }

    public final String getDefaultRoot() {
        // Uses the first listed root. With no roots the path starts at "/MyStuff".
        Enumeration listRoots = FileStore.listRoots();
        String str = "";
        if (listRoots.hasMoreElements()) {
            str = (String) listRoots.nextElement();
        }
        return str + "/MyStuff/ebooks/";
    }

    public final String getImeiProperty() {
        return "device.imei";
    }

    public final String getEbooksFolder() {
        return "\"miscellaneous\\ebooks\"";
    }
}
