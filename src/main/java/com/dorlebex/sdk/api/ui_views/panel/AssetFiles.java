/*
 * Holds up to seven optional asset files in fixed slots.
 */
package com.dorlebex.sdk.api.ui_views.panel;

import java.io.File;

class AssetFiles
{
    public File firstFile;
    public File secondFile;
    public File thirdFile;
    public File fourthFile;
    public File fifthFile;
    public File sixthFile;
    public File seventhFile;

    public boolean hasAnyFile()
    {
        // True when at least one of the first three slots holds an existing file; the other four
        // slots are not checked.
        return firstFile != null && firstFile.exists() ||
                secondFile != null && secondFile.exists() ||
                thirdFile != null && thirdFile.exists();
    }

}
