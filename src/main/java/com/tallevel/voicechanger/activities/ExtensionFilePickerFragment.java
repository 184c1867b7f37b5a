/*
 * Extends the file-picker fragment FilePickerFragment from com.nononsenseapps.filepicker. It recolors
 * the picker's button bar and narrows which files pass its isItemVisible(File) check to those whose
 * extension is in allowedExtensions. setAllowedExtensions must be called before files are checked.
 */
package com.tallevel.voicechanger.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.FileUtils;
import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;
import java.util.List;

public class ExtensionFilePickerFragment extends FilePickerFragment {

    protected List<String> allowedExtensions = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recoloring is best effort. If any library view ID is missing or has another view type,
        // the exception is swallowed and the view is returned unchanged.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        //Cambiamos colores de vistas de la librería; si falla se ignora
        try{
            ((LinearLayout)v.findViewById(R.id.nnf_button_container)).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            ((Button)v.findViewById(R.id.nnf_button_ok)).setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            ((Button)v.findViewById(R.id.nnf_button_cancel)).setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        }catch(Exception e){

        }

        return v;
    }

    public void setAllowedExtensions(List<String> allowedExtensions) {
        this.allowedExtensions = allowedExtensions;
    }

    /**
     * When isDir(file) is false and mode is 0 or 2, the file passes if its extension from
     * FileUtils.getFileExtension matches an allowed entry, ignoring case, so "MP4" matches "mp4".
     * Otherwise the result is isDir(file). On that path allowedExtensions must be non-null, because
     * iterating null throws NullPointerException; an empty list rejects every such file.
     */
    @Override
    protected boolean isItemVisible(File file) {
        if(!isDir(file) && (mode == MODE_FILE || mode == MODE_FILE_AND_DIR)){
            String ext = FileUtils.getFileExtension(file);
            for(String allowedExt : allowedExtensions){
                if(allowedExt.equalsIgnoreCase(ext)){
                    return true;
                }
            }
        }

        return isDir(file);
    }
}
